package com.nokia.mid.appl.sa.io.convbeb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
* This class is used for reading binary ConvBEB documents element by element.
* It uses and wraps the {@link Element} class. Array values are returned as
* primitive java arrays - proper typecasting is required. String arrays are
* returned as String[].
*/
public class ConvBEBReader
{

    /** Source buffer */
    private final byte[] src;

    /** Current ConvBEB data */
    private final Element currElem;

    /** Save element length */
    private int elemLength;

    /** Save length of the element value */
    private int valueLength;

    /** Current position index */
    private int ci;

    /** Last index in byte buffer */
    private int lastI;

    /** Group stack */
    private final Vector groupStack;

    /** Set after a peek, so the next read returns the peeked element */
    private boolean peek;

    /** If next is collection end */
    private boolean nextIsCollectionEnd;

    /**
    The constructor.
    @param byte[] src - The byte array of content (should be complete ConvBEB data object)
    */
    public ConvBEBReader(byte[] src) {
        this.src = src;
        currElem = new Element(this);
        elemLength = -1;
        valueLength = -1;
        ci = 0;
        // lastI is inclusive: it is the index of the last readable byte. An empty src gives -1, so
        // the first read() throws.
        lastI = this.src.length - 1;
        groupStack = new Vector();
        peek = false;
        nextIsCollectionEnd = false;
    }
    /**
    The constructor.
    @param byte[] src - The byte array of the content
    @param int offset - The offset in the source data, this function does not validate the offset
    @param int length - The number of the bytes read from the source. This function does not validate the length.
    */
    public ConvBEBReader(byte[] src, int offset, int length) {
        this.src = src;
        currElem = new Element(this);
        elemLength = -1;
        valueLength = -1;
        ci = offset;
        // Nothing is range-checked here. Offset 4 and length 10 give ci 4 and lastI 13, and values
        // past src only show up later as index errors on src.
        lastI = ci + length - 1;
        groupStack = new Vector();
        peek = false;
        nextIsCollectionEnd = false;
    }
   /**
    * Returns a copy of the source data from the current position on.
    * @return Copy of places in the input data which are not yet read
    as value.
    */
    public byte[] getSourceBytes() {
       byte[] tmp = new byte[lastI - ci + 1];
       System.arraycopy(src, ci, tmp, 0, lastI - ci + 1);
       return tmp;
    }

    /**
    Extracts the binary data from the current object as an InputStream object.
    @param int type - Type of element
    @param int length - Length of the element value, unused
    @return InputStream object containing the data value of the current element object
    */
    InputStream getInputStream(int type, int length)
        throws IOException, ConvBEBException
    {
        // If element was a collection - getInputStream will read its content!
        int start = ci;
        // For non-collection types the stream starts at the cursor and spans elemLength bytes,
        // without moving the cursor.
        int len = elemLength;
        // A collection (16) is handed over whole. The stream covers its valueLength bytes, the
        // cursor skips them, and the name pushed by readElement is removed, as is the synthetic
        // end that readElement set for an empty array.
        if (type == 16) {
           len = valueLength;
           checkDataSize(len);
           ci += len; // just skip it!
           nextIsCollectionEnd = false;
           popGroupName(); // pop - since we will never read the block
        }

        // A zero length gives null, not an empty stream.
        if (len == 0) return null;
        return new ByteArrayInputStream(src, start, len);
    }

    /**
     * Reads the next element from the document.
     * @return The newly read element.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If an error occurs during parsing.
     */
    public Element readElement() throws IOException, ConvBEBException
    {
        return readElement(currElem);
    }

    /**
     * Reads the next element from the document but does not move the cursor
     * in the document.
     * @return The newly read element.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If an error occurs during parsing.
     */
    public Element peekElement() throws IOException, ConvBEBException
    {
        // The element is read into currElem. The flag makes the next readElement call return that
        // same object without consuming input.
        readElement(currElem);
        peek = true;
        return currElem;
    }

