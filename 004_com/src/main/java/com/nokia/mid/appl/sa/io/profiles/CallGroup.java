package com.nokia.mid.appl.sa.io.profiles;

/**
 * A caller group of the profiles service: its index and name.
 */
public class CallGroup {

    private int index;
    private String name;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
