/*
 * Builds and parses a binary frame: total length, a header-length byte, type, sequence number and
 * rate, then code-length-value fields, then a terminator byte. Encoding picks a field list by type
 * and lets encodeField produce each listed code from the message; decoding walks every field
 * present and applyField stores the codes it knows into nullable wrapper fields. Lengths up to 127
 * take one byte and larger ones four with a marker bit. One static sequence counter is shared by
 * all messages in both directions, and getStatus reports how the last decode ended.
 */
package com.nokia.mid.appl.vira;

import java.io.UnsupportedEncodingException;

public final class TlvMessage {
	
	/**
	 * Describes one field a message type may carry: its one-byte code and whether it may be left
	 * out when empty.
	 */
	private static class FieldSpec {
		int code = 0x0000;
		boolean optional = true;
	}
	
	/**
	 * Shared by all instances: encodeHeader writes it and advances it modulo 255 (so 254 is
	 * followed by 0), and decodeMessage replaces it with the received sequence byte.
	 */
	private static int sequence = 0;
	private Integer type = null;
	private String subject = null;
	private String title = null;
	private int priority = -1;
	private String address = null;
	private String reference = null;
	private String contact = null;
	private Long startTime = null;
	private Long endTime = null;
	private Long offset = null;
	private Long length = null;
	private Long limit = null;
	private Long total = null;
	private Integer count = null;
	private Integer index = null;
	private Long expiry = null;
	private Boolean enabled = null;
	private Byte flags = null;
	private Byte level = null;
	private Byte kind = null;
	private Integer rate = null;
	private Integer retries = null;
	
	private byte checksum = 0;
	
	/**
	 * Field lists per message type, in the order they are written; encodeMessage maps type 0x01
	 * here, 0x03 to specsSecond, 0x05 to specsThird, 0x0A to specsFourth, 0x0B to specsFifth and
	 * 0x11 to specsSixth.
	 */
	private static final FieldSpec specsFirst[] = { 
		new FieldSpec() {{ code = 0x0001; optional = false; }},
			new FieldSpec() {{ code = 0x0002; optional = true; }},
			new FieldSpec() {{ code = 0x0003; optional = true; }},
			new FieldSpec() {{ code = 0x0004; optional = true; }},
			new FieldSpec() {{ code = 0x0005; optional = false; }},
			new FieldSpec() {{ code = 0x0007; optional = true; }},
			new FieldSpec() {{ code = 0x0017; optional = false; }}
	};
	
	private static final FieldSpec specsSecond[] = { 
		new FieldSpec() {{ code = 0x0001; optional = false; }},
			new FieldSpec() {{ code = 0x0008; optional = true; }}
	};
	
	private static FieldSpec specsThird[] = { 
		new FieldSpec() {{ code = 0x0001; optional = false; }},
			new FieldSpec() {{ code = 0x0002; optional = true; }},
			new FieldSpec() {{ code = 0x0005; optional = true; }}
	};
	
	private static FieldSpec specsFourth[] = { 
		new FieldSpec() {{ code = 0x0001; optional = false; }},
			new FieldSpec() {{ code = 0x0014; optional = true; }}
	};
	
	private static FieldSpec specsFifth[] = { 
		new FieldSpec() {{ code = 0x0001; optional = false; }},
			new FieldSpec() {{ code = 0x0005; optional = true; }},
			new FieldSpec() {{ code = 0x0015; optional = true; }}
	};
	
	private static FieldSpec specsSixth[] = { 
		new FieldSpec() {{ code = 0x0001; optional = true; }}
	};
	
	/**
	 * Result of decoding: 0 for a complete frame, 1 for empty input or bad framing, 2 when a
	 * declared length runs past the data. Messages built for sending keep the initial 1.
	 */
	private int status = 1;
	private long time = 0;
	
	/**
	 * Retries starts at 0, so a type-0x01 message carries a four-byte retries field; messages
	 * decoded from bytes do not run this constructor.
	 */
	public TlvMessage() {
		rate = new Integer(0);
		retries = new Integer(0);
	}
	
	public TlvMessage(byte[] data) { decodeMessage(data, this); }
	
	public final void setType(int t){ type = new Integer(t); }
	/**
	 * Getters of absent numeric fields return -1, so a real -1 value cannot be told apart from a
	 * missing one.
	 */
	public final int getType(){ return type != null ? type.intValue() : -1; }
	
