package javax.microedition.pim;

/** Stand-in for JSR-75's PIMList (the phone's PIM, which MicroEmulator lacks). */
public interface PIMList {

    boolean isSupportedField(int field);

    boolean isSupportedAttribute(int field, int attribute);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    int stringArraySize(int stringArrayField);

    void close() throws PIMException;
}