    /**
     * Peeks for the next element in the document and checks whether it
     * represents the requested string element or not.
     * @param name The name of the expected element.
     * @param type The expected primitive type of the element.
     * @param value The expected string value of the element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name, type and/or value does
     * not match the given ones.
     */
    public Element peekElement(String name, int type, String value)
        throws NullPointerException, IOException, ConvBEBException
    {
        // If the check throws, peek stays false and the mismatching element stays consumed.
        readElement(name, type, value);
        peek = true;
        return currElem;
    }

    /**
     * Peeks for the next element in the document and checks whether it
     * represents the requested element or not.
     * @param name The name of the expected element.
     * @param type The expected primitive type of the element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name and/or type does not match
     * the given one.
     */
    public Element peekElement(String name, int type)
        throws IOException, ConvBEBException
    {
        readElement(name, type);
        peek = true;
        return currElem;
    }

    /**
     * Peeks for the next element in the document and checks whether it
     * represents the requested collection start element or not.
     * @param name The name of the expected element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name does not match the
     * given one.
     */
    public Element peekElement(String name)
        throws IOException, ConvBEBException
    {
        readElement(name);
        peek = true;
        return currElem;
    }

    /**
     * Reads the next element from the document and checks whether it
     * represents the requested string element or not.
     * @param name The name of the wanted element.
     * @param type The wanted primitive type of the element.
     * @param value The wanted string value of the element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name, type and/or value does
     * not match the given ones.
     */
    public Element readElement(String name, int type, String value)
        throws NullPointerException, IOException, ConvBEBException
    {
        // Checked before reading, so a null value leaves the cursor where it was.
        if (value == null) throw new NullPointerException();
        readElement(currElem);
        checkNameAndType(currElem, name, type);
        // Method values (13) match ignoring case. A case-insensitive miss falls through to the
        // exact compare and throws.
        if (type == 13 &&
            value.equalsIgnoreCase(currElem.getJavaString())) return currElem;
        else if (!value.equals(currElem.getJavaString()))
            throw new ConvBEBException("[ConvBEBReader.readElement]");
        return currElem;
    }

    /**
     * Reads the next element from the document and checks whether it
     * represents the requested element or not.
     * @param name The name of the wanted element.
     * @param type The wanted primitive type of the element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name and/or type does not match
     * the given one.
     */
    public Element readElement(String name, int type)
        throws IOException, ConvBEBException
    {
        readElement(currElem);
        checkNameAndType(currElem, name, type);
        return currElem;
    }

    /**
     * Reads the next element from the document and checks whether it
     * represents the requested collection start element or not.
     * @param name The name of the wanted element.
     * @return The newly read element.
     * @throws NullPointerException If any of the parameters is
     * <code>null</code>.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If the element name does not match the
     * given one.
     */
    public Element readElement(String name)
        throws IOException, ConvBEBException
    {
        readElement(currElem);
        // Type -1 disables the type check, so any element with this name matches.
        checkNameAndType(currElem, name, -1);
        return currElem;
    }

    /**
     * Resolves and returns the name of the next element of the document
     * without moving the cursor in the document.
     * @return The name of the element.
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException If an error occurs during parsing.
     */
    public String getName() throws IOException, ConvBEBException
    {
        // Because this peeks, the following read returns this same element.
        return peekElement().getName();
    }