	public final void setSubject(String s) { 
		if(s != null) {
			StringBuffer buf = new StringBuffer();
			buf.append(s);
			// Left-pads with spaces to at least 12 characters, e.g. "ABC" becomes nine spaces then
			// "ABC"; longer strings are kept whole. Decoded subjects pass through here too.
			while(buf.length() < 12)
				buf.insert(0, " ");
			s = buf.toString();
		}
		
		this.subject = s; 
	}
		
	public final long getTime() {
		return time;
	}

	public final void setTime(long time) {
		this.time = time;
	}

	public final String getSubject(){ return subject; }
	
	public final String getTitle(){ return title; }
	public final void setTitle(String s) { this.title = s; }
	
	public final void setPriority(int i) { this.priority = i; }
	
	public final void setAddress(String s) { this.address = s; }
	public final String getAddress() { return address; }
	
	public final String getReference() { return reference; }
	
	public final String getContact() { return contact; }
	
	public final void setStartTime(long l) { startTime = new Long(l); }
	public final long getStartTime(){ return startTime != null ? startTime.longValue() : -1; }
	
	public final long getEndTime(){ return endTime != null ? endTime.longValue() : -1; }
	
	public final long getOffset(){ return offset != null ? offset.longValue() : -1; }
	
	public final long getLength(){ return length != null ? length.longValue() : -1; }
	
	public final long getLimit(){ return limit != null ? limit.longValue() : -1; }
	
	public final long getTotal(){ return total != null ? total.longValue() : -1; } 
	
	public final int getCount(){ return count != null ? count.intValue() : -1; }
	
	public final int getIndex(){ return index != null ? index.intValue() : -1; }
	
	public final long getExpiry(){ return expiry != null ? expiry.longValue() : -1; }
	
	public final void setEnabled(boolean b) { enabled = new Boolean(b); }
	
	public final void setFlags(byte b) { flags = new Byte(b); }
	
	/**
	 * Absent byte fields read as 0x7F.
	 */
	public final byte getLevel(){ return level != null ? level.byteValue() : (byte) 0x7F; }
	
	private byte getKind(){ return kind != null ? kind.byteValue() : (byte) 0x7F; }
	public final void setKind(byte b) { kind = new Byte(b); }
	
	public final int getRate() { return rate != null ? rate.intValue() : -1; }
	public final void setRate(int rate) { this.rate = new Integer(rate); }
	
	private int getRetries() { return retries != null ? retries.intValue() : -1; }

	public static int getSequence() {
		return TlvMessage.sequence;
	}

	public static void setSequence(int sequence) {
		TlvMessage.sequence = sequence;
	}
	
	private static int copyBytes(byte[] target, int offset, byte[] source) {
		System.arraycopy(source, 0, target, offset, source.length);
		return source.length;
	}
	
	/**
	 * Values up to 127 take one byte; larger ones take four big-endian bytes with the top bit of
	 * the first set as a marker, e.g. 200 becomes 80 00 00 C8.
	 */
	private static byte[] encodeLength(int length) {
		byte[] res = null;
		int offset = 0;
		if(length <= 0x0000007F) {
			res = new byte[1];
			offset = 0;
		}
		else {
			res = new byte[4];
			res[offset++] =	(byte) (((length & 0x7F000000) >> 24) | 0x80);
			res[offset++] = (byte) ((length & 0x00FF0000) >> 16);
			res[offset++] = (byte) ((length & 0x0000FF00) >> 8);
		}
		
		res[offset] = (byte) (length & 0x000000FF);	
		
		return res;
	}
	
	private static int lengthFieldSize(int length) {
		if(length <= 0x0000007F)
			return 1;
		else
			return 4;
	}
	
	/**
	 * Reverses the four-byte length form by clearing the marker bit; an array of any other length
	 * gives 0.
	 */
	private static int decodeInt4(byte[] int32) {
		int res = 0;
		if(int32.length == 4) {
			int high = 0x000000FF & (toUnsigned(int32[0]) & 0x7F);
			res = (high << 24) + (toUnsigned(int32[1]) << 16) + (toUnsigned(int32[2]) << 8) + toUnsigned(int32[3]);
		}
		
		return res;
	}
	
	private static int toUnsigned(byte b) {
		return b & 0x000000FF;
	}
	
	private static long toUnsignedLong(byte b) {
		return b & 0x00000000000000FFL;
	}
	
	/**
	 * Size of one encoded field: code byte, length bytes and value, e.g. 12 value bytes give 1 + 1
	 * + 12 = 14.
	 */
	private static int totalSize(int contentSize) {
		return headerSize() + lengthFieldSize(contentSize) + contentSize;
	}
	
