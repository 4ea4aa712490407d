/*
 * Holds one queued packet's bytes, the sequence PacketChannel passes as command, and its listener.
 * expectedResponse stays -1 for packets of six bytes or fewer.
 */
package com.nokia.mid.appl.kqq4.qq.comm;

import com.nokia.mid.appl.kqq4.qq.util.ByteUtil;

public final class PendingPacket {
   public short command = 0;
   public byte[] data;
   public PacketListener callback;
   public short expectedResponse = -1;

   public PendingPacket(short command, byte[] data, PacketListener callback) {
      this.command = command;
      this.data = data;
      this.callback = callback;
      // the response code is read from offset 5 of the packet
      if(data != null && data.length > 6) {
         this.expectedResponse = ByteUtil.readShort(data, 5);
      }

   }
}
