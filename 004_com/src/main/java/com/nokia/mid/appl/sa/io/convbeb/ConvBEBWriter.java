package com.nokia.mid.appl.sa.io.convbeb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
* This class is used for writing ConvBEB documents in a binary form to a
* byte buffer. Keeps track of the open collections and checks that they are
* closed in correct order. The data is written in Big Endian form and strings
* are written as one byte per character, zero terminated.
* The structure of the class is all output methods are preceded
* by calls to checkType() and writeHeader(). checkType() checks whether we are
* writing an element of the expected type. writeHeader() writes the header
* part of the element, i.e. length, type and name.
*/
public class ConvBEBWriter
{
   /**
    * Everything written stays in this buffer until getData.
    */
   private ByteArrayOutputStream os;
   /**
    * Open collections, innermost last: 15 for a list, -1 for a struct, 16 for a collection array.
    */
   private Vector collectionStack;
   private Vector valueTypeStack;
   /**
    * -1 before anything is written, the type of the last header after that, and -2 right after a
    * struct end. endStruct uses it to spot an empty struct.
    */
   private byte lastType;

   /** ConvBEBWriter constructor. */
   public ConvBEBWriter() {
       os = new ByteArrayOutputStream();
       collectionStack = new Vector();
       valueTypeStack = new Vector();

       lastType = -1; // mark that nothing is written so far
   }

   /**
   Returns all previously written data as byte array.
   @return byte[] - The byte array containing all data in an ConvBEB document.
   */
   public final byte[] getData() {
       // toByteArray returns a copy, so the writer can keep writing.
       return os.toByteArray();
   }
   /**
   Starts a list of non-equal items (could be e.g. strings and integers)
   The list must be closed with endList().
   An liste element is denoted by a string, containing the element name.
   @param name Contains the string name of the element
   @throws IOException If an I/O error occurs.
   @throws IllegalStateException
   */
   public void startList(String name) throws IOException {
       // Checked before any byte is written.
       checkType((byte) 15);

       // write header
       writeLong(1 + name.length() + 1);
       writeByte(15);
       writeString(name);
       lastType = 15;

       pushCollection((byte) 15);
   }

   /**
   Closes a list of non-equal items.
   @throws IOException If an I/O error occurs.
   @throws IllegalStateException
   */
   public void endList() throws IOException {
       // Popped first, so a mismatched close throws before the zero marker is written.
       popCollection((byte) 15);
       writeLong(0); // every last is close by size = 0 array
   }

   /**
   Starts a struct that contains various non-equal items (could be e.g. strings and integers)
   @param name Contains the string name of the element
   @throws IOException If an I/O error occurs.
   @throws IllegalStateException
   */
   public void startStruct(String name) throws IOException {

       checkType((byte) 14);

       // structs are marked with -1 on the collection stack
       pushCollection((byte)-1);

       // writeHeader sets lastType to 14, which endStruct reads as no child since the start. The
       // size is getTypeSize(14), which is 0.
       writeHeader((byte) 14, name);
       lastType = 14;
   }

   /**
   Closes the struct that contains various non-equal items
   @throws IOException If an I/O error occurs.
   @throws IllegalStateException
   */
   public void endStruct() throws IOException {
       popCollection((byte)-1);
       writeLong(0); // every last is close by size = 0 array

       // lastType still at 14 means nothing was written since this struct started, a case the
       // reader rejects too.
       byte tt = lastType;
       // Set to -2 so that an enclosing struct ending right after this one is not taken as empty.
       lastType = -2;

       // The end marker is already in the output when this throws.
       if (tt == 14) {
           throw new IllegalStateException("[ConvBEBWriter.endStruct] empty structs not allowed");
       }
   }

   // ------------- Arrays of collections ----------- //
   /**
   Starts an array of subcollections.
   @throws IOException If an I/O error occurs.
   @throws IllegalStateException
   */
   public void startCollectionArray(String collectionName, byte collectionType) throws IOException {
       checkType((byte) 16);
       // Pushed before the header is written.
       pushCollection((byte) 16);
       // The length counts the type byte, name, terminator and item-type byte. "ab" gives 5, which
       // the reader turns into valueLength 0 after taking the item type.
       writeLong(1 + collectionName.length() + 1 + 1);
       writeByte(16);
       writeString(collectionName);
       // collectionType must be 0..127 here. A negative byte fails writeByte's range check after
       // the header is already out.
       writeByte(collectionType);
       lastType = 16;
   }
   /**
   Closes an array of subcollections - writes integer zero as the end marker.
   @throws IOException If an I/O error occurs.
   */
   public void endCollectionArray() throws IOException {
       popCollection((byte) 16);
       writeLong(0); // every last is close by size = 0 array
   }

