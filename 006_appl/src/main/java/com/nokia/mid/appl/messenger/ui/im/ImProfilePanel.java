/*
 * Shows a read-only, scrollable detail page for one chat session, with a 24-pixel band at the top,
 * a 24-pixel band at the bottom and an inset text area between them. show() builds the text from
 * the session, registers the session with AppCore and pushes the panel onto the screen. update()
 * later rebuilds the text for that same session and moves the panel from mode 0 to mode 1.
 * Painting and key handling both branch on that mode: mode 0 draws the bubble and accepts only the
 * left soft key, while mode 1 shows the hint label, opens a chat on fire and scrolls with up and
 * down. reset() clears the session and pops the screen.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatSession;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ImProfilePanel extends Component {
    private final String headerText = StringTable.get(92);
    private final String label = StringTable.get(142);
    private final String hintText = StringTable.get(193);
    private ChatScreen owner;
    private Font font = TextRenderer.defaultFont;
    private int lineHeight = font.getHeight();
    private boolean active = false;
    private ChatSession contact;
    /**
     * Always zero or negative: the text is drawn at contentBounds.y + scrollY, so each step down
     * lifts it by one lineHeight.
     */
    private int scrollY;
    /**
     * Total used by the range indicator; layoutText sets it and reset clears it.
     */
    private int pageCount = 0;
    private int mode = 0;
    private ClipState topBounds;
    private ClipState bottomBounds;
    private ClipState contentBounds;
    private TextBlock textBlock;

    public ImProfilePanel(ChatScreen owner) {
        super(owner.canvas);
        this.owner = owner;
        this.topBounds = new ClipState(this.bounds.x, this.bounds.y, this.bounds.width, 24);
        this.bottomBounds = new ClipState(this.bounds.x, (this.bounds.y + this.bounds.height) - 24, this.bounds.width, 24);
        // The text area is inset 5 px on each side and sits between the two 24 px bands, so a 320
        // px high panel gives 320 - 24 - 24 - 10 = 262 px.
        this.contentBounds = new ClipState(this.bounds.x + 5, this.bounds.y + this.topBounds.height + 5, this.bounds.width - 10, (this.bounds.height - this.topBounds.height) - this.bottomBounds.height - 10);
        this.setVisible(true);
    }

    public final void show(ChatSession session) {
        // A null session is ignored and the current state is kept.
        if (session == null) {
            return;
        }
        this.mode = 0;
        this.contact = session;
        layoutText();
        this.active = true;
        this.owner.setBubbleText(StringTable.get(121));
        this.screen.showScreen(this, true);
        AppCore.addEntry(session);
    }

    private void layoutText() {
        this.textBlock = new TextBlock("", buildInfoText(), this.font, this.contentBounds.width, 20, -1, 0, false);
        // Counts the pixels the text overflows, in font lines, plus one, and rounds up a partial
        // line. Example: 10 lines of 20 px in a 150 px area overflow by 50 px; with lineHeight 16
        // that gives 50/16 + 1 = 4, and the remainder 2 makes it 5. When the text fits, the count
        // is unused because the indicator is not drawn.
        this.pageCount = (((this.textBlock.totalLines * this.textBlock.lineHeight) - this.contentBounds.height) / this.lineHeight) + 1;
        if (((this.textBlock.totalLines * this.textBlock.lineHeight) - this.contentBounds.height) % this.lineHeight > 0) {
            this.pageCount++;
        }
    }

    private void reset() {
        this.contact = null;
        this.scrollY = 0;
        this.pageCount = 0;
        this.screen.popScreen();
        this.active = false;
    }

    public final void update(ChatSession session) {
        // Updates are dropped for other sessions or while the panel is closed. contact is non-null
        // whenever active is true, because show sets contact before active and reset clears
        // contact before active.
        if (!this.active || this.contact.getSessionId() != session.getSessionId()) {
            return;
        }
        this.contact = session;
        layoutText();
        this.mode = 1;
    }

    private String buildInfoText() {
        StringBuffer info = new StringBuffer();
        // Builds one "label: value" line per field; the title and name labels end in a newline, so
        // those values start on their own line.
        info.append(StringTable.get(208)).append(": ").append(this.contact.getSessionId()).append("\n").append(StringTable.get(204)).append(": ").append(this.contact.getLastActiveTime()).append("\n").append(StringTable.get(206)).append(": ").append(this.contact.describe()).append("\n").append(StringTable.get(207)).append(": ").append("\n").append(this.contact.getTitle()).append("\n").append(StringTable.get(205)).append(": ").append("\n").append(this.contact.getName());
        return info.toString();
    }

    @Override
    protected final void paint(Graphics g) {
        g.setColor(Colors.backgroundColor);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        this.owner.drawAlignedText(this.headerText, 0, g);
        ChatScreen chatScreen = this.owner;
        boolean showIcon = false;
        String str = "";
        // The hint label appears only in mode 1.
        if (this.mode != 0) {
            str = this.hintText;
        }
        chatScreen.drawTitleBar(showIcon, str, this.label, g);
        paintText(g);
        if (this.mode == 0) {
            this.owner.drawBubble(g);
        }
    }

    private void paintText(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Clips to the text area so the shifted text cannot draw over the bands; the caller's clip
        // is restored right after.
        g.setClip(this.contentBounds.x, this.contentBounds.y, this.contentBounds.width, this.contentBounds.height);
        this.textBlock.draw(this.contentBounds.x, this.contentBounds.y + this.scrollY, g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.textBlock.lineHeight * this.textBlock.totalLines > this.contentBounds.height) {
            // The indicator position is the number of lines scrolled, e.g. scrollY -48 with
            // lineHeight 16 gives 3. It is drawn 5 px from the right edge, between the two bands.
            this.screen.drawRangeColored((-this.scrollY) / this.lineHeight, this.pageCount, (this.bounds.x + this.bounds.width) - 5, 24, (this.bounds.height - 24) - 24, g);
        }
    }

    @Override
    protected final void onLayout(int keyCode) {
        switch(this.mode) {
            case 0:
                handleModeZero(keyCode);
                return;
            case 1:
                handleModeOne(keyCode);
                return;
            default:
                return;
        }
    }

    private void handleModeZero(int keyCode) {
        int softLeft = Colors.leftSoftKey();
        if (keyCode == softLeft) {
            reset();
        }
    }

    private void handleModeOne(int keyCode) {
        int fireKey = Colors.fireKey();
        if (keyCode == fireKey) {
            this.owner.chatPanel.openChat(this.contact);
        } else {
            int softLeft = Colors.leftSoftKey();
            if (keyCode == softLeft) {
                reset();
            } else {
                int softRight = Colors.rightSoftKey();
                if (keyCode == softRight) {
                    reset();
                }
            }
        }
        // This scroll handling runs after the soft-key checks for every mode-1 key, and only when
        // the text is taller than the text area.
        int action = this.screen.getGameAction(keyCode);
        if (this.textBlock.lineHeight * this.textBlock.totalLines > this.contentBounds.height) {
            if (action == Canvas.UP) {
                // Up stops at scrollY 0, the top of the text.
                if (this.scrollY >= 0) {
                    return;
                }
                this.scrollY += this.lineHeight;
            } else if (action == Canvas.DOWN) {
                // Down keeps stepping only while the caret rectangle, measured at the current
                // offset, is not fully inside the text area.
                ClipState caretBounds = this.textBlock.getCaretRect(this.contentBounds.x, this.contentBounds.y + this.scrollY);
                if (!this.contentBounds.contains(caretBounds)) {
                    this.scrollY -= this.lineHeight;
                }
            }
        }
    }
}
