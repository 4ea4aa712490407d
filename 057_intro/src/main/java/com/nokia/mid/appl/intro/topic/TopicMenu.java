/*
 * Shows an implicit List of five topic titles. When one is chosen, it builds that topic's
 * TopicPage array and pushes a new TopicCanvas onto the DisplayStack to page through it. A
 * Hashtable maps each list index to the topic's string id, which is also the title resource and
 * the switch key in commandAction. Back pops the menu and resumes the Suspendable given to the
 * constructor. Each builder fixes page order, background and overlay images, text ids and optional
 * pointer positions, which shift slightly when FeatureSetup reports isWimbledon.
 */
package com.nokia.mid.appl.intro.topic;

import com.nokia.mid.appl.intro.DisplayStack;
import com.nokia.mid.appl.intro.Suspendable;
import com.nokia.mid.appl.intro.Strings;
import com.nokia.mid.appl.intro.util.FeatureSetup;
import com.nokia.mid.appl.intro.util.ResourceUtils;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

public class TopicMenu extends List implements CommandListener {
    private final Suspendable suspendable;
    private Hashtable indexToTopic = new Hashtable();

    /**
     * Both commands have empty labels. selectCommand is registered as the list's select command,
     * so choosing an item reaches commandAction with it.
     */
    private final static Command selectCommand = new Command("", Command.ITEM, 0);
    private final static Command backCommand = new Command("", Command.BACK, 0);

    public TopicMenu(Suspendable suspendable) {
        super(Strings.getString(31), List.IMPLICIT);

        this.suspendable = suspendable;
        // Append order sets list indices 0..4. Each id must also appear as a case in
        // commandAction, or selecting it falls to the default branch.
        appendEntry(22);
        appendEntry(1);
        appendEntry(9);
        appendEntry(14);
        appendEntry(19);


        addCommand(backCommand);
        setSelectCommand(selectCommand);

        setCommandListener(this);
    }

    /**
     * Appends new list item. Stores mapping between list item index and topic
     * id.
     *
     * @param topicId text resource id of the topic title
     */
    private void appendEntry(int topicId) {
        // append returns the new item's index, which becomes the key for looking the topic up on
        // selection.
        int index = append(Strings.getString(topicId), null);
        indexToTopic.put(new Integer(index), new Integer(topicId));
    }

    public void commandAction(Command c, Displayable d) {

        if (c == backCommand) {
            DisplayStack.getInstance().popScreen();
            this.suspendable.resume();
        } else if (c == selectCommand) {
            // getSelectedIndex returns -1 when nothing is selected. That index has no mapping, so
            // the null check below logs and returns.
            int selectedIndex = getSelectedIndex();
            Integer topicInteger = (Integer) indexToTopic.get(new Integer(selectedIndex));

            if (topicInteger == null) {
                System.out.println("TopicMenu: Illegal selected menu entry " + selectedIndex);
                return;
            }
            int topicId = topicInteger.intValue();

            TopicPage[] topic = null;
            switch (topicId) {
            case 22:
                topic = buildStandbyTopics();
                break;
            case 1:
                topic = buildBluetoothTopics();
                break;
            case 9:
                topic = buildCalendarTopics();
                break;
            case 14:
                topic = buildCameraTopics();
                break;
            case 19:
                topic = buildMemoryCardTopics();
                break;

            // Not reached with the current map, since every stored id has a case; topic stays null
            // and nothing is pushed.
            default:
                System.out.println("TopicMenu: Illegal value " + selectedIndex + " for selected menu item.");
                break;
            }

            if (topic != null) {
                // A fresh canvas and fresh pages are built on every selection. The canvas
                // constructor shows the first page and starts its repaint thread.
                TopicCanvas tc = new TopicCanvas(topic);
                DisplayStack.getInstance().pushScreen(tc);
            }

        }
    }


    private TopicPage[] buildStandbyTopics() {
        TopicPage[] topicPages = new TopicPage[8];

        // There is one sprite per direction, each shared by several pages. TopicPage sets the
        // position on every paint, and the canvas shows only one page at a time, so the sharing
        // holds.
        Sprite pointerRight = new Sprite(ResourceUtils.loadImage("/topics/pointer_vertical.png"));
        Sprite pointerLeft = new Sprite(ResourceUtils.loadImage("/topics/pointer_vertical.png"));
        // The right pointer combines a horizontal mirror with a 270-degree turn, while the left
        // one uses the 90-degree form, so the two point in opposite directions.
        pointerRight.setTransform(Sprite.TRANS_MIRROR_ROT270); // Horizontally mirrored image, rotated 270 degrees clockwise
        pointerLeft.setTransform(Sprite.TRANS_MIRROR_ROT90);
        // Both variants use the same image and texts 23..30; only the right pointer's x differs,
        // 185 versus 190. Its y steps 60, 91, 111, 131 over pages 1 to 4, and the last three pages
        // point left at (30, 146).
        if (FeatureSetup.getInstance().isWimbledon()){
            topicPages[0] = new TopicPage("/topics/standby/5.png", 23);
            topicPages[1] = new TopicPage("/topics/standby/5.png", 24, pointerRight, 185, 60);
            topicPages[2] = new TopicPage("/topics/standby/5.png", 25, pointerRight, 185, 91);
            topicPages[3] = new TopicPage("/topics/standby/5.png", 26, pointerRight, 185, 111);
            topicPages[4] = new TopicPage("/topics/standby/5.png", 27, pointerRight, 185, 131);
            topicPages[5] = new TopicPage("/topics/standby/5.png", 28, pointerLeft, 30, 146);
            topicPages[6] = new TopicPage("/topics/standby/5.png", 29, pointerLeft, 30, 146);
            topicPages[7] = new TopicPage("/topics/standby/5.png", 30, pointerLeft, 30, 146);
        } else{
            topicPages[0] = new TopicPage("/topics/standby/5.png", 23);
            topicPages[1] = new TopicPage("/topics/standby/5.png", 24, pointerRight, 190, 60);
            topicPages[2] = new TopicPage("/topics/standby/5.png", 25, pointerRight, 190, 91);
            topicPages[3] = new TopicPage("/topics/standby/5.png", 26, pointerRight, 190, 111);
            topicPages[4] = new TopicPage("/topics/standby/5.png", 27, pointerRight, 190, 131);
            topicPages[5] = new TopicPage("/topics/standby/5.png", 28, pointerLeft, 30, 146);
            topicPages[6] = new TopicPage("/topics/standby/5.png", 29, pointerLeft, 30, 146);
            topicPages[7] = new TopicPage("/topics/standby/5.png", 30, pointerLeft, 30, 146);
        }


        return topicPages;
    }

