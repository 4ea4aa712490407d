/*
 * Single-method callback that receives one untyped object.
 */
package com.nokia.mid.appl.vira;

public interface ObjectCallback
{

    public abstract void accept(Object obj);
}
