/*
 * Supplies an LCDUI Displayable and reports whether it is ready.
 */
package com.nokia.mid.appl.vira;

import javax.microedition.lcdui.Displayable;

public abstract interface DisplayableProvider
{

    public abstract Displayable getDisplayable();

    public abstract boolean isReady();
}
