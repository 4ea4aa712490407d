/*
 * Holds one timed item decoded from a chunk record: either a text line placed in a KDraw slot with
 * optional per-character highlighting, or a picture passed to KPlay. Parse must run first. DspInit
 * then turns the position into pixels and claims a slot. move, called with the current time,
 * advances the highlight and calls Init to hide the item and free its slot once its lifetime ends.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Graphics;

public class Cmd01Obj {
    final int EXT2_ARRAY = 32; 

    Chnk base;
    int lifetime; // lifetime
    int posatr;

    int posx;
    int posy;

    int objtype; // TYPE

    String text; // type=1 文字列
    int chglen; // type=1 反転
    // 全体(固定値)
    int cstr; // type=1 文字列色
    int cxstr; // type=1 反転文字列色
    int cbstr; // type=1 文字列縁色

    int pictnum; // type=2 画像番号

    boolean isExt1Event;	// type=1 拡張処理１
    long ext1lifetime;	// type=1 

    boolean isExt2Event;	// type=1 拡張処理２
    long ext2lifetime[] = new long[EXT2_ARRAY]; // type=1 32文字まで
    int ext2lifesiz;

    volatile boolean isVisible;		// 表示フラグ isVisible=表示中 !isVisible=消去済み

    boolean drawFlag;
    long starttime;

    boolean isExtEnd;

    int tx;
    int ty;
    int anc;

    KDObj dsp;
    public Cmd01Obj() {
	drawFlag = true;
	tx = 0;
	ty = 0;
	anc = Graphics.TOP | Graphics.LEFT;
	dsp = null;
	Init();
    }

    public final void Init() {
	isVisible = false;
	chglen = 0;
	drawFlag = true;
	pictnum = -1;
	// objtype starts at 0, so the constructor's Init never calls SetBG; for pictures, Init clears
	// the background.
	if(objtype == 2){
	    KDraw.own.SetBG(null,-1,-1);
	}

	if(dsp != null){
	    dsp.Clear();
	    dsp = null;
	}
    }

    public final void Parse(Chnk chnk, int nlimit, long time, KPlay kplay) {
	base = chnk;
	int rp = base.rp;
	starttime = time;
	isVisible = false;
	isExt1Event = isExt2Event = isExtEnd = false;
	lifetime = (int) base.readUVVal(); // lifetime

	posatr   = base.readByte();

	switch(posatr & 0b1100){
	case 0b0000: // 固定値、絶対位置
	case 0b0100: // 固定値、相対位置
	    break;
	default :
	    // Unsupported position modes skip to the record end, which is rp at entry plus nlimit
	    // minus 2, and leave isVisible false.
	    base.rp = rp + nlimit - 2; // 次へ
	    return;
	}

	posx     = (int) base.readUVVal(); // x

	switch(posatr & 0b0011){
	case 0b0000: // 絶対位置、ピクセル単位(UVal)
	case 0b0001: // 絶対位置、％単位(UVal)
	    posy = (int) base.readUVVal();
	    break;
	case 0b0010: // y相対位置、サイズ固定(SVal)
	    posy = base.readVVal();  // y
	    break;
	default :
	    base.rp = rp + nlimit - 2; // 次へ
	    return;
	}

	objtype = base.readByte(); // objtype

	switch(objtype){
	case 1://文字列
	    text = base.readStr(); // text
	    cstr = kplay.kara.cstr;
	    cxstr = kplay.kara.cxstr;
	    cbstr = kplay.kara.cbstr;

	    // Extension tags follow the text up to the record end; an unknown tag skips the rest and
	    // leaves the text hidden.
	    while(base.rp - rp < nlimit-2){
		switch(base.readByte()){

		case 1: // 拡張処理１
		    ext1lifetime = base.readUVVal();
		    isExt1Event = true;
		    continue;

		case 2: // 拡張処理２
		    int n = (int) base.readUVVal();
		    // Only 32 per-character durations are kept, but all n are still read, up to the record
		    // end, to keep the cursor aligned.
		    ext2lifesiz = (n > EXT2_ARRAY) ? EXT2_ARRAY : n;
		    for(int j=0; j<n && base.rp - rp < nlimit-2; j++){
			long v = base.readUVVal();
			if(j < EXT2_ARRAY) ext2lifetime[j] = v; // 32文字まで lifetime
		    }
		    isExt2Event = true;
		    continue;
		default:
		    base.rp = rp + nlimit - 2; // 次へ
		    return;
		}
	    }
	    chglen = 0;
	    isVisible = true;
	    break;
	case 2: //画像
	    pictnum = base.readByte(); // picnum
	    pictnum = base.readByte(); // picnum
	    isVisible = true;
	    kplay.setImage(pictnum,posatr,posx,posy);
	    break;
	default :
	    base.rp = rp + nlimit - 2; // 次へ
	    break;
	}
    }

    public void DspInit(KPlay kplay) {
	switch(objtype){
	case 1 : // 文字列
	    // GetFree can return KDraw's spare nullobj when every slot is busy; text set on it is
	    // never drawn.
	    dsp = KDraw.own.GetFree();
	    switch(posatr & 0b1100){
	    case 0b0000: // 絶対位置 ピクセル単位
		tx = posx;
	    break;
	    case 0b0100: // 相対位置 0-100%
		// For example, screen width 128, text width 48 and posx 50 give x = 80*50/100 = 40.
		tx = (kplay.w-Karaoke.nfont.stringWidth(text))*posx/100;
		break;
	    }
	    switch(posatr & 0b0011){
	    case 0b0000: // 絶対位置、ピクセル単位
		ty = posy;
		break;
	    case 0b0001: // 相対位置 0-100%
		ty = (kplay.h-Karaoke.nfont.getHeight())*posy/100;
		break;
	    case 0b0010: // y相対位置 行単位
		// Line mode counts rows up from the bottom edge: h 128, font height 12 and posy -2 give
		// 128 - 26 = 102.
		ty = kplay.h + posy*(Karaoke.nfont.getHeight()+1);
		break;
	    }
	    dsp.Set(text,tx,ty,Karaoke.nfont,cstr,cxstr,cbstr,Graphics.TOP|Graphics.LEFT);
	    break;
	case 2 : // 画像
	    break;
	}
    }

    public final void move(long time, KPlay kplay) {
	if(!isVisible)return;

	if(objtype == 1){ // 文字列
	    if(!isExtEnd){ // 反転中
		if(isExt1Event){ // 
		    if(starttime+ext1lifetime < time){
			dsp.UpdateLen(chglen = text.length());
			isExtEnd = true;
		    }
		} else if(isExt2Event){ // ext2lifetime[j]*timebase 後に1文字ずつ色がかわる. 全てかわったら完了
		    chglen = 0;
		    // chglen is rebuilt from starttime on every call: with timebase 10, durations 5,5,5
		    // and 120 elapsed, the loop passes 50 and 100 but not 150, so two characters are
		    // highlighted.
		    for(long t=starttime; t + ext2lifetime[chglen]*kplay.kara.sdof.timebase < time ; ){
			t += ext2lifetime[chglen]*kplay.kara.sdof.timebase;
			if(++chglen>=ext2lifesiz){
			    isExtEnd = true; // 完了
			    break;
			}
		    }
		    dsp.UpdateLen(chglen);
		}
	    }
	}
	if(starttime + lifetime*kplay.kara.sdof.timebase <= time) Init();

	return;
    } // end move
}
//EOF
