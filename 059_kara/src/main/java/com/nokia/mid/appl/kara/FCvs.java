/*
 * Full-screen canvas that routes key presses to Karaoke according to kara.state and paints
 * according to state: the player and text overlay in PLAY, an animated title in TITLE, and a
 * white screen in OTHER. Its constructor writes the screen size into kara.w and kara.h, which
 * KDraw copies when built, so this canvas must be created first.
 */
package com.nokia.mid.appl.kara;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class FCvs extends FullCanvas {

    private Karaoke kara;
    private int w;
    private int h;
    public boolean actFlag;

    public FCvs(Karaoke k) { // フルスクリーン
	super();
	kara = k;
	w = getWidth();
	h = getHeight();
	kara.w = w;
	kara.h = h;
	actFlag = false;
    }

    protected void keyPressed(int key) {
	// This test comes before the state checks, so this key calls quit in every state.
	if(key == FullCanvas.KEY_END){ // 終了キー
	    kara.quit();
	}

	if(kara.state.intValue() == Karaoke.TITLE)return;
	// In RELOAD, any other key only sets pcommand to BREAK.
	if(kara.state.intValue() == Karaoke.RELOAD){
	    kara.pcommand = Karaoke.BREAK;
	    return;
	}

	switch(key){
	case FullCanvas.KEY_NUM1: case FullCanvas.KEY_NUM2: case FullCanvas.KEY_NUM3:
	case FullCanvas.KEY_NUM4: case FullCanvas.KEY_NUM5: case FullCanvas.KEY_NUM6:
	case FullCanvas.KEY_NUM7: case FullCanvas.KEY_NUM8: case FullCanvas.KEY_NUM9:
	case FullCanvas.KEY_NUM0: case FullCanvas.KEY_STAR: case FullCanvas.KEY_POUND:
	    break;

	case FullCanvas.KEY_SOFTKEY2: // ソフトキー
	    // Playback in PLAY is stopped before the menu opens, and settings are saved after it.
	    if(kara.state.intValue() == Karaoke.PLAY)kara.stop();
	    kara.menu();
	    kara.set.Save();
	    break;

	default: 
	    // Other keys are mapped through game actions and have an effect only in PLAY.
	    switch(getGameAction(key)){
	    case FullCanvas.UP:
		if(kara.state.intValue() == Karaoke.PLAY)kara.keyUp();
		break;
	    case FullCanvas.DOWN:
		if(kara.state.intValue() == Karaoke.PLAY)kara.keyDown();
		break;
	    case FullCanvas.LEFT:
		if(kara.state.intValue() == Karaoke.PLAY)kara.volDown();
		break;
	    case FullCanvas.RIGHT:
		if(kara.state.intValue() == Karaoke.PLAY)kara.volUp();
		break;
	    }
	}
    }

    public final void drawInit(Graphics g) {
	g.setColor(255,255,255);
	g.fillRect(0,0,w,h);
    }

    private int tcnt = 0;
    private String mob = Local.getText(Local.QTJ_KARA_MOBILE);
    private String kar = Local.getText(Local.QTJ_KARA_KARAOK);
    public boolean tflag = true;
    public final void drawTitle(Graphics g) {
	if(!tflag)return;
	// The animation ends a few frames after both lines are revealed; with 6 and 7 characters,
	// frame 26 clears tflag.
	if(tcnt > 12+mob.length()+kar.length()){
	    tcnt = 0;
	    tflag = false;
	    return;
	}

	g.setFont(kara.lfont);
	if(tcnt == 0){
	    // Only frame 0 paints the gradient and the outlined titles; later frames draw over them,
	    // each revealing one more character.
	    for(int i=0; i<h; i++){
		g.setColor(200,255-i*200/h,i*200/h + 55);
		g.drawLine(0,i,w,i);
	    }
	    StrDspBlack(mob,w/2-kara.lfont.stringWidth(mob)/2,30,Graphics.TOP|Graphics.LEFT,g);
	    StrDspBlack(kar,w/2-kara.lfont.stringWidth(kar)/2,30+kara.lfh+3,Graphics.TOP|Graphics.LEFT,g);
	}
	if(1 <= tcnt){
	    StrDsp(mob,w/2-kara.lfont.stringWidth(mob)/2,30,tcnt-1,Graphics.TOP|Graphics.LEFT,g);
	}
	if(5+mob.length() <= tcnt){
	    StrDsp(kar,w/2-kara.lfont.stringWidth(kar)/2,30+kara.lfh+3,tcnt-(5+mob.length()),Graphics.TOP|Graphics.LEFT,g);
	}
	tcnt++;
    }
    public final void StrDspBlack(String str, int x, int y, int anc, Graphics g){
	g.setColor(0xff00ff);
	// Nine offset copies in magenta form an outline behind the white text drawn at the centre
	// offset.
	for(int i=0; i<3; i++){
	    for(int j=0; j<3; j++){
		g.drawString(str,x+i,y+j,anc);
	    }
	}
	g.setColor(0xffffff);
	g.drawString(str,x+1,y+1,anc);
    }


    public final void StrDsp(String str, int x, int y, int len, int anc, Graphics g){
	g.setColor(0xff);
	if(len > 0){
	    g.drawString(str.substring(0,(len>str.length())?str.length():len),x+1,y+1,anc);
	}
    }


    public void paint(Graphics g){
	if(kara.state.intValue() == Karaoke.PLAY){
	    kara.kplay.Draw(g);
	    kara.kdraw.Draw(g);

	} else if(kara.state.intValue() == Karaoke.TITLE){
	    drawTitle(g);

	} else if(kara.state.intValue() == Karaoke.OTHER){
	    drawInit(g);
	    g.setColor(255,0,0);
	}
	return;
    }

    protected void showNotify() { // 有効
	actFlag = true;
    }
    protected void hideNotify() { // 無効
    }
}
//EOF
