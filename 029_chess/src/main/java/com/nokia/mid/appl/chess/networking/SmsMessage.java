package com.nokia.mid.appl.chess.networking;

public class SmsMessage{
	
  private String address = null;
  private byte[] payload = new byte[256];
  
  public SmsMessage(byte[] message, String address){
    this.address = address.substring(6);
    payload = message;
  }
  /**
   * Retrieves the sender address
   * Strips the prefix (sms://)
   */
  public String getAddress(){
    return address;
  }
  /**
   * Retrieves the payload
   */
  public byte[] getPayload(){
    return payload;
  }
}
