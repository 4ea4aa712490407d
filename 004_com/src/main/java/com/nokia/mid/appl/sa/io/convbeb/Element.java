package com.nokia.mid.appl.sa.io.convbeb;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class to model an element with value in conv-beb data protocol.
 */
public class Element {

    /**
     * Type codes as read from the stream. TYPE_UNDEFINED is the value of type and arrayType until
     * they are set.
     */
    public static final byte TYPE_UNDEFINED = -1;
    public static final byte TYPE_BOOLEAN = 0;
    public static final byte TYPE_CHAR = 1;
    public static final byte TYPE_BYTE = 2;
    public static final byte TYPE_WCHAR = 3;
    public static final byte TYPE_SHORT = 4;
    public static final byte TYPE_USHORT = 5;
    public static final byte TYPE_LONG = 6;
    public static final byte TYPE_ULONG = 7;
    public static final byte TYPE_FLOAT = 8;
    public static final byte TYPE_DOUBLE = 9;
    public static final byte TYPE_STRING = 10;
    public static final byte TYPE_WSTRING = 11;
    public static final byte TYPE_URI = 12;
    public static final byte TYPE_METHOD = 13;
    public static final byte TYPE_STRUCT = 14;
    public static final byte TYPE_LIST = 15;
    public static final byte TYPE_ARRAY = 16;
    /**
     * Marker type for the element that closes a struct, list or array. endOfCollection() tests for
     * it, and isCollection() does not count it as a collection.
     */
    public static final byte COLLECTION_END = -2;

    /** type of the element. */
    private byte type = TYPE_UNDEFINED;
    /** type of the array items, TYPE_UNDEFINED if not set. */
    private byte arrayType = TYPE_UNDEFINED;
    /** name of the element. */
    private String name = null;
    /** for numbers. */
    private long  numberValue = 0L;
    /**
     * for string objects.
     * Stores strings for string and wstring, uri and method.
     */
    private String stringValue = null;

    /**
     * Stays null when built with the no-argument constructor. getInputStream and getArray both
     * call it, so they need an element made with a reader.
     */
    private ConvBEBReader reader = null;

    /** Mask of the lowest 8 bits. */
    static final int BYTE_MASK = 0xFF;
    /** Mask of the lowest 16 bits. */
    static final int SHORT_MASK = 0xFFFF;
    /** 2 power of 32 - 1. */
    static final long LONG_MASK = 0xFFFFFFFFL;

    /**
     * True only when the stored value is exactly 1; any other value, for example 2, reads as
     * false.
     */
    public boolean getBooleanValue() throws ConvBEBException {
        checkType(TYPE_BOOLEAN);
        return numberValue == 1L;
    }

    /**
     * The cast keeps only the low 8 bits of the stored number.
     */
    public byte getCharValue() throws ConvBEBException {
        checkType(TYPE_CHAR);
        return (byte) numberValue;
    }

    /**
     * The stored value is cut to 32 bits with no mask, so no unsigned range is enforced here.
     */
    public int getByteValue() throws ConvBEBException {
        checkType(TYPE_BYTE);
        return (int) numberValue;
    }

    public char getWCharValue() throws ConvBEBException {
        checkType(TYPE_WCHAR);
        return (char) numberValue;
    }

    public short getShortValue() throws ConvBEBException {
        checkType(TYPE_SHORT);
        return (short) numberValue;
    }

    /**
     * No mask is applied here, so the result is the stored value cut to 32 bits.
     */
    public int getUShortValue() throws ConvBEBException {
        checkType(TYPE_USHORT);
        return (int) numberValue;
    }

    /**
     * A protocol "long" is 32 bits; the cast keeps the low 32 bits of the stored number.
     */
    public int getLongValue() throws ConvBEBException {
        checkType(TYPE_LONG);
        return (int) numberValue;
    }

    /**
     * Masked to the low 32 bits, giving 0..4294967295. A stored -1 comes back as 4294967295.
     */
    public long getULongValue() throws ConvBEBException {
        checkType(TYPE_ULONG);
        return numberValue & LONG_MASK;
    }

    /**
     * The number holds the raw IEEE 754 bits of the float in its low 32 bits.
     */
    public float getFloatValue() throws ConvBEBException {
        checkType(TYPE_FLOAT);
        return Float.intBitsToFloat((int) numberValue);
    }

    /**
     * The number holds the raw 64-bit IEEE 754 pattern of the double.
     */
    public double getDoubleValue() throws ConvBEBException {
        checkType(TYPE_DOUBLE);
        return Double.longBitsToDouble(numberValue);
    }

    public String getStringValue() throws ConvBEBException {
        checkType(TYPE_STRING);
        return stringValue;
    }

    public String getWStringValue() throws ConvBEBException {
        checkType(TYPE_WSTRING);
        return stringValue;
    }

    public String getURIValue() throws ConvBEBException {
        checkType(TYPE_URI);
        return stringValue;
    }

    public String getMethodValue() throws ConvBEBException {
        checkType(TYPE_METHOD);
        return stringValue;
    }

    public boolean endOfCollection() {
        return type == COLLECTION_END;
    }

    /**
     * Elements made this way have no reader, so getInputStream and getArray cannot be used on
     * them.
     */
    Element() {
    };

    Element(ConvBEBReader reader) {
        this.reader = reader;
    }

    public byte getType() {
        return type;
    }

    /**
     * Sets type of an array after element header is read.
     * @param type Type of array elements.
     */
    void setArrayType(byte type) {
        this.arrayType = type;
    }