    /**
     * Reads the value of the current array element.
     * @param valueType The type of the array items, or -1 for an empty array.
     * @return Array object, depending on the item type, which is one of
     * boolean[], byte[], char[], short[], int[], long[], float[], double[]
     * or String[]; null for an empty array.
     */
    Object readArray(byte valueType) throws IOException, ConvBEBException {
        // The array value is consumed in this call. So the name pushed with the array header is
        // popped here, and the synthetic end that readElement set for an empty array is cancelled.
        nextIsCollectionEnd = false;
        popGroupName(); // close the overal collection

        // size counts value bytes only; readElement already took off the item-type byte.
        int size = valueLength;
        switch (valueType) {
            // -1 means the header had no item-type byte, that is, an empty array.
            case -1:
                return null;
            case 0:
                checkDataSize(size);
                boolean[] booleans = new boolean[size];
                // One byte per item; only the value 1 reads as true.
                for (int i = 0; i < size; i++) booleans[i] = read() == 1;
                return booleans;
            case 1:
            case 2:
                checkDataSize(size);
                byte[] bytes = new byte[size];
                System.arraycopy(src, ci, bytes, 0, size);
                ci += size;
                return bytes;
            case 3:
                checkDataSize(size);
                // Two bytes per item, so size 6 gives 3 chars.
                char[] chars = new char[size/2];
                for (int i = 0; i < chars.length; i++) chars[i] = (char) readJavaShort();
                return chars;
            case 4:
                checkDataSize(size);
                short[] shorts = new short[size/2];
                for (int i = 0; i < shorts.length; i++) shorts[i] = readJavaShort();
                return shorts;
            case 5:
                checkDataSize(size);
                int[] unsignedShorts = new int[size/2];
                // Unsigned shorts: the char cast keeps 0..65535, so bytes FF FF give 65535 rather
                // than -1.
                for (int i = 0; i < unsignedShorts.length; i++) unsignedShorts[i] = (char) readJavaShort();
                return unsignedShorts;
            case 6:
                checkDataSize(size);
                int[] ints = new int[size/4];
                for (int i = 0; i < ints.length; i++) ints[i] = readJavaInt();
                return ints;
            case 7:
                checkDataSize(size);
                // Four bytes per item, widened without sign: FF FF FF FF gives 4294967295.
                long[] unsignedInts = new long[size/4];
                for (int i = 0; i < unsignedInts.length; i++)
                    // cast to unsign a long
                    unsignedInts[i] = readJavaInt() & 0xffffffffL;
                return unsignedInts;
            case 8:
                checkDataSize(size);
                float[] floats = new float[size/4];
                // Items are raw IEEE 754 bit patterns, as the writer's writeFloat stores them.
                for (int i = 0; i < floats.length; i++) floats[i] = Float.intBitsToFloat(readJavaInt());
                return floats;
            case 9:
                checkDataSize(size);
                // Eight bytes per item, high word first.
                double[] doubles = new double[size/8];
                for (int i = 0; i < doubles.length; i++) doubles[i] = Double.longBitsToDouble(readJavaLong());
                return doubles;
            case 10:
            case 12:
            case 13:
                // Types 10, 12 and 13 share the one-byte encoding; readStrings consumes exactly
                // valueLength bytes.
                return readStrings(0, 0, false); // ASCII strings
            case 11:
                return readStrings(0, 0, true);  // UNICODE strings
        }
        // Item types outside 0..13, including 14 to 16, end here.
        throw new ConvBEBException("bad array type - should be primitive");
    }

