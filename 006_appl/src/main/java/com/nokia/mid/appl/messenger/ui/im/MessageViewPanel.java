/*
 * Shows a contact's profile as scrollable text, or an image fetched for that contact, as a
 * full-screen component with four view states held in viewState. bindContact opens the profile
 * view, showContactImage opens straight into the image view, and reset clears everything and
 * closes the component. Profile text is rebuilt into TextBlocks from the ContactDetail returned by
 * host.imClient.getProfileFor, or from the ChatThread alone when no profile is held, and
 * onDataUpdated and updateRemark trigger that rebuild. The image comes from an HttpRequest queued
 * in host.dataCache, whose onStateChanged, onData and onFailed callbacks update the progress and
 * then switch to the image state. viewState picks both the paint branch and the key handler, and a
 * visible popup menu takes keys before either.
 */
package com.nokia.mid.appl.messenger.ui.im;

import com.nokia.mid.appl.kqq4.StringTable;
import com.nokia.mid.appl.kqq4.qq.config.Settings;
import com.nokia.mid.appl.messenger.qq.im.AppCore;
import com.nokia.mid.appl.messenger.qq.im.ChatThread;
import com.nokia.mid.appl.messenger.qq.im.ContactDetail;
import com.nokia.mid.appl.kqq4.qq.util.CommunicatorListener;
import com.nokia.mid.appl.kqq4.qq.util.HttpRequest;
import com.nokia.mid.appl.kqq4.ui.library.ActionListener;
import com.nokia.mid.appl.kqq4.ui.library.AvatarRenderer;
import com.nokia.mid.appl.kqq4.ui.library.ClipState;
import com.nokia.mid.appl.kqq4.ui.library.Colors;
import com.nokia.mid.appl.kqq4.ui.library.Component;
import com.nokia.mid.appl.kqq4.ui.library.MenuItem;
import com.nokia.mid.appl.kqq4.ui.library.PopupMenu;
import com.nokia.mid.appl.kqq4.ui.library.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageViewPanel extends Component implements ActionListener, CommunicatorListener {
    /**
     * Pixel step for image scrolling and for padding: contentArea is inset by STEP / 2 on each
     * side, and the avatar is indented by the same amount.
     */
    private static final int STEP = 10;
    private static final int HEADER_HEIGHT = 24;
    private static final int FOOTER_HEIGHT = 24;
    /**
     * Added to the text height with ITEM_HEIGHT wherever the code checks whether the profile
     * overflows the content area; it is also the top offset that handleDetailKey uses to place the
     * last line.
     */
    private static final int HEADER_COOLDOWN = 16;
    /**
     * Avatar size in pixels; the first text block starts ITEM_HEIGHT + 1 pixels below the avatar.
     */
    private static final int ITEM_HEIGHT = 20;

    /**
     * idleHint is shown in the title bar only in state 1 while the menu is hidden; closeLabel is
     * the title bar's other label and the menu's last item; progressPrefix comes before the
     * percentage in the progress bar.
     */
    private final String idleHint = StringTable.get(166);
    private final String closeLabel = StringTable.get(142);
    private final String progressPrefix = StringTable.get(98);

    /**
     * Indexed by messageInfo.faceId in the detail text, so only indexes 0 and 1 have labels.
     */
    private final String[] genderLabels = new String[]{
            StringTable.get(226),
            StringTable.get(225)
    };

    /**
     * Indexed by messageInfo.vipLevel; index 0 gives an empty value and 12 is the highest index.
     */
    private final String[] ageLabels = new String[]{
            "",
            StringTable.get(228),
            StringTable.get(232),
            StringTable.get(233),
            StringTable.get(234),
            StringTable.get(235),
            StringTable.get(236),
            StringTable.get(237),
            StringTable.get(238),
            StringTable.get(239),
            StringTable.get(229),
            StringTable.get(230),
            StringTable.get(231)
    };

    /**
     * Indexed by messageInfo.state, with the same layout as ageLabels: an empty entry at 0 and
     * labels up to 12.
     */
    private final String[] statusLabels = new String[]{
            "",
            StringTable.get(77),
            StringTable.get(81),
            StringTable.get(82),
            StringTable.get(83),
            StringTable.get(84),
            StringTable.get(85),
            StringTable.get(86),
            StringTable.get(87),
            StringTable.get(88),
            StringTable.get(78),
            StringTable.get(79),
            StringTable.get(80)
    };

    /**
     * Indexed by getDigitLabel, which maps the bytes '0'..'5' to 0..5; the byte '0' maps to the
     * empty entry.
     */
    private final String[] digitLabels = new String[]{
            "", StringTable.get(52), StringTable.get(53), StringTable.get(54), StringTable.get(55), StringTable.get(56)
    };

    /**
     * Gives the canvas, the IM client, the request cache, the other panels and the title bar,
     * bubble and text drawing helpers.
     */
    private ChatScreen host;
    private Font labelFont;
    private int lineHeight;
    /**
     * Profile fetched in bindContact; while null, the text builders fall back to contact fields
     * and blank values, and updateRemark and onDataUpdated do nothing.
     */
    private ContactDetail messageInfo;
    private ChatThread contact;
    /**
     * True from bindContact or showContactImage until reset; reset, onDataUpdated and updateRemark
     * do nothing while it is false.
     */
    private boolean active;
    private ClipState contentArea;
    private ClipState headerArea;
    private ClipState footerArea;
    private String statusText;
    /**
     * True when the panel was opened through showContactImage; leaving the image or loading state
     * then closes the panel instead of returning to state 1.
     */
    private boolean detailMode;
    /**
     * 0 and 1 draw the profile (0 also draws the host's bubble), 2 draws download progress and 3
     * draws the image; setState keeps the status text in step with this value.
     */
    private int viewState;
    private int contactKind;
    /**
     * Vertical offset of the profile content, 0 at the top and negative when scrolled down,
     * changed in steps of lineHeight.
     */
    private int scrollY;
    /**
     * Number of scroll positions passed to the scroll bar, recomputed whenever the text blocks are
     * rebuilt.
     */
    private int pageCount;
    private long downloadedBytes;
    private long totalBytes;
    /**
     * Percent shown by paintProgress: set to fixed values by onStateChanged and refined between 70
     * and 90 by updateDownloadProgress.
     */
    private int downloadPercent;
    private Image image;
    /**
     * Offset of the image's top-left corner from contentArea's origin; positive values centre a
     * small image, and negative values scroll a large one.
     */
    private int imageX;
    private int imageY;
    private TextBlock infoPrimary;
    private TextBlock infoSecondary;
    private TextBlock fullInfo;
    private PopupMenu menu;
    /**
     * The only request whose callbacks are acted on; all three callbacks compare against it with
     * equals and return while it is null.
     */
    private HttpRequest pendingRequest;
    /**
     * Id returned by dataCache.addRequest, or -1 when no request is queued; cancelImageRequest
     * needs it to cancel.
     */
    private int requestId;
    /**
     * onData only decodes the image when the request's id equals this value, and onFailed only
     * switches to state 3 when it does.
     */
    private int loadingRequestId;

    public MessageViewPanel(ChatScreen host) {
        super(host.canvas);
        this.active = false;
        this.pendingRequest = null;
        this.requestId = -1;
        this.loadingRequestId = -1;
        this.contactKind = 0;
        this.statusText = "";
        this.labelFont = TextRenderer.defaultFont;
        this.lineHeight = this.labelFont.getHeight();
        this.detailMode = false;
        this.scrollY = 0;
        this.pageCount = 0;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.downloadPercent = 0;
        this.image = null;
        this.imageX = 0;
        this.imageY = 0;
        this.host = host;
        this.menu = new PopupMenu(this.screen);
        // Header on the top edge, footer on the bottom edge, content between them inset by STEP /
        // 2; with 240x320 bounds at 0,0 the content area is x 5, y 29, 230 wide and 262 high.
        this.headerArea = new ClipState(this.bounds.x, this.bounds.y, this.bounds.width, HEADER_HEIGHT);
        this.footerArea = new ClipState(this.bounds.x, this.bounds.y + this.bounds.height - FOOTER_HEIGHT, this.bounds.width, FOOTER_HEIGHT);
        this.contentArea = new ClipState(this.bounds.x + STEP / 2, this.bounds.y + this.headerArea.height + STEP / 2, this.bounds.width - STEP, this.bounds.height - this.headerArea.height - this.footerArea.height - STEP);
        this.setVisible(true);
    }

    /**
     * Must be given a non-null contact: getLevel is called on it at once, and setState reads its
     * describe text.
     */
    public final void bindContact(ChatThread peer) {
        this.contact = peer;
        this.contactKind = this.contact.getLevel();
        // The first rebuild uses whatever messageInfo holds at this point, which after reset is
        // null, so the blocks hold only the contact's fallback fields until the profile is read
        // below.
        this.setState(0);
        this.rebuildInfoViews();
        // The result is dereferenced on the next lines, so getProfileFor must not return null
        // here.
        this.messageInfo = this.host.imClient.getProfileFor(this.contact);
        this.detailMode = false;
        this.active = true;
        // When the profile's userId equals the logged-in UIN, it is rebuilt and shown in state 1
        // at once; otherwise the panel stays in state 0 until onDataUpdated rebuilds it.
        if (this.messageInfo.userId == AppCore.getCurrentUin()) {
            this.rebuildInfoViews();
            this.setState(1);
        }

        this.screen.showComponent(this, true);
    }

    /**
     * fullInfo is built but only its lineHeight is read below, as the line height for the combined
     * height check.
     */
    private void rebuildInfoViews() {
        this.fullInfo = new TextBlock("", this.buildFullInfo(), this.labelFont, this.contentArea.width, 20, -1, 0, false);
        this.infoPrimary = new TextBlock("", this.buildContactInfo(), this.labelFont, this.contentArea.width, 20, -1, 0, false);
        this.infoSecondary = new TextBlock("", this.buildDetailInfo(), this.labelFont, this.contentArea.width, 20, -1, 0, false);
        // pageCount is the number of lineHeight steps by which the text plus the fixed extras
        // overflow, rounded up, plus one; with 17 lines of 14 px and a content height of 262, 238
        // + 16 + 20 - 262 = 12 gives 0 + 1, and the remainder 12 raises it to 2.
        this.pageCount = (this.infoPrimary.totalLines + this.infoSecondary.totalLines) * this.fullInfo.lineHeight + HEADER_COOLDOWN + ITEM_HEIGHT - this.contentArea.height;
        this.pageCount = this.pageCount / this.lineHeight + 1;
        if (((this.infoPrimary.totalLines + this.infoSecondary.totalLines) * this.fullInfo.lineHeight + HEADER_COOLDOWN + ITEM_HEIGHT - this.contentArea.height) % this.lineHeight > 0) {
            ++this.pageCount;
        }

    }

    /**
     * Opens straight into the image: a cached image is centred and shown in state 3, and otherwise
     * state 2 is entered and a download starts.
     */
    public final void showContactImage(ChatThread peer) {
        this.contact = peer;
        this.contactKind = this.contact.getLevel();
        if (this.image == null) {
            this.setState(2);
            if (this.contact != null) {
                this.requestImage();
            }
        } else {
            // Centring: a 300x200 image in a 230x262 area gets imageX -35 and imageY 31, so wider
            // images start scrolled to the middle.
            this.imageX = (this.contentArea.width - this.image.getWidth()) / 2;
            this.imageY = (this.contentArea.height - this.image.getHeight()) / 2;
            this.setState(3);
        }

        this.active = true;
        this.detailMode = true;
        this.screen.showComponent(this, true);
    }

    /**
     * Returns every field to its post-construction value apart from contact, the text blocks and
     * the menu, and then closes the component.
     */
    public void reset() {
        if (this.active) {
            this.scrollY = 0;
            this.messageInfo = null;
            this.loadingRequestId = -1;
            this.pendingRequest = null;
            this.requestId = -1;
            this.downloadedBytes = 0L;
            this.downloadPercent = 0;
            this.image = null;
            this.totalBytes = 0L;
            this.detailMode = false;
            this.setState(0);
            this.screen.closeComponent();
            this.active = false;
        }
    }

    /**
     * Refills the menu on each opening; the first command depends on contactKind (500 when it is
     * 1, else 503), then 501 and 504 follow, and the menu sits just above the footer.
     */
    private void buildMenu() {
        this.menu.clear();
        if (this.contactKind == 1) {
            this.menu.addItem(new MenuItem(StringTable.get(154), 500, this, 0));
            this.menu.addItem(new MenuItem(StringTable.get(194), 501, this, Colors.isTouchDevice() ? 0 : 2));
            this.menu.addItem(new MenuItem(this.closeLabel, 504, this, 0));
        } else {
            this.menu.addItem(new MenuItem(StringTable.get(139), 503, this, 0));
            this.menu.addItem(new MenuItem(StringTable.get(194), 501, this, Colors.isTouchDevice() ? 0 : 2));
            this.menu.addItem(new MenuItem(this.closeLabel, 504, this, 0));
        }

        this.menu.setPosition(this.bounds.x, this.footerArea.y - this.menu.getHeight());
        this.menu.setVisible(true);
    }

    /**
     * With a profile: id, nickname, remark and city, each as "label: value", then a label line
     * with the group name on its own line; without one, the first two values come from the contact
     * and the rest are blank.
     */
    private String buildContactInfo() {
        StringBuffer sb = new StringBuffer();
        if (this.messageInfo != null) {
            sb.append(StringTable.get(116)).append(": ").append(this.messageInfo.userId).append("\n").append(StringTable.get(198)).append(": ").append(this.messageInfo.nickname).append("\n").append(StringTable.get(221)).append(": ").append(this.messageInfo.remark).append("\n").append(StringTable.get(218)).append(": ").append(this.messageInfo.city).append("\n").append(StringTable.get(240)).append(": ").append("\n").append(this.messageInfo.groupName).append("\n");
        } else {
            sb.append(StringTable.get(116)).append(": ").append(this.contact.getTimestamp()).append("\n").append(StringTable.get(198)).append(": ").append(this.contact.describe()).append("\n").append(StringTable.get(221)).append(": ").append("").append("\n").append(StringTable.get(218)).append(": ").append("").append("\n").append(StringTable.get(240)).append(": ").append("\n").append("").append("\n");
        }

        return sb.toString();
    }

    /**
     * Second block of the profile view; the three label arrays and getDigitLabel turn numeric
     * profile fields into text, and the last label is followed by its value on a separate line.
     */
    private String buildDetailInfo() {
        StringBuffer sb = new StringBuffer();
        if (this.messageInfo != null) {
            sb.append(StringTable.get(12)).append(": ").append(this.messageInfo.groupName).append("\n").append(StringTable.get(224)).append(": ").append(this.genderLabels[this.messageInfo.faceId]).append("\n").append(StringTable.get(51)).append(": ").append(this.getDigitLabel(this.messageInfo.flag)).append("\n").append(StringTable.get(89)).append(": ").append(this.messageInfo.hometown).append("\n").append(StringTable.get(203)).append(": ").append(this.messageInfo.company).append("\n").append(StringTable.get(57)).append(": ").append(this.messageInfo.phone).append("\n").append(StringTable.get(75)).append(": ").append(this.messageInfo.mobile).append("\n").append(StringTable.get(227)).append(": ").append(this.ageLabels[this.messageInfo.vipLevel]).append("\n").append(StringTable.get(76)).append(": ").append(this.statusLabels[this.messageInfo.state]).append("\n").append(StringTable.get(120)).append(": ").append("\n").append(this.messageInfo.lunarBirthday).append("\n");
        } else {
            sb.append(StringTable.get(12)).append(": ").append("").append("\n").append(StringTable.get(51)).append(": ").append("").append("\n").append(StringTable.get(224)).append(": ").append("").append("\n").append(StringTable.get(89)).append(": ").append("").append("\n").append(StringTable.get(203)).append(": ").append("").append("\n").append(StringTable.get(57)).append(": ").append("").append("\n").append(StringTable.get(75)).append(": ").append("").append("\n").append(StringTable.get(227)).append(": ").append("").append("\n").append(StringTable.get(76)).append(": ").append("").append("\n").append(StringTable.get(120)).append(": ").append("\n").append("").append("\n");
        }

        return sb.toString();
    }

    /**
     * Joins the contact and detail texts into one string; without a profile the first two lines
     * are written only when contact is not null, so the other lines still build without a contact.
     */
    private String buildFullInfo() {
        StringBuffer sb = new StringBuffer();
        if (this.messageInfo != null) {
            sb.append(StringTable.get(116)).append(": ").append(this.messageInfo.userId).append("\n").append(StringTable.get(198)).append(": ").append(this.messageInfo.nickname).append("\n").append(StringTable.get(221)).append(": ").append(this.messageInfo.remark).append("\n").append(StringTable.get(218)).append(": ").append(this.messageInfo.city).append("\n").append(StringTable.get(240)).append(": ").append("\n").append(this.messageInfo.groupName).append("\n").append(StringTable.get(12)).append(": ").append(this.messageInfo.groupName).append("\n").append(StringTable.get(224)).append(": ").append(this.genderLabels[this.messageInfo.faceId]).append("\n").append(StringTable.get(51)).append(": ").append(this.getDigitLabel(this.messageInfo.flag)).append("\n").append(StringTable.get(89)).append(": ").append(this.messageInfo.hometown).append("\n").append(StringTable.get(203)).append(": ").append(this.messageInfo.company).append("\n").append(StringTable.get(57)).append(": ").append(this.messageInfo.phone).append("\n").append(StringTable.get(75)).append(": ").append(this.messageInfo.mobile).append("\n").append(StringTable.get(227)).append(": ").append(this.ageLabels[this.messageInfo.vipLevel]).append("\n").append(StringTable.get(76)).append(": ").append(this.statusLabels[this.messageInfo.state]).append("\n").append(StringTable.get(120)).append(": ").append("\n").append(this.messageInfo.lunarBirthday).append("\n");
        } else {
            if (this.contact != null) {
                sb.append(StringTable.get(116)).append(": ").append(this.contact.getTimestamp()).append("\n").append(StringTable.get(198)).append(": ").append(this.contact.describe()).append("\n");
            }

            sb.append(StringTable.get(221)).append(": ").append("").append("\n").append(StringTable.get(218)).append(": ").append("").append("\n").append(StringTable.get(240)).append(": ").append("\n").append("").append("\n").append(StringTable.get(12)).append(": ").append("").append("\n").append(StringTable.get(51)).append(": ").append("").append("\n").append(StringTable.get(224)).append(": ").append("").append("\n").append(StringTable.get(89)).append(": ").append("").append("\n").append(StringTable.get(203)).append(": ").append("").append("\n").append(StringTable.get(57)).append(": ").append("").append("\n").append(StringTable.get(75)).append(": ").append("").append("\n").append(StringTable.get(227)).append(": ").append("").append("\n").append(StringTable.get(76)).append(": ").append("").append("\n").append(StringTable.get(120)).append(": ").append("\n").append("").append("\n");
        }

        return sb.toString();
    }

    // The flag holds an ASCII digit '0'..'5'; anything else falls back to '0'.
    private String getDigitLabel(byte n) {
        if (n > 53 || n < 48) {
            n = 48;
        }

        // For example, the byte 51 ('3') selects digitLabels[3], and any byte outside 48..53
        // selects the empty entry at 0.
        return this.digitLabels[n - 48];
    }

    /**
     * Called when profile data changes; it only acts on an active profile view whose stored
     * profile belongs to the bound contact.
     */
    public final void onDataUpdated() {
        if (this.active) {
            if (this.contact == null) {
                return;
            }

            if (this.messageInfo == null) {
                return;
            }

            // A panel opened for the image alone is left untouched.
            if (this.detailMode) {
                return;
            }

            if (this.messageInfo.userId == this.contact.getTimestamp()) {
                this.rebuildInfoViews();
                // States 2 and 3 keep their screen; state 0 moves to state 1 once the profile is
                // rebuilt.
                if (this.viewState == 1 || this.viewState == 0) {
                    this.setState(1);
                }

            }
        }
    }

    /**
     * Clears the whole component, then draws the status text, the title bar and the body chosen by
     * viewState; the menu is painted last so it lies over the body.
     */
    protected final void paint(Graphics g) {
        g.setColor(Colors.background);
        g.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        this.host.drawAlignedText(this.statusText, 0, g);
        if (this.viewState == 1) {
            // Only state 1 shows a hint in the title bar, and a different string replaces it while
            // the menu is open.
            this.host.drawTitleBar(false, this.menu.isVisible() ? StringTable.get(296) : this.idleHint, this.closeLabel, g);
        } else {
            this.host.drawTitleBar(false, "", this.closeLabel, g);
        }

        if (this.viewState == 1) {
            this.paintContent(g);
        } else if (this.viewState == 0) {
            this.paintContent(g);
            this.host.drawBubble(g);
        } else if (this.viewState == 2) {
            // Progress is read from the request only when a repaint happens, so the bar moves only
            // as often as the panel is redrawn.
            this.updateDownloadProgress();
            this.paintProgress(g, this.downloadPercent);
        } else if (this.viewState == 3) {
            this.paintImage(g);
        }

        if (this.menu.isVisible()) {
            this.menu.paint(g);
        }

    }

    /**
     * Draws the avatar and both text blocks inside a clip on contentArea, all shifted by scrollY,
     * then restores the caller's clip so the scroll bar can draw past the content's right edge.
     */
    private void paintContent(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(this.contentArea.x, this.contentArea.y, this.contentArea.width, this.contentArea.height);
        g.setColor(Colors.bubble);
        int offset = this.scrollY;
        AvatarRenderer.draw(this.contact.getPriority(), this.contact.getLevel2(), this.contentArea.x + STEP / 2, this.contentArea.y + offset, ITEM_HEIGHT, g);
        offset += ITEM_HEIGHT + 1;
        this.infoPrimary.draw(this.contentArea.x, this.contentArea.y + offset, g);
        // The secondary block starts STEP / 2 pixels below the last line of the primary block.
        offset += this.infoPrimary.totalLines * this.infoPrimary.lineHeight + STEP / 2;
        this.infoSecondary.draw(this.contentArea.x, this.contentArea.y + offset, g);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (this.infoPrimary.lineHeight * this.infoPrimary.totalLines + this.infoSecondary.lineHeight * this.infoSecondary.totalLines + HEADER_COOLDOWN + ITEM_HEIGHT > this.contentArea.height) {
            // The bar position is in lines: scrollY -28 with lineHeight 14 gives position 2 of
            // pageCount.
            this.screen.drawScrollBar(-this.scrollY / this.lineHeight, this.pageCount, this.bounds.x + this.bounds.width - STEP / 2, this.headerArea.y + this.headerArea.height, this.bounds.height - this.headerArea.height - this.footerArea.height, g);
        }

    }

    /**
     * Draws a rounded bar centred vertically in contentArea, with coordinates made relative to
     * contentArea by translate; the translation and the clip are both undone at the end.
     */
    private void paintProgress(Graphics g, int progress) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int barHeight = TextRenderer.defaultFont.getHeight() + 4;
        int barWidth = this.contentArea.width - 2;
        int barY = (this.contentArea.height - barHeight) / 2;
        // The fill covers the 4-pixel-narrower inner width; at 70% with barWidth 228, 70 * 224 /
        // 100 = 156 pixels are filled.
        int filledWidth = progress * (barWidth - 4) / 100;
        String text = this.progressPrefix + " " + progress + "%";
        int textX = (barWidth - 4 - TextRenderer.defaultFont.stringWidth(text)) / 2;
        g.setClip(this.contentArea.x, this.contentArea.y, this.contentArea.width, this.contentArea.height);
        g.translate(this.contentArea.x, this.contentArea.y);
        g.setColor(Colors.border);
        g.drawRoundRect(0, barY, barWidth, barHeight, 5, 5);
        g.setColor(Colors.fill);
        g.fillRect(2, barY + 2, filledWidth, barHeight - 4);
        // Text over the filled part is drawn in the background color, over the empty part in the fill color.
        g.setClip(2, barY + 2, filledWidth, barHeight - 4);
        g.setColor(Colors.background);
        TextRenderer.drawText(text, textX, barY + 2, Graphics.TOP | Graphics.LEFT, g);
        g.setClip(2 + filledWidth, barY + 2, barWidth - 4 - filledWidth, barHeight - 4);
        g.setColor(Colors.fill);
        TextRenderer.drawText(text, textX, barY + 2, Graphics.TOP | Graphics.LEFT, g);
        g.translate(-this.contentArea.x, -this.contentArea.y);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The scroll bar tracks only the vertical offset; horizontal scrolling has no indicator.
     */
    private void paintImage(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(this.contentArea.x, this.contentArea.y, this.contentArea.width, this.contentArea.height);
        if (this.image != null) {
            g.drawImage(this.image, this.contentArea.x + this.imageX, this.contentArea.y + this.imageY, Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (this.image.getHeight() > this.contentArea.height) {
                // The number of STEP moves to reach the bottom, rounded up: a 400-pixel image in a
                // 262-pixel area gives 138 / 10 = 13, and the remainder 8 makes it 14.
                int pages = (this.image.getHeight() - this.contentArea.height) / STEP;
                if ((this.image.getHeight() - this.contentArea.height) % STEP > 0) {
                    ++pages;
                }

                this.screen.drawScrollBar(-this.imageY / STEP, pages, this.contentArea.x + this.contentArea.width, this.contentArea.y, this.contentArea.height, g);
            }
        } else {
            // A null image in state 3 means the download failed or was never queued, so the host's
            // bubble is drawn instead.
            this.host.drawBubble(g);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }

    }

    private void scrollImage(int gameAction) {
        if (this.image == null) {
            return;
        }

        int w = this.image.getWidth();
        int h = this.image.getHeight();
        // Each press moves STEP px and is clamped so imageY stays within [contentArea.height - h, 0];
        // imageX works the same way with the width. An axis where the image fits does not scroll.
        if (gameAction == Canvas.UP) {
            // For example, imageY -5 becomes 5 and is then clamped to 0.
            if (h > this.contentArea.height) {
                if (this.imageY < 0) {
                    this.imageY += STEP;
                }

                if (this.imageY > 0) {
                    this.imageY = 0;
                    return;
                }
            }
        } else if (gameAction == Canvas.DOWN) {
            if (h > this.contentArea.height) {
                // With content height 262 and image height 400 the lowest imageY is -138: from
                // -135 a press gives -145, which is clamped back to -138.
                if (this.contentArea.height - this.imageY < h) {
                    this.imageY -= STEP;
                }

                if (this.contentArea.height - this.imageY > h) {
                    this.imageY = this.contentArea.height - h;
                    return;
                }
            }
        } else if (gameAction == Canvas.LEFT) {
            if (w <= this.contentArea.width) {
                return;
            }

            if (this.imageX < 0) {
                this.imageX += STEP;
            }

            if (this.imageX <= 0) {
                return;
            }

            this.imageX = 0;
        } else if (gameAction == Canvas.RIGHT) {
            if (w <= this.contentArea.width) {
                return;
            }

            if (this.contentArea.width - this.imageX < w) {
                this.imageX -= STEP;
            }

            if (this.contentArea.width - this.imageX <= w) {
                return;
            }

            this.imageX = this.contentArea.width - w;
        }

    }

    /**
     * Every state except 2 reads the contact's describe text, so contact must be set before
     * calling it; state 2 leaves the bubble text as it was.
     */
    private void setState(int newState) {
        this.viewState = newState;
        switch (this.viewState) {
            case 0:
            case 1:
                this.statusText = StringTable.get(90, new String[]{this.contact.describe()});
                this.host.setBubbleText(StringTable.get(121));
                break;
            case 2:
                this.statusText = StringTable.get(96);
                break;
            case 3:
                this.statusText = StringTable.get(94, new String[]{this.contact.describe()});
                this.host.setBubbleText(StringTable.get(279));
        }

    }

    /**
     * Key entry point: an open menu takes every key, otherwise the handler for the current
     * viewState runs.
     */
    protected final void onLayout(int keyCode) {
        if (this.menu.isVisible()) {
            this.menu.handleKey(keyCode);
        } else {
            switch (this.viewState) {
                case 0:
                    this.handleBasicKey(keyCode);
                    break;
                case 1:
                    this.handleDetailKey(keyCode);
                    break;
                case 2:
                    this.handleLoadingKey(keyCode);
                    break;
                case 3:
                    this.handleImageKey(keyCode);
            }

        }
    }

    /**
     * Arrow keys scroll the image; either soft key leaves the image, closing the panel when it was
     * opened for the image alone and returning to the profile otherwise.
     */
    private void handleImageKey(int keyCode) {
        this.scrollImage(this.screen.getGameAction(keyCode));
        if (keyCode == Colors.getLeftKey() || keyCode == Colors.getRightKey()) {
            if (this.detailMode) {
                this.reset();
            } else {
                this.setState(1);
            }
        }

    }

    /**
     * Only the left soft key acts here; it cancels the download and leaves as handleImageKey does.
     */
    private void handleLoadingKey(int keyCode) {
        if (keyCode == Colors.getLeftKey()) {
            this.cancelImageRequest();
        }

    }

    private void handleBasicKey(int keyCode) {
        if (keyCode == Colors.getLeftKey() || keyCode == Colors.getRightKey()) {
            this.reset();
        }

    }

    /**
     * The select key opens the menu and either soft key closes the panel; arrow scrolling is then
     * checked only when the text overflows the content area.
     */
    private void handleDetailKey(int keyCode) {
        if (keyCode == Colors.getSelectKey()) {
            this.buildMenu();
        } else if (keyCode == Colors.getLeftKey() || keyCode == Colors.getRightKey()) {
            this.reset();
        }

        int action = this.screen.getGameAction(keyCode);
        if (this.infoPrimary.lineHeight * this.infoPrimary.totalLines + this.infoSecondary.lineHeight * this.infoSecondary.totalLines + HEADER_COOLDOWN + ITEM_HEIGHT > this.contentArea.height) {
            if (action == Canvas.UP) {
                // scrollY 0 is the top, so UP stops there.
                if (this.scrollY >= 0) {
                    return;
                }

                this.scrollY += this.lineHeight;
            } else if (action == Canvas.DOWN) {
                // Stop scrolling down once the last text line is inside the content area.
                ClipState last = this.createScrollArea(this.contentArea.x, this.contentArea.y + this.scrollY + HEADER_COOLDOWN + STEP / 2);
                if (this.contentArea.contains(last)) {
                    return;
                }

                this.scrollY -= this.lineHeight;
            }

        }
    }

    /**
     * Builds a one-line rectangle whose top is the last text line: with y 50, 17 lines of 14 px
     * and ITEM_HEIGHT 20, it starts at 50 + 238 + 20 - 14 = 294 and is 14 pixels high.
     */
    private ClipState createScrollArea(int x, int y) {
        return new ClipState(x, y + this.infoPrimary.lineHeight * (this.infoPrimary.totalLines + this.infoSecondary.totalLines) + ITEM_HEIGHT - this.infoPrimary.lineHeight, this.contentArea.width, this.infoPrimary.lineHeight);
    }

    /**
     * Applies a new remark only when the given peer equals the bound contact and the panel is
     * active; the stored profile is changed in place and the text blocks are rebuilt.
     */
    public final void updateRemark(ChatThread peer, String remark) {
        if (this.contact != null && this.active) {
            if (!peer.equals(this.contact)) {
                return;
            }

            // Without a fetched profile there is nothing to update.
            if (this.messageInfo == null) {
                return;
            }

            this.messageInfo.remark = remark;
            this.rebuildInfoViews();
            // As in onDataUpdated, states 2 and 3 are left alone, and state 0 becomes 1.
            if (this.viewState == 1 || this.viewState == 0) {
                this.setState(1);
            }
        }
    }

    /**
     * Menu command handler for ids 500 to 504 as set up in buildMenu; ids with no case are
     * ignored.
     */
    public final void onCommand(int id) {
        switch (id) {
            case 500:
                this.host.forwardPanel.showContactInfo(this.contact);
                break;
            case 501:
                // Unlike showContactImage this leaves detailMode false, so leaving the image
                // returns to state 1.
                if (this.image == null) {
                    this.setState(2);
                    this.requestImage();
                } else {
                    this.imageX = (this.contentArea.width - this.image.getWidth()) / 2;
                    this.imageY = (this.contentArea.height - this.image.getHeight()) / 2;
                    this.setState(3);
                }
                break;
            case 503:
                // The routing status call's result is not used; the status form is then opened for
                // the contact's getTimestamp value.
                AppCore.getRoutingStatus(this.contact);
                this.host.statusPanel.showStatusForm(this.contact.getTimestamp());
                break;
            case 504:
                this.reset();
        }

    }

    /**
     * Decodes the body of the current request; a non-matching request, or a body that fails to
     * decode, leaves no image, and the null image makes state 3 draw the bubble.
     */
    public final void onData(HttpRequest request, byte[] data) {
        if (this.pendingRequest == null) {
            return;
        }

        if (this.pendingRequest.equals(request)) {
            if (this.loadingRequestId == request.getId()) {
                this.loadingRequestId = -1;

                try {
                    this.image = Image.createImage(data, 0, data.length);
                    this.imageX = (this.contentArea.width - this.image.getWidth()) / 2;
                    this.imageY = (this.contentArea.height - this.image.getHeight()) / 2;
                } catch (Exception ex) {
                    this.image = null;
                    this.imageX = 0;
                    this.imageY = 0;
                }

                // All download fields are cleared so the next request starts from zero and later
                // callbacks for this request are ignored.
                this.totalBytes = 0L;
                this.downloadedBytes = 0L;
                this.downloadPercent = 0;
                this.pendingRequest = null;
                this.requestId = -1;
                this.loadingRequestId = -1;
                this.setState(3);
            }
        }
    }

    /**
     * Counters and the pending request are cleared for any matching failure, but the switch to
     * state 3 happens only when the failed request is the one being loaded.
     */
    public final void onFailed(HttpRequest request) {
        if (this.pendingRequest == null) {
            return;
        }

        if (this.pendingRequest.equals(request)) {
            this.totalBytes = 0L;
            this.downloadedBytes = 0L;
            this.downloadPercent = 0;
            this.pendingRequest = null;
            this.requestId = -1;
            if (this.loadingRequestId == request.getId()) {
                this.loadingRequestId = -1;
                this.setState(3);
            }
        }
    }

    /**
     * Maps each request state code to a fixed percentage (1 to 50, 2 to 70, 3 to 90, 4 to 95);
     * state 2 also records the total size that updateDownloadProgress divides by.
     */
    public final void onStateChanged(HttpRequest request, int state) {
        if (this.pendingRequest == null) {
            return;
        }

        if (this.pendingRequest.equals(request)) {
            switch (state) {
                case 1:
                    this.downloadPercent = 50;
                    break;
                case 2:
                    this.downloadPercent = 70;
                    this.totalBytes = request.getTotal();
                    break;
                case 3:
                    this.downloadPercent = 90;
                    break;
                case 4:
                    this.downloadPercent = 95;
            }

        }
    }

    /**
     * The URL is the configured base URL followed by the contact's getTimestamp value and a fixed
     * suffix.
     */
    private void requestImage() {
        String url = Settings.getBaseUrl() + this.contact.getTimestamp() + "/10/00/";
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        this.pendingRequest = new HttpRequest(url, null, this, true);
        this.requestId = this.host.dataCache.addRequest(this.pendingRequest);
        // The copy lets onData recognise the reply as the image being loaded.
        this.loadingRequestId = this.requestId;
        // When the cache refuses the request, the panel goes straight to state 3, which then shows
        // the bubble since there is no image.
        if (this.requestId == -1) {
            this.setState(3);
        }

    }

    /**
     * The cache is told to cancel only if a request id is held; the panel is left in either case,
     * closing when opened for the image alone and returning to state 1 otherwise.
     */
    private void cancelImageRequest() {
        if (this.requestId != -1) {
            this.host.dataCache.cancelRequest(this.requestId);
            this.requestId = -1;
            this.loadingRequestId = -1;
            this.pendingRequest = null;
        }

        if (this.detailMode) {
            this.reset();
        } else {
            this.setState(1);
        }

    }

    // While the body is downloading, progress moves between 70% and 90%.
    private void updateDownloadProgress() {
        // Does nothing until a total size is known, so the fixed percentages from onStateChanged
        // stay on screen until then.
        if (this.pendingRequest != null) {
            if (this.pendingRequest.getTotal() <= 0L) {
                return;
            }

            this.downloadedBytes = this.pendingRequest.getDownloaded();
            this.totalBytes = this.pendingRequest.getTotal();
            if (this.downloadedBytes > 0L && this.downloadedBytes < this.pendingRequest.getTotal()) {
                // For example, 500 of 2000 bytes gives 70 + 500 * 20 / 2000 = 75; a complete or
                // empty download leaves the previous percent in place.
                this.downloadPercent = (int) (70L + this.downloadedBytes * 20L / this.totalBytes);
            }
        }

    }
}
