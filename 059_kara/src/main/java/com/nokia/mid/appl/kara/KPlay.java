/*
 * Drives karaoke playback by owning the MIDI Player with its pitch and volume controls, and by
 * walking a chunk of timed commands in step with the music. open() builds and prefetches the
 * player and sets phase to PHSTOP. ParseSdmf() binds the chunk and collects every lyric line.
 * start() rewinds the chunk and starts the player, then each Draw() call runs WordMove(), which
 * executes every command whose time has come and hands lyrics to a pool of nine Cmd01Obj slots. On
 * end of media the listener reopens the player and either restarts or returns to the menu.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.PitchControl;
import javax.microedition.media.control.VolumeControl;

// 本ページ描画
public class KPlay implements PlayerListener {
	public Karaoke kara;
	public int w, h;

	/**
	 * phase goes PHINIT at construction, PHSTOP after open(), PHPLAY after start(), and back to
	 * PHSTOP on the end command or stop(); only PHPLAY lets Draw() advance the lyrics.
	 */
	public static int PHINIT = 1; // 初期化したばかり
	public static int PHPLAY = 2; // 再生中
	public static int PHSTOP = 3; // 停止中（回りは出してある
	// endofmedia で endmark を出して止める

	public int phase;

	/**
	 * Set by ParseSdmf(); its read pointer rp is rewound by WordPlayInit() and then advanced by
	 * WordMove().
	 */
	Chnk chnk; // sdofデータ

	int cmd; // 0x01
	long cmdtime;

	long starttime;
	/**
	 * Absolute time in milliseconds of the last executed command, built by summing each delta
	 * times sdof.timebase.
	 */
	long playtime; // タイムタグ読み込み時、合成して保持

	boolean isEnd; // データエンド

	/**
	 * Fixed pool of lyric slots; a new lyric takes the first slot whose isVisible is false, so at
	 * most nine can be on screen at once.
	 */
	Cmd01Obj[] objs = { new Cmd01Obj(), new Cmd01Obj(), new Cmd01Obj(),
			new Cmd01Obj(), new Cmd01Obj(), new Cmd01Obj(), new Cmd01Obj(),
			new Cmd01Obj(), new Cmd01Obj() };

	// /////////////////////////////////////////
	// 本体

	public KPlay(Karaoke k_) { // 初期化は開けた後から
		kara = k_;
		phase = PHINIT;
		w = kara.w;
		h = kara.h;
	}

	/**
	 * Any exception from WordMove() is passed to Karaoke.alert(), which makes the worker thread
	 * show an error screen and quit.
	 */
	public void Draw(Graphics g) {
		if (phase == PHPLAY) {
			try {
				WordMove();
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		}
	}

	/**
	 * Must run before each play: it rewinds the chunk, zeroes the time base and resets every slot,
	 * so timing starts again at zero.
	 */
	private void WordPlayInit() {
		// Datを読み終わったChunkをsetPlaywordしているので
		// あとは再生開始だけしてちょ
		// WordMove()でもこっちでも最後の再生終わった時点でstopしてね
		// startは初回キーで

		chnk.readReset(); // 最初に
		playtime = 0;
		cmd = -1;
		for (int i = 0; i < objs.length; i++)
			objs[i].Init();
		kara.kdraw.Clear(); // 再生も描くけど...
		isEnd = false;
	}

	/**
	 * Reads commands until the next one is not yet due, so a single call may execute several
	 * commands that fell due together.
	 */
	private void WordMove() throws Exception {
		if (isEnd)
			return; // せっせとウェイしてよう

		long currtime;
		// With hasMMtime the clock is the player's media time, converted from microseconds to
		// milliseconds; otherwise it is wall-clock time since start().
		if (player != null) {
			if (kara.set.hasMMtime) { // 絶対時間
				currtime = (player.getMediaTime() / 1000L) - starttime;
			} else {
				currtime = (System.currentTimeMillis() - starttime);
			}
		} else {
			currtime = (System.currentTimeMillis() - starttime);
		}
		// 現在位置認識

		for (int i = 0; i < objs.length; i++) {
			objs[i].move(currtime, this);
		}

		int p; // for tmp use

		// まず時間見る
		while (true) {
			p = chnk.rp;
			cmdtime = chnk.readUVVal();

			// Example: timebase 10, playtime 1000, delta 30 gives due time 1300; if currtime is
			// 1250, rp is restored to before the delta so the same tag is read again next frame.
			if ((playtime + cmdtime * kara.sdof.timebase) > currtime) {
				// まだ出さなくていい
				chnk.rp = p;
				for (int i = 0; i < objs.length; i++) {
					objs[i].move(currtime, this);
				}
				return;
			}
			// The delta counts from the previous command, so playtime only grows.
			playtime += cmdtime * kara.sdof.timebase;
			// tagはできたけど今じゃない
			// fork ctrl
			p = chnk.rp;

			cmd = chnk.readByte();
			int len = (int) chnk.readUVVal();

			// Each command is a type byte, a variable-length length, then len body bytes.
			switch (cmd) {
			case 0x01:
				// 歌詞本体
				for (int i = 0; i < objs.length; i++) {
					// If all nine slots are visible, no slot is filled and the length check below
					// skips the lyric's bytes.
					if (objs[i].isVisible == false) {
						objs[i].Parse(chnk, len, playtime, this);
						objs[i].DspInit(this); // 位置出現を決定
						break; // i
					}
				}
				// 出してやるぜ
				break;
			// 0xff ends the data; later calls return at once because isEnd is set.
			case 0xff:
				isEnd = true;
				phase = PHSTOP;
				return;
			case 0x02:
				kara.parseColor(chnk);
				break;
			default:
				chnk.rp = p + len;
				break;
			}

			// Forces rp to the end of the body whatever the handler consumed, so the next read
			// starts on a delta.
			if ((p + len) != chnk.rp) {
				chnk.rp = p + len; // 読み飛ばしか保険
			}
		}
	}

	// ///////////////////////////////////////////
	// プレーヤーのラッパー

	public void playerRealize() throws Exception {
		// Each wrapper polls the player state every 10 ms until the transition completes, ignoring
		// interrupts.
		player.realize();
		while (player.getState() != Player.REALIZED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public void playerPrefetch() throws Exception {
		player.prefetch();
		while (player.getState() != Player.PREFETCHED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public void playerStart() throws Exception {
		// start() does not wait, as the state changes asynchronously.
		player.start(); // 非同期に変化するので待てない
	}

	public void playerStop() throws Exception {
		player.stop();
		while (player.getState() != Player.PREFETCHED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public void playerDeallocate() throws Exception {
		player.deallocate();
		// Waits until the state is REALIZED or lower, so a later start() needs a prefetch again.
		while (player.getState() > Player.REALIZED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}

	public void playerClose() throws Exception {
		player.close();
		while (player.getState() != Player.CLOSED) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
		// Clearing player makes the null checks in start(), stop() and close() fall back to timing
		// with no player.
		player = null;
	}

	// /////////////////////////////////////////////////////
	// プレーヤーの各種処理

	private Player player;
	private PitchControl pitchCtl;
	private VolumeControl volCtl;

	// /////////////////////////////////////////////
	// PMXファイルなどのチェックはしないからよろしく

	public void open(String file) {
		try {
			// The MIDI file is read as a class resource, with the content type taken from the
			// settings.
			player = Manager.createPlayer(

					this.getClass().getResourceAsStream(file),
					kara.set.miditype);
		} catch (Exception e) {
			Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			player = null;
			return;
		}

		if (player != null) {
			player.addPlayerListener(this);
			try {
				playerRealize();
				playerPrefetch();

				// getControl may yield nothing on devices without the control; UpdatePitch() and
				// UpdateVolume() then do nothing.
				try {
					pitchCtl = (PitchControl) player
							.getControl("javax.microedition.media.control.PitchControl");
				} catch (Exception x) {
					pitchCtl = null;
				}
				try {
					volCtl = (VolumeControl) player
							.getControl("javax.microedition.media.control.VolumeControl");
				} catch (Exception x) {
					volCtl = null;
				}
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
				close();
				return;
			}
		}
		// Also reached after createPlayer() gives a player and all setup succeeds.
		phase = PHSTOP;
	}

	/**
	 * A pre-pass over the whole chunk that ignores timing, borrowing objs[0] to parse each lyric
	 * and appending visible type-1 text to kara.allword, one line each.
	 */
	public void ParseSdmf(Chnk chnk) {
		this.chnk = chnk;
		int p; // for tmp use

		// まず時間見る
		while (true) {
			// The delta is read but unused, since this pass ignores timing.
			chnk.readUVVal(); // タイムタグは読み飛ばす
			// 他のチャンクの前は0しかおけないということにしよう

			// fork ctrl
			p = chnk.rp;

			int cmd = chnk.readByte();
			int len = (int) chnk.readUVVal();

			switch (cmd) {
			case 0x01:
				// 歌詞本体
				objs[0].Parse(chnk, len, 0, this);
				if (objs[0].isVisible && (objs[0].objtype == 1)) {
					kara.allword.append(objs[0].text);
					kara.allword.append("\n");
				}
				break;
			case 0xff:
				return;
			default:
				chnk.rp = p + len;
				break;
			}

			if ((p + len) != chnk.rp) {
				chnk.rp = p + len; // 読み飛ばしか保険
			}
		}
	}

	/**
	 * Order matters: the chunk is reset and pitch and volume applied before the player starts, and
	 * starttime is fixed before phase becomes PHPLAY so that the first Draw() measures from the
	 * right point.
	 */
	public synchronized void start() throws AlertException {
		try {
			// Index -1 makes the array access in setImage throw, which clears the background and
			// sets cx and cy to -1.
			setImage(-1, 0, -1, -1); // 指定なし

			WordPlayInit(); // sdof parse
			if (player != null) {
				UpdatePitch();
				UpdateVolume();
				// With media time the clock already counts from the player's own start, so the
				// offset is zero.
				if (kara.set.hasMMtime) {
					starttime = 0; // 絶対時間の場合はmmtime
					// そもそもstartしてるので0
				} else { // Wordplay側でmediatime見ない自前修正
					starttime = System.currentTimeMillis();
				}
				playerStart();
			} else {
				starttime = System.currentTimeMillis();
			}
			// ここで同期はとれている 経過時間の初期値
			phase = PHPLAY;
		} catch (Exception e) {
			throw new AlertException(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
		}

	}

	/**
	 * Deallocating drops the player below PREFETCHED, so a new play goes through close() and
	 * open() as the end-of-media handler does.
	 */
	public synchronized void stop() {
		phase = PHSTOP;
		if (player != null) {
			try {
				playerDeallocate(); // 初期化状態も強制 つまり1再生しかできない
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		}
	}

	public synchronized void close() {
		if (player != null) {
			try {
				playerClose();
				pitchCtl = null;
				volCtl = null;
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		}
	}

	public synchronized final void UpdateVolume() {
		if (volCtl != null) {
			try {
				volCtl.setLevel(kara.set.vol);
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		}
	}

	/**
	 * A setting of -1 means the control's own limit is used; if both limits end up zero, the pitch
	 * is left unchanged.
	 */
	public synchronized final void UpdatePitch() {
		if (pitchCtl != null) {
			try {
				int _min;
				int _max;
				_min = kara.set.pitchMin;
				if (_min == -1) {// hardware deficit
					_min = pitchCtl.getMinPitch();
				}
				_max = kara.set.pitchMax;
				if (_max == -1) {// hardware deficit
					_max = pitchCtl.getMaxPitch();
				}

				if (_min != 0 || _max != 0) { // zero check
					if (kara.set.key == 0) {
						pitchCtl.setPitch(0); // check value is reliable
					} else {
						// key runs -5..5, so key+5 picks one of eleven points in tenths of the
						// range; example min -12000, max 12000 gives step 2400, and key 2 gives
						// -12000 + 2400*7 = 4800; key 0 sets pitch 0 directly.
						pitchCtl.setPitch(_min + ((_max - _min) / 10)
								* (kara.set.key + 5));
					}
				}
			} catch (Exception e) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		}
	}

	// PlayerListener操作
	public synchronized final void playerUpdate(Player p, String event,
			Object eventData) {
		try {
			if (event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
				// will have to stop
				kara.state = new Integer(Karaoke.OTHER);
				kara.pauseApp(); // same process
			} else if (event.equals(PlayerListener.END_OF_MEDIA)) { // リピート
				// Stop, close and reopen run as one block, with state RELOAD during it, which the
				// worker loop has no branch for.
				synchronized (kara.state) {
					kara.state = new Integer(Karaoke.RELOAD);
					kara.stop();
					kara.close();
					kara.reopen(); // 要再生(start中で)
					kara.state = new Integer(Karaoke.OTHER);
				}
				// Repeat sets state START, which the worker thread acts on; a BREAK command or
				// repeat off returns to the menu.
				if (kara.set.rep && kara.pcommand != Karaoke.BREAK) {
					kara.start();
				} else {
					kara.menu();
				}
			} else if (event.equals(PlayerListener.BUFFERING_STARTED)) {

			} else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {

			} else if (event.equals(PlayerListener.CLOSED)) {

			} else if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {

			} else if (event.equals(PlayerListener.DURATION_UPDATED)) {

			} else if (event.equals(PlayerListener.RECORD_ERROR)) {

			} else if (event.equals(PlayerListener.RECORD_STARTED)) {

			} else if (event.equals(PlayerListener.RECORD_STOPPED)) {

			} else if (event.equals(PlayerListener.SIZE_CHANGED)) {
				// no resize implement
			} else if (event.equals(PlayerListener.STARTED)) {

			} else if (event.equals(PlayerListener.STOPPED)) {

			} else if (event.equals(PlayerListener.STOPPED_AT_TIME)) {

			} else if (event.equals(PlayerListener.VOLUME_CHANGED)) {

			} else if (event.equals(PlayerListener.ERROR)) {
				Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
			}
		} catch (Exception e) {
			Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
		}

	}

	/**
	 * Applies the volume and then shows it in the sub display through message 27.
	 */
	public void UpdateVolumeDsp() {
		UpdateVolume();
		kara.kdraw.SetSubDsp(Local.getText(Local.QTJ_KARA_VOL_N, new String[] { ""
				+ kara.set.vol }));
	}

	/**
	 * Does nothing when the settings report no pitch support.
	 */
	public void UpdatePitchDsp() {
		if (kara.set.hasPitchSettings() == false)
			return;
		UpdatePitch();
		kara.kdraw.SetSubDsp(Local.getText(Local.QTJ_KARA_PITCH_N,
				new String[] { "" + kara.set.key }));
	}

	// ///////////////////////////////////////////////////////////
	// colorコントロールは親に持ってある 一回読めばいいので
	// やっぱりmidiの前とかに来るべ
	// 広域1バイトで押し込んであるのでそのまま

	// ///////////////////////////////////////////////////////////
	// 各イメージ群の内蔵画像自体（全部見れる）と
	// 今表示しているか よろしく
	public int cx, cy; // now use
	/**
	 * Slot numbers read from the data index this array, shared by every KPlay instance.
	 */
	public static final int IMGLEN = 256; // 16以上
	public static Image[] imgArry = new Image[IMGLEN];
	public static Image imgBack; // image back

	/**
	 * The chunk's first byte is the slot number; the image is decoded from siz-1 bytes of the
	 * chunk's base array starting right after that byte.
	 */
	public void ParseSdmfImg(Chnk chnk) {
		// これ0x80で使うかも
		try {
			int num = chnk.readByte();
			imgArry[num] = Image.createImage(chnk.base, chnk.rp, chnk.siz - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A num with no image keeps the previous background, since imgBack is only replaced when a
	 * slot is filled.
	 */
	public void setImage(int num, int align, int x, int y) {
		try {
			if (imgArry[num] != null)
				imgBack = imgArry[num]; // 以前のをClearする指定なし
		} catch (Exception e) {
			imgBack = null;
			cx = cy = -1;
		}

		if (imgBack != null) {
			// Bits 2-3 equal to 4 make x a percentage of the free width; example w 240, image
			// width 40, x 50 gives cx 100; otherwise x is used as pixels.
			switch (align & 0xc) {
			case 4:
				cx = (w - imgBack.getWidth()) * x / 100;
				break;
			case 0:
			default:
				cx = x;
				break;
			}
			// Bits 0-1 equal to 1 make y a percentage of the free height; any other value uses y
			// as pixels.
			switch (align & 3) {
			case 0:
				cy = y;
				break;
			case 1:
				cy = (h - imgBack.getHeight()) * y / 100;
				break;
			default:
				cy = y;
				break;
			}
		}
		// Runs on every path, so a null background with cx and cy -1 is passed on as well.
		kara.kdraw.SetBG(imgBack, cx, cy);
	}
}
