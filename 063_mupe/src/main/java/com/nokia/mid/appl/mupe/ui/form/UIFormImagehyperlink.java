/*
 * UIFormImage whose item is shown with ImageItem.HYPERLINK appearance.
 */
package com.nokia.mid.appl.mupe.ui.form;

import javax.microedition.lcdui.ImageItem;

public class UIFormImagehyperlink extends UIFormImage {
    
    public UIFormImagehyperlink() {
        super(ImageItem.HYPERLINK);
        }
    }