	private static byte[] encodeInt(int n) {
		byte[] r = new byte[4];
		r[0] = (byte) ((n & 0xFF000000) >> 24); 	
		r[1] = (byte) ((n & 0x00FF0000) >> 16); 
		r[2] = (byte) ((n & 0x0000FF00) >> 8); 
		r[3] = (byte) (n & 0x000000FF); 			
		
		return r;
	}
	
	private static byte[] encodeLong(long n) {
		byte[] r = new byte[8];
		r[0] = (byte) ((n & 0xFF00000000000000L) >> 56);
		r[1] = (byte) ((n & 0x00FF000000000000L) >> 48);
		r[2] = (byte) ((n & 0x0000FF0000000000L) >> 40);
		r[3] = (byte) ((n & 0x000000FF00000000L) >> 32);
		r[4] = (byte) ((n & 0x00000000FF000000L) >> 24);
		r[5] = (byte) ((n & 0x0000000000FF0000L) >> 16);
		r[6] = (byte) ((n & 0x000000000000FF00L) >>  8);
		r[7] = (byte) ((n & 0x00000000000000FFL));
		
		return r;
	}
	
	/**
	 * These decoders read unsigned big-endian values and return 0 when the array has the wrong
	 * length; decodeInt can still return a negative int when the first byte is 0x80 or more.
	 */
	private static int decodeShort(byte[] int16) {
		int res = 0;
		if(int16.length == 2)
			res = (toUnsigned(int16[0]) << 8) + toUnsigned(int16[1]);
		
		return res;
	}
	
	private static int decodeInt(byte[] int32) {
		int res = 0;
		if(int32.length == 4)
			res = (toUnsigned(int32[0]) << 24) + (toUnsigned(int32[1]) << 16) + (toUnsigned(int32[2]) << 8) + toUnsigned(int32[3]);
		
		return res;
	}
	
	private static long decodeLong(byte[] int64) {
		long res = 0;
		if(int64.length == 8)
			res = (toUnsignedLong(int64[0]) << 56) + (toUnsignedLong(int64[1]) << 48) + (toUnsignedLong(int64[2]) << 40) + 
			(toUnsignedLong(int64[3]) << 32) + (toUnsignedLong(int64[4]) << 24) + (toUnsignedLong(int64[5]) << 16) + 
			(toUnsignedLong(int64[6]) << 8) + toUnsignedLong(int64[7]);
		
		return res;
	}
	
