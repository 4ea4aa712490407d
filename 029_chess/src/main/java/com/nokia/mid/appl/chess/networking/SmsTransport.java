/*
 * Sends and receives chess data as binary SMS messages on port 50000. The destination address, the
 * port and a 50-slot inbox are static fields shared by every instance. A mode 0 instance only
 * records its mode, and each send call stores a payload and starts a thread whose run sends it
 * once. A mode 1 instance starts a thread at once that blocks on incoming messages and appends
 * binary ones to the inbox, which callers drain oldest first through nextMessage.
 */
package com.nokia.mid.appl.chess.networking;

import com.nokia.mid.appl.chess.GameData;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;

public class SmsTransport implements Runnable {

  private static boolean sending = false;
  private static boolean receiving = false;
  private static boolean stopped = false;

  private static String address = "sms://";
  private static String port = "50000";

  private byte[] payload = new byte[256];
  private final int mode;
  
  private static SmsMessage[] inbox = new SmsMessage[50];
  private static int size = 0;

  public SmsTransport(String address, int mode) {
    SmsTransport.address = "sms://" + address;
    this.mode = mode;

    if(mode == 0){
      sending = true;
      receiving = false;
    }else if(mode == 1){
      sending = false;
      receiving = true;

      Thread r = new Thread(this);
      r.start();
    }
  }

  public void run() {
    if(mode == 0){
      try {
        String s = address + ":" + port;
        MessageConnection conn = null;
        BinaryMessage msg = null;
        try{
          conn = (MessageConnection)Connector.open(s);

          msg = (BinaryMessage)conn.newMessage(MessageConnection.BINARY_MESSAGE);
          msg.setPayloadData(payload);
        }catch(Exception e) {
          // only a failed move message is reported to the board
          if(payload[0] == 1){
            GameData.gameBoard.undoMove();
            if(conn != null) {
              try {
                conn.close();
              } catch(IOException ioe) {
                ioe.printStackTrace();
              }
            }
            return;
          }
        }

        try{
          conn.send(msg);
        }catch(Exception e){
          if(payload[0] == 1){
            GameData.gameBoard.undoMove();
          }
        }

        if(conn != null) {
          try {
            conn.close();
          } catch(IOException e) {
            e.printStackTrace();
          }
        }
      }catch(Exception e){
        // didn't manage to send the message
      }
    }else if(mode == 1){
      MessageConnection conn = null;
      try{
        // With no number before the colon, the connection listens on the port for incoming
        // messages instead of addressing a peer.
        conn = (MessageConnection)Connector.open("sms://:" + port);
        Message m = null;

        while(!stopped){
          // receive blocks until a message arrives; messages that are not binary are read and
          // dropped.
          m = conn.receive();
          BinaryMessage msg = null;

          if (m instanceof BinaryMessage) {
            msg = (BinaryMessage)m;

            payload = msg.getPayloadData();
            String sender = msg.getAddress();

            // This lock is shared with nextMessage, so no message is added while the head is being
            // shifted out; once all 50 slots are full, further messages are discarded.
            synchronized (inbox) {
              if (size < inbox.length) {
                inbox[size] = new SmsMessage(payload, sender);
                size++;
              }
            }
          }
        }
      }catch(Exception e){
        // couldn't open connection or error receiving message
      }finally{
        if(conn != null) {
          try {
            conn.close();
          } catch(IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  }
  /**
   * Callers hold the inbox lock and call this only when the head is non-null, so size is at least
   * 1. Example: with size 3, slots 1 and 2 move to 0 and 1, slot 2 is cleared and size becomes 2.
   */
  private void removeHead(){
    inbox[0] = null;

    for(int i = 0; i < size - 1; i++){
      inbox[i] = inbox[i+1];
    }
    if(size > 0){
      inbox[size - 1] = null;
    }

    size--; 
  }
  public void setAddress(String number){
    address = "sms://" + number;
  }
  /**
   * Get the next message. Removes it from memory
   */
  public SmsMessage nextMessage(){
    synchronized (inbox) {
      SmsMessage msg = inbox[0];

      if(inbox[0] != null){
        removeHead();
      }
      return msg;
    }
  }
  /**
   * send an SMS
   */
  public void send(byte[] payload){
    // The new thread's run reads this field, so it is assigned before start.
    this.payload = payload;

    Thread r = new Thread(this);
    r.start();
  }
}
