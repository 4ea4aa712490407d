/*
 * Pairs a key and an index, fixed at construction, with a RequestState that is attached later
 * through setField; the flag and enabled setters just forward to that state.
 */
package com.nokia.mid.appl.vira;

// Holds a key, an index and the request state bound to them
public final class FieldHolder {
    private String key = null;
    private RequestState field = null;
    private int index = -1;

    public FieldHolder(String string, int i) {
	this.key = string;
	this.index = i;
    }

    /**
     * The field starts as null, so this and setFieldEnabled throw NullPointerException until
     * setField has supplied a state.
     */
    public final void setFieldFlag(boolean pending) {
	this.field.setPending(pending);
    }

    public final void setFieldEnabled(boolean busy) {
	this.field.setBusy(busy);
    }
    
    public final RequestState getField() {
	return this.field;
    }

    public final void setField(RequestState field2) {
	this.field = field2;
    }

    public final int getIndex() {
	return this.index;
    }

    public final String getKey() {
	return this.key;
    }
}
