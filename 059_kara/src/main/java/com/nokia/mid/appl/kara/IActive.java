/*
 * Declares four callbacks; getDsp supplies the Displayable an implementor shows.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Displayable;

public interface IActive {
    public void Update();
    public void Return();
    public void PreActive();
    public Displayable getDsp();	// get Displayable
}