   // ------------- Primitive type writing functions --------- //
   /**
   Writes a boolean element.
   @throws IOException If an I/O error occurs.
   */
   public void writeBoolean(String name, boolean value) throws IOException {
       writeHeader((byte) 0, name);
       // true is written as 1 and false as 0, matching the reader's == 1 test.
       os.write(value?(byte)1:(byte)0);
   }
   /**
   Writes a boolean array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeBooleanArray(String name, boolean[] value) throws IOException {
       // almost same as array of bytes
       if (value == null) value = new boolean[0];
       // Null is written as an empty array. The size is the item count, since each boolean takes
       // one byte.
       writeArrayHeader(name, (byte) 0, value.length);
       for (int i=0; i<value.length; i++) os.write(value[i]?(byte)1:(byte)0);
   }
   private void writeChar(byte c) throws IOException {
       os.write(c);
   }
   /**
   Writes a char element.
   @throws IOException If an I/O error occurs.
   */
   public void writeChar(String name, byte value) throws IOException {
       writeHeader((byte) 1, name);
       writeChar(value);
   }
   /**
   Writes a char array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeCharArray(String name, byte[] byteArray) throws IOException {
       // almost same as array of bytes
       if (byteArray == null) byteArray = new byte[0];
       writeArrayHeader(name, (byte) 1, byteArray.length);
       for (int i=0; i<byteArray.length; i++) writeChar(byteArray[i]);
   }


   private void writeByte(int v) throws IOException {
       // Accepts 0..255 only; a negative int such as -1 is rejected rather than wrapped.
       if ((v >= 0) && (v <= 255)) {
           os.write((byte) (v & 0xff));
       } else {
           throw new IllegalArgumentException("[ConvBEBWriter.writeByte] byte value out of bounds");
       }
   }
   /**
   Writes an unsigned byte element.
   @throws IOException If an I/O error occurs.
   */
   public void writeByte(String name, int b) throws IOException {
       writeHeader((byte) 2, name);
       writeByte(b);
   }
   /**
   Writes a byte array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeBinaryArray(String name, byte[] byteArray) throws IOException {
       if (byteArray == null) byteArray = new byte[0];
       writeArrayHeader(name, (byte) 2, byteArray.length);
       // Raw bytes; negative values pass as their bit patterns, unlike in writeByteArray.
       for (int i=0; i<byteArray.length; i++) os.write(byteArray[i]);
   }
   /**
   Convert the integer array into byte array.
   @throws IOException If an I/O error occurs.
   */
   public void writeByteArray(String name, int[] byteArray) throws IOException {
       if (byteArray == null) byteArray = new int[0];
       writeArrayHeader(name, (byte) 2, byteArray.length);
       // Each item is range-checked. An out-of-range item throws after the header and the earlier
       // items are already out.
       for (int i=0; i<byteArray.length; i++) writeByte(byteArray[i]);
   }

