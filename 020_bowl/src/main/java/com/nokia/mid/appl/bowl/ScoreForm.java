/*
 * Keeps a top-five score table in static arrays shared by every instance, and the state of one
 * game in per-frame arrays. It shows the table as a Form and paints the score sheet on a Graphics
 * that the canvas supplies. Each ball goes through recordRoll, which fills the frame arrays and
 * advances frame and roll. Once frameScore(9) turns non-negative, recordRoll ranks the total into
 * the table and saves. saveScores and loadScores store one record: this class's state followed by
 * the owner's state.
 */
package com.nokia.mid.appl.bowl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Class that cares about the whole process of scoring. For instance a decision
 * what is a correct score or not.
 * Also, it contains a simple API for saving/restoring current game and displays
 * the game board.
 */
public class ScoreForm extends Form implements CommandListener {
    /**
     * Totals in descending order, best at index 0; a slot that was never filled holds 0.
     */
    protected static int[] scores = new int[5];
    /**
     * The day of each scores slot as YYYYMMDD; 0 or less shows as dashes.
     */
    protected static int[] dates = new int[5];

    private BowlingCanvas owner;
    /**
     * Indices 0–9 are the ten frames, and 10–11 hold the bonus balls after a tenth-frame strike or
     * spare (frameScore(9) reads up to frame+2). secondRolls keeps the second ball's own pins, not
     * the frame total.
     */
    int[] firstRolls = new int[13];
    int[] secondRolls = new int[13];
    /**
     * The index of the frame being rolled; paintBoard treats every frame below it as complete.
     */
    public int frame = 0;
    /**
     * 0 before a frame's first ball, 1 before its second.
     */
    public int roll = 0;
    public boolean[] strikes = new boolean[13];
    public boolean[] spares = new boolean[13];
    public boolean[] gutters = new boolean[13];
        
    /**
     * Builds one date/score item per table slot from the static arrays as they stand at
     * construction time, and routes the menu command back here.
     */
    public ScoreForm(BowlingCanvas owner) {
        super(Bowling.TITLE);
        for (int i = 0; i < 5; i++) {
            append(new StringItem(formatDate(dates[i]),
                    String.valueOf(scores[i])));
        }
        
        this.addCommand(owner.menuCommand);
        this.setCommandListener(this);
        this.owner = owner;
    }

    public void showScreen() {
        owner.display.setCurrent(this);
    }

    /**
     * Ignores which command fired and hands every action to the owner with a null command.
     */
    public void commandAction(Command c, Displayable s) {
        owner.handleCommand(null);
    }

