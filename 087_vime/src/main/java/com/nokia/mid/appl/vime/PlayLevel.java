/*
 * Runs one play level in which direction tiles scroll through a hit zone and the player presses
 * the matching key as each one passes. All game state is static and shared with the render, key
 * and update paths, which lock on the midlet. The intended order is the constructor, then
 * loadLevels, then startLevel (which runs setupLevel and loadAssets). After that, update, onKey
 * and render run repeatedly, and unloadAssets releases the images. Medal progress is kept in a
 * 20-byte record, four slots per level, and is saved when a level is passed.
 */
package com.nokia.mid.appl.vime;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class PlayLevel {
	/**
	 * Slot (level-1)*4+subLevel. Here 0 means locked, 1 unlocked, and 2 to 4 are medal grades.
	 */
	static byte[] medals;
	static int score=0;
	static int lives=5;
	
	static int level;
	static int passScore;
	/**
	 * Fixed point with four fractional bits. scrollX>>4 is the scroll in pixels.
	 */
	static int scrollX;
	static int tileWidth;
	static int visibleCount;
	static int scrollSpeed;
	public static int subLevel;
	
	private static int levelTiers;
	private static Command command=null;
	private static int state=1;
	static String bgImageKey;
	static byte[] tileTypes;
	static byte[] tileState;
	
	static int hitTimer;
	static int lastTile;
	static int currentTile;
	static String[] animNames=new String[6];
	static VirtualMeMidlet midlet;
	static short[] levelOffsets;
	static byte[] levelData;
	/**
	 * Largest pixel distance from a tile centre at which that tile counts as in the hit zone.
	 */
	static int hitRange=18;
	static final int[][] slotPositions=new int[][]{{3,4},{15,4},{9,10},{3,16},{15,16}};
	static int propCount;
	static PropSlot[] props;
	static int largeWidth; static int largeHeight;
	static int mediumWidth; static int mediumHeight;
	static int smallWidth; static int smallHeight;
	static long flashUntil=0L;
	static int highlightTile=-1;
	static boolean highlightFlip;
	static int highlightRot;
	static boolean running;
	static boolean reverse;
	static int tileCount=0;
	static String[] keyNames=new String[6];
	static short[][] idleAnim;
	static int[] bgColors;
	
	static{
		keyNames[0]="left";keyNames[1]="up";keyNames[2]="right"; keyNames[3]="down";keyNames[4]="fire"; keyNames[5]="gamea";
		bgColors=new int[4];
		bgColors[0]=0xadad94;bgColors[1]=0xa5c6c6;bgColors[2]=0x996600;bgColors[3]=0xf7e7f7;
	}
	
	public PlayLevel(VirtualMeMidlet midlet) {
		this.midlet = midlet;
		medals=null;
		try { medals=NGameMidlet.loadRecord("RECORD_ID_MEDALS");} catch (Exception e) { }
		// Without a saved record, only the first sub-level of each of the five levels is unlocked.
		if( medals == null ) { medals=new byte[20]; medals[0]=1;medals[4]=1;medals[8]=1;medals[12]=1;medals[16]=1; }
		props=new PropSlot[5];
		for( int i=0; i!=5;i++) props[i]=new PropSlot();
		largeWidth=NGameMidlet.getIntProperty("lgprop.w",0);
		largeHeight=NGameMidlet.getIntProperty("lgprop.h",0);
		mediumWidth=NGameMidlet.getIntProperty("mdprop.w",0);
		mediumHeight=NGameMidlet.getIntProperty("mdprop.h",0);
		smallWidth=NGameMidlet.getIntProperty("smprop.w",0);
		smallHeight=NGameMidlet.getIntProperty("smprop.h",0);
		running=false;
	}
	
	public void loadLevels() {
		// The level table is read only once.
		if( levelData != null ) return;
		java.io.DataInputStream in = null;
		try {
			in = new java.io.DataInputStream(getClass().getResourceAsStream("/levels.dat"));
			int count = in.readUnsignedByte();
			levelOffsets = new short[count];
			for (int i = 0; i < count; i++)
				levelOffsets[i] = in.readShort();
	        levelData = new byte[in.readUnsignedShort()];
	        in.readFully(levelData);
		} catch (Exception ee) {
			// Both tables are cleared together, so a partial read never leaves one set without the
			// other.
			levelOffsets = null;
			levelData = null; } 
		if (in != null) 
			try {  in.close();} catch (Exception ie) { }
	}
	
	
	public void startLevel(int index, int sub) {
		running=false;
		((NGameMidlet)midlet).setDelay(100L);
		level=index;
		levelTiers=countTiers(level);
		subLevel=sub;score=0;hitTimer=0;lastTile=-1;currentTile=-1;scrollX=0;
		setupLevel(); loadAssets();
		// Lives are refilled only when none are left, so a failed attempt carries its loss into
		// the next one.
		running=true; if (lives <= 0) lives=5;
		StickFigure.setAnimation("idle");
	}
	
	static void setupLevel() {
		int offset = levelOffsets[level]; int sub = tileOffset(level, subLevel);
		// Big-endian 16-bit tile count. The high byte is sign-extended and the low byte masked.
		int count = (levelData[sub + 1] << 8) + (levelData[sub + 1 + 1] & 0xFF);
		tileTypes = new byte[count];
		tileState = new byte[count];
		System.arraycopy(levelData, sub + 3, tileTypes, 0, count);
		scrollSpeed= levelData[sub + 0];
		tileWidth = 18 + levelData[offset + 0] * 1; 
		// Tiles needed to span the screen plus one spare. For example, width 128 and tileWidth 20
		// give 147/20+1 = 8.
		visibleCount=(NGameMidlet.screenWidth + tileWidth - 1) / tileWidth + 1;
		reverse= levelData[offset + 2] != 0;
		// Type 9 is an empty gap. It is not counted toward scoring.
		int n=0; tileCount=0; for( ; n!=tileTypes.length; n++) if( tileTypes[n] != 9) tileCount++;
		// Integer 70%. For example, 23 tiles give 1610/100 = 16 hits needed.
		passScore=tileCount*70/100;
	}
	
	static void loadAssets() {
		VirtualMeMidlet.transitionTimer++;
		bgImageKey=new StringBuffer().append("lv.").append(level).append(".bgImage").toString();
		NGameMidlet.loadImage(bgImageKey);
		// Each repaint-and-wait between loads lets the screen redraw while assets load.
		repaintAndWait();
		NGameMidlet.loadImage("/progress.png");
		repaintAndWait();
		NGameMidlet.loadImage("/progressmask.png");
		repaintAndWait();
		repaintAndWait();
		NGameMidlet.loadImage("medals");
		repaintAndWait();
		NGameMidlet.loadImage("playicon");
		repaintAndWait();
		// Three recoloured copies of playicon are made. AN is drawn for untouched tiles, AG for
		// hit tiles and AB for missed ones. The source image is dropped afterwards.
		VirtualMeMidlet.cacheRecoloredImage("playicon",0,0,0,MakeoverScreen.palettePixels[MakeoverScreen.arrowBase],"AN");
		repaintAndWait();
		VirtualMeMidlet.cacheRecoloredImage("playicon",0,0,0,MakeoverScreen.palettePixels[MakeoverScreen.arrowBase+1],"AG");
		repaintAndWait();
		VirtualMeMidlet.cacheRecoloredImage("playicon",0,0,0,MakeoverScreen.palettePixels[MakeoverScreen.arrowBase+2],"AB");
		NGameMidlet.images.remove("playicon");
		NGameMidlet.loadImage("pulse");
		String k = NGameMidlet.getStringProperty(new StringBuffer().append("lv.").append(level).append(".anim").toString(),"");
		// Animation names are the level prefix plus a key name, in the same order as the tile
		// types 0 to 5.
		for( int i=0; i!=6; i++) animNames[i]=new StringBuffer().append(k).append(keyNames[i]).toString();
		String size;
		propCount=NGameMidlet.getIntProperty(new StringBuffer().append("lv.").append(level).append(".prop.count").toString(),0);
		for( int i=0; i<propCount; i++ ) {
			k=new StringBuffer().append("lv.").append(level).append(".prop.").append(i).toString();
			props[i].imageKey=new StringBuffer().append(k).append(".img").toString();
			size=NGameMidlet.getStringProperty(new StringBuffer().append(k).append(".size").toString(),"");
			int w,h;
			// Any size other than "sm" or "md" uses the large dimensions.
			if( size.equals("sm")) {
				w=smallWidth;h=smallHeight;
			} else if( size.equals("md")) {
				w=mediumWidth;h=mediumHeight;
			} else {
				w=largeWidth;h=largeHeight;
			}
			repaintAndWait();
			VirtualMeMidlet.cacheImage(props[i].imageKey,w,h,NGameMidlet.getIntProperty(new StringBuffer().append(k).append(".tile").toString(),0),0);
			// Property coordinates are screen-absolute. Subtracting half the screen makes them
			// centre-relative, to match render.
			props[i].x=NGameMidlet.getIntProperty(new StringBuffer().append(k).append(".x").toString(),0)-NGameMidlet.screenWidth/2;
			props[i].y=NGameMidlet.getIntProperty(new StringBuffer().append(k).append(".y").toString(),0)-NGameMidlet.screenHeight/2;
		}

		idleAnim=(short[][])NGameMidlet.getNamed(StickFigure.animations,"idle");
		System.gc();
		VirtualMeMidlet.transitionTimer--;
	}
	
	private static void repaintAndWait() {
		synchronized( midlet ) {
			((Canvas)NGameMidlet.canvas).repaint();
			// wait releases the midlet lock for up to 10 ms, letting other threads that lock on it
			// run.
			try { midlet.wait(10); } catch( Exception e ) { }
		}
	}
	
	public static void unloadAssets() {
		running=false;
		if( bgImageKey != null ) {
			NGameMidlet.images.remove(bgImageKey) ;
			bgImageKey=null;
		}
		NGameMidlet.images.remove("playicon");
		NGameMidlet.images.remove("/progress.png");
		NGameMidlet.images.remove("/progressmask.png");
		NGameMidlet.images.remove("AG");
		NGameMidlet.images.remove("AB");
		NGameMidlet.images.remove("AN");
		for( int i=0; i<propCount; i++) {
			NGameMidlet.images.remove(props[i].imageKey);
			props[i].imageKey=null;
		}
		NGameMidlet.images.remove("medals");
		System.gc();
	}
	
	// each sub-level record: speed byte, 16-bit tile count, then the tiles
	static int tileOffset(int level, int subLevel) {
		// Skips the 3-byte level header. Each sub-level record then takes 3+count bytes. For
		// example, for sub-level 2 with earlier counts 10 and 12: offset+3, then +13, then +15.
		int offset = levelOffsets[level] + 3;
		for (int i = subLevel; i != 0; i--) {
			int count = (levelData[offset + 1] << 8) + (levelData[offset + 1 + 1] & 0xFF);
			offset += 3 + count;
		}
		return offset;
	}
	
	protected void onKey(int k) {
		int t, n;t=0; boolean hit; 
	synchronized(midlet) {	
		// Sets the delay to 900 minus frameDelay. For example, a frameDelay of 100 becomes 800.
		if( k == '*' ) {((NGameMidlet)midlet).setDelay(900L-((NGameMidlet)midlet).frameDelay);}
		// This key leaves the level without testing any tile.
		if (k==-7) { VirtualMeMidlet.resumed=true;VirtualMeMidlet.changeState(10);return; }
		hit=false;
		// t becomes the tile type that the key would match, using the same order as keyNames.
		k=((Canvas)NGameMidlet.canvas).getGameAction(k);
		switch(k) {
			case Canvas.UP: t=1; break;
			case Canvas.LEFT: t=0; break;
			case Canvas.RIGHT: t=2; break;
			case Canvas.DOWN: t=3; break;
			case Canvas.FIRE: t=4; break;
			case Canvas.GAME_A: t=5; break;
			default: t=-1;
		}
		// k is the tile under the hit zone and n is its centre in pixels. For example, scrollX 800
		// gives 50 px, and minus 8 gives 42. With tileWidth 20 that is tile 2, with centre 50 and
		// distance 8, which is within 18.
		k=((scrollX>>4)-8)/tileWidth;
		n=(k*tileWidth+tileWidth/2);
		// Only an untouched tile reacts. A matching key scores and marks it hit. Any other key
		// marks it missed. savedBytes mirrors each change.
		if( (k >= 0) && (k < tileTypes.length) && (tileState[k] == 0) && (java.lang.Math.abs(((scrollX>>4)-8)-n) <= hitRange) ) {
			if (t == tileTypes[k]) {
				score++; tileState[k]=1;  VirtualMeMidlet.savedBytes[k]=1; 
				hit=true;
				flashUntil=NGameMidlet.currentTime()+200L;highlightTile=k;
			} else {
				tileState[k]=-1; VirtualMeMidlet.savedBytes[k]=-1;
				hit=false;
			}
		}
		// hit is true only when k was a valid tile, so indexing animNames is bounded.
		StickFigure.setAnimation(hit?animNames[tileTypes[k]]:"bad");
		if ((score < 0)) score = 0;
	} // end synch
	((Canvas)NGameMidlet.canvas).repaint();
	}
	
	protected void update() {
		int n, k, t, tileAtCenter;
		// A zero tileWidth means no level has been set up yet.
		if (tileWidth==0) return;
		switch( NGameMidlet.state ) {
		// The playing state. States 109 and 110 are entered after a pass and after a fail.
		case 101:
			StickFigure.updateAnimation();
			scrollX += scrollSpeed;
			if( flashUntil < NGameMidlet.currentTime() ) highlightTile=-1;
			k=((scrollX>>4)-8)/tileWidth;
			n=(k*tileWidth)+(tileWidth/2);
			if (hitTimer > 0) hitTimer--;
			// Runs once per tile entering the hit window. A real tile restarts the flash timer,
			// and an idle figure restarts its idle animation.
			if( (k != lastTile) && (java.lang.Math.abs(((scrollX >> 4) - 8) - n) <= hitRange) ) {
				if( (k >= 0) && (k < tileTypes.length) && (tileTypes[k] != 9)) {
					hitTimer=3;
				}
				if( (StickFigure.currentAnimation == null) ||
					(StickFigure.currentAnimation == idleAnim) ||
					(StickFigure.currentAnimation == StickFigure.defaultAnimation))
					{ StickFigure.currentAnimation=null; StickFigure.setAnimation("idle"); }
				lastTile=k;
			}
			// Tracks the last real tile reached. Gaps keep the previous one.
			if( (k >= 0) && (k < tileTypes.length) && (tileTypes[k] != 9)) tileAtCenter=(k);
			else tileAtCenter=currentTile;
			k=-1;
			// Whenever a new real tile arrives, or the window has moved more than hitRange past
			// the current tile's centre, that tile is the one checked. If it is still untouched,
			// it is marked missed.
			if( (tileAtCenter != currentTile) && (tileAtCenter >= 0) ) {k=currentTile; currentTile=(tileAtCenter); }
			else {
			    n=((scrollX>>4)-8);
			    if (n > (currentTile * tileWidth) + (tileWidth >> 1) + hitRange ) k=currentTile;
			}
			if( k >= 0 ) {
					if( (k < tileTypes.length) && (tileTypes[k] != 9) && (tileState[k] == 0) ) { tileState[k]=-1; VirtualMeMidlet.savedBytes[k]=-1;  }
			}
			// Index of the tile whose half-width is reached. The level ends once this passes the
			// last tile.
			n=((scrollX>>4)+tileWidth/2)/tileWidth;
			if( n >= tileTypes.length ) { 
				if( score < passScore ) {
					lives--;
					StickFigure.setAnimation(NGameMidlet.getStringProperty(reverse?"anim.baddesk":"anim.bad",""));
					VirtualMeMidlet.changeState(110);
					MakeoverScreen.buzz.play(1);
				} else {
					// The next sub-level unlocks only when the cleared one is the highest
					// unlocked.
					if(recordClear(score)) unlockNext();
					NGameMidlet.saveRecord("RECORD_ID_MEDALS",medals);
					StickFigure.setAnimation(NGameMidlet.getStringProperty("anim.good",""));
					VirtualMeMidlet.changeState(109);
					MakeoverScreen.chime.play(1);
				} 
			}
			// Progress is copied out every frame.
			VirtualMeMidlet.savedLives=lives; VirtualMeMidlet.savedScrollX = scrollX; VirtualMeMidlet.savedSlot=score;
			break;
			
		case 109: case 110:
			StickFigure.updateAnimation();
			if( StickFigure.currentAnimation==null) VirtualMeMidlet.changeState(104);
			break;
		}
		// While a snapshot is held, the last key is fed back as a repeat under the snapshot's
		// lock.
		if( ((NGameMidlet)midlet).snapshot != null ) {
			synchronized(((NGameMidlet)midlet).snapshot) { midlet.keyRepeated(NGameMidlet.lastKey); }	
		}
	}
	
	/**
	 * Adds 250, 500 or 1000 for each medal of grade 2, 3 or 4.
	 */
	int totalScore() {
		int n=0,Z;
		for(Z=0; Z!=medals.length; Z++)
			if( medals[Z] == 2 ) n=n+250;
			else if( medals[Z] == 3 ) n=n+500;
			else if( medals[Z] == 4 ) n=n+1000;
		return n;
	}
	
	int medalFor( int score ) {
		// For example, 50 tiles need 47 hits for grade 4, 42 for grade 3 and 35 to pass. Below
		// that the result is 0.
		if( score  >= (tileCount*94/100)) return 4;
		else if( score  >= (tileCount*84/100)) return 3;
		else if( score  >= passScore ) return 2;
		else return 0;
	}
	
	boolean recordClear(int score) {
		if ( score >= passScore ) {
			int p=(level-1)*4+subLevel;
			int n=medalFor(score);
			if( medals[p] < n ) medals[p]=(byte)n;
			NGameMidlet.saveRecord("RECORD_ID_MEDALS",medals);
			// True only when the cleared sub-level is the last unlocked tier of this level.
			if ( countTiers(level) - 1 == subLevel ) return true;
		}
		return false;
	}
	
	public void render(Graphics g) {
		NGameMidlet.resetClip(g);
		if( !running ) { VirtualMeMidlet.paintStarfield(g); return; }
 synchronized(midlet) {
		// bgColors is indexed by level-1, so levels run from 1 to 4.
		g.setColor(bgColors[level-1]);
		if( level != 3 ) g.fillRect(-NGameMidlet.screenWidth/2,-NGameMidlet.screenHeight/2+52,116,52); 
			else { 
				g.fillRect(-NGameMidlet.screenWidth/2,-NGameMidlet.screenHeight/2+71,116,13);
				g.setColor(0x663300);  g.fillRect(-NGameMidlet.screenWidth/2,-NGameMidlet.screenHeight/2+84,116,20);
			 }
		// The background is drawn twice, mirrored about x=-6. Level 4 adds a vertically flipped
		// pair below.
		NGameMidlet.drawImage(g,bgImageKey,-6,-NGameMidlet.screenHeight/2,Graphics.TOP|Graphics.RIGHT); 
		VirtualMeMidlet.drawCachedImage(g,bgImageKey,-6,-NGameMidlet.screenHeight/2,Graphics.TOP|Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
		if( level == 4 ) {
			VirtualMeMidlet.drawCachedImage(g,bgImageKey,-6,-NGameMidlet.screenHeight/2+54,Graphics.TOP|Graphics.RIGHT,DirectGraphics.FLIP_VERTICAL);
			VirtualMeMidlet.drawCachedImage(g,bgImageKey,-6,-NGameMidlet.screenHeight/2+54,Graphics.TOP|Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
		}
		MakeoverScreen.drawPortrait(g,-6,6,reverse);
		drawProgress(g);
		NGameMidlet.drawImage(g,"/progress.png",NGameMidlet.screenWidth/2-1,-NGameMidlet.screenHeight/2,Graphics.TOP|Graphics.RIGHT);
		g.setColor(0x999999);
		int livesLeft=lives;if(lives < 0) livesLeft=0;
		// Grey squares cover lost lives. For example, 3 lives cover slots 3 and 4.
		for( int n=livesLeft; n<5;n++) g.fillRect(NGameMidlet.screenWidth/2+slotPositions[n][0]-24,-NGameMidlet.screenHeight/2+slotPositions[n][1],7,7);
		int p=(level-1)*4+subLevel;
		NGameMidlet.drawFrame(g,"medals",NGameMidlet.screenWidth/2-2,-NGameMidlet.screenHeight/2+26,medalFor(score)-1,4,Graphics.TOP|Graphics.RIGHT);
		if( tileCount > 0 ) {
			// The clip's top rises by score*50/tileCount pixels, revealing more of the mask as the
			// score grows.
			int n=-13-(score*50)/tileCount;
			g.setClip(NGameMidlet.screenWidth/2-15,n,15,50);
			NGameMidlet.drawImage(g,"/progressmask.png",NGameMidlet.screenWidth/2-11,13,Graphics.VCENTER|Graphics.LEFT);
			NGameMidlet.resetClip(g);
		}
		for( int n=0; n<propCount; n++) {
			// A prop is skipped when its index matches pose entry 23 or 24, when its key is null,
			// or when its x is -100.
			if( (StickFigure.pose[23] != n && StickFigure.pose[24] != n) && (props[n].imageKey != null && props[n].x != -100) ) {
					NGameMidlet.drawImage(g,props[n].imageKey,props[n].x,props[n].y,Graphics.TOP|Graphics.LEFT);
			}
		}
		if( highlightTile != -1 ) {
			int ts=scrollX>>4;
			// Uses the same screen-x formula as drawTile, with the rotation and flip that drawTile
			// recorded for this tile.
			VirtualMeMidlet.drawImageFrame(g,"pulse",-(highlightTile*tileWidth+(tileWidth>>1)-ts),NGameMidlet.screenHeight/2-23,22,22,((highlightFlip)?0:1),Graphics.TOP|Graphics.HCENTER,highlightRot);
		}
 } // end synch
	}

	/**
	 * Draws the black strip, the hit-zone band and the visible run of tiles.
	 */
	static void drawProgress(Graphics g) {
int n;int k;
		k=scrollX>>4;
		// n is the index of the tile at the left screen edge.
		n=(k-NGameMidlet.screenWidth/2)/tileWidth;
		g.setColor(0);
		g.fillRect(-NGameMidlet.screenWidth/2,NGameMidlet.screenHeight/2-24,NGameMidlet.screenWidth,24);
		NGameMidlet.resetClip(g);
		// The band fades with hitTimer: 3 gives (153,255,255) and 0 gives pure blue.
		g.setColor((153*hitTimer)/3,(255*hitTimer)/3,255);
		// Spans -hitRange+9 to hitRange-9. With hitRange 18 that is -9 to 9, centred on the hit
		// point.
		g.fillRect(-hitRange+9,NGameMidlet.screenHeight/2-24,(hitRange<<1)-18,24);
		for(int i = 0; i < visibleCount; i++) 
			 {  drawTile( g, i + n, (-((i+n)*tileWidth+(tileWidth>>1)-k)),NGameMidlet.screenHeight/2-21,false);
			}
	}
	
	private static void drawTile( Graphics g, int tileIndex, int screenX, int screenY, boolean drawEmpty) {
				int r;boolean b=true;
		if( (tileIndex < 0) || (tileIndex >= tileTypes.length) || (tileTypes[tileIndex] == 9)) {
			if ( drawEmpty ) {
				g.setColor(0);
				g.fillRect( screenX - (tileWidth>>1), screenY, tileWidth, 18);
			}
		} else {
			r=0;
			// Each tile type picks a rotation. Type 5 falls through to share type 1's value but
			// clears b, selecting frame 1. Type 4 also uses frame 1 without rotation.
			switch(tileTypes[tileIndex]) {
				case 0: r=270; break;
				case 5: b=false;
				case 1: r=16384; break;
				case 2: r=90; break;
				case 4: b=false; break;
			}
			// Stores the highlighted tile's rotation and flip for the pulse drawn in render.
			if( tileIndex == highlightTile ) {highlightRot=r; highlightFlip=b;}
	    	VirtualMeMidlet.drawImageFrame(g,
			( tileState[tileIndex] == 1 ) ? "AG" : ( tileState[tileIndex] == 0 ) ? "AN" : "AB" ,
			screenX, screenY,
			18,18,(b)?0:1,
			Graphics.TOP|Graphics.HCENTER, r);
		}
	}
	
	/**
	 * Unlocks the slot just past the highest unlocked one. For example, 2 tiers set slot offset+2.
	 * Nothing is unlocked once all four are open.
	 */
	static void unlockNext() {
		int offset = (level-1)*4;int index = countTiers(level);int index2 = offset + index;
		if ( index < 4 ) medals[index2]=1;
	}
	
	static int countTiers(int level) {
		int byte1 = 0; int offset = (level-1)*4;
		// Returns one more than the highest non-zero slot. It returns 1 when none is set, and gaps
		// below that slot still count.
		for ( int index=0; index!=4; index++) if ( medals[offset+index] != 0 ) byte1 = index;
		return byte1+1;
	}
	
	/**
	 * Image key and centre-relative position of one level prop.
	 */
	static class PropSlot {
		String imageKey; int x; int y;
	}
}