   private void writeWChar(char v) throws IOException {
       // High byte first: 'A' (0x41) gives 00 41.
       os.write((byte) (0xff & (v >> 8)));
       os.write((byte) (0xff & v));
   }
   /**
   Writes a wide char element.
   @throws IOException If an I/O error occurs.
   */
   public void writeWChar(String name, char value) throws IOException {
       writeHeader((byte) 3, name);
       writeWChar(value);
   }
   /**
   Writes a wide char array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeWCharArray(String name, char[] charArray) throws IOException {
       if (charArray == null) charArray = new char[0];
       // Size in bytes, 2 per char.
       writeArrayHeader(name, (byte) 3, charArray.length * getTypeSize((byte) 3));
       for (int i=0; i<charArray.length; i++) writeWChar(charArray[i]);
   }

   private void writeShort(short v) throws IOException {
       // The cast keeps the 16-bit pattern: -1 gives FF FF.
       writeWChar((char) v);
   }
   /**
   Writes a short element.
   @throws IOException If an I/O error occurs.
   */
   public void writeShort(String name, short value) throws IOException {
       writeHeader((byte) 4, name);
       writeShort(value);
   }
   /**
   Writes a short array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeShortArray(String name, short[] shortArray) throws IOException {
       if (shortArray == null) shortArray = new short[0];
       writeArrayHeader(name, (byte) 4, shortArray.length * getTypeSize((byte) 4));
       for (int i=0; i<shortArray.length; i++) writeShort(shortArray[i]);
   }

   private void writeUShort(int v) throws IOException {
       if ((v >= 0) && (v <= 65535)) {
           writeWChar((char) v);
       } else {
           throw new IllegalArgumentException("[ConvBEBWriter.writeUShort] ushort value out of bounds");
       }
   }
   /**
   Writes an unsigned short element.
   @throws IOException If an I/O error occurs.
   */
   public void writeUShort(String name, int value) throws IOException {
       writeHeader((byte) 5, name);
       writeUShort(value);
   }
   /**
   Writes an unsigned short array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeUShortArray(String name, int[] ushortArray) throws IOException {
       if (ushortArray == null) ushortArray = new int[0];
       writeArrayHeader(name, (byte) 5, ushortArray.length * getTypeSize((byte) 5));
       for (int i=0; i<ushortArray.length; i++) writeUShort(ushortArray[i]);
   }

   /**
   Writes a long (32 bit) value to the output stream (Big Endian):
   @param v long primitive type
   @throws IOException if some problem occurs writing to the stream
   */
   private void writeLong(int v) throws IOException {
       // Big-endian; this also writes element length prefixes and the zero end markers. 258 gives
       // 00 00 01 02.
       os.write((byte) (0xff & (v >> 24)));
       os.write((byte) (0xff & (v >> 16)));
       os.write((byte) (0xff & (v >> 8)));
       os.write((byte) (0xff & v));
   }
   /**
   Writes a long (32 bit) element.
   @throws IOException If an I/O error occurs.
   */
   public void writeLong(String name, int value) throws IOException {
       writeHeader((byte) 6, name);
       writeLong(value);
   }
   /**
   Writes a long (32 bit) array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeLongArray(String name, int[] longArray) throws IOException {
       if (longArray == null) longArray = new int[0];
       writeArrayHeader(name, (byte) 6, longArray.length * getTypeSize((byte) 6));
       for (int i=0; i<longArray.length; i++) writeLong(longArray[i]);
   }

   private void writeULong(long v) throws IOException {
       // Narrowed to the int bit pattern: 4294967295 gives FF FF FF FF.
       if ((v >= 0) && (v <= 4294967295L)) {
           writeLong((int) v);
       } else {
           throw new IllegalArgumentException("[ConvBEBWriter.writeULong] ulong value out of bounds");
       }
   }
   /**
   Writes an unsigned long (32 bit) element.
   @throws IOException If an I/O error occurs.
   */
   public void writeULong(String name, long value) throws IOException {
       writeHeader((byte) 7, name);
       writeULong(value);
   }
   /**
   Writes an unsigned long (32 bit) array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeULongArray(String name, long[] ulongArray) throws IOException {
       if (ulongArray == null) ulongArray = new long[0];
       writeArrayHeader(name, (byte) 7, ulongArray.length * getTypeSize((byte) 7));
       for (int i=0; i<ulongArray.length; i++) writeULong(ulongArray[i]);
   }

   private void writeFloat(float v) throws IOException {
       // Raw IEEE 754 bits, big-endian.
       writeLong(Float.floatToIntBits(v));
   }
   /**
   Writes a float array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeFloatArray(String name, float[] floatArray) throws IOException {
       if (floatArray == null) floatArray = new float[0];
       writeArrayHeader(name, (byte) 8, floatArray.length * getTypeSize((byte) 8));
       for (int i=0; i<floatArray.length; i++) writeFloat(floatArray[i]);
   }
   /**
   Writes a float element.
   @throws IOException If an I/O error occurs.
   */
   public void writeFloat(String name, float value) throws IOException {
       writeHeader((byte) 8, name);
       writeFloat(value);
   }

