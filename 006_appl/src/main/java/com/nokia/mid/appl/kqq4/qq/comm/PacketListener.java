package com.nokia.mid.appl.kqq4.qq.comm;

import com.nokia.mid.appl.kqq4.qq.comm.struct.Packet;

/**
 * Listener for packets.
 */
public interface PacketListener {

	/**
	 * Called with a packet.
	 *
	 * @param packet	The packet.
	 */
	public void onPacket(Packet packet); 
	
	/**
	 * Called with a code.
	 * 
	 * @param code	The code.
	 */
	public void onCode(short code);	
}
