/*
 * Holds a selected value, an ordered list of int indices and a list of ItemInfo entries, and
 * round-trips them through a byte array. toBytes writes the selected int, a one-byte index count,
 * the indices, a one-byte item count, and then for each item a type byte, three UTF strings and
 * four ints. The byte[] constructor reads the fields back in that same order. Every add or remove
 * builds a new array rather than changing the old one in place.
 */
package com.nokia.mid.appl.background;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class ItemCatalog {
    /**
     * Starts at -1 in an empty catalog; otherwise it is whatever the caller or the stored data
     * set.
     */
    private int selected;
    private int[] indices;
    private ItemInfo[] items;


    public ItemCatalog() {
        this.selected = -1;
        this.indices = new int[0];
        this.items = new ItemInfo[0];
    }

    public ItemCatalog(byte[] data) throws IOException {
        ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(byteInput);
        this.selected = input.readInt();
        // Counts are single bytes, which matches how toBytes writes them.
        byte indexCount = input.readByte();
        this.indices = new int[indexCount];

        int i;
        for(i = 0; i < indexCount; ++i) {
            this.indices[i] = input.readInt();
        }

        byte itemCount = input.readByte();
        this.items = new ItemInfo[itemCount];

        for(i = 0; i < itemCount; ++i) {
            // Java evaluates arguments left to right, so the reads follow the order toBytes
            // writes: type, title, subtitle, icon, x, y, width, height.
            ItemInfo item = new ItemInfo(input.readByte(), input.readUTF(), input.readUTF(), input.readUTF(), input.readInt(), input.readInt(), input.readInt(), input.readInt());
            this.items[i] = item;
        }

    }

    public final void setSelected(int value) {
        this.selected = value;
    }

    public final int getSelected() {
        return this.selected;
    }

    /**
     * Copies into an array one longer and puts the new item last; with 2 items, the new one lands
     * at index 2.
     */
    public final void addItem(ItemInfo item) {
        ItemInfo[] grown;
        (grown = new ItemInfo[this.items.length + 1])[this.items.length] = item;
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        this.items = grown;
    }

    public final void addIndex(int index) {
        int[] grown;
        (grown = new int[this.indices.length + 1])[this.indices.length] = index;
        System.arraycopy(this.indices, 0, grown, 0, this.indices.length);
        this.indices = grown;
    }

    /**
     * Drops the oldest index, so together with addIndex the indices behave as a queue. At least
     * one index must exist, since with none new int[-1] throws NegativeArraySizeException.
     */
    public final void removeFirstIndex() {
        int[] shrunk = new int[this.indices.length - 1];
        System.arraycopy(this.indices, 1, shrunk, 0, this.indices.length - 1);
        this.indices = shrunk;
    }

    /**
     * Returns the internal array itself, so changes to its elements show in the catalog.
     */
    public final ItemInfo[] getItems() {
        return this.items;
    }

    public final ItemInfo findItem(byte type, String subtitle) {
        int position;
        // Returns null when indexOf finds no match.
        return (position = this.indexOf(type, subtitle)) == -1?null:this.items[position];
    }

    /**
     * Removes only the first match that indexOf finds, and an absent item leaves the array
     * untouched; for example, items [A, B, C] with B matching at 1 become [A, C].
     */
    public final void removeItem(byte type, String subtitle) {
        int position;
        if((position = this.indexOf(type, subtitle)) > -1) {
            int target = 0;
            ItemInfo[] remaining = new ItemInfo[this.items.length - 1];

            for(int i = 0; i < this.items.length; ++i) {
                if(i != position) {
                    remaining[target] = this.items[i];
                    ++target;
                }
            }

            this.items = remaining;
        }
    }

    public final boolean hasItems() {
        return this.items.length > 0;
    }

    /**
     * Returns null instead of throwing if writing fails, and its field order must stay in step
     * with the byte[] constructor.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(byteOutput);

        byte[] result;
        try {
            output.writeInt(this.selected);
            output.writeByte(this.indices.length);

            int i;
            for(i = 0; i < this.indices.length; ++i) {
                output.writeInt(this.indices[i]);
            }

            output.writeByte(this.items.length);

            for(i = 0; i < this.items.length; ++i) {
                output.writeByte(this.items[i].getType());
                output.writeUTF(this.items[i].getTitle());
                output.writeUTF(this.items[i].getSubtitle());
                output.writeUTF(this.items[i].getIcon());
                output.writeInt(this.items[i].getX());
                output.writeInt(this.items[i].getY());
                output.writeInt(this.items[i].getWidth());
                output.writeInt(this.items[i].getHeight());
            }

            output.flush();
            output.close();
            byteOutput.flush();
            byteOutput.close();
            result = byteOutput.toByteArray();
        } catch (IOException e) {
            result = null;
        }

        return result;
    }

    public final int[] getIndices() {
        return this.indices;
    }

    // Items of type 1 must also match on subtitle; other types match on type alone.
    private int indexOf(byte type, String subtitle) {
        int notFound = -1;

        for(int i = 0; i < this.items.length; ++i) {
            if(type == this.items[i].getType()) {
                if(type != 1) {
                    return i;
                }

                // equals is called on subtitle, so for type 1 a null subtitle throws
                // NullPointerException once any type-1 item is reached.
                if(subtitle.equals(this.items[i].getSubtitle())) {
                    return i;
                }
            }
        }

        return notFound;
    }



}