   private void writeDouble(double v) throws IOException {
       long bits = Double.doubleToLongBits(v);
       // High 32 bits first, then the low 32.
       writeLong((int) (bits >> 32));
       writeLong((int) bits);
   }
   /**
   Writes a double array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeDoubleArray(String name, double[] doubleArray) throws IOException {
       if (doubleArray == null) doubleArray = new double[0];
       writeArrayHeader(name, (byte) 9, doubleArray.length * getTypeSize((byte) 9));
       for (int i=0; i<doubleArray.length; i++) writeDouble(doubleArray[i]);
   }
   /**
   Writes a double element.
   @throws IOException If an I/O error occurs.
   */
   public void writeDouble(String name, double value) throws IOException {
       writeHeader((byte) 9, name);
       writeDouble(value);
   }

   private void writeString(String v) throws IOException {
       // One byte per char: chars above 0xFF keep only their low byte, and a char 0 would end the
       // string early when read back.
       for (int i=0; i<v.length(); i++) os.write((byte) v.charAt(i));
       os.write((byte) 0);
   }

   /**
   Writes a string array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeStringArray(String name, String[] stringArray) throws IOException {
       if (stringArray == null) stringArray = new String[0];
       // Each item counts its length plus one terminator: {"a", "bc"} gives 5.
       writeArrayHeader(name, (byte) 10, getTotalLength(stringArray));
       for (int i=0; i<stringArray.length; i++) writeString(stringArray[i]);
   }
   /**
   Writes a string element.
   @throws IOException If an I/O error occurs.
   */
   public void writeString(String name, String string) throws IOException {
       // The size counts the terminator, so an empty string has value length 1, the minimum
       // readStringValue accepts.
       if (string == null) string = new String();
       writeHeader((byte) 10, name, string.length() + 1);
       writeString(string);
   }

   private void writeWString(String v) throws IOException {
       for (int i=0; i<v.length(); i++) writeWChar(v.charAt(i));
       writeWChar((char) 0);
   }

   /**
   Writes a wide string array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeWStringArray(String name, String[] wstringArray) throws IOException {
       if (wstringArray == null) wstringArray = new String[0];
       // Each item takes 2 bytes per char plus a 2-byte terminator: {"a", "bc"} gives 10.
       writeArrayHeader(name, (byte) 11, 2 * getTotalLength(wstringArray));
       for (int i=0; i<wstringArray.length; i++) writeWString(wstringArray[i]);
   }
   /**
   Writes a wide string element.
   @throws IOException If an I/O error occurs.
   */
   public void writeWString(String name, String string) throws IOException {
       if (string == null) string = new String();
       // An empty string gives value length 2, the minimum readWStringValue accepts.
       writeHeader((byte) 11, name, 2 * string.length() + 2);
       writeWString(string);
   }

   /**
   Writes an URI array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeURIArray(String name, String[] uriArray) throws IOException {
       if (uriArray == null) uriArray = new String[0];
       // Items are tagged 10 like plain strings; the reader treats 10, 12 and 13 alike.
       writeArrayHeader(name, (byte) 10, getTotalLength(uriArray));
       for (int i=0; i<uriArray.length; i++) writeString(uriArray[i]);
   }
   /**
   Writes an URI element.
   @throws IOException If an I/O error occurs.
   */
   public void writeURI(String name, String value) throws IOException {
       if (value == null) value = new String();
       writeHeader((byte) 12, name, value.length() + 1);
       writeString(value);
   }

