/*
 * Shows the stored score table full screen. It dims a background image and lists up to five
 * entries, each with a date laid out by a localized mask. The right soft key or an accepted touch
 * sends backCommand to the shared listener. An entry is drawn in bold when its score equals
 * highlightScore and its date is today.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HighScoreCanvas extends FullCanvas {

    private final HighScores scores;

    private final CommandListener commandListener;

    private Image background;
    private Image softKeyImage;

    public HighScoreCanvas(HighScores hallOfFame,
            CommandListener commandListener) {
        // Both arguments are required, so a null value fails at construction rather than later at
        // paint or key time.
        if (hallOfFame == null) {
            throw new IllegalArgumentException("hallOfFame");
        }
        if (commandListener == null) {
            throw new IllegalArgumentException("commandListener");
        }
        this.scores = hallOfFame;
        this.commandListener = commandListener;
        // A missing image only prints a trace, and that image field then stays null.
        try {
            this.background = Image.createImage("/gamebg.png");
            this.softKeyImage = Image.createImage("/rsk.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    protected final void keyPressed(int keyCode) {
        // right soft key
        if (keyCode == -7) {
            commandListener.commandAction(TitleScreen.backCommand, this);
            return;
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // A 240 by 320 quad filled with ARGB 0x9A000000 lays translucent black over the
        // background.
        int[] xpoints = { 0, 240, 240, 0 };
        int[] ypoints = { 0, 0, 320, 320 };
        int npoints = xpoints.length;
        
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int alphaColor = 0x9A000000;
        directGraphics.fillPolygon(xpoints, 0, ypoints, 0, npoints, alphaColor);

        g.drawImage(softKeyImage, 183, 266, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xffffff);
        g.drawString(StringTable.get(5), 20, 40,
                Graphics.TOP | Graphics.LEFT);

        Font previous = g.getFont();

        // Dates are DDMMYYYY strings. Characters 0-2 are the day, 2-4 the month and 6-8 the last
        // two digits of the year, so stored and current dates are compared by day, month and
        // two-digit year.
        String today = HighScores.currentDate();
        String todayDay = today.substring(0, 2);
        String todayMonth = today.substring(2, 4);
        String todayYear = today.substring(6, 8);

        String dateFormat = StringTable.get(9);

        // At most five of the table's six entries are shown, each row 30 pixels lower; entry 3 (i
        // = 2) is drawn at y = 170.
        for (int i = 0; i < scores.columnCount && i < 5; i++) {
            String data = scores.names[0][i];
            // An entry too short to hold an eight-character date shows only its rank.
            if (data.length() < 8) {
                g.drawString(String.valueOf(i + 1) + ".", 20, 110 + i * 30,
                        Graphics.TOP | Graphics.LEFT);
                continue;
            }
            String dataDay = data.substring(0, 2);
            String dataMonth = data.substring(2, 4);
            String dataYear = data.substring(6, 8);

            // Each placeholder in the mask is filled from the entry's date, and YYYY receives only
            // the two year digits.
            String correctDate = new String(dateFormat);
            int pos;
            if ((pos = correctDate.indexOf("DD")) != -1) {
                correctDate = correctDate.substring(0, pos) + dataDay
                        + correctDate.substring(pos + 2);
            }
            if ((pos = correctDate.indexOf("MM")) != -1) {
                correctDate = correctDate.substring(0, pos) + dataMonth
                        + correctDate.substring(pos + 2);
            }
            if ((pos = correctDate.indexOf("YYYY")) != -1) {
                correctDate = correctDate.substring(0, pos) + dataYear
                        + correctDate.substring(pos + 4);
            }

            StringBuffer sb = new StringBuffer();
            sb.append(i + 1).append(". ").append(scores.getScore(i)).append(
                    " (").append(correctDate).append(")");
            if (scores.highlightScore != scores.getScore(i)
                    || !todayDay.equals(dataDay)
                    || !todayMonth.equals(dataMonth)
                    || !todayYear.equals(dataYear)) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                        Font.SIZE_MEDIUM));
            } else {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
                        Font.SIZE_MEDIUM));
            }
            g.drawString(sb.toString(), 20, 110 + i * 30, Graphics.TOP
                    | Graphics.LEFT);
        }
        // Restores the caller's font, because the loop changed it.
        g.setFont(previous);
    }

    protected final void pointerReleased(int x, int y) {
        if (GameScreen.isLargeScreen(x, y)) {
            commandListener.commandAction(TitleScreen.backCommand, this);
        }
    }
}
