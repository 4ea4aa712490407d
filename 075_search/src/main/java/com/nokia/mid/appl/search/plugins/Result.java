/*
 * Holds one search result as a string-keyed map plus display indexes, and converts it to and from
 * bytes. getBytes writes the map size, each key and value, then resultCount, detailIndex, index
 * and the visibility flag. setBytes reads the same fields in the same order, so the two methods
 * must change together.
 */
package com.nokia.mid.appl.search.plugins;

import com.nokia.mid.appl.search.util.StreamReader;
import com.nokia.mid.appl.search.util.StreamWriter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Search XML result element & its parse value
 */
public class Result {
	/** Position index of the item
	*/
	private int index;
	private boolean visibleInDetails = true;
	
	/** Shared result count.
	*/
	
	private static int resultCount = 0;

	private int detailIndex = -1;

	public final Hashtable pluginResult;

	public Result() {
		pluginResult = new Hashtable();
	}
	
	public void setDetailIndex(int index){
		this.detailIndex = index;
	}
	
	public int getDetailIndex(){
		return this.detailIndex;
	}
	
	public int getIndex(){
		return index;
	}

	public void setIndex(int index){
		this.index = index;
	}
	
	public static int getResultCount() {
		return resultCount;
	}

	public static void setResultCount(int _resultCount) {
		resultCount = _resultCount;
	}
	
	public boolean isVisibleInDetails() {
		return visibleInDetails;
	}
	
	public void setVisibleInDetails(boolean visible) {
		visibleInDetails = visible;
	}
	
	public byte[] getBytes() {
		StreamWriter writer = new StreamWriter();
		DataOutputStream out;
		try {
			out = writer.getWriter();
			out.writeInt(pluginResult.size());
			Enumeration keys = pluginResult.keys();
			String key = null;
			String tmpvalue = null;
			while (keys.hasMoreElements()) {
				Object keyObject = keys.nextElement();
				key = keyObject.toString();
				// Values are written via toString, so after setBytes every value is a String.
				tmpvalue = (pluginResult.get(keyObject)).toString();
				out.writeUTF(key);
				out.writeUTF(tmpvalue);
			}
			out.writeInt(getResultCount());
			out.writeInt(getDetailIndex());
			out.writeInt(getIndex());
			out.writeBoolean(isVisibleInDetails());
			byte[] b = writer.getBytes();
			writer.close();
			// On any exception, such as a string whose encoded form exceeds the 65535 bytes
			// writeUTF allows, an empty array is returned.
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			writer.close();
		}
		return new byte[0];
	}

	public void setBytes(byte[] b) {
		StreamReader reader = new StreamReader();
		try {
			DataInputStream in = reader.getReader(b);
			int size = in.readInt();
			String key = null;
			String value;
			for (int i = 0; i < size; i++) {
				key = in.readUTF();
				value = in.readUTF();
				// Pairs are added to the existing map without clearing it. If reading fails
				// midway, the pairs already read remain.
				pluginResult.put(key, value);
			}
			setResultCount(in.readInt());
			setDetailIndex(in.readInt());
			setIndex(in.readInt());
			setVisibleInDetails(in.readBoolean());
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			reader.close();
		}
	}
}
