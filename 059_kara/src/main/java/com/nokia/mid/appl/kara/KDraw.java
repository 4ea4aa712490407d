/*
 * Keeps eight text slots and an optional background image and paints them onto the canvas each
 * frame. The constructor publishes the instance in own for KDObj and Cmd01Obj and copies kara.w
 * and kara.h. Draw repaints everything when redraw is set; otherwise it repaints, over the
 * previous frame, only the slots whose own flags ask for it.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Karaoke Draw
 */
public final class KDraw {
    public static KDraw own = null;

    private KDObj[] objs = new KDObj[]{
	new KDObj(), new KDObj(), new KDObj(), new KDObj(),
	new KDObj(), new KDObj(), new KDObj(), new KDObj()};
		
    public KDObj nullobj = new KDObj(); // GetFreeの失敗時に帰す
    public boolean redraw = true;
    private Karaoke kara;
    private int w;
    private int h;
    private int subDspTime;

    public int cx;
    public int cy;

    public Image bg = null;

    // コンストラクタ(制御のみ)
    public KDraw(Karaoke k) {
	own = this;
	kara = k;

	w = kara.w;
	h = kara.h;
    }

    public KDObj GetFree(){
	// The last slot is reserved for SetSubDsp; when the others are taken, the spare nullobj, which
	// Draw never paints, is returned.
	for(int i=0; i<objs.length-1; i++) // 最後の以外を使う
	    if(objs[i].style == KDObj.KDONONE)return objs[i];
	return nullobj;
    }

    // 背景セット	
    public void SetBG(Image b, int x, int y) {
	// Repeating the same image and position skips the full repaint.
	if(bg == b && cx == x && cy == y)return;
	bg = b;
	cx = x;
	cy = y;
	redraw = true;
    }

    public void Clear() {
	subDspTime = 0;
	for(int i=0; i<objs.length; i++)
	    objs[i].Clear();
	bg = null;
	redraw = true;
    }

    public void SetSubDsp(String str) {
	KDObj dsp = objs[objs.length-1]; // 最後のを使う
	if(dsp.style != KDObj.KDONONE)dsp.Hide();
	// This is counted in Draw calls, not in time; the y position is h/2 - h/6, for example 64 - 21
	// = 43 for h 128.
	subDspTime = 30; // 表示時間
	dsp.Set(str,w/2,h/2-h/6,kara.lfont ,0xFF80FF,0,0xff0000,Graphics.TOP|Graphics.HCENTER);
    }

    public void Draw(Graphics g) {
	// subDspTime経ったら消す
	if(subDspTime>0){
	    subDspTime--;
	    // Hide sets own.redraw before the check below, so when own is this instance the same call
	    // repaints fully and erases the message.
	    if(subDspTime == 0){
		KDObj dsp = objs[objs.length-1]; // 最後のを使う
		if(dsp.style != KDObj.KDONONE)dsp.Hide();
	    }
	}

	if(redraw){
	    // A background at 0,0 is drawn without clearing first; any other position is filled with
	    // kara.cback.
	    if(bg == null || (bg != null && (cx !=0 || cy != 0))){
		g.setColor(kara.cback);
		g.fillRect(0,0,w,h); // 背景Clear
	    }
	    if(bg != null)g.drawImage(bg,cx,cy,Graphics.TOP|Graphics.LEFT); // 背景描画

	    // 文字列(Str)   セットされている物を全て書く
	    for(int i=0; i<objs.length; i++){
		if(objs[i].style == KDObj.KDOSTR){
		    // The layers go border, base text, then highlighted prefix, so the highlight lands on
		    // top.
		    g.setFont(objs[i].fnt); StrDspBlack(objs[i],g);
		    g.setFont(objs[i].fnt); StrDsp(objs[i],g);
		    g.setFont(objs[i].fnt); StrDspX(objs[i],g);
		    objs[i].redraw = false;
		    objs[i].xredraw = false;
		}
	    }
	} else {
	    // 文字列(Str)   差分のみ書く
	    for(int i=0; i<objs.length; i++){
		if(objs[i].style == KDObj.KDOSTR){
		    if(objs[i].redraw){
			g.setFont(objs[i].fnt); StrDspBlack(objs[i],g);
			g.setFont(objs[i].fnt); StrDsp(objs[i],g);
		    }
		    if(objs[i].xredraw){
			g.setFont(objs[i].fnt); StrDspX(objs[i],g);
		    }
		    objs[i].redraw = false;
		    objs[i].xredraw = false;
		}
	    }
	}
	redraw = false;

    }

    public final void StrDspBlack(KDObj dsp, Graphics g){
	g.setColor(dsp.cbstr);
	for(int i=0; i<3; i++){
	    for(int j=0; j<3; j++){
		// The centre offset is skipped because StrDsp draws the text there.
		if(i == 1 && j == 1)continue;
		g.drawString(dsp.str,dsp.x+i,dsp.y+j,dsp.anc);
	    }
	}
    }
    public final void StrDsp(KDObj dsp, Graphics g){ // str
	g.setColor(dsp.cstr);
	g.drawString(dsp.str,dsp.x+1,dsp.y+1,dsp.anc);
    }

    public static String dstr = "";
    public final void StrDspSimp(Graphics g){ // str
	g.setColor(0xFFFFFF);
	g.fillRect(0,0,100,25);
	g.setColor(0x00);
	g.drawString(dstr,0,0,Graphics.TOP|Graphics.LEFT);
    }

    public final void StrDspX(KDObj dsp, Graphics g){ // 反転文字列
	int len = dsp.len;
	g.setColor(dsp.cxstr);
	if(len > 0){

	    // 例外回避
	    len=(len>dsp.str.length())?dsp.str.length():len;
	    String str = dsp.str.substring(0,len);

	    g.drawString(str,dsp.x+1,dsp.y+1,dsp.anc);
	}
    }
}
//EOF