    private TopicPage[] buildBluetoothTopics() {
        TopicPage[] bluetoothTopicPages = new TopicPage[7];

        // Every page shares one background. Overlays are drawn in array order, so later paths
        // cover earlier ones; text ids run 2..8.
        bluetoothTopicPages[0] = new TopicPage("/topics/bluetooth/1.png", 2);
        bluetoothTopicPages[1] = new TopicPage("/topics/bluetooth/1.png", "/topics/bluetooth/2.png", 3);
        bluetoothTopicPages[2] = new TopicPage("/topics/bluetooth/1.png", new String[] { "/topics/bluetooth/2.png", "/topics/bluetooth/3.png" }, 4);
        bluetoothTopicPages[3] = new TopicPage("/topics/bluetooth/1.png", new String[] { "/topics/bluetooth/2.png", "/topics/bluetooth/3.png" }, 5);
        bluetoothTopicPages[4] = new TopicPage("/topics/bluetooth/1.png", new String[] { "/topics/bluetooth/2.png", "/topics/bluetooth/4.png" }, 6);
        bluetoothTopicPages[5] = new TopicPage("/topics/bluetooth/1.png", new String[] { "/topics/bluetooth/2.png", "/topics/bluetooth/5.png" }, 7);
        bluetoothTopicPages[6] = new TopicPage("/topics/bluetooth/1.png", new String[] { "/topics/bluetooth/2.png", "/topics/bluetooth/5.png", "/topics/bluetooth/6.png" }, 8);

        return bluetoothTopicPages;
    }

    private TopicPage[] buildCalendarTopics() {
        TopicPage[] calendarTopicPages = new TopicPage[4];

        // Text ids 10..13; the last two pages reuse the third image.
        calendarTopicPages[0] = new TopicPage("/topics/calendar/1.png", 10);
        calendarTopicPages[1] = new TopicPage("/topics/calendar/2.png", 11);
        calendarTopicPages[2] = new TopicPage("/topics/calendar/3.png", 12);
        calendarTopicPages[3] = new TopicPage("/topics/calendar/3.png", 13);

        return calendarTopicPages;
    }

    private TopicPage[] buildCameraTopics() {
        TopicPage[] cameraTopicPages = new TopicPage[4];

        Sprite pointerLeft = new Sprite(ResourceUtils.loadImage("/topics/pointer_vertical.png"));
        // One pointer sprite serves both middle pages, moving from x 30 to x 190. The isWimbledon
        // variant sits 5 pixels lower.
        pointerLeft.setTransform(Sprite.TRANS_MIRROR_ROT180);  //Mirrored image rotated 180 degrees, i.e. vertically flipped

        cameraTopicPages[0] = new TopicPage("/topics/camera/1.png", 15);
        if(FeatureSetup.getInstance().isWimbledon()) {
            cameraTopicPages[1] = new TopicPage("/topics/camera/1.png", 16, pointerLeft, 30, 10);
            cameraTopicPages[2] = new TopicPage("/topics/camera/1.png", 17, pointerLeft, 190, 10);
        }else{
            cameraTopicPages[1] = new TopicPage("/topics/camera/1.png", 16, pointerLeft, 30, 5);
            cameraTopicPages[2] = new TopicPage("/topics/camera/1.png", 17, pointerLeft, 190, 5);
        }
        
        cameraTopicPages[3] = new TopicPage("/topics/camera/6.png", 18);

        return cameraTopicPages;
    }

    private TopicPage[] buildMemoryCardTopics() {
        TopicPage[] memoryCardTopicPages = new TopicPage[2];

        // Text ids 20 and 21 over two separate images.
        memoryCardTopicPages[0] = new TopicPage("/topics/minisd/1.png", 20);
        memoryCardTopicPages[1] = new TopicPage("/topics/minisd/2.png", 21);

        return memoryCardTopicPages;
    }
}
