/*
 * Loads a song resource, checks its four-byte "SDMS" signature, reads the total size from the
 * header and then rereads the whole resource into a buffer. After the checksum over that buffer
 * passes, the buffer is split into consecutive chunks. The SDMS chunk fills the song header
 * fields, the TCL chunk goes to kara.kplay.ParseSdmf, and each PICT chunk goes to ParseSdmfImg.
 * Any failure shows the song-error alert and stops loading.
 */
package com.nokia.mid.appl.kara;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Sdof {
	private Karaoke kara;
	private byte[] data;
	/**
	 * Total byte count of the resource as given by its header, checksum bytes included.
	 */
	private int sdofSz;
	private int ccnt;
	/**
	 * Fixed capacity of CHNK_SIZE entries, so a song may hold at most ten chunks.
	 */
	private Chnk chnk[];

	public final int CHNK_SIZE = 10;
	public final String SDMS="SDMS";
	/**
	 * The fourth character is NUL, so this matches only a chunk name whose fourth character is
	 * NUL.
	 */
	public final String TCL ="TCL\000";
	public final String PICT="PICT";

	public String[] allword;

	public Sdof(Karaoke kara) {
		super();
		this.kara=kara;
		chnk=new Chnk[CHNK_SIZE];
		ccnt=0;
	}

	public final void openSDOF(String aFileName) {
		DataInputStream iData=null;
		try {
			InputStream iSource=getClass().getResourceAsStream(aFileName);
			iData=new DataInputStream(iSource);
			if(iData.readByte()!=SDMS.charAt(0)||
				iData.readByte()!=SDMS.charAt(1)||
				iData.readByte()!=SDMS.charAt(2)||
				iData.readByte()!=SDMS.charAt(3)) {
				iData.close();
				kara.alert(Local.getText(Local.QTJ_KARA_ERR_SONG));
				return;
			}
			sdofSz=iData.readInt();
			// The first int after the signature is read and then overwritten; only the second one
			// is used as the size.
			sdofSz=iData.readInt();
			iData.close();
			// reopen the resource to read the whole file from the start
			data=new byte[sdofSz];
			iSource=getClass().getResourceAsStream(aFileName);
			iData=new DataInputStream(iSource);
			// The buffer covers the resource from its first byte, so chunk offsets below start at
			// 0.
			iData.readFully(data);
			iData.close();
		} catch(Exception exception) {
			try { if (iData!=null) iData.close(); } catch(Exception e) {}
			kara.alert(Local.getText(Local.QTJ_KARA_ERR_SONG));
			return;
		}
		if (chkCRC(data)==false) {
			kara.alert(Local.getText(Local.QTJ_KARA_ERR_SONG));
			return;
		}
		ccnt=0;
		int count=0;
		// Each chunk takes siz plus 8 bytes, and the loop stops once fewer than four bytes remain:
		// with sdofSz=100 and chunks of siz 40 and 42, count goes 0, 48, 98, and 98 is not below
		// 97, leaving the two checksum bytes.
		do {
			chnk[ccnt]=new Chnk(data,count);
			count+=chnk[ccnt++].siz+8;
		} while(count<sdofSz-3);
		data=null;
		// The SDMS chunk must be present; getChnk returns null when no name matches.
		ChnkSdms(getChnk(SDMS));
		kara.kplay.ParseSdmf(getChnk(TCL));
		for (int i=0;i<ccnt;i++) {
			if (chnk[i].name.compareTo(PICT)==0) {
				kara.kplay.ParseSdmfImg(chnk[i]);
				// The slot is cleared once the picture has been handed over, so this array no
				// longer references it.
				chnk[i]=null;
			}
		}
		System.gc();
	}

	/**
	 * Linear search returning the first chunk with this exact name, or null.
	 */
	private final Chnk getChnk(String cname) {
		for (int i=0; i<ccnt; i++)
			if (cname.compareTo(chnk[i].name)==0) return chnk[i];
		return null;
	}

	static final long[] tbl={
		0x0000,0x1021,0x2042,0x3063,0x4084,0x50a5,0x60c6,0x70e7,
		0x8108,0x9129,0xa14a,0xb16b,0xc18c,0xd1ad,0xe1ce,0xf1ef,
		0x1231,0x0210,0x3273,0x2252,0x52b5,0x4294,0x72f7,0x62d6,
		0x9339,0x8318,0xb37b,0xa35a,0xd3bd,0xc39c,0xf3ff,0xe3de,
		0x2462,0x3443,0x0420,0x1401,0x64e6,0x74c7,0x44a4,0x5485,
		0xa56a,0xb54b,0x8528,0x9509,0xe5ee,0xf5cf,0xc5ac,0xd58d,
		0x3653,0x2672,0x1611,0x0630,0x76d7,0x66f6,0x5695,0x46b4,
		0xb75b,0xa77a,0x9719,0x8738,0xf7df,0xe7fe,0xd79d,0xc7bc,
		0x48c4,0x58e5,0x6886,0x78a7,0x0840,0x1861,0x2802,0x3823,
		0xc9cc,0xd9ed,0xe98e,0xf9af,0x8948,0x9969,0xa90a,0xb92b,
		0x5af5,0x4ad4,0x7ab7,0x6a96,0x1a71,0x0a50,0x3a33,0x2a12,
		0xdbfd,0xcbdc,0xfbbf,0xeb9e,0x9b79,0x8b58,0xbb3b,0xab1a,
		0x6ca6,0x7c87,0x4ce4,0x5cc5,0x2c22,0x3c03,0x0c60,0x1c41,
		0xedae,0xfd8f,0xcdec,0xddcd,0xad2a,0xbd0b,0x8d68,0x9d49,
		0x7e97,0x6eb6,0x5ed5,0x4ef4,0x3e13,0x2e32,0x1e51,0x0e70,
		0xff9f,0xefbe,0xdfdd,0xcffc,0xbf1b,0xaf3a,0x9f59,0x8f78,
		0x9188,0x81a9,0xb1ca,0xa1eb,0xd10c,0xc12d,0xf14e,0xe16f,
		0x1080,0x00a1,0x30c2,0x20e3,0x5004,0x4025,0x7046,0x6067,
		0x83b9,0x9398,0xa3fb,0xb3da,0xc33d,0xd31c,0xe37f,0xf35e,
		0x02b1,0x1290,0x22f3,0x32d2,0x4235,0x5214,0x6277,0x7256,
		0xb5ea,0xa5cb,0x95a8,0x8589,0xf56e,0xe54f,0xd52c,0xc50d,
		0x34e2,0x24c3,0x14a0,0x0481,0x7466,0x6447,0x5424,0x4405,
		0xa7db,0xb7fa,0x8799,0x97b8,0xe75f,0xf77e,0xc71d,0xd73c,
		0x26d3,0x36f2,0x0691,0x16b0,0x6657,0x7676,0x4615,0x5634,
		0xd94c,0xc96d,0xf90e,0xe92f,0x99c8,0x89e9,0xb98a,0xa9ab,
		0x5844,0x4865,0x7806,0x6827,0x18c0,0x08e1,0x3882,0x28a3,
		0xcb7d,0xdb5c,0xeb3f,0xfb1e,0x8bf9,0x9bd8,0xabbb,0xbb9a,
		0x4a75,0x5a54,0x6a37,0x7a16,0x0af1,0x1ad0,0x2ab3,0x3a92,
		0xfd2e,0xed0f,0xdd6c,0xcd4d,0xbdaa,0xad8b,0x9de8,0x8dc9,
		0x7c26,0x6c07,0x5c64,0x4c45,0x3ca2,0x2c83,0x1ce0,0x0cc1,
		0xef1f,0xff3e,0xcf5d,0xdf7c,0xaf9b,0xbfba,0x8fd9,0x9ff8,
		0x6e17,0x7e36,0x4e55,0x5e74,0x2e93,0x3eb2,0x0ed1,0x1ef0};

	/**
	 * Static, so every checksum call shares and overwrites this one value.
	 */
	public static long crc;
	public int maker;
	public int type;
	public int code;
	public int copy;
	public int timebase;
	public int ledbibe;

	public String title;
	public String singer;
	public String lyrics;
	public String composer;

	// CRC-16 over all bytes but the last two, which hold the stored checksum
	public static final boolean chkCRC(byte[] aData) {
		crc=0xFFFF;
		for (int count=0; count<aData.length-2; count++) {
			// The byte is XORed with bits 8 to 15 of crc to pick a table entry, and the entry is
			// XORed with crc shifted left by 8; higher bits of the long are dropped by the final
			// mask.
			crc=tbl[(int)(((crc>>8)^aData[count])&0xff)]^(crc<<8);
		}
		crc=(crc^0x5555)&0xffff;
		// The stored checksum is big-endian, so trailing bytes 0x12,0x34 give 0x1234.
		long sent=(((long)aData[aData.length-2])<<8)&0xff00;
		sent|=((long)aData[aData.length-1])&0xff;
		return (sent&0xffff)==crc;
	}

	public void ChnkSdms(Chnk aChnk) {
		// Skips four bytes at the chunk's read position, then reads the fixed fields in file
		// order, so the read order here must match the chunk layout.
		aChnk.rp+=4;
		maker   = aChnk.readByte();
		type    = aChnk.readByte();
		code    = aChnk.readByte();
		copy    = aChnk.readByte();
		timebase= aChnk.readWord();
		ledbibe = aChnk.readByte();
		title   = aChnk.readStr();
		singer  = aChnk.readStr();
		lyrics  = aChnk.readStr();
		composer= aChnk.readStr();
	}
}