    /**
     * Reads the single record that saveScores writes: this class's part first, then the owner
     * continues on the same stream. An empty store keeps the defaults. Read and store errors are
     * swallowed, so a short record can leave fields half-loaded; the store is closed in every
     * case.
     */
    protected void loadScores() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("bowlrms", true);
            try {
            if (rs.getNumRecords() == 0) {
                //nothing saved yet; keep the defaults
            } else {
                try {
                    ByteArrayInputStream bis =
                            new ByteArrayInputStream(rs.getRecord(1));
                    DataInputStream scoreIn = new DataInputStream(bis);
                    readState(scoreIn);
                    owner.loadState(scoreIn);
                } catch (IOException e) {
                }
            }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Save scores and the current game
     */
    protected void saveScores() {
        // Recreating the store leaves a single new record with id 1, the id loadScores reads back.
        // Every error is swallowed, so a save can fail without notice.
        try {
            RecordStore.deleteRecordStore("bowlrms");
            RecordStore rs = null;
            rs = RecordStore.openRecordStore("bowlrms", true);
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                // This order must mirror loadScores: writeState first, then the owner's state.
                writeState(dos);
                owner.saveState(dos);
                rs.addRecord(bos.toByteArray(), 0, bos.size());
            } catch (IOException e) {
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Finds the first slot with a strictly lower score, shifts that slot and those below it down
     * one (the last drops off), and stores the score there with today's date. Example:
     * {200,150,120,90,60} plus 130 gives i = 2; {120,90} move to slots 3–4, giving
     * {200,150,130,120,90}. A tie lands below the equal entry. A score below all five changes
     * nothing, but the save still runs.
     */
    protected void insertScore(int score) {
        // is the score to enter at all...
        for (int i = 0; i < 5; i++) {
            if (scores[i] < score) {
                // create a new sub array
                if (4 != i) {
                    // Buffer for the 4-i entries in slots i through 3 that move down; the dates
                    // reuse it because the length is the same.
                    int[] old = new int[4 - i];
                    // shift the lower entries down by one
                    System.arraycopy(scores, i, old, 0, old.length);
                    System.arraycopy(old, 0, scores, i + 1, old.length);
                    System.arraycopy(dates, i, old, 0, old.length);
                    System.arraycopy(old, 0, dates, i + 1, old.length);
                }
                scores[i] = score;
                dates[i] = currentDate();
                break;
            }
        }
        saveScores();
    }

    /**
     * Packs today's date as YYYYMMDD; Calendar.MONTH counts from 0, hence the +1.
     */
    private int currentDate() {
        Calendar c = Calendar.getInstance();
        return c.get(Calendar.YEAR)*10000 + (c.get(Calendar.MONTH) + 1)*100 +
            c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Fills the first YYYY, MM and DD in the localized pattern. Month and day get a leading zero
     * below 10, so month 3 shows as 03.
     */
    private static String formatDate(int date) {
        String str = Bowling.DATE_PATTERN;
        if (date <= 0) {
          str = replacePlaceholder(str, "YYYY", "----");
          str = replacePlaceholder(str, "MM", "--");
          str = replacePlaceholder(str, "DD", "--");
        } else {
            str = replacePlaceholder(str, "YYYY",
                    String.valueOf(date / 10000));
            str = replacePlaceholder(str, "MM",
                    date/100%100 < 10 ? "0"+(date/100%100) :
                        String.valueOf(date/100%100));
            str = replacePlaceholder(str, "DD",
                    date%100 < 10 ? "0"+(date%100) : String.valueOf(date%100));
        }
        return str;
    }
    
    /**
     * Replaces only the first occurrence; a string without the placeholder comes back unchanged.
     */
    private static String replacePlaceholder(String source, String placeholder, String replacement) {
        int ind = source.indexOf(placeholder);
        if (ind >= 0)  {
            source = source.substring(0, ind) + replacement + source.substring(ind+placeholder.length());
        }
        
        return source;
    }

    /**
     * rs is the pins down so far in the current frame, so the second ball's own count is rs minus
     * the first. A 10 on the first ball is a strike and on the second a spare; either ends the
     * frame. A second ball also ends the frame, and so does a first ball that completes the game,
     * as the single bonus ball after a tenth-frame spare does.
     */
    public void recordRoll(int rs) {
        if (roll == 0) {
            firstRolls[frame] = rs;
        } else {
            secondRolls[frame] = rs - firstRolls[frame];
            if (rs == 0) {
                // Set when the cumulative count is still 0 after the second ball, meaning both
                // balls missed.
                gutters[frame] = true;
            }
        }
        if (rs == 10) {
            if (roll == 0) {
                strikes[frame] = true;
            } else {
                spares[frame] = true;
            }
            frame ++;
            roll = 0;
        } else {
            if (roll > 0) {
                frame ++;
                roll = 0;
            } else if (isGameOver()) {
                frame ++;
                roll = 0;
            } else {
                roll = 1;
            }
        }
        if (isGameOver()) {
            insertScore(totalScore());
        }
    }

    /**
     * True from the first ball until the game is over; writeState saves a game only in this state.
     */
    public boolean isGameInProgress() {
        return (roll > 0 || frame > 0) && !isGameOver();
    }

    public boolean canRoll() {
        return roll == 0 || isGameOver();
    }

    /**
     * Frame 9's bonus balls come last, so its sum contains a -999 mark, and stays negative, until
     * every ball it needs is in. Example: an open tenth frame of 3 and 4 gives 7 and ends the
     * game, while a tenth-frame spare stays negative until the bonus ball.
     */
    public boolean isGameOver() {
        int score = frameScore(9);
        return score >= 0;
    }

    /**
     * -999 marks an unplayed ball; any sum that includes it stays negative even with the largest
     * real rolls added.
     */
    public void resetGame() {
        frame = 0;
        roll = 0;
        for (int i = 0; i < 13; i++) {
            firstRolls[i] = -999;
            secondRolls[i] = -999;
            strikes[i] = false;
            spares[i] = false;
            gutters[i] = false;
        }
    }

    /**
     * Layout: five score/date int pairs, then a flag. When a game is in progress, roll, frame and,
     * for each of the 13 slots, two ints and three booleans follow. Any other game is stored as
     * the flag alone and is reset on load.
     */
    public void writeState(DataOutputStream out) throws IOException {
        for (int i = 0; i < 5; i++) {
            out.writeInt(scores[i]);
            out.writeInt(dates[i]);
        }

        if (isGameInProgress()) {
            out.writeBoolean(true);
            out.writeInt(roll);
            out.writeInt(frame);
            for (int i = 0; i < 13; i++) {
                out.writeInt(firstRolls[i]);
                out.writeInt(secondRolls[i]);
                out.writeBoolean(strikes[i]);
                out.writeBoolean(spares[i]);
                out.writeBoolean(gutters[i]);
            }
        } else {
            out.writeBoolean(false);
        }
    }

    public void readState(DataInputStream in) throws IOException {
        for (int i = 0; i < 5; i++) {
            scores[i] = in.readInt();
            dates[i] = in.readInt();
        }

        if (in.readBoolean()) {
            roll = in.readInt();
            frame = in.readInt();
            for (int i = 0; i < 13; i++) {
                firstRolls[i] = in.readInt();
                secondRolls[i] = in.readInt();
                strikes[i] = in.readBoolean();
                spares[i] = in.readBoolean();
                gutters[i] = in.readBoolean();
            }

        } else {
            resetGame();
        }
    }

    /**
     * Returns 0 outside frames 0–9, so bonus slots add nothing to the total. After a double strike
     * it reads the next two first balls, because a strike frame's second ball stays -999.
     * Examples: three strikes score 30; a strike then 3 and 4 scores 17; a spare 6/4 then 5 scores
     * 15.
     */
    public int frameScore(int frame) {
        if(frame < 0 || frame > 9) {
            return 0;
        } else if (strikes[frame] && strikes[frame + 1]) {
            return firstRolls[frame] + firstRolls[frame + 1] + firstRolls[frame + 2];
        } else if (strikes[frame]) { // one strike no more
            return firstRolls[frame] + firstRolls[frame + 1] + secondRolls[frame + 1];
        } else if (spares[frame]) {         // spare
            return firstRolls[frame] + secondRolls[frame] + firstRolls[frame + 1];
        } else {
            return firstRolls[frame] + secondRolls[frame];
        }
    }

    public int totalScore() {
        int score = 0;
        for (int i = 0; i < 10; i++) {
            score += frameScore(i);
        }
        return score;
    }
    
    /**
     * paints the board on the canvas.
     */
    public void paintBoard(Graphics g) {
        // A vertical offset added to every y coordinate.
        int translation = 0;
        
        g.setColor(0x000000);
        g.fillRect(1, 39 + translation, 124, 47);
        
        g.setColor(0xFFFFFF);
        g.fillRect(3, 41 + translation, 120, 43);
        
        // draw the scoreboard:
        g.setColor(0);
        // Cells are 11 px. Each pass rules one frame column 22 px wide in the top row (y 40–62)
        // and the bottom row (y 62–84).
        for (int i = 0; i < 4; i++) {
            // left line first, second line, left line second
            g.drawLine(24 + i * 2 * 11, 40 + translation, 
                       24 + i * 2 * 11, 84 + translation);
            
            g.drawLine(13 + i * 2 * 11, 40 + translation, 
                       13 + i * 2 * 11, 51 + translation);
            
            g.drawLine(13 + i * 2 * 11, 62 + translation, 
                       13 + i * 2 * 11, 73 + translation);
                       
            g.drawLine(13 + i * 2 * 11, 51 + translation, 
                       24 + i * 2 * 11, 51 + translation);
            
            g.drawLine(13 + i * 2 * 11, 73 + translation, 
                       24 + i * 2 * 11, 73 + translation);
                       
        } 
        
        g.drawLine(2, 62 + translation, 123, 62 + translation);
                   
        g.drawLine(112, 40 + translation, 112, 51 + translation);
        g.drawLine(112, 51 + translation, 123, 51 + translation);
        
        g.drawLine(101, 62 + translation, 101, 73 + translation);
        g.drawLine(112, 62 + translation, 112, 73 + translation);
        
        g.drawLine(90, 73 + translation, 123, 73 + translation);
        
        // draw the scores:
        int l = 11, scoreSoFar = 0;
        // Draws the complete frames among 0–8. Frames 0–4 go in the top row and 5–8 restart at x 2
        // in the bottom row; for example, frame 6 gets x 24, x2 35, y 62.
        for (int i = 0; i < 9 && i < frame; i++) {
            int x = 2, y = 40, x2 = 13, y2 = 51;
            if (i < 5) {
                x = 2 + i * 2 * l;
                x2 = 2 + i * 2 * l + l;
                y = 40 + translation;
                y2 = 51 + translation;
            } else {
                x = 2 + (i - 5) * (2 * l);
                x2 = 2 + (i - 5) * (2 * l) + l;
                y = 62 + translation;
                y2 = 73 + translation;
            }
            // Frame 4 moves one cell right, from x 90 to 101.
            if (i == 4) {
                x += l;
                x2 += l;
            }
            if (strikes[i]) {
                drawStrike(g, x2, y, l);
            } else if (spares[i]) {
                drawScore(g, firstRolls[i], x, y);
                drawSpare(g, x2, y, l);
            } else {
                drawScore(g, firstRolls[i], x, y);
                drawScore(g, secondRolls[i], x2, y);
            }
            // A frame still waiting for bonus balls adds a negative score, so this running total
            // and all later ones stay negative and drawScore leaves them blank.
            scoreSoFar += frameScore(i);
            drawScore(g, scoreSoFar, x + 3, y2);
        }
        
        if (frame > 9) {
            if (strikes[9]) {
                drawStrike(g, 90, 62 + translation, l);
            } else if (spares[9]) {
                drawSpare(g, 101, 62 + translation, l);
                drawScore(g, firstRolls[9], 90, 62 + translation);
            } else {
                drawScore(g, firstRolls[9], 90, 62 + translation);
                drawScore(g, secondRolls[9], 101, 62 + translation);
            }
            drawScore(g, scoreSoFar + frameScore(9), 93, 73 + translation);
        }

        // draw the bonus rolls:
        int xx = 101, xx1 = 112;
        // Bonus balls follow the tenth frame's boxes: from x 101 after a tenth-frame strike, which
        // fills one box, and otherwise from x 112.
        if (strikes[9]) {
            xx = 101;
            xx1 = 112;
        } else {
            xx = 112;
            xx1 = 123;
        }
        if (frame > 10) {
            if (strikes[10]) {
                drawStrike(g, xx, 62 + translation, l);
            } else if (spares[10]) {
                drawScore(g, firstRolls[10], xx, 62 + translation);
                drawSpare(g, xx1, 62 + translation, l);
            } else {
                drawScore(g, firstRolls[10], xx, 62 + translation);
                drawScore(g, secondRolls[10], xx1, 62 + translation);
            }
        }
        // A strike in slot 10 fills one box, so slot 11 starts one cell later; otherwise it starts
        // two cells later.
        if (strikes[10]) { 
            xx += l;
            xx1 += l;
        } else {
            xx += 2 * l;
            xx1 += 2 * l;
        }
        if (frame > 11) {
            if (strikes[11]) {
                drawStrike(g, xx, 62 + translation, l);
            } else if (spares[11]) {
                drawSpare(g, xx1, 62 + translation, l);
            } else {
                drawScore(g, firstRolls[11], xx, 62 + translation);
            }
        }
    }

    /**
     * draw a number (up to three digits) on the board; negative values are skipped
     */
    void drawScore(Graphics g, int score, int x, int y) {
        // Moves the glyphs 4 px right and 3 px down inside the cell. Negative values, meaning
        // unplayed balls or pending totals, draw nothing.
        x += 4;
        y += 3;
        if (score < 0) {
            // nothing to display
        } else if (score == 0) {
            // Zero passes its own offset (66) and width (5) instead of going through drawDigit.
            owner.drawClipped(g, x, y, owner.uiImage, 66, 0, 5, 7);
        } else if (score < 10) {
            drawDigit(g, score, x, y);
        } else if (10 <= score && score < 100) {
            drawDigit(g, score / 10, x, y);
            drawDigit(g, score % 10, x + 5, y);
        } else if (100 <= score) {
            // Each further digit moves 5 px right; for example, 147 draws 1 at x, 4 at x+5 and 7
            // at x+10.
            drawDigit(g, score / 100, x, y);
            drawDigit(g, score % 100 / 10, x + 5, y);
            drawDigit(g, score % 10, x + 10, y);
        }
    }

    /*
     * draw a digit
     */
    void drawDigit(Graphics g, int digit, int x, int y) {
        // The offset is 5*digit with width 4; for example, digit 3 uses offset 15.
        owner.drawClipped(g, x, y, owner.uiImage, 0 + 5 * digit, 0, 4, 7);
    }

    /**
     * draws the strike mark, a filled bow-tie shape
     */
    void drawStrike(Graphics g, int x, int y, int l) {
        // Each pass draws two vertical lines, i px in from each side and i px shorter at each end.
        // With l = 11, i runs from 0 to 5, and at i = 5 both lines are the single middle pixel.
        for (int i = 0; i <= l / 2; i++) {
            g.drawLine(x + i, y + i, x + i, y + l - i - 1);
            g.drawLine(x + l - i - 1, y + i, x + l - i - 1, y + l - i - 1);
        }
    }

    /**
     * draws the spare mark, a filled triangle
     */
    void drawSpare(Graphics g, int x, int y, int l) {
        // Column i rises i+1 px from the bottom edge, so the triangle runs from one pixel at the
        // left to full height at the right.
        for (int i = 0; i < l; i++) {
            int ix = x + i;
            int iy = y + l - 1;
            int ix2 = x + i;
            int iy2 = y + l - i - 1;
            
            g.drawLine(ix, iy, ix2, iy2);
        }
    }

}
