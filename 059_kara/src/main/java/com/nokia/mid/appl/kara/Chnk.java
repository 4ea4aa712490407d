/*
 * Reads big-endian fields from a shared byte array at a chunk whose header is four name bytes and
 * a 32-bit size. The constructor consumes the header, and every read advances rp, so calls must
 * follow the data layout in order. readReset rewinds to just past the header.
 */
package com.nokia.mid.appl.kara;

import java.io.UnsupportedEncodingException;

public final class Chnk {
    public byte base[];  // 参照先一覧
    public String name; // チャンク名
    public int siz;     // サイズ
    public int pos;     // 開始位置
    public volatile int rp;

    public String ENCORD = "UTF-8";

    public Chnk(byte[] b, int p) {
	base = b;
	pos  = p;
	rp  = p;

	// 名前
	name = "" + (char) readByte() + (char) readByte() + (char) readByte() + (char) readByte();

	// サイズ
	siz  = readDWord();
    }


    // 共通
    /// 再読込準備
    public final void readReset() {
	rp = pos + 8;
    }

    /// 8bit読み取り 
    public final int readByte() {
	// The char cast binds before the mask, so results lie in 0 to 255.
	return (char) base[rp++] & 255;
    }

    /// 16bit読み取り
    public final int readWord() {
	return (readByte() << 8) + readByte();
    }

    /// 32bit読み取り
    public final int readDWord() {
	return (readByte() << 24) + (readByte() << 16) + (readByte() << 8) + readByte();
    }

    /// 文字列読み取り
    public final String readStr() {
	String s = "";
	int len = readByte();
	try {
	    s = new String(base,rp,len,ENCORD);
	} catch (UnsupportedEncodingException e) {
	}
	// rp still skips the string when decoding fails, and the result is left empty.
	rp += len;
	return s;
    }

    public void setEncordType(String t) {
	ENCORD = t;
    }

    // ビット操作

    private final int toSigned(int x) {
	return ((x & 0x40) != 0) ? ((x & 0x7F) - 128) : (x & 0x7F);
    }
    
    // 可変ビット数整数の復号化 符号あり8,16,24,32
    public final int readVVal() {
	int x;
	x = readByte();
	int y = toSigned(x);
	if((x & 0x80)!=0){
	    y <<= 8;
	    y += toSigned(x = readByte());
	    if((x & 0x80)!=0){
		y <<= 8;
		y += toSigned(x = readByte());
		if((x & 0x80)!=0){
		    y <<= 8;
		    y += toSigned(x = readByte());
		}
	    }
	}
	return y;
    }

    // 可変ビット数整数の復号化 マイナス方向無し、最大28bit
    public final long readUVVal() {
	int x;
	int y;
	y = readByte();
	if((y & 0x80)!=0){
	    // Each byte holds seven value bits, and bit 7 marks that another byte follows, up to four
	    // bytes; bytes 0x81 0x05 give (1<<7)+5 = 133.
	    y = ((y & 0x7F)<<7) + ((x = readByte()) & 0x7F);
	    if((x & 0x80)!=0){
		y = (y << 7) + ((x = readByte()) & 0x7F);
		if((x & 0x80)!=0){
		    y = (y << 7) + ((x = readByte()) & 0x7F);
		}
	    }
	}
	return y;
    }


}
//EOF