    /**
     * Returns type of an array.
     * If the array type is not set, the returned value is TYPE_UNDEFINED.
     * @return Type of array elements.
     */
    public byte getArrayType() {
        return arrayType;
    }

    /**
     * Checks if element is of the given type.
     * @param requiredType Required type identifier.
     * @return Whether the element is of the specified type.
     */
    public boolean isType(int requiredType) {
        return requiredType == (int) type;
    }

    /**
     * Checks whether this element is a collection.
     * @return True if this element is an array, list or struct.
     */
    public boolean isCollection() {
        return isCollection(type);
    }

    /**
     * Static form, so array item types can be checked without an element.
     */
    public static boolean isCollection(byte type) {
        return type == TYPE_ARRAY || type == TYPE_LIST ||
                type == TYPE_STRUCT; 
    }

    /**
     * Unlike the typed getters, this returns null for non-string types instead of throwing.
     */
    public String getJavaString() {
        if (type == TYPE_STRING || type == TYPE_WSTRING ||
                type == TYPE_URI || type == TYPE_METHOD) {
            return stringValue;
        }
        return null;
    }

    public String getName() {
        return name;
    }

    /**
     * Changing the type clears arrayType, so setArrayType must be called after setType.
     */
    void setType(byte type) {
        this.type = type;
        arrayType = TYPE_UNDEFINED;
    }

    void setName(String name) {
        this.name = name;
    }

    void setNumberValue(long numberValue) {
        this.numberValue = numberValue;
    }

    void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    /**
     * Checks that the element is of the specified type. Throws an ConvBEBException if
     * the element is of different type.
     * @param requiredType Required type identifier.
     * @throws ConvBEBException
     */
    private final void checkType(byte requiredType) throws ConvBEBException {
        if (type != requiredType) {
            throw new ConvBEBException("[Element.checkType] '" + getName() +
                    "'[type=" + requiredType + "] expected, got " + "[type=" + type + "]");
        }
    }

    /**
     * Checks that the element has right name and is of the specified type. Throws an ConvBEBException if
     * the element is of different type.
     * @param requiredName Required name.
     * @param requiredType Required type identifier.
     * @throws ConvBEBException
     */
    public void checkNameAndType(String requiredName, int requiredType)
            throws ConvBEBException {
        // A null name always fails, even when requiredName is null.
        if (getName() == null || getName().equals(requiredName) == false ||
                getType() != requiredType) {
            throw new ConvBEBException("[Element.checkNameAndType] expected: " +
                    "name '" + requiredName + "' type '" + requiredType + "' " +
                    "while received: " + "name '" + getName() +
                    "' type '" + getType() + "' ");
        }
    }

    /**
     * Returns input stream based on the Element value.
     * @param valueType Expected type of the values.
     * @return Input stream to Elements value.
     * @throws IOException
     * @throws ConvBEBException if the array value type does not match or is a collection.
     */
    public InputStream getInputStream(int valueType) throws ConvBEBException, IOException {
        // When the array item type is known, it must equal valueType.
        if (arrayType != TYPE_UNDEFINED && arrayType != valueType) {
            throw new ConvBEBException("[ConvBEBReader.getInputStream] " +
                    "Unexpected array value type: " + (0x00ff & arrayType));
        }
        if (isCollection(arrayType)) {
            throw new ConvBEBException("[ConvBEBReader.getInputStream] " +
                    "array value type cannot be a collection");
        }
        return reader.getInputStream(type, valueType);
    }

    /**
     * Returns array of primitive data types.
     * @param requiredType Type expected by the caller, TYPE_UNDEFINED for any.
     * @return Array read by the reader.
     * @throws IOException
     * @throws ConvBEBException
     */
    public Object getArray(int requiredType) throws IOException, ConvBEBException {
        // Only arrays are accepted. TYPE_UNDEFINED as requiredType accepts whatever item type the
        // header gave.
        if (type != TYPE_ARRAY) {
            throw new ConvBEBException("wrong element type - should be array");
        }
        if (requiredType != (int) TYPE_UNDEFINED) {
            // With no item type from the header, the caller's type is used as given, with no range
            // check.
            if (arrayType == TYPE_UNDEFINED) {
                return reader.readArray((byte) requiredType);
            }
            // 0..13 covers the types from TYPE_BOOLEAN to TYPE_METHOD and excludes the collection
            // types.
            if (requiredType < 0 || requiredType > 13) {
                throw new IllegalArgumentException(
                        "[Element.getArray] bad expectedType parameter");
            }
            if (requiredType != (int) arrayType) {
                throw new ConvBEBException(
                        "wrong array type: " + requiredType + " expected, got " + arrayType);
            }
        }

        return reader.readArray(arrayType);
    }

    /**
     * Compares name, type, stringValue and numberValue; arrayType and reader take no part.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null || (obj instanceof Element) == false) {
            return false;
        }

        Element el = (Element) obj;
        
        if (name == null ? el.name != null : name.equals(el.name) == false) {
            return false;
        }

        if (type != el.type) {
            return false;
        }

        if (stringValue == null ? el.stringValue != null : stringValue.equals(el.stringValue) == false) {
            return false;
        }

        return numberValue == el.numberValue;
    }

    public int hashCode() {
        int h = type;
        h = 31 * h + (name == null ? 0 : name.hashCode());
        h = 31 * h + (stringValue == null ? 0 : stringValue.hashCode());
        return 31 * h + (int) (numberValue ^ (numberValue >>> 32));
    }
}