   /**
   Writes a method element.
   @throws IOException If an I/O error occurs.
   */
   public void writeMethod(String name, String method) throws IOException {
       if (method == null) method = new String();
       // With an expected value, the reader compares type 13 values ignoring case.
       writeHeader((byte) 13, name, method.length() + 1);
       writeString(method);
   }
   /**
   Writes a method array element.
   @throws IOException If an I/O error occurs.
   */
   public void writeMethodArray(String name, String[] methodArray) throws IOException {
       if (methodArray == null) methodArray = new String[0];
       writeArrayHeader(name, (byte) 13, getTotalLength(methodArray));
       for (int i=0; i<methodArray.length; i++) writeString(methodArray[i]);
   }
   /**
   @see ConvBEBReader#readJavaLong(String)
   @throws IOException If an I/O error occurs.
   */
   public void writeJavaLong(String name, long value) throws IOException {
       // write as bytes @ writeCharArray
       byte[] ba = new byte[8];
       // Big-endian, read back by ConvBEBReader.readJavaLong: 258 gives 00 00 00 00 00 00 01 02.
       ba[0] = (byte) ((value >> 56) & 0xFF);
       ba[1] = (byte) ((value >> 48) & 0xFF);
       ba[2] = (byte) ((value >> 40) & 0xFF);
       ba[3] = (byte) ((value >> 32) & 0xFF);
       ba[4] = (byte) ((value >> 24) & 0xFF);
       ba[5] = (byte) ((value >> 16) & 0xFF);
       ba[6] = (byte) ((value >> 8) & 0xFF);
       ba[7] = (byte) ((value >> 0) & 0xFF);
       // Stored as a type 1 array of 8 bytes.
       writeCharArray(name, ba);
   }

// ------------ PARSING AND WRITING FUNCTIONS -------------------------- //

   private final void writeHeader(byte type, String name) throws IOException {
       // Value size from getTypeSize, which is 0 for types without a fixed size.
       writeHeader(type, name, getTypeSize(type));
   }
   // NOTE! The byte array does not have the extra byte for Type of Array included
   // This function is used by writeArrayHeader too, so the size will be + 1
   // for that function
   private final void writeHeader(byte type, String name, int size) throws IOException {
       // Set before checkType, so it changes even when the check throws.
       lastType = type;

       // write the header (first check the type)
       checkType(type);
       // The length counts the type byte, name bytes, terminator and value. writeLong("ab", 5)
       // gives 1+2+1+4 = 8, and the reader gets 4 value bytes back. name must not be null.
       writeLong(1 + name.length() + 1 + size); // real size of follows value
       writeByte(type);
       writeString(name);
   }
   // This is the header for the array; an empty array has no value type byte
   private void writeArrayHeader(String name, byte valueType, int size) throws IOException {
       // Empty arrays get no item-type byte, and the reader detects this from a zero value length.
       // Otherwise 3 shorts give size 6, written as value length 7.
       if (size > 0) {
           writeHeader((byte) 16, name, 1 + size); // to add array value type, add 1
           writeByte(valueType);
       } else {
           // zero array block
           writeHeader((byte) 16, name, size);
       }
   }

   private int getTotalLength(String[] src) {
       int size = 0;
       // Null items add nothing.
       for (int i=0; i<src.length; i++) if (src[i] != null) {
           size += (src[i].length() + 1);
       }
       return size;
   }

   // ---------------- Methods and CHEKER FUNCTIONS for central CONTROL  ------------------ //
   private final void checkType(byte type) {
       // Throws only when a value type is recorded and differs from type.
       if ((valueType() != (byte) -1) && (type != valueType())) {
           throw new IllegalStateException();
       }
   }
   private final int getTypeSize(byte type) {
       // Byte size of the fixed-size types; 0 for strings, collections and unknown types.
       int size = 0;
       switch (type) {
           case 0:
           case 1:
           case 2:
               size = 1;
               break;
           case 3:
           case 4:
           case 5:
               size = 2;
               break;
           case 6:
           case 7:
           case 8:
               size = 4;
               break;
           case 9:
               size = 8;
               break;
       }
       return size;
   }
   private void pushCollection(byte collection) {
       collectionStack.addElement(new Byte(collection));
   }
   private void popCollection(byte collection) {
       // The close must match the innermost open collection. Otherwise it throws with the stack
       // unchanged.
       if ((collectionStack.size() == 0) ||
           (((Byte) collectionStack.elementAt(collectionStack.size() - 1)).byteValue() != collection))
       {
           throw new IllegalStateException();
       }
       collectionStack.removeElementAt(collectionStack.size() - 1);
   }
   private final byte valueType() {
       // -1 means no value type is recorded.
       if (valueTypeStack.size() == 0) { return (byte) -1; }
       return ((Byte) collectionStack.elementAt(valueTypeStack.size() - 1)).byteValue();
    }
}
