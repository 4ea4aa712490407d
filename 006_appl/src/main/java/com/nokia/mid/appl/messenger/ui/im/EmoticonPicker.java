/*
 * Lays out 96 emoticons from a single sprite sheet as a scrollable grid on the chat canvas and
 * converts emoticon text between typed shortcuts and compact codes. The constructor fills
 * indexToCode as the inverse of codeToIndex, and the encode methods depend on that table being
 * filled first. Key presses in onLayout move the selected and scrollRow values that paint reads to
 * place the grid, highlight and tooltip. Confirming a choice appends that emoticon's shortcut to
 * the input screen and closes the popup. Encoded text holds char 20 followed by a code char, which
 * drawEmoticon maps back to a sheet cell.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.GameCanvas;
import com.nokia.mid.appl.kqq4.ui.library.GraphicsUtil;
import com.nokia.mid.appl.kqq4.ui.library.ResourceLoader;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class EmoticonPicker extends Component {

    /**
     * The sheet uses 20-pixel cells, ten per row, so emoticon index n sits at column n % 10 and
     * row n / 10.
     */
    public static final Image emoticonImage = ResourceLoader.loadImage("/emo.png");
    // Maps an encoded emoticon code (char - 65) to its emoticon index.
    public static final short[] codeToIndex = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 80, 81, 82, 83, 84, 45, 85, 44, 43, 40, 41, 86, 42, 87, 57, 88, 52, 89, 63, 64, 65, 66, 67, 53, 69, 90, 91, 74, 92, 93, 75, 76, 77, 94, 95, 15, 16, 17, 18, 19, 26, 27, 28, 29, 46, 47, 48, 49, 60, 61, 62, 68, 70, 71, 72, 73, 78, 59, 20, 21, 22, 23, 24, 25, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 50, 51, 54, 55, 56, 58, 79};
    /**
     * Typed shortcut for each emoticon index; confirming a selection appends shortcuts[selected]
     * to the input screen.
     */
    public static final String[] shortcuts = {"/:O", "/:~", "/:*", "/:|", "/8-)", "/:<", "/:$", "/:X", "/:Z", "/:\'(", "/:-|", "/:@", "/:P", "/:D", "/:)", "/:(", "/:+", "/:#", "/:Q", "/:T", "/;P", "/;-D", "/;d", "/;o", "/:g", "/|-)", "/:!", "/:L", "/:>", "/:;", "/;f", "/:-S", "/?", "/:x", "/;@", "/:8", "/;!", "/!!!", "/xx", "/bye", "/go", "/shake", "/love", "/jump", "/find", "/&&", "/pig", "/cat", "/dog", "/hug", "/$", "/(!)", "/cup", "/cake", "/li", "/bome", "/kn", "/footb", "/music", "/shit", "/coffee", "/eat", "/pill", "/rose", "/fade", "/kiss", "/heart", "/break", "/meeting", "/gift", "/phone", "/time", "/email", "/TV", "/sun", "/moon", "/strong", "/weak", "/share", "/v", "/<D>", "/<J>", "/<H>", "/<M>", "/<QQ>", "/<L>", "/<O>", "/<B>", "/<U>", "/<W>", "/<!!>", "/<~>", "/<Z>", "/<*>", "/<00>", "/<11>"};
    /**
     * These 39 shortcuts have no cell in the grid; they encode to codes 96..134, which are chars
     * 161..199.
     */
    public static final String[] extraShortcuts = {"/--b", "/wipe", "/dig", "/handclap", "/&-(", "/B-)", "/<@", "/@>", "/:-O", "/>-|", "/P-(", "/:\'|", "/X-)", "/:*", "/@x", "/8*", "/pd", "/beer", "/basketb", "/oo", "/showlove", "/ladybug", "/@)", "/jj", "/@@", "/bad", "/loveu", "/no", "/ok", "/circle", "/kotow", "/turn", "/skip", "/oY", "/#-0", "/hiphop", "/kiss", "/<&", "/&>"};
    // Inverse of codeToIndex; filled in by the constructor.
    public static short[] indexToCode = new short[96];
    private final int gridLeft;
    private final int gridTop;
    private final int columns;
    private final int rowCount;
    private final int visibleRows;
    /**
     * First grid row on screen; paint starts drawing at index scrollRow * columns.
     */
    private int scrollRow;
    /**
     * Highlighted emoticon index, which onLayout keeps within 0..95.
     */
    private int selected;
    private final String rightLabel;
    private final String leftLabel;
    private final String title;
    private ChatScreen2 inputScreen;
    private ChatScreen chatScreen;

    public EmoticonPicker(ChatScreen2 sib, ChatScreen cs) {
        super(cs.canvas);
        this.scrollRow = 0;
        this.selected = 0;
        this.rightLabel = StringTable.get(142);
        this.leftLabel = StringTable.get(171);
        this.title = StringTable.get(91);
        this.inputScreen = null;
        this.chatScreen = null;
        this.setVisible(true);
        this.chatScreen = cs;
        this.inputScreen = sib;

        // Builds the inverse table so the encoders can turn an emoticon index into its code char.
        // For example, codeToIndex[15] is 80, so indexToCode[80] becomes 15.
        for (int code = 0; code < 96; ++code) {
            short index;
            if ((index = codeToIndex[code]) < 96) {
                indexToCode[index] = (short) code;
            }
        }

        // Cells are 26 pixels, with 6 pixels reserved for the scroll bar and 24 each for the
        // header and the soft-key bar. At 176x208 this gives 6 columns, 16 rows, 6 visible rows,
        // gridLeft 7 and gridTop 26.
        this.columns = (this.bounds.width - 6) / 26;
        this.rowCount = 96 / this.columns + (96 % this.columns == 0 ? 0 : 1);
        this.visibleRows = (this.bounds.height - 24 - 24) / 26;
        this.gridLeft = (this.bounds.width - 6 - this.columns * 26) / 2;
        this.gridTop = 24 + (this.bounds.height - 24 - 24 - this.visibleRows * 26) / 2;
    }

    private static void drawTooltip(int x, int y, String text, Graphics g) {
        Font font = g.getFont();
        int width = font.stringWidth(text) + 8;
        int height = font.getHeight() + 4;
        g.setColor(Colors.tooltipBackground);
        g.fillRect(x, y, width, height);
        g.setColor(Colors.text);
        TextRenderer.drawString(text, x + 4, y + 2, 20, g);
        g.setColor(Colors.tooltipBorder);
        g.drawRect(x, y, width - 1, height - 1);
    }

    protected final void paint(Graphics g) {
        g.setColor(Colors.background);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        this.chatScreen.drawAlignedText(this.title, 0, g);
        int first = this.scrollRow * this.columns;
        String tooltip = null;
        int tipX = 0;
        int tipY = 0;

        for (int index = 0; index < 96; ++index) {
            // Only indices inside the visible window of visibleRows * columns cells starting at
            // first are placed and drawn.
            if (index >= first && index < first + this.visibleRows * this.columns) {
                int x = this.gridLeft + (index - first) % this.columns * 26;
                int y = this.gridTop + (index - first) / this.columns * 26;
                if (index == this.selected) {
                    g.setColor(Colors.selectionBorder);
                    g.drawRect(x + 3 - 2, y + 3 - 2, 23, 23);
                    g.setColor(Colors.selectionFill);
                    g.fillRect(x + 3, y + 3, 20, 20);
                    // The tooltip goes just right of the highlight box and above it, sized with
                    // the small font that is set when it is drawn.
                    int tipWidth = TextRenderer.smallFont.stringWidth(tooltip = shortcuts[index]) + 8;
                    int tipHeight = TextRenderer.smallFont.getHeight() + 4;
                    tipX = x + 3 - 2 + 20 + 4;
                    tipY = y + 3 - 2 - tipHeight;
                    // Pulls the tooltip left so it ends at the scroll bar instead of running past
                    // it.
                    if (tipX + tipWidth > this.bounds.width - 6) {
                        tipX = this.bounds.width - 6 - tipWidth;
                    }

                    // If the tooltip would overlap the 24-pixel header, it moves down by the icon
                    // height plus its own height and a gap, so it sits below the icon.
                    if (tipY < 24) {
                        tipY += 20 + tipHeight + 4;
                    }
                }

                drawIcon(index, x + 3, y + 3, g);
            }
        }

        // The tooltip is drawn after the loop so icons drawn later cannot cover it, and the normal
        // font is restored afterwards.
        if (tooltip != null) {
            g.setFont(TextRenderer.smallFont);
            drawTooltip(tipX, tipY, tooltip, g);
            g.setFont(TextRenderer.normalFont);
        }

        // The scroll bar position comes from the selected row, not from scrollRow.
        GameCanvas.drawScrollBar(this.selected / this.columns, this.rowCount, this.visibleRows, this.bounds.width - 5, 24, this.bounds.height - 24 - 24, g);
        this.chatScreen.drawTitleBar(false, this.leftLabel, this.rightLabel, g);
    }

    public static void drawEmoticon(Graphics g, int x, int y, int size, int index, boolean encoded) {
        // An encoded index is a code char: subtracting 65, taking the absolute value and reducing
        // modulo 96 gives a code for codeToIndex. For example, 'O' (79) gives code 14 and emoticon
        // 14, while char 161 wraps to code 0.
        if ((index = encoded ? codeToIndex[Math.abs(index - 65) % 96] : index) < 0 || index >= 96) {
            index = 0;
        }

        // Index 23 maps to column 3 and row 2, so the source is (60, 40). Only the top-left size x
        // size part of the cell is copied.
        int column = index % 10;
        index /= 10;
        // Translating lets drawRegion target 0,0; the reverse translate restores the origin for
        // later drawing.
        g.translate(x, y);
        g.drawRegion(emoticonImage, column * 20, index * 20, size, size, Sprite.TRANS_NONE, 0, 0, 0);
        g.translate(-x, -y);
    }

    private static void drawIcon(int index, int x, int y, Graphics g) {
        int column = index % 10;
        int row = index / 10;
        GraphicsUtil.drawImageAligned(emoticonImage, x, y, column * 20, row * 20, 20, 20, 20, g);
    }

    protected final void onLayout(int keyCode) {
        int gameAction = this.screen.getGameAction(keyCode);
        // Both values describe the state before the move and decide whether the move must scroll
        // the grid.
        int visibleRow = this.selected / this.columns - this.scrollRow;
        int first = this.scrollRow * this.columns;
        // The right soft key or the clear key closes the popup without input. The left soft key or
        // FIRE inserts the selected shortcut and then closes it.
        if (keyCode != Colors.rightSoftKey() && keyCode != Colors.clearKey()) {
            if (keyCode != Colors.leftSoftKey() && gameAction != Canvas.FIRE) {
                if (gameAction == Canvas.UP) {
                    if (this.selected - this.columns < 0) {
                        return;
                    }

                    this.selected -= this.columns;
                    // Moving up from the top visible row scrolls the grid up one row.
                    if (visibleRow != 0) {
                        return;
                    }

                    --this.scrollRow;
                } else if (gameAction == Canvas.DOWN) {
                    if (this.selected / this.columns < this.rowCount - 1) {
                        if (visibleRow == this.visibleRows - 1) {
                            ++this.scrollRow;
                        }

                        // The last row can be partly filled. With 7 columns, moving down from 89
                        // would give 96, so it is clamped to 95.
                        this.selected = this.selected + this.columns > 95 ? 95 : this.selected + this.columns;
                    }
                } else if (gameAction == Canvas.LEFT) {
                    if (this.selected <= 0) {
                        return;
                    }

                    --this.selected;
                    // Moving left past the first visible cell wraps to the row above and scrolls
                    // up.
                    if (this.selected >= first) {
                        return;
                    }

                    --this.scrollRow;
                } else if (gameAction == Canvas.RIGHT) {
                    if (this.selected >= 95) {
                        return;
                    }

                    ++this.selected;
                    // Moving right past the last visible cell scrolls the grid down one row.
                    if (this.selected <= first + this.columns * this.visibleRows - 1) {
                        return;
                    }

                    ++this.scrollRow;
                }
            } else {
                this.inputScreen.appendText(shortcuts[this.selected]);
                this.screen.closePopup();
            }
        } else {
            this.screen.closePopup();
        }
    }

    // Replaces text shortcuts with a two-char code: 0x14 followed by (code + 65).
    public static String encodeEmoticons(String text) {
        // Each replacement is char 20 followed by code + 65. Because no pattern contains char 20,
        // codes already written are never matched again.
        char[] code;
        (code = new char[2])[0] = 20;

        int i;
        String replacement;
        // The basic shortcuts are replaced first, so a shortcut listed in both arrays, such as
        // "/kiss", gets its basic code. For example, "/:)" (index 14) becomes char 20 plus 'O'.
        for (i = 0; i < 96; ++i) {
            code[1] = (char) (indexToCode[i] + 65);
            replacement = new String(code);
            text = replaceAll(0, text, shortcuts[i], replacement);
        }

        // Extra shortcut i becomes char 161 + i.
        for (i = 0; i < 39; ++i) {
            code[1] = (char) (96 + i + 65);
            replacement = new String(code);
            text = replaceAll(0, text, extraShortcuts[i], replacement);
        }

        return text;
    }

    /**
     * Runs only the basic pass, leaving extra shortcuts as typed text.
     */
    public static String encodeBasicEmoticons(String text) {
        char[] code;
        (code = new char[2])[0] = 20;

        for (int i = 0; i < 96; ++i) {
            code[1] = (char) (indexToCode[i] + 65);
            String replacement = new String(code);
            text = replaceAll(0, text, shortcuts[i], replacement);
        }

        return text;
    }

    // Turns the codes of the extra emoticons back into their text shortcuts.
    public static String decodeExtraEmoticons(String text) {
        char[] code;
        (code = new char[2])[0] = 20;

        // Only codes 161..199 are turned back into text, so basic codes stay encoded.
        for (int i = 0; i < 39; ++i) {
            code[1] = (char) (i + 96 + 65);
            String pattern = new String(code);
            text = replaceAll(0, text, pattern, extraShortcuts[i]);
        }

        return text;
    }

    /**
     * Returns text from start onward with every non-overlapping match replaced, scanning left to
     * right and recursing once per match. For example, replaceAll(0, "a/:)b/:)", "/:)", "X")
     * returns "aXbX".
     */
    private static String replaceAll(int start, String text, String pattern, String replacement) {
        int found = 0;
        if ((found = text.indexOf(pattern, start)) == -1) {
            return text.substring(start);
        } else {
            // The search resumes after the matched pattern, so inserted replacement text is never
            // searched again.
            int length = pattern.length();
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(text.substring(start, found)).append(replacement).append(replaceAll(found + length, text, pattern, replacement));
            return buffer.toString();
        }
    }
}
