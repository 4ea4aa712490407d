/*
 * Describes one text item for KDraw: position, font, colours and a highlighted prefix length, with
 * flags telling KDraw what to repaint. Only style KDOSTR is drawn.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Font;

/** Karaoke Disp Obj
 */
public class KDObj {
    public int style = KDONONE;
    public static final int KDONONE   = 0; // 無
    public static final int KDOSTR    = 1; // 描画モード
    public static final int KDOSETTING= 2; // 設定中
    public static final int KDOHIDE   = 3; // 非表示

    // var
    public int x;			// x
    public int y;			// y
    public int len;			// custom len
    public int anc;			// anchor
    public int cstr;			// custom str color
    public int cbstr;			// custom border color
    public int cxstr;			// custom custom str color

    public boolean redraw = true;	// draw flag
    public boolean xredraw = false;	// draw flag update flag
    public String str = "";		// string
    public Font fnt;			// font

    public KDObj() { }

    /**
     * xredraw is raised only when the length changes, so KDraw's partial pass repaints just the
     * highlight.
     */
    public final void UpdateLen(int l) {
	if(len != l){
	    len = l;
	    xredraw = true;
	}
    }

    public final void Clear() {
	// KDONONE frees the slot for GetFree, and the full repaint that follows erases the old text.
	style = KDONONE;
	KDraw.own.redraw = true;
    }

    public final void Hide() {
	style = KDOHIDE;
	KDraw.own.redraw = true;
    }

    public final void Show() {
	style = KDOSTR;
	redraw = true;
	xredraw = true;
    }

    public final void Set(String str, int x, int y, Font f, int c, int xc, int bc, int a) {
	// The object stays out of the drawn KDOSTR state while its fields change.
	style = KDOSETTING;
	this.str = str;
	this.x = x;
	this.y = y;
	fnt = f;
	cstr = c;
	cbstr = bc;
	cxstr = xc;
	redraw = true;
	xredraw = true;
	len = 0;
	anc = a;
	style = KDOSTR;
    }


}
