/*
 * Base for anything drawn by a GameManager: it holds a per-object animation state machine that the
 * manager's loop drives by calling nextFrame once per tick, and subclasses read subframe and
 * is_visible when painting. Blink toggles visibility, while Animate steps subframe through a range
 * with optional waits and repeats and can call animationComplete when it finishes. writeState and
 * readState persist the whole machine, and readResource loads one length-prefixed block from a
 * bundled resource file.
 */
package com.nokia.mid.appl.rack;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

abstract public class GameObj {

  private boolean is_blink;
  private int anim_low;
  private int anim_high;
  private int anim_frame_count;
  private int anim_frame;
  private int anim_iter_count;
  private int anim_iter;
  private int anim_wait_count;
  private int anim_step;
  private int anim_phase;
  private boolean anim_signal;

  protected boolean is_visible = true;
  protected int subframe;

  final protected void Blink(int count){
    is_blink = true;
    is_visible = true;
    anim_frame_count = count;
    anim_frame = 0;
  }

  /**
   * frames is the number of ticks per step and repeat 0 loops forever. A negative wait pauses
   * before each run and a positive one pauses after it; for example, wait -3 shows subframe 0 for
   * three steps and then start..end.
   */
  final protected void Animate(int frames, int start, int end,
                               int repeat, int wait, boolean isSignal){
    is_blink = false;
    anim_low = start;
    anim_high = end;
    anim_frame_count = frames;
    anim_frame = 0;
    anim_iter_count = repeat;
    anim_iter = 0;
    anim_wait_count = wait;
    anim_step = 0;
    anim_signal = isSignal;
    if(wait < 0){
      anim_phase = -1;
      subframe = 0;
    }
    else{
      anim_phase = 0;
      subframe = start;
    }
  }

  protected boolean isNotAnimating(){
    return anim_frame_count == 0;
  }

  protected void nextFrame(){
    // Only every anim_frame_count-th call takes a step; for example, Blink(3) flips visibility on
    // the 3rd, 6th and 9th tick. A count of 0 means the object is idle.
    if(anim_frame_count == 0 ||
        ++anim_frame != anim_frame_count)
      return;
    anim_frame = 0;
    if(is_blink){
      is_visible = !is_visible;
      return;
    }
    // phase -1: waiting before the sequence, 0: stepping through frames, 1: waiting after it
    while(true){
      if(anim_phase < 0){
        // anim_step counts down from 0 (or from 1 after a run) on each step; with wait -3 that
        // gives -1, -2, and then -3 ends the wait and subframe jumps to anim_low.
        if(--anim_step > anim_wait_count)
          return;
        anim_phase = 0;
        subframe = anim_low;
        return;
      }
      if(anim_phase == 0){
        if(++subframe <= anim_high)
          return;
        anim_phase = 1;
        // Starting at -1 makes the overflowing step itself count as the first wait step. With wait
        // 2, subframe 0 shows for two steps; with wait 0 or less the loop falls straight through.
        anim_step = -1;
        subframe = 0;
      }
      if(anim_phase > 0){
        if(++anim_step < anim_wait_count)
          return;
        // The repeat check comes after the trailing wait, so with repeat 1 and wait 2 the object
        // runs start..end, idles for two steps, then stops and signals.
        if(anim_iter_count != 0 &&
            ++anim_iter == anim_iter_count){
          anim_frame_count = 0;
          if(anim_signal)
            animationComplete();
          return;
        }
        anim_phase = -1;
        // Set to 1 so that the decrement at the top of the loop yields 0 for the first wait step.
        anim_step = 1;
      }
    }
  }

  protected void animationComplete(){
  }

  abstract protected void Paint(Graphics g, DirectGraphics dg);

  /**
   * The field order here must match readState exactly.
   */
  protected void writeState(DataOutputStream dos)
  throws IOException {
    dos.writeBoolean(is_blink);
    dos.writeInt(anim_low);
    dos.writeInt(anim_high);
    dos.writeInt(anim_frame_count);
    dos.writeInt(anim_frame);
    dos.writeInt(anim_iter_count);
    dos.writeInt(anim_iter);
    dos.writeInt(anim_wait_count);
    dos.writeInt(anim_step);
    dos.writeInt(anim_phase);
    dos.writeBoolean(anim_signal);
    dos.writeBoolean(is_visible);
    dos.writeInt(subframe);
  }

  protected void readState(DataInputStream dis)
  throws IOException {
    is_blink = dis.readBoolean();
    anim_low = dis.readInt();
    anim_high = dis.readInt();
    anim_frame_count = dis.readInt();
    anim_frame = dis.readInt();
    anim_iter_count = dis.readInt();
    anim_iter = dis.readInt();
    anim_wait_count = dis.readInt();
    anim_step = dis.readInt();
    anim_phase = dis.readInt();
    anim_signal = dis.readBoolean();
    is_visible = dis.readBoolean();
    subframe = dis.readInt();
  }

  private static final Class resourceClass = Runtime.getRuntime().getClass();

  final protected static byte[] readResource(String name, int index){

    try{
      InputStream in = resourceClass.getResourceAsStream("/" + name);
      if(in != null){
        DataInputStream dis = new DataInputStream(in);
        // Each block is an int length followed by that many bytes; for example, index 2 skips two
        // blocks and returns the third.
        while(index-- != 0)
          dis.skipBytes(dis.readInt());
        byte[] tr = new byte[dis.readInt()];
        dis.readFully(tr);
        in.close();
        return tr;
      }
    }
    catch(Exception e){
    }
    // A missing resource or any read failure yields null.
    return null;
  }

}
