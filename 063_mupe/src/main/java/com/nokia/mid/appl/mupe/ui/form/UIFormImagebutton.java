/*
 * UIFormImage whose item is shown with ImageItem.BUTTON appearance.
 */
package com.nokia.mid.appl.mupe.ui.form;

import javax.microedition.lcdui.ImageItem;

public class UIFormImagebutton extends UIFormImage {
    
    public UIFormImagebutton() {
        super(ImageItem.BUTTON);
        }
    }
