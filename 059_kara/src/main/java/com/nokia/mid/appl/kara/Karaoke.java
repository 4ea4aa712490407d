/*
 * A MIDlet that owns every shared object (settings, canvas, drawer, player, data reader, main
 * menu) and runs one background thread that acts on the integer state. Other code writes state to
 * hand work to that thread. TITLE shows the title canvas until a key, then loads the data and
 * opens the menu; START starts playback and moves to PLAY; in PLAY the canvas is repainted on each
 * pass. Errors raised anywhere through the static alert() become a blocking error screen followed
 * by exit. Key and volume changes are stored here and pushed to KPlay while playing.
 */
package com.nokia.mid.appl.kara;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class Karaoke extends MIDlet implements Runnable {

    /**
     * Set in the constructor so that static helpers and other screens can reach the single
     * instance.
     */
    public static Karaoke own;
    public Display dsp;
    public FCvs fcvs;
    public KPlay kplay;
    public KDraw kdraw;
    public Sets set;
    public Sdof sdof;
    private Alert alert;
    private Thread runner;

    // 完全共通
    public int w, h;

    public boolean opened; // 1回だけ

    public static Font nfont = Font.getDefaultFont();
    public static int nfh = nfont.getHeight();
    public static Font lfont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public static int lfh = lfont.getHeight();

    public static String errorStr;
    public static boolean errorFlag = false;

    /**
     * A new Integer is assigned on each change rather than a value being mutated; KPlay's
     * end-of-media handler locks on the object held at that moment.
     */
    public Integer state; // synchronized用 実行状態

    // 動作モジュール
    private Mainmenu mainmenu;

    public int pcommand;

    public static final int OTHER = 0;
    public static final int PLAY = 1;
    public static final int SETTING = 2;
    public static final int TITLE = 3;
    public static final int ABOUT = 4;
    public static final int START = 5;
    public static final int RELOAD = 6; // data reload
    public static final int BREAK = 7;

    public int cstr, cback, cxstr, cbstr;
    public static int fLevel; // 動作優先度
    Alert alt;

    public static StringBuffer allword; // 歌詞

    /**
     * Creation order matters: settings are loaded before FCvs, KDraw and KPlay are built, and
     * KPlay reads w and h here; the worker thread starts last, once every field is set.
     */
    public Karaoke() { // coldstart
        own = this;

        cstr = 0x0;
        cxstr = 0xff0000;
        cback = 0xffffff;
        cbstr = 0xffffff;

        dsp = Display.getDisplay(this);
        set = new Sets();
        set.Load();

        fcvs = new FCvs(this);
        kdraw = new KDraw(this);

        kplay = new KPlay(this);

        sdof = new Sdof(this);

        mainmenu = new Mainmenu();

        allword = new StringBuffer();

        state = new Integer(OTHER);
        pcommand = 0;
        opened = false;
        fLevel = 1;
        runner = new Thread(this);
        runner.start();
    }

    /**
     * Four bytes in order: background, text, text border, and highlighted text, each a packed
     * colour.
     */
    public final void parseColor(Chnk chnk) {
        cback = setColor(chnk.readByte());
        cstr = setColor(chnk.readByte());
        cbstr = setColor(chnk.readByte());
        cxstr = setColor(chnk.readByte());

    }

    // 1バイト(RRRGGGBB)をRGBに展開
    private final int setColor(int col) {
        // Red and green use 3 bits scaled as 3 + n*36, so 7 gives 255 and 0 gives 3; blue uses 2
        // bits times 85, giving 0 to 255; example 0xff gives 0xffffff and 0x00 gives 0x030300.
        return 0 | (0xff
                & (3 + ((col & 0xe0) >> 5) * 36)) << 16
                | (0xff & (3 + ((col & 0x1c) >> 2) * 36)) << 8
                | (0xff & ((col & 0x03) * 85));
    }

    // アプリ動作
    public void startApp() {
        state = new Integer(TITLE);
    }

    /**
     * Stops only if playback is running, then always falls back to the menu.
     */
    public void pauseApp() {
        if (state.intValue() == PLAY) {
            stop();
        }
        state = new Integer(OTHER);
        menu();
    }

    public void destroyApp(boolean unconditional) {
        runner = null;
        close();
    }

    public void quit() {
        destroyApp(false);
        notifyDestroyed();
    }

    // 画面操作
    public static void Set(Displayable scr) {
        own.dsp.setCurrent(scr);
    }

    public static void Set(Alert alt, Displayable scr) {
        own.dsp.setCurrent(alt, scr);
    }

    public static void Set(Alert alt, IActive ia) {
        own.dsp.setCurrent(alt, ia.getDsp());
    }

    public void setCurrent(Displayable next) {
        dsp.setCurrent(next);
    }

    public void Alert(String c_, String txt, IActive scr) {
        // key ad等の全画面アラートの責任
        alt = new Alert(c_, txt, null, AlertType.CONFIRMATION);
        alt.setTimeout(1500);
        Set(alt, scr.getDsp());
    }

    // 各種具体
    public void menu() {
        state = new Integer(OTHER);
        pcommand = OTHER;
        mainmenu.Show();
    }

    // データ読み込み
    public void open() throws AlertException {
        // Runs once: the lyric data is read first, then the MIDI player is created, and later
        // repeats use reopen().
        if (opened == false) {
            sdof.openSDOF(set.sdofname);
            kplay.open(set.midiname);
            opened = true;
        }
    }

    public synchronized void close() {
        kplay.close();
    }

    public synchronized void reopen() {
        // Only the player is rebuilt; the already parsed lyric data is reused.
        kplay.open(set.midiname); // repだけだけどsdofはそのまま
    }

    /**
     * Only sets state; the worker thread does the actual start on its next pass.
     */
    public synchronized void start() {
        state = new Integer(START);
    }

    public synchronized void stop() {
        kplay.stop();

        // 各種設定を保存（キー、音量（BG）、リピート
        set.Save();
    }

    // 実際にはworkerが別になる
    // タイトル(Alertなしエラー類は全部回収する
    // Alert表示用事故対応は、ここはここであらかじめすでにActiveとなっているdspに書き込む！
    public void run() {
        // Each pass sleeps by fLevel (200, 50 or 10 ms), then handles the current state, then
        // turns a pending errorFlag into an AlertException.
        while (runner != null) {
            try {
                try {
                    // 優先度は、sleep時間を目安に
                    switch (fLevel) {
                    case 0:
                        runner.sleep(200);
                        break;
                    case 1:
                    case 2:
                        runner.sleep(50);
                        break;
                    case 3:
                        runner.sleep(10); // 遅延ふやすとキーレスポンス悪い
                        break;
                    }

                    if (state.intValue() == PLAY) {
                        set.UpdateDeviceState();// 来るか来ないかわなんない！
                        // If the canvas is hidden during play, playback is paused and the menu
                        // shown.
                        if (!fcvs.isShown())
                            pauseApp();
                    }
                } catch (InterruptedException e) {
                }

                if (state.intValue() == TITLE) {
                    fcvs.actFlag = false;
                    Set(fcvs); // フルスクリンにして
                    // Busy-waits in 10 ms steps until the canvas sets actFlag on a key press.
                    while (fcvs.actFlag == false) {
                        // keyEventまち
                        try {
                            runner.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                    fcvs.actFlag = false;
                    fcvs.repaint();
                    fcvs.serviceRepaints();
                    long startUpTime = System.currentTimeMillis(); // 処理の前に
                    // Keeps requesting repaints for 2 seconds before the data loads.
                    while ((2000 - (System.currentTimeMillis() - startUpTime)) > 0) {
                        fcvs.repaint(); // 2秒間連打して描画
                    }
                    open();
                    menu();
                } else if (state.intValue() == PLAY) {
                    fcvs.repaint();
                    // serviceRepaints blocks until the frame is drawn, so it is only done at
                    // fLevel 2 and above.
                    if (fLevel >= 2)
                        fcvs.serviceRepaints(); // 余力あるときだけ1frm
                } else if (state.intValue() == START) {
                    Set(fcvs);
                    kplay.start();
                    state = new Integer(PLAY);
                }
                if (errorFlag == true) {
                    errorFlag = false;
                    throw new AlertException(errorStr);
                }
            } catch (AlertException e) {
                // Alert事故もここで対応
                Set(fcvs);
                fcvs.repaint();
                fcvs.serviceRepaints();

                try {
                    runner.sleep(300);
                } catch (InterruptedException x) {
                }

                // 第一引数null指定で、第二引数が単なるテキスト上書きになる
                alert = new Alert(null);
                // set everything
                alert.setType(AlertType.ERROR);
                // The alert never times out; after 5 seconds the application quits regardless.
                alert.setTimeout(Alert.FOREVER);
                alert.setString(e.toString());

                Set(alert);
                try {
                    runner.sleep(5000);
                } catch (InterruptedException x) {
                }
                quit();
            }
        }
    }

    /**
     * Only records the message; the worker thread raises it on its next pass, so this can be
     * called from any thread.
     */
    public static void alert(String e_) {
        errorStr = e_;
        errorFlag = true;
    }

    // その他動作等
    public void keyUp() {
        // key is kept within -5..5 and volume within 0..100 in steps of 10; changes reach the
        // player only while playing.
        if (set.key < 5)
            set.key++;
        if (state.intValue() == PLAY) {
            kplay.UpdatePitchDsp();
        }
    }

    public void keyDown() {
        if (set.key > -5)
            set.key--;
        if (state.intValue() == PLAY) {
            kplay.UpdatePitchDsp();
        }
    }

    public void volUp() {
        if (set.vol < 100)
            set.vol += 10;
        if (state.intValue() == PLAY) {
            kplay.UpdateVolumeDsp();
        }
    }

    public void volDown() {
        if (set.vol > 0)
            set.vol -= 10;
        if (state.intValue() == PLAY) {
            kplay.UpdateVolumeDsp();
        }
    }
}