	/**
	 * On an unsupported charset the empty array is returned, which makes an optional field
	 * disappear.
	 */
	private static byte[] toUtf8(String str) {
		byte[] res = new byte[0];
		try {
			res = str.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return res;
	}
	
	private static String fromUtf8(byte[] data) {
		String str = null;		
		try {
			str = new String(data, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {			
			str = null;
		}
		
		return str;
	}
	
	public final byte[] encode() {
		return encodeMessage(this);
	}
	
	/**
	 * Returns an empty array when no type is set or when the type has no field list.
	 */
	private static byte[] encodeMessage(TlvMessage m) {
		if(m.type == null)
			return new byte[0];
		
		byte[] content = null;
		switch(m.getType()){
		case 0x0001:
			content = encodeFields(specsFirst, m);
			break;
			
		case 0x0003:
			content = encodeFields(specsSecond, m);
			break;
			
		case 0x0005:
			content = encodeFields(specsThird, m);
			break;
			
		case 0x000A:
			content = encodeFields(specsFourth, m);
			break;
			
		case 0x000B:
			content = encodeFields(specsFifth, m);
			break;
			
		case 0x0011:
			content = encodeFields(specsSixth, m);
			break;
		}
		
		if(content == null)
			return new byte[0];
		
		// The frame is header, fields, then the single terminator byte; the length written in the
		// header counts all three.
		byte[] header = encodeHeader(content.length, m);
		
		byte[] res = new byte[header.length + content.length + terminatorSize()];
		int off = 0;
		off += copyBytes(res, off, header);
		off += copyBytes(res, off, content);		
		res[off] = terminator();
		
		return res;
	}
	
	private static byte[] encodeHeader(int contentSize, TlvMessage m) {
		// Sizes the length field from an estimate that assumes a five-byte header; when that
		// estimate already needs four length bytes the real total is larger and needs four too, so
		// the estimate agrees with encodeLength below.
		int fsz = lengthFieldSize(5 + contentSize + terminatorSize());
		int size = fsz + 1 + 1 + 1 + 1; // length + header size + type + seq + rate
		// Worked example: 10 content bytes give fsz 1, size 5 and total 5 + 10 + 1 = 16, so the
		// header is 10 05 type seq rate, followed by the fields and the terminator.
		byte[] s = encodeLength(size + contentSize + headerSize());
		byte[] header = new byte[size];
		int off = 0;
		off += copyBytes(header, off, s);
		// The header length byte includes the length field itself; decodeMessage requires it to
		// equal the length-field size plus 4.
		header[off++] = (byte) size;
		header[off++] = (byte) m.getType();
		header[off++] = (byte) sequence;
		sequence = (sequence + 1) % 255;
		header[off++] = m.rate != null ? (byte) m.getRate() : 0x00; 
		
		return header;
	}
	
	private static byte terminator() { return (byte) 'U'; }
	
	private static int headerSize() { return 1; }
	
	private static int terminatorSize() { return headerSize(); }
	 
	/**
	 * An optional field with no value (null) is left out. Each field is encoded once to size the
	 * buffer and again to fill it, so m must not change between the two passes.
	 */
	private static byte[] encodeFields(FieldSpec[] specs, TlvMessage m) {
		int size = 0;
		byte[] field = null;
		for(int i = 0; i < specs.length; ++i) {
			field = encodeField(specs[i], m);
			if(field != null)
				size += field.length;
		}
		
		byte[] content = new byte[size];
		int off = 0;
		for(int i = 0; i < specs.length; ++i) {			
			field = encodeField(specs[i], m);
			if(field != null)
				off += copyBytes(content, off, field);
		}
		
		return content;
	}
	
	/**
	 * A field is code byte, length and value; the switch fills the value from the message per
	 * code, and codes without a case produce no bytes.
	 */
	private static byte[] encodeField(FieldSpec s, TlvMessage m) {
		byte[] res;
		byte[] content = new byte[0];
		
		switch(s.code) {
		case 0x0001:
			if(m.getSubject() != null)
				content = toUtf8(m.getSubject());
			break;
			
		case 0x0002:
			if(m.getTitle() != null)
				content = toUtf8(m.getTitle());
			break;
			
		// The checksum always has one byte, so it is written even though listed as optional.
		case 0x0003: // checksum
			content = new byte[1];
			content[0] = m.checksum;
			break;
		
		case 0x0004:
			// -1 marks an unset priority, so -1 itself cannot be sent.
			if(m.priority != -1)
				content = encodeInt(m.priority);
			break;
			
		case 0x0005:
			if(m.address != null)
				content = toUtf8(m.address);
			break;
			
		case 0x0007:
			if(m.kind != null) {
				content = new byte[1];
				content[0] = m.getKind();
			}
			break;
			
		case 0x0008:
			if(m.startTime != null)
				content = encodeLong(m.getStartTime());
			break;
			
		case 0x0014:
			if(m.enabled != null) {
				content = new byte[1];
				content[0] = m.enabled.booleanValue() ? (byte) 0x01 : (byte) 0x00;
			}
			break;
			
		case 0x0015:
			if(m.flags != null) {
				content = new byte[1];
				content[0] = m.flags.byteValue();
			}
			break;
			
		case 0x0017:
			if(m.retries != null)
				content = encodeInt(m.getRetries());
			break;
		}
		
		// An empty optional field returns null and an empty required one an empty array; either
		// way encodeFields writes nothing, so a type-0x01 message without a subject omits its
		// required first field.
		if(s.optional && content.length == 0)
			return null;		
		
		if(content.length > 0) {
			res = new byte[totalSize(content.length)];
			int off = 0;
			res[off++] = (byte) s.code;
			off += copyBytes(res, off, encodeLength(content.length));
			off += copyBytes(res, off, content);
		}
		else
			res = new byte[0];
		
		return res;
	}
	
	/**
	 * Walks the frame in order: total length, header-length byte, type, sequence, rate, then
	 * fields until only the terminator byte is left; each early return sets status and leaves
	 * fields decoded so far in place.
	 */
	private static void decodeMessage(byte[] data, TlvMessage tlv) {		
		if(data == null || data.length == 0) {
			tlv.status = 1;
			return;
		}
		
		int off = 0;
		int size = 0;
		// A clear top bit means the first byte is the whole length, e.g. 0x10 gives 16.
		if((data[off] & 0x80) == 0x00)
			size = toUnsigned(data[off++]);
		else {
			if(data.length < 4) {
				tlv.status = 2;
				return;
			}
			
			byte[] field = new byte[4];
			field[0] = data[off++];
			field[1] = data[off++];
			field[2] = data[off++];
			field[3] = data[off++];
			
			size = decodeInt4(field);
		}
		
		if(size > data.length) {
			tlv.status = 2;
			return;				
		}
		
		// There must be room for the header length, type, sequence and rate bytes.
		if(off + 4 > size) {
			tlv.status = 1;
			return;
		}
		
		int headerLength = toUnsigned(data[off++]);		
		// After reading the header byte, off is the length-field size plus one, so the check
		// requires header length = length-field size + 4: 5 for a one-byte length, 8 for four.
		if(headerLength - off != 3) {
			tlv.status = 1;
			return;
		}	
		
		tlv.setType(toUnsigned(data[off++]));		
		sequence = toUnsigned(data[off++]);		
		tlv.rate = new Integer(toUnsigned(data[off++]));
		
		// Loops while more than the terminator byte remains; unknown codes are consumed and then
		// ignored by applyField.
		while(off + headerSize() < size) {
			int field = toUnsigned(data[off++]);
			
			int length = 0;
			if((data[off] & 0x80) == 0x00)
				length = toUnsigned(data[off++]);
			else {
				if(off + 4 > size) {
					tlv.status = 2;
					return;
				}
				
				byte[] len = new byte[4]; 				
				len[0] = data[off++];
				len[1] = data[off++];
				len[2] = data[off++];
				len[3] = data[off++];
				
				length = decodeInt4(len);
			}
			
			// The value must end before the last byte of the frame, leaving room for the
			// terminator.
			if(length < 0 || length > size - off - headerSize()) {
				tlv.status = 2;
				return;
			}
			
			byte[] value = new byte[length];		
			for(int i = 0; i < length; ++i) {
				value[i] = data[off++];
			}
			
			applyField(field, value, tlv);
		}
		
		// Without the 'U' terminator at the position after the last field, the frame is marked
		// malformed.
		if(off >= size || data[off] != terminator()) {				
			tlv.status = 1;
			return;				
		}		
		
		tlv.status = 0;
	}
	
	/**
	 * Stores a decoded value by code; fixed-width numbers are kept only when the value has the
	 * expected size (8 bytes for longs, 4 for count, 2 for index, 1 for kind and level), otherwise
	 * the field stays absent.
	 */
	private static void applyField(int code, byte[] value, TlvMessage m) {				
		switch(code) {
		case 0x0001:
			m.setSubject(fromUtf8(value));
			break;
			
		case 0x0002:
			m.setTitle(fromUtf8(value));
			break;
			
		case 0x0005:
			m.setAddress(fromUtf8(value));
			break;
			
		case 0x0006:
			m.reference = fromUtf8(value);
			break;
			
		case 0x0007:
			if(value.length == 1)
				m.setKind(value[0]);
			break;
			
		case 0x0008:
			if(value.length == 8)
				m.setStartTime(decodeLong(value));
			break;
			
		case 0x0009:
			if(value.length == 8)
				m.endTime = new Long(decodeLong(value));
			break;
			
		case 0x000A:
			if(value.length == 8)
				m.offset = new Long(decodeLong(value));
			break;
			
		case 0x000B:
			if(value.length == 8)
				m.length = new Long(decodeLong(value));
			break;		
			
		case 0x000C:
			if(value.length == 8)
				m.total = new Long(decodeLong(value));
			break;
			
		case 0x000D:
			if(value.length == 8)
				m.limit = new Long(decodeLong(value));
			break;
			
		case 0x000F:
			m.contact = fromUtf8(value);
			break;
			
		case 0x0010:
			if(value.length == 4)
				m.count = new Integer(decodeInt(value));
			break;
			
		case 0x0012:
			if(value.length == 2)
				m.index = new Integer(decodeShort(value));
			break;	
		
		case 0x0013:
			if(value.length == 8)
				m.expiry = new Long(decodeLong(value));
			break;
			
		case 0x0016:
			if(value.length == 1)
				m.level = new Byte(value[0]);
			break;
		}
	}

	public final int getStatus() {
		return status;
	}
	
	/**
	 * Reads the total frame length from the first byte or bytes; the four-byte form is decoded
	 * only when data is exactly four bytes long, otherwise 0 is returned.
	 */
	public static int peekLength(byte[] data) {
		if((data[0] & 0x80) == 0x00)
			return toUnsigned(data[0]);
		
		return decodeInt4(data);
	}
	
	public final String toString() {
		return super.toString();
	}
}