    /**
    * Reads the next element from the ConvBEB data object to a given Element.
    * A zero element length marks the end of the currently open collection.
    * For a collection the type of its array items is read as well.
    * @param e The element to update and return.
    * @return The updated element.
    * @throws IOException If an I/O error occurs.
    * @throws ConvBEBException If an error occurs during parsing.
    */
    Element readElement(Element e) throws IOException, ConvBEBException
    {
        // A pending peek returns currElem itself, whatever e was passed in.
        if (peek) {
            peek = false;
            return currElem;
        } else if (nextIsCollectionEnd) {
            e.setType((byte) -2);
            nextIsCollectionEnd = false;
            popGroupName();
            return e;
        }

        // Read and check the length of the current position
        elemLength = readJavaInt();
        // A zero length is a collection end. Its name comes from the group stack, not from the
        // data.
        if (elemLength == 0) {
            // Check if the type is ok too
            byte currType = currElem.getType();
            e.setType((byte) -2);
            String gn = getGroupName();
            if (gn == null) {
                throw new ConvBEBException("[ConvBEBReader.readElement] bad group end");
            }
            e.setName(gn);
            popGroupName();
            // The name is already popped when this throws.
            if (currType == 14) {
                throw new ConvBEBException("[ConvBEBReader.readElement] empty structs not allowed");
            }
            return e;
        }

        // it is not at the end - so read the next type and name
        e.setType(read());
        e.setName(readString());

        // Calculate vlueLength too!
        valueLength = elemLength - 1 - (e.getName()).length() - 1;

        // If we got collection - push its name, it may be array later -
        // it will be popped at readArray function
        if (e.isCollection()) groupStack.addElement(e.getName());
        switch (e.getType()) {
            case 0:
            case 1:
                {
                   // 0 boolean, 1 char
                   e.setNumberValue(read());
                   break;
                }
            case 2:
                {
                   // 2 ubyte
                   e.setNumberValue(read() & 0xff);
                   break;
                }
            case 3:
                {
                   // 3 wchar
                   e.setNumberValue((char) readJavaShort());
                   break;
                }
            case 4:
                {
                   // 4 short
                   e.setNumberValue(readJavaShort());
                   break;
                }
            case 5:
                {
                   // 5 short unsigned
                   e.setNumberValue((char) readJavaShort());
                   break;
                }
            case 6:
                {
                   // 6 long
                   e.setNumberValue(readJavaInt());
                   break;
                }
            case 7:
                {
                   // 7 ulong
                   e.setNumberValue(readJavaInt());
                   break;
                }
            case 8:
                {
                   // 8 float
                   e.setNumberValue(readJavaInt());
                   break;
                }
            case 9:
                {
                   // 9 double
                   e.setNumberValue(readJavaLong());
                   break;
                }
            case 10:
            case 12:
            case 13:
                {
                   // 10 [12] [13] string, uri, method
                   e.setStringValue(readStringValue());
                   break;
                }
            case 11:
                {
                   // 11 wstring
                   e.setStringValue(readWStringValue());
                   break;
                }
            case 16:
                {
                    // 16 - collection
                    byte arrayType = -1;
                    // A non-empty array's first value byte is the item type, so it is taken off
                    // valueLength. For three shorts, 7 becomes 6.
                    if (valueLength > 0) { // read firstb of real array
                        arrayType = read();
                        valueLength--;
                    } else {
                        // This is an empty array, the next element will be COLLECTION_END
                        nextIsCollectionEnd = true;
                    }
                    e.setArrayType(arrayType);
                }
            }
            // Types 14, 15 and any other unlisted type read no value here; their children follow
            // as separate elements.
            return e;
    }

    /**
     * Calculates a long value from the ConvBEB data byte array. It is not the same
     * as from <code>getLong()</code> function of the Element. It just does a simple
     * long conversion from 8 bytes of a char array element.
     * @return The java long from the byte array part of the ConvBEB data - Big Endian
     * @param elementName ConvBEB element name
     * @throws IOException If an I/O error occurs.
     * @throws ConvBEBException - generic read or write exception
     */
    public long readJavaLong(String elementName) throws ConvBEBException, IOException {
        // Expects a byte array element as written by writeJavaLong. Fewer than 8 bytes is an
        // error, and bytes after the eighth are ignored.
        Element e = readElement(elementName);
        byte[] l = (byte[]) e.getArray(1);
        if (l == null || l.length < 8) {
            throw new ConvBEBException("[ConvBEBReader.readJavaLong] bad value length");
        }
        long rc = 0;
        // Big-endian: bytes 00 00 00 00 00 00 01 02 give 258.
        rc = ((long)(l[0] & 0xff)) << 56;
        rc |= ((long)(l[1] & 0xff)) << 48;
        rc |= ((long)(l[2] & 0xff)) << 40;
        rc |= ((long)(l[3] & 0xff)) << 32;
        rc |= ((long)(l[4] & 0xff)) << 24;
        rc |= ((long)(l[5] & 0xff)) << 16;
        rc |= ((long)(l[6] & 0xff)) << 8;
        rc |= ((long)(l[7] & 0xff)) << 0;
        return(rc);
    }


    // ----- Miscellaneous functions used by the reader class -------

    short readJavaShort() throws IOException {
        // Big-endian. The low byte is masked so its sign bit does not spread: 12 FF gives 0x12FF,
        // which is 4863.
        return (short)(((((short) read()) << 8) | (0xff & ((short) read()))));
    }

    int readJavaInt() throws IOException {
        // The low half is masked for the same reason as in readJavaShort.
        return ((readJavaShort() << 16) | (0xffff & (readJavaShort())));
    }

    long readJavaLong() throws IOException {
        // The low int is masked so its sign does not spread into the high word.
        return (((long) readJavaInt()) << 32) | (0xffffffffL & (readJavaInt()));
    }

