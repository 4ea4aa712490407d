/*
 * Callback for a channel's readiness, error codes and dispatched packets.
 */
package com.nokia.mid.appl.kqq4.qq.comm;

import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;

public interface PacketCallback {
   void onReady();

   void onError(int code);

   void onPacket(Packet packet);
}
