/*
 * Shows a form item as a button with an icon and two text rows. The constructor uses the kind
 * number to choose the text, the default command and a layout that is mirrored for right-to-left
 * (Arabic style). paint draws the item from that state. traverse and commandAction turn key
 * presses and command selection into numbered events queued on the controller. Kinds 3 and 4 also
 * take over left and right key presses while the item has focus.
 */
package com.nokia.mid.appl.emcl4.gui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

import com.nokia.mid.appl.emcl4.AlertController;
import com.nokia.mid.appl.emcl4.AppController;
import com.nokia.mid.appl.emcl4.AppUtils;
import com.nokia.mid.appl.emcl4.Messages;
import com.nokia.mid.appl.emcl4.data.SettingsStore;

/** used for the buttons on first screen */
public final class ImageButtonItem extends BaseItem
        implements ItemCommandListener
{
    /** text rows on button */
    private String[] lines;

    /** fonts to use for text rows */
    private Font[] fonts =
    {
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL) };

    /** Button kind */
    private int kind;

    /** anchor point for the text */
    private int anchor;

    /** anchor point for the subtext ( count ) */
    private int subAnchor;

    /** text start */
    private int textX;

    /** subtext start. */
    private int subTextX;

    /** image start */
    private int imageX;

    /** Backend object to use */
    private AppController controller;

    /** command to handle */
    private Command actionCommand;

    /** ctor */
    public ImageButtonItem(AppController control, AlertController nav,
            Form form, int label, int count)
    {
        super(nav, form);

        kind = label;
        controller = control;

        // The Arabic layout keeps a 48-pixel icon column on the left, puts the main text
        // left-anchored at x=50 and right-anchors the count 2 pixels from the right edge. The
        // other branch mirrors this. With a minimum content width of 176, textX becomes
        // 176-48-2=126 (right-anchored) and the count starts at x=2.
        if (SettingsStore.isArabicStyle())
        {
            textX = 50;
            subTextX = getMinContentWidth() - 2;
            anchor = Graphics.TOP | Graphics.LEFT;
            subAnchor = Graphics.TOP | Graphics.RIGHT;
        }
        else
        {
            textX = getMinContentWidth() - 48 - 2;
            subTextX = 2;
            anchor = Graphics.TOP | Graphics.RIGHT;
            subAnchor = Graphics.TOP | Graphics.LEFT;
        }

        // Kinds 1 and 2 show a count row built from message 101. Kinds 3 and 4 leave the second
        // row empty. Any other kind leaves lines and actionCommand null, so paint draws no text
        // and no real command is registered.
        switch (kind)
        {
            case 1:
                lines =
                        new String[]
                        {
                                Messages.getMessage(106),
                                Messages.getMessage(101,
                                        new String[]
                                        { String.valueOf(count) }) };
                actionCommand =
                        new Command(Messages.getMessage(144),
                                Command.OK, 0);

                break;
            case 2:
                lines =
                        new String[]
                        {
                                Messages.getMessage(100),
                                Messages.getMessage(101,
                                        new String[]
                                        { String.valueOf(count) }) };
                actionCommand =
                        new Command(Messages.getMessage(143),
                                Command.OK, 0);
                break;
            case 3:
                lines =
                        new String[]
                        {
                                Messages.getMessage(106),
                                "" };
                actionCommand =
                        new Command(Messages.getMessage(144),
                                Command.OK, 0);
                break;

            case 4:
                lines =
                        new String[]
                        {
                                Messages.getMessage(100),
                                "" };
                actionCommand =
                        new Command(Messages.getMessage(143),
                                Command.OK, 0);

                break;
            default:
                break;
        }

        // Registering this item as its own listener sends the default command to commandAction
        // below.
        setDefaultCommand(actionCommand);
        setItemCommandListener(this);
    }

    /** pass the traverse call to backend */
    protected final boolean traverse(int d, int vW, int vH, int[] visRec)
    {
        boolean retval = false;

        // Only a focused kind 3 or 4 button consumes horizontal keys. In Arabic style the events
        // for left and right are swapped, so each direction keeps its meaning on a mirrored
        // screen.
        if (focused)
        {
            if (kind == 4
                    || kind == 3)
            {
                if (d == Canvas.LEFT)
                {
                    if (SettingsStore.isArabicStyle())
                    {
                        controller.enqueue(21, null);
                    }
                    else
                    {
                        controller.enqueue(20, null);
                    }
                    retval = true;
                }
                else if (d == Canvas.RIGHT)
                {
                    if (SettingsStore.isArabicStyle())
                    {
                        controller.enqueue(20, null);
                    }
                    else
                    {
                        controller.enqueue(21, null);
                    }
                    retval = true;
                }
            }
        }
        // Any key not consumed here, including up/down and every key for kinds 1 and 2, goes to
        // the base item's traversal.
        return retval ? retval : super.traverse(d, vW, vH, visRec);
    }

    /** draw text and icon on button */
    public final void paint(Graphics g, int w, int h)
    {
        super.paint(g, w, h);

        Image image = null;
        // The icon is fetched on every paint. Kinds 3 and 4 swap images 31 and 32 in Arabic style,
        // the same way traverse swaps events 20 and 21.
        switch (kind)
        {
            case 1:
                image = AppUtils.getImage(21, -1);
                break;
            case 2:
                image = AppUtils.getImage(20, -1);
                break;
            case 3:
                image =
                        SettingsStore.isArabicStyle() ? AppUtils
                                .getImage(32, -1)
                                : AppUtils.getImage(31,
                                        -1);
                break;
            case 4:
                image =
                        SettingsStore.isArabicStyle() ? AppUtils
                                .getImage(31, -1)
                                : AppUtils.getImage(32,
                                        -1);

                break;
            default:
                break;
        }

        if (image != null)
        {
            // The icon is centred inside the 48-pixel column, using the same anchor as the text.
            // For an icon 32 pixels wide the margin is (48-32)>>1=8. In Arabic style it is
            // left-anchored at x=8; otherwise it is right-anchored at minWidth-8. Vertically it is
            // centred on the minimum height.
            imageX =
                    SettingsStore.isArabicStyle() ? ((48 - image.getWidth()) >> 1)
                            : getMinContentWidth()
                                    - ((48 - image.getWidth()) >> 1);
            // center the image
            g.drawImage(image, imageX, (getMinimumHeight() - image.getHeight()) >> 1,
                    anchor);
        }

        if (lines != null)
        {
            int yy = 0;

            // The first row uses the medium font at the top. The second row uses the small font
            // directly below it, with its own x position and anchor.
            g.setFont(fonts[0]);
            g.drawString(lines[0], textX, yy, anchor);
            yy += fonts[0].getHeight();

            g.setFont(fonts[1]);
            g.drawString(lines[1], subTextX, yy, subAnchor);

            for (int i = 2; i < lines.length; i++) // assume rest are to be
                                                    // aligned like lines[0]
            {
                g.setFont(fonts[i]);
                g.drawString(lines[i], textX, yy, anchor);
                yy += fonts[i].getHeight();
            }
        }
    }

    /** command listener triggers backend actions */
    public final void commandAction(Command c, Item i)
    {
        // Only this item's own action command is handled. Kinds 2 and 1 queue events 6 and 7.
        // Kinds 4 and 3 queue the same events 20 and 21 that their left/right keys produce in the
        // non-Arabic layout.
        if (i == this)
        {
            if (c == actionCommand)
            {
                if (kind == 2)
                {
                    controller.enqueue(6, null);
                }
                else if (kind == 1)
                {
                    controller.enqueue(7, null);
                }
                else if (kind == 4)
                {
                    controller.enqueue(20, null);
                }
                else if (kind == 3)
                {
                    controller.enqueue(21, null);
                }
            }
        }
    }
}
