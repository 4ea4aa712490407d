package com.nokia.mid.appl.sa.io.call;

import com.nokia.mid.appl.sa.tool.Comparator;
import com.nokia.mid.appl.sa.tool.DataObject;
import com.nokia.mid.appl.sa.tool.SerializableUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Contact record stored and compared through the DataObject interface. The address is its primary
 * key and key code. The field order in write() is the stored format and must match read().
 */
public final class CallContact implements DataObject {

    /**
     * 30 * 1024 bytes. Only setContactImage checks this limit; read() accepts an image of any
     * size.
     */
    public static final int CONTACT_IMAGE_MAX_SIZE = 30720; /* 30 kB */
       
    /**
     * Keys are the contact addresses. String.compareTo throws NullPointerException for a null key,
     * so every compared contact needs an address.
     */
    public static final Comparator ADDRESS_COMPARATOR = new Comparator() {
        public int compare(Object key1, Object key2) {
            return ((String)key1).compareTo((String)key2);
        }

        public Object getKey(DataObject obj) {
            return ((CallContact)obj).getAddress();
        }
    };

    /**
     * The display name may be null (see setDisplayName), and a null key makes compare throw
     * NullPointerException.
     */
    public static final Comparator DISPLAY_NAME_COMPARATOR = new Comparator() {
        public int compare(Object key1, Object key2) {
            return ((String)key1).compareTo((String)key2);
        }

        public Object getKey(DataObject obj) {
            return ((CallContact)obj).getDisplayName();
        }
    };

    /**
     * Compares explicitly rather than returning id1 - id2. The difference of two longs can
     * overflow and flip sign: Long.MAX_VALUE - (-1) wraps to Long.MIN_VALUE. It also cannot be
     * narrowed to int without losing the sign.
     */
    public static final Comparator UID_COMPARATOR = new Comparator() {
        public int compare(Object key1, Object key2) {
            long id1 = ((Long)key1).longValue();
            long id2 = ((Long)key2).longValue();
            if (id1 < id2) {
                return -1;
            }
            if (id1 > id2) {
                return 1;
            }
            return 0;
        }

        public Object getKey(DataObject obj) {
            // A new Long wrapper is created on every key lookup.
            return new Long(((CallContact)obj).getUid());
        }
    };

    private String address = null;
    private long uid = 0;
    private byte[] uuie = null;
    private String displayName = null;
    private byte[] contactImage = null;

    /**
     * Leaves address null, as read() expects before filling the fields. getKeyCode() throws
     * NullPointerException until an address is set.
     */
    public CallContact() {
    }

    /**
     * Creates a CallContact object.
     * @param address The address of the contact.
     * @exception NullPointerException is thrown if the <code>address</code>
     * parameter is <code>null</code>.
     * @exception IllegalArgumentException is thrown if the <code>address</code>
     * parameter is an empty string.
     */
    public CallContact(String address) throws NullPointerException, IllegalArgumentException {
        if (address == null) {
            throw new NullPointerException("CallContact: address cannot be null");
        }
        if (address.length() == 0) {
            throw new IllegalArgumentException("CallContact: address cannot be empty");
        }
        this.address = address;
    }

    /**
     * Gets the address of the contact.
     * @return The address of the contact.
     */
    public final String getAddress() {
        return this.address;
    }

    /**
     * Sets the address of the contact.
     * @param address The address of the contact.
     * @exception NullPointerException is thrown if the <code>address</code>
     * parameter is <code>null</code>.
     */
    public final void setAddress(String address) {
        if (address == null) {
            throw new NullPointerException("CallContact: address cannot be null");
        }
        // Only null is rejected here; the emptiness check exists only in the constructor.
        this.address = address;
    }

    /**
     * Gets the image that represents the contact.
     * @return The encoded image.
     */
    public final byte[] getContactImage() {
        return this.contactImage;
    }

    /**
     * Sets the image that identifies the contact.
     * Calling this method with a null parameter value indicates
     * that the contact image is not available or set.
     * @param contactImage The encoded image.
     * @exception IllegalArgumentException is thrown if the <code>contactImage</code>
     * parameter exceeds the limit of 30 kB.
     */
    public final void setContactImage(byte[] contactImage) {
        if (contactImage != null && contactImage.length > CONTACT_IMAGE_MAX_SIZE) {
            throw new IllegalArgumentException("CallContact.setContactImage: the size of the image exceeds 30 kB");
        }
        this.contactImage = contactImage;
    }

    /**
     * Gets the display name of the contact.
     * @return The display name of the contact.
     */
    public final String getDisplayName() {
        return this.displayName;
    }

    /**
     * Sets the display name of the contact.
     * Calling this method with a null parameter value indicates
     * that the display name is not available or set.
     * @param displayName The display name of the contact.
     */
    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Gets the user id of the contact.
     * The user id is used for identifying the contact, when the address
     * of the contact changes. If the user id is not set, the
     * return value is zero.
     * @return The user id of the contact.
     */
    public final long getUid() {
        return this.uid;
    }

    /**
     * Sets the user id of the contact.
     * The user id is used for identifying the contact, when
     * the address of the contact changes. If the user id is not set,
     * its value is set to zero.
     * @param uid The user id of the contact.
     */
    public final void setUid(long uid) {
        this.uid = uid;
    }

    /**
     * Gets the UUIE of the contact.
     * The UUIE is an identifier used in signaling based protocols like SIP.
     * @return The UUIE of the contact.
     */
    public final byte[] getUuie() {
        return this.uuie;
    }

    /**
     * Sets the UUIE of the contact.
     * The UUIE is an identifier used in signaling based protocols like SIP.
     * Calling this method with a null parameter value
     * is same as stating that it is not available or set.
     *
     * @param uuie The UUIE of the contact.
     * @exception IllegalArgumentException is thrown if the <code>uuie</code>
     * parameter is an empty buffer.
     */
    public final void setUuie(byte[] uuie) {
        if (uuie != null && uuie.length == 0) {
            throw new IllegalArgumentException("CallContact.setUuie: empty uuie");
        }
        this.uuie = uuie;
    }

    // Implementation of DataObject interface

    public void read(DataInput dataInput) throws IOException {
        // Fields are read in exactly the order write() emits them: address, uid, uuie,
        // displayName, contactImage. Reordering either method makes existing data unreadable. No
        // setter validation is applied here.
        this.address = SerializableUtils.readString(dataInput);
        this.uid = dataInput.readLong();
        this.uuie = SerializableUtils.readBytes(dataInput);
        this.displayName = SerializableUtils.readString(dataInput);
        this.contactImage = SerializableUtils.readBytes(dataInput);
    }

    public void write(DataOutput dataOutput) throws IOException {
        SerializableUtils.writeString(this.address, dataOutput);
        dataOutput.writeLong(this.uid);
        SerializableUtils.writeBytes(this.uuie, dataOutput);
        SerializableUtils.writeString(this.displayName, dataOutput);
        SerializableUtils.writeBytes(this.contactImage, dataOutput);
    }

    public int getKeyCode() {
        // Throws NullPointerException while address is null.
        return this.address.hashCode();
    }

    public Object getPrimaryKey() {
        return this.address;
    }
}
