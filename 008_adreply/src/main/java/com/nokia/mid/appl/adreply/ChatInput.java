/*
 * Drives the message-composition screens: a 100-character TextBox, a lazily built emoticon grid
 * canvas and a lazily built list of stock phrases, all sharing this one CommandListener. Picking
 * an emoticon or phrase appends its text to the box contents, stores the result in inputText and
 * re-enters the box through showInput with isReenter true, which keeps the recipient and the
 * screen to return to. Sending converts emoticon codes to their internal two-char form and hands
 * the encoded text to the network client with this object as listener. The client then reports
 * back through onHttpResponse or onHttpError.
 */
package com.nokia.mid.appl.adreply;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ChatInput implements CommandListener, ConnectionListener {
    protected Command sendCommand = null;
    /**
     * backCommand is added to all three screens, so commandAction tells them apart by the
     * Displayable it receives.
     */
    protected Command backCommand = null;
    protected Command resetCommand = null;
    protected Command emojiCommand = null;
    protected Command templateCommand = null;
    protected Command selectCommand = null;

    private long targetId = 0L;
    /**
     * Carries text from the emoticon and phrase pickers into showInput on re-entry, and holds the
     * outgoing text while sendMessage converts it.
     */
    private String inputText = null;
    private TextBox inputBox = null;
    private EmojiCanvas emojiCanvas;
    private List templateList = null;

    /**
     * Screen that was current when showInput last ran with isReenter false; Back from the input
     * box returns there, or to the main view while it is still null.
     */
    private Displayable previousScreen = null;

    public ChatInput() {
        this.sendCommand = new Command(KQQMIDlet.strings.sendText, Command.OK, 1);
        this.backCommand = new Command(KQQMIDlet.strings.backText, Command.BACK, 2);
        this.resetCommand = new Command(KQQMIDlet.strings.okText, Command.OK, 1);
        this.emojiCommand = new Command(KQQMIDlet.strings.emoticonText, Command.SCREEN, 3);
        this.templateCommand = new Command(KQQMIDlet.strings.phraseText, Command.SCREEN, 4);
        this.selectCommand = new Command(KQQMIDlet.strings.okText, Command.OK, 1);

        // Capacity 100 matches the truncation done when emoticons or phrases are appended, so
        // setString on re-entry stays within the box's limit.
        this.inputBox = new TextBox(KQQMIDlet.strings.inputTitle, "", 100, TextField.ANY);
        this.inputBox.addCommand(this.sendCommand);
        this.inputBox.addCommand(this.backCommand);
        this.inputBox.addCommand(this.emojiCommand);
        this.inputBox.addCommand(this.templateCommand);
        this.inputBox.setCommandListener(this);
    }

    private void showEmojiPicker() {
        // Built once and reused, so the cursor position is kept between visits to the picker.
        if (this.emojiCanvas == null) {
            this.emojiCanvas = new EmojiCanvas();
            this.emojiCanvas.addCommand(this.selectCommand);
            this.emojiCanvas.addCommand(this.backCommand);
            this.emojiCanvas.setCommandListener(this);
        }

        KQQMIDlet.display.setCurrent(this.emojiCanvas);
    }

    private class EmojiCanvas extends Canvas {
        String[] codes;
        short[] indexMap;
        int gap;
        int cell;
        int[][] layouts;
        int tinyLayout;
        int midLayout;
        int bigLayout;
        int layout;
        int gridW;
        int gridH;
        int visibleCols;
        int visibleRows;
        int gridCols;
        int gridRows;
        int offsetX;
        int offsetY;
        int width;
        int height;
        int cursorCol;
        int cursorRow;

        {
            this.codes = new String[] {
                "/:O", "/:~", "/:*", "/:|", "/8-)", "/:<", "/:$", "/:X", "/:Z", "/:'(",
                "/:-|", "/:@", "/:P", "/:D", "/:)", "/:(", "/:+", "/:#", "/:Q", "/:T",
                "/;P", "/;-D", "/;d", "/;o", "/:g", "/|-)", "/:!", "/:L", "/:>", "/:;",
                "/;f", "/:-S", "/?", "/:x", "/;@", "/:8", "/;!", "/!!!", "/xx", "/bye",
                "/go", "/shake", "/love", "/jump", "/find", "/&&", "/pig", "/cat", "/dog", "/hug",
                "/$", "/(!)", "/cup", "/cake", "/li", "/bome", "/kn", "/footb", "/music", "/shit",
                "/coffee", "/eat", "/pill", "/rose", "/fade", "/kiss", "/heart", "/break", "/meeting", "/gift",
                "/phone", "/time", "/email", "/TV", "/sun", "/moon", "/strong", "/weak", "/share", "/v",
                "/<D>", "/<J>", "/<H>", "/<M>", "/<QQ>", "/<L>", "/<O>", "/<B>", "/<U>", "/<W>",
                "/<!!>", "/<~>", "/<Z>", "/<*>", "/<00>", "/<11>"
            };
            // indexMap[i] is the position of emoticon i in EmojiTable.emojiIndex. Sequence values at
            // or above emoticonCount are skipped to stay in bounds. If a value repeats, its last
            // position wins, and emoticons that never appear stay 0.
            this.indexMap = new short[EmojiTable.emojiCount];
            this.gap = 1;
            this.cell = EmojiTable.emojiSize + this.gap;
            // Each entry is {columns, rows} of the full grid; the first two are identical and
            // differ only in how many columns are visible.
            this.layouts = new int[][] { { 8, 12 }, { 8, 12 }, { 10, 10 } };
            this.tinyLayout = 0;
            this.midLayout = 1;
            this.bigLayout = 2;

            for (int i = 0; i < EmojiTable.emojiIndex.length; i++) {
                short code = EmojiTable.emojiIndex[i];
                if (code < EmojiTable.emojiCount) {
                    this.indexMap[code] = (short)i;
                }
            }

            this.layout = 0;
            this.width = getWidth();
            this.height = getHeight();

            // Picks the widest layout whose full column count fits on screen, so only the tiny
            // layout can show fewer columns than the grid has and scroll sideways. For example, if
            // cell were 16 on a 176-pixel-wide screen, 10 * 16 = 160 fits, so the 10x10 grid is
            // used.
            if (this.width >= this.layouts[this.bigLayout][0] * this.cell) {
                this.layout = this.bigLayout;
                this.visibleCols = this.layouts[this.layout][0];
                this.visibleRows = this.height / this.cell;
            } else if (this.width >= this.layouts[this.midLayout][0] * this.cell) {
                this.layout = this.midLayout;
                this.visibleCols = this.layouts[this.layout][0];
                this.visibleRows = this.height / this.cell;
            } else {
                this.layout = this.tinyLayout;
                this.visibleCols = this.width / this.cell;
                this.visibleRows = this.height / this.cell;
            }

            this.gridCols = this.layouts[this.layout][0];
            this.gridRows = this.layouts[this.layout][1];
            this.gridW = this.gridCols * this.cell;
            this.gridH = this.gridRows * this.cell;
            this.offsetX = 0;
            this.offsetY = 0;

            // Centres the grid only when the screen is larger than it; offsetX and offsetY were
            // just zeroed, so subtracting them changes nothing. With the 176-pixel example and a
            // 160-pixel grid, offsetX is 8.
            this.offsetX = this.width > this.gridW ? (this.width - this.gridW) / 2 - this.offsetX : 0;
            this.offsetY = this.height > this.gridH ? (this.height - this.gridH) / 2 - this.offsetY : 0;
            this.cursorCol = 0;
            this.cursorRow = 0;
        }

        public void paint(Graphics g) {
            int x = 0;
            int y = 0;
            int idx = 0;

            g.setColor(KQQMIDlet.config.themeColors[KQQMIDlet.config.themeIndex][0]);
            g.fillRect(x, y, this.width, this.height);
            g.setColor(ListCanvas.warnColor);

            // startCol and startRow scroll just far enough to keep the cursor visible: with 6
            // visible columns and cursorCol 7, rightBound is 8, startCol is 2 and the cursor is
            // drawn in the sixth visible column.
            int drawX = this.offsetX + this.gap;
            int drawY = this.offsetY + this.gap;
            int rightBound = this.cursorCol + 1;
            int bottomBound = this.cursorRow + 1;
            int startCol = rightBound > this.visibleCols ? rightBound - this.visibleCols : 0;
            int startRow = bottomBound > this.visibleRows ? bottomBound - this.visibleRows : 0;

            for (int row = startRow; row < this.gridRows; row++) {
                for (int col = startCol; col < this.gridCols; col++) {
                    int cx = drawX + (col - startCol) * this.cell;
                    int cy = drawY + (row - startRow) * this.cell;
                    idx = row * this.gridCols + col;
                    if (idx < EmojiTable.emojiCount) {
                        KQQMIDlet.config.iconSheet.drawEmojiCell(g, cx, cy, idx);
                    }
                }
            }

            // The cursor frame is pulled left or up by two gaps instead of one when the cursor is
            // in the last visible column or row, which gives four placements.
            if (rightBound >= this.visibleCols) {
                if (bottomBound >= this.visibleRows) {
                    g.drawRect(drawX + (this.cursorCol - startCol) * this.cell - 2 * this.gap,
                               drawY + (this.cursorRow - startRow) * this.cell - 2 * this.gap,
                               this.cell, this.cell);
                } else {
                    g.drawRect(drawX + (this.cursorCol - startCol) * this.cell - 2 * this.gap,
                               drawY + (this.cursorRow - startRow) * this.cell - this.gap,
                               this.cell, this.cell);
                }
            } else if (bottomBound >= this.visibleRows) {
                g.drawRect(drawX + (this.cursorCol - startCol) * this.cell - this.gap,
                           drawY + (this.cursorRow - startRow) * this.cell - 2 * this.gap,
                           this.cell, this.cell);
            } else {
                g.drawRect(drawX + (this.cursorCol - startCol) * this.cell - this.gap,
                           drawY + (this.cursorRow - startRow) * this.cell - this.gap,
                           this.cell, this.cell);
            }

            // The code label goes below and right of the cursor cell and flips to the left or
            // above when it would run past the right or bottom edge; the 4 extra pixels leave a
            // 2-pixel margin around the text.
            int labelX = drawX + (this.cursorCol - startCol + 1) * this.cell;
            int labelY = drawY + (this.cursorRow - startRow + 1) * this.cell;
            Font font = g.getFont();
            // Linear emoticon index is row * gridCols + col, the same formula keyPressed and the
            // cursor limits use.
            String label = this.codes[this.cursorRow * this.gridCols + this.cursorCol];
            int labelW = font.stringWidth(label) + 4;
            int labelH = font.getHeight() + 4;

            if (labelX > this.width - labelW) {
                labelX = drawX + (this.cursorCol - startCol) * this.cell - labelW - 2;
            }
            if (labelY > this.height - labelH) {
                labelY = drawY + (this.cursorRow - startRow) * this.cell - labelH - 2;
            }

            g.setColor(16777185);
            g.fillRect(labelX, labelY, labelW, labelH);
            g.setColor(0);
            g.drawString(label, labelX + 2, labelY + 2, Graphics.TOP | Graphics.LEFT);
            g.drawRect(labelX, labelY, labelW - 1, labelH - 1);
        }

        public void keyPressed(int keyCode) {
            int action;
            // On mobileType 0, key code -5 is taken as FIRE directly instead of going through
            // getGameAction.
            if (KQQMIDlet.mobileType == 0 && keyCode == -5) {
                action = FIRE;
            } else {
                action = getGameAction(keyCode);
            }

            switch (action) {
            case FIRE:
                // Appends the selected code to the box's current text, truncates to the box's
                // 100-character capacity and re-enters the input box.
                inputText = ChatInput.this.inputBox.getString()
                        + this.codes[this.cursorRow * this.gridCols + this.cursorCol];
                if (inputText.length() > 100) {
                    inputText = inputText.substring(0, 100);
                }
                ChatInput.this.showInput(0L, true);
                break;
            case UP:
                if (this.cursorRow > 0) {
                    this.cursorRow--;
                    repaint();
                }
                break;
            case DOWN:
                // Down and right move only onto a slot that holds an emoticon, so row * gridCols +
                // col stays below emojiCount.
                if (this.cursorRow < this.gridRows - 1
                        && (this.cursorRow + 1) * this.gridCols + this.cursorCol < EmojiTable.emojiCount) {
                    this.cursorRow++;
                    repaint();
                }
                break;
            case LEFT:
                if (this.cursorCol > 0) {
                    this.cursorCol--;
                    repaint();
                }
                break;
            case RIGHT:
                if (this.cursorCol < this.gridCols - 1
                        && this.cursorRow * this.gridCols + (this.cursorCol + 1) < EmojiTable.emojiCount) {
                    this.cursorCol++;
                    repaint();
                }
                break;
            }
        }

        // Replaces each emoticon text code with its two-char internal form
        String replaceEmoticons(String input) {
            // For each emoticon i the replacement is emoticonPrefix followed by the char emojiBase
            // + indexMap[i], and every occurrence of codes[i] is replaced. Codes are handled in
            // array order, so where one code occurs inside a later one, the earlier replacement
            // happens first.
            char[] buffer = new char[2];
            buffer[0] = StringUtil.emoticonPrefix;

            for (int i = 0; i < EmojiTable.emojiCount; i++) {
                buffer[1] = (char)(this.indexMap[i] + EmojiTable.emojiBase);
                String replacement = new String(buffer);
                input = StringUtil.replaceAll(input, 0, this.codes[i], replacement);
            }

            return input;
        }
    }

    private void showTemplateList() {
        // Created once; as an IMPLICIT list, choosing an item delivers List.SELECT_COMMAND to
        // commandAction.
        if (this.templateList == null) {
            this.templateList = new List(KQQMIDlet.strings.phraseTitle, List.IMPLICIT, KQQMIDlet.strings.phrases, null);
            this.templateList.addCommand(this.backCommand);
            this.templateList.setCommandListener(this);
        }

        KQQMIDlet.display.setCurrent(this.templateList);
    }

    public void showInput(long id, boolean isReenter) {
        // Re-entry restores inputText and keeps targetId and previousScreen; a fresh entry records
        // the current screen for Back, sets the recipient and clears the box.
        if (isReenter) {
            this.inputBox.setString(this.inputText);
        } else {
            this.previousScreen = KQQMIDlet.display.getCurrent();
            this.targetId = id;
            this.inputBox.setTitle(KQQMIDlet.strings.inputTitle);
            this.inputBox.setString("");
        }
        KQQMIDlet.display.setCurrent(this.inputBox);
    }

    private void sendMessage() {
        this.inputText = this.inputBox.getString();
        // An empty box shows an error alert that returns to the input box, and nothing is sent.
        if (this.inputText.length() < 1) {
            String warning = KQQMIDlet.strings.emptyMessageText;
            KQQMIDlet.midlet.showAlert(KQQMIDlet.strings.errorTitle, warning, AlertType.ERROR, this.inputBox);
            return;
        }

        // Conversion needs the picker's indexMap, so it runs only once the emoticon picker has
        // been opened; before that the text is sent unchanged.
        if (this.emojiCanvas != null) {
            this.inputText = this.emojiCanvas.replaceEmoticons(this.inputText);
        }

        // The main view is shown without waiting for the reply, and the converted text is recorded
        // locally as sent.
        KQQMIDlet.networkClient.sendMessage(String.valueOf(this.targetId),
                                StringUtil.encode(this.inputText), this);
        KQQMIDlet.chatManager.showMain();
        KQQMIDlet.actionHandler.addSentMessage(String.valueOf(this.targetId), this.inputText);
        KQQMIDlet.dataStore.markRecent(this.targetId);
        KQQMIDlet.config.reloadItems();
    }

    public void commandAction(Command command, Displayable d) {
        if (command == this.sendCommand) {
            sendMessage();
        } else if (command == this.resetCommand) {
            showInput(0L, true);
        } else if (command == this.backCommand) {
            // From the input box Back leaves composition; from the emoticon canvas or phrase list
            // it returns to the input box with its text unchanged.
            if (d == this.inputBox) {
                if (this.previousScreen == null) {
                    KQQMIDlet.chatManager.showMain();
                } else {
                    KQQMIDlet.display.setCurrent(this.previousScreen);
                }
            } else {
                KQQMIDlet.display.setCurrent(this.inputBox);
            }
        } else if (command == this.emojiCommand) {
            showEmojiPicker();
        } else if (command == this.templateCommand) {
            showTemplateList();
        } else if (command == List.SELECT_COMMAND) {
            int index = this.templateList.getSelectedIndex();
            this.inputText = this.inputBox.getString() + KQQMIDlet.strings.phrases[index];
            if (this.inputText.length() > 100) {
                this.inputText = this.inputText.substring(0, 100);
            }
            showInput(0L, true);
        } else if (command == this.selectCommand) {
            // 8 is the value of Canvas.FIRE, so the OK command replays a fire key press and
            // inserts the emoticon under the cursor.
            this.emojiCanvas.keyPressed(this.emojiCanvas.getKeyCode(8));
        }
    }

    public void onHttpResponse(String target, String response) {
        String cmd = StringUtil.getField("CMD", response).toUpperCase();
        String result = StringUtil.getField("RES", response);

        // CMD is compared after toUpperCase. Only CLTMSG with RES 0 counts as success; RES 20
        // opens the reconnect dialog whatever CMD holds, and anything else is only logged.
        if (cmd.equals("CLTMSG") && result.equals("0")) {
            KQQMIDlet.config.showToast(KQQMIDlet.strings.sentText);
        } else if (result.equals("20")) {
            KQQMIDlet.midlet.showReconnectDialog(true);
        } else {
            StringUtil.log("sendmsg-wrongresponse\ufffd\ufffd" + response);
        }
    }

    public void onHttpError(String target, String error) {
        // Transport errors are only logged; the user sees no message, and the main view is already
        // showing.
        StringUtil.log("SendMsg-handleHttpError:" + error);
    }
}