    final String readString() throws IOException {
        // Unbounded scan: without a terminator, read() throws at the end of the data. The
        // terminator is consumed but excluded, hence the -1.
        int start = ci;
        while(read() != 0);
        // us encoding - ASCII
        return new String(src, start, ci - start - 1, "US-ASCII");
    }

    final String readStringValue() throws IOException {
        // The value includes the terminator, so it needs at least one byte. valueLength 4 yields
        // three characters and moves the cursor by 4; the last byte is dropped unchecked.
        if (valueLength < 1) {
            throw new IOException("[ConvBEBReader.readStringValue] bad value length");
        }
        checkDataSize(valueLength);
        String ret = new String(src, ci, valueLength-1, "US-ASCII");
        ci += valueLength;
        return ret;
    }
    /**
    Reads zero terminated strings recursively until the value length is used up.
    */
    final String[] readStrings(int current, int position, boolean isWString) throws IOException, ConvBEBException
    {
        // position counts the bytes consumed so far. The array is made at the deepest call, once
        // the count is known, and filled as the calls return, so recursion depth equals the number
        // of strings.
        if (position == valueLength) return new String[current];
        // An item ran past valueLength.
        if (position > valueLength) throw new ConvBEBException("[ConvBEBReader.readStrings]");
        String cs = null;
        if (isWString == false) { // read NORMAL CHARS
            cs = readString();
            position += (cs.length() + 1);
        } else {
            cs = readWString();
            // Two bytes per char plus a two-byte terminator.
            position += (2 * cs.length() + 2);
        }
        String[] ret = readStrings(current + 1, position, isWString);
        ret[current] = cs;
        return ret;
    }

    final String readWString() throws IOException {
        // Walks two-byte units. A unit with a nonzero first byte is skipped whole, and only 00 00
        // ends the string; that pair is consumed but excluded from the text.
        int start = ci;
        while(true) {
          int c = read();
          if (c != 0) {
              ci++;
              continue;
          }
          c = read();
          if (c == 0) break;
        }
        // Java's UTF-16 decoder reads big-endian unless a byte-order mark comes first.
        return new String(src, start, ci - start - 2, "UTF-16");
    }

    final String readWStringValue() throws IOException {
        // Needs at least the two-byte terminator; valueLength 6 yields two chars.
        if (valueLength < 2) {
            throw new IOException("[ConvBEBReader.readWStringValue] bad value length");
        }
        checkDataSize(valueLength);
        String ret = new String(src, ci, valueLength - 2, "UTF-16");
        ci += valueLength;
        return ret;
    }

    /**
     * Names match ignoring case, and type -1 skips the type check.
     */
    static final void checkNameAndType(
        Element e, String name, int type) throws ConvBEBException
    {
        if (name == null) throw new NullPointerException();
        if ((e.getName() == null) ||
            (e.getName().equalsIgnoreCase(name) == false) ||
            ((type != -1) && (e.getType() != type)))
        {
            throw new ConvBEBException("[ConvBEBReader.checkNameAndType]" +
                " '" + name + "'[type=" + type + "] expected, got '" +
                e.getName() + "'[type=" + e.getType() + "]");
        }
    }

    /**
    * Retuns the element name of the last opened collection
    * @return null if the element stack size is 0, otherwise the element name
    */
    public String getGroupName() {
        if (groupStack.size() == 0) {
            return null;
        }
        return (String)groupStack.elementAt(groupStack.size() - 1);
    }
    /**
     * Callers must have pushed a name; on an empty stack, removeElementAt throws.
     */
    void popGroupName() {
        groupStack.removeElementAt(groupStack.size() - 1);
    }

   /**
    * incr is a byte count from the cursor. With ci 6 and lastI 9, four bytes remain, so 5 fails. A
    * negative count, such as a value length from a too-short element length, fails too.
    */
   final void checkDataSize(int incr) throws IOException {
       // lastI is the index of the last readable byte
       if (incr < 0 || incr > lastI + 1 - ci) { throw new IOException("[ConvBEBReader.checkDataSize] unexpected end of file"); }
   }
   /**
    * Returns the signed byte.
    */
   final byte read() throws IOException {
       if (ci <= lastI) { return src[ci++]; }
       throw new IOException("[ConvBEBReader.read] unexpected end of file");
   }
}
