package com.nokia.mid.appl.cnv;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class ConverterCanvas extends Canvas implements CommandListener {

    public static final Command exitCommand = new Command(Messages.getString(37),
                                                          Command.STOP, 1);

    public static final Command enterCommand = new Command(Messages.getString(19),
                                                           Command.STOP, 1);

    public static final Command clearCommand = new Command(Messages.getString(20),
                                                           Command.STOP, 2);

    public static final Command swapCommand = new Command(Messages.getString(88),
                                                          Command.STOP, 3);

    public static final Command optionsCommand = new Command(Messages.getString(91),
                                                            Command.SCREEN, 1);

    public static final Command aboutCommand = new Command(Messages.getString(34),
                                                           Command.SCREEN, 1);

    public static final Command backCommand = new Command(Messages.getString(9),
                                                          Command.BACK, 1);

    public static final Command listCommand = new Command(Messages.getString(21),
                                                          Command.EXIT, 1);

    public static final Command infoCommand = new Command(Messages.getString(60),
                                                          Command.EXIT, 2);

    public static final Command convertCommand = new Command(Messages.getString(15),
                                                             Command.EXIT, 3);

    public static final Command resetCommand = new Command(Messages.getString(7),
                                                           Command.EXIT, 4);

    public static final Command historyCommand = new Command(Messages.getString(30),
                                                             Command.EXIT, 5);

    public static final Command sortCommand = new Command(Messages.getString(80),
                                                          Command.EXIT, 6);

    public static final Command exportCommand = new Command(Messages.getString(89),
                                                            Command.EXIT, 7);

    public static final char decimalSeparator = Messages.getString(3).charAt(0);

    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                               Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                                Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    static Command lastCommand = null;

    static ConverterCanvas instance = null;

    boolean showCursor = false;

    String input = "";

    String result = "";

    String topLine = null;

    String bottomLine = null;

    int mode = 1;

    Timer holdTimer = null;

    Timer clearTimer = null;

    byte state = 0;

    ConvRecord entry = null;

    DecimalNumber fromValue = null;

    DecimalNumber toValue = null;

    int topY, inputY, bottomY, resultY;

    public ConverterCanvas() {
        setEntry(RecordStorage.getInstance().getActive());
        addCommand(clearCommand);
        addCommand(swapCommand);
        addCommand(optionsCommand);
        addCommand(listCommand);
        addCommand(infoCommand);
        addCommand(convertCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        new Timer().schedule(new BlinkTask(this), 0, 500);
        int h = getHeight() - 2 * boldFont.getHeight()
                - 2 * plainFont.getHeight();
        int sep = divideRounded(h, 48);
        int gap = divideRounded(h, 12);
        topY = divideRounded(h, 6);
        inputY = topY + boldFont.getHeight() + sep;
        bottomY = inputY + plainFont.getHeight() + gap;
        resultY = bottomY + boldFont.getHeight() + sep;
        if (resultY + plainFont.getHeight() > getHeight()) {
            topY = 1;
            inputY = topY + boldFont.getHeight() + 1;
            bottomY = inputY + plainFont.getHeight() + 2;
            resultY = bottomY + boldFont.getHeight() + 1;
        }
    }

    int divideRounded(int a, int b) {
        return (a / b) + ((((a * 10) / b) % 10) + 5) / 10;
    }

    public static ConverterCanvas getInstance() {
        if (instance == null) {
            instance = new ConverterCanvas();
        }
        return instance;
    }

    public void setEntry(ConvRecord cr) {
        entry = cr;
        fromValue = new DecimalNumber(cr.value);
        toValue = new DecimalNumber(cr.unit);
    }

    public void showNotify() {
        if (mode == 1) {
            topLine = Messages.getFormatted(2,
                                            new String[] { sanitize(entry.getNote()) });
            bottomLine = Messages.getFormatted(2,
                                               new String[] { sanitize(entry.getSubtitle()) });
        } else {
            topLine = Messages.getFormatted(2,
                                            new String[] { sanitize(entry.getSubtitle()) });
            bottomLine = Messages.getFormatted(2,
                                               new String[] { sanitize(entry.getNote()) });
        }
        repaint();
    }

    public void commandAction(Command c, Displayable s) {
        lastCommand = c;
        if (c == optionsCommand) {
            MainMenu mm = new MainMenu();
            Lifecycle.display.setCurrent(mm);
        }
        if (c == infoCommand) {
            Form about = new Form(Messages.getFormatted(60, null));
            about.addCommand(backCommand);
            about.append(Messages.getFormatted(101, null));
            about.setCommandListener(this);
            Lifecycle.display.setCurrent(about);
        }
        if (c == exitCommand) {
            Lifecycle.getInstance().destroyApp(false);
        }
        if (c == enterCommand) {
            // key code 8 deletes the last character
            handleKey(8);
        }
        if (c == clearCommand) {
            clearInput(false);
        }
        if (c == swapCommand) {
            toggleMode();
        }
        if (c == convertCommand) {
            handleKey(KEY_STAR);
        }
        if (c == listCommand) {
            Lifecycle.display.setCurrent(new MainMenu());
        }
        if (c == backCommand) {
            Lifecycle.display.setCurrent(this);
        }
        System.gc();
    }

    public static boolean isLastCommand(Command c) {
        if (c == lastCommand) {
            return true;
        }
        return false;
    }

    public void keyReleased(int keyCode) {
        if (keyCode == KEY_NUM0 && holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
            handleKey(keyCode);
        }
    }

    public void keyPressed(int keyCode) {
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (IllegalArgumentException ex) {
        }
        if (keyCode == decimalSeparator || keyCode == ',') {
            keyCode = KEY_POUND;
        }
        if (keyCode == KEY_NUM0) {
            if (holdTimer == null) {
                holdTimer = new Timer();
                holdTimer.schedule(new LongPressTask(this), 1500);
            }
        } else if ((gameAction == UP && keyCode != KEY_NUM2) ||
                   (gameAction == DOWN && keyCode != KEY_NUM8)) {
            toggleMode();
        } else {
            handleKey(keyCode);
        }
    }

    public void paint(Graphics g) {
        if (mode == 1) {
            result = convertForward(input);
        } else {
            result = convertBackward(input);
        }

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(boldFont);

        if (Messages.locale.startsWith("he-IL") ||
            Messages.locale.startsWith("ar")) {
            // RTL text alignment for Hebrew and Arabic titles
            g.drawString(topLine,
                         getWidth() - boldFont.stringWidth(topLine),
                         topY, Graphics.TOP | Graphics.LEFT);
            g.drawString(bottomLine,
                         getWidth() - boldFont.stringWidth(bottomLine),
                         bottomY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(topLine, 0, topY, Graphics.TOP | Graphics.LEFT);
            g.drawString(bottomLine, 0, bottomY, Graphics.TOP | Graphics.LEFT);
        }
        g.setFont(plainFont);
        g.drawString(input, 0, inputY, Graphics.TOP | Graphics.LEFT);
        if (showCursor) {
            int cp = plainFont.stringWidth(input) - 1;
            if (cp > getWidth() || cp < 0) {
                cp = 0;
            }
            g.drawLine(cp, inputY, cp, inputY + plainFont.getHeight() - 2);
        }
        g.drawString(result, 0, resultY, Graphics.TOP | Graphics.LEFT);
    }

    private void handleKey(int keyCode) {
        switch (state) {
        case 0:
            if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
                input = String.valueOf(keyCode - KEY_NUM0);
                removeCommand(exitCommand);
                addCommand(enterCommand);
                state = 2;
                cancelTimer();
            }
            if (keyCode == KEY_NUM0 || keyCode == KEY_POUND) {
                removeCommand(exitCommand);
                addCommand(enterCommand);
                input = String.valueOf('0') + String.valueOf(decimalSeparator);
                state = 3;
                cancelTimer();
            }
            break;
        case 2:
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 &&
                input.length() < 13) {
                input += String.valueOf(keyCode - KEY_NUM0);
            }
            if (keyCode == KEY_POUND && input.length() <= 13) {
                input += String.valueOf(decimalSeparator);
                state = 3;
            }
            if (keyCode == KEY_STAR) {
                negate();
            }
            if (keyCode == KEY_NUM0 - 3 || keyCode == KEY_NUM0 - 5) {
                applySign(keyCode);
            }
            if (keyCode == 8) {
                input = input.substring(0, input.length() - 1);
                if (input.length() == 0 ||
                    input.length() == 1 && input.charAt(0) == '-') {
                    clearInput(true);
                }
            }
            break;
        case 3:
            if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 &&
                input.length() < 13) {
                input += String.valueOf(keyCode - KEY_NUM0);
            }
            if (keyCode == KEY_STAR) {
                negate();
            }
            if (keyCode == KEY_NUM0 - 3 || keyCode == KEY_NUM0 - 5) {
                applySign(keyCode);
            }
            if (keyCode == 8) {
                input = input.substring(0, input.length() - 1);
            }
            if (input.indexOf(decimalSeparator) < 0) {
                if (input.charAt(0) == '0' ||
                    input.charAt(0) == '-' && input.charAt(1) == '0') {
                    clearInput(true);
                } else {
                    state = 2;
                }
            }
            break;
        }
        repaint();
    }

    private void toggleMode() {
        if (mode == 1) {
            mode = 6;
            topLine = Messages.getFormatted(2,
                                            new String[] { sanitize(entry.getSubtitle()) });
            bottomLine = Messages.getFormatted(2,
                                               new String[] { sanitize(entry.getNote()) });
        } else {
            mode = 1;
            topLine = Messages.getFormatted(2,
                                            new String[] { sanitize(entry.getNote()) });
            bottomLine = Messages.getFormatted(2,
                                               new String[] { sanitize(entry.getSubtitle()) });
        }
        clearInput(false);
        repaint();
    }

    private void negate() {
        if (input.charAt(0) == '-') {
            input = input.substring(1);
        } else {
            input = "-" + input;
        }
        repaint();
    }

    private void applySign(int keyCode) {
        if (input.charAt(0) == '-') {
            if (keyCode == KEY_NUM0 - 5) {
                input = input.substring(1);
            }
        } else {
            if (keyCode == KEY_NUM0 - 3) {
                input = "-" + input;
            }
        }
        repaint();
    }

    public void clearInput(boolean delayed) {
        if (delayed) {
            if (clearTimer == null) {
                clearTimer = new Timer();
                clearTimer.schedule(new ResetTask(this), 1500);
            }
        } else {
            removeCommand(enterCommand);
            addCommand(exitCommand);
        }
        input = "";
        result = "";
        state = 0;
        repaint();
    }

    public String convertForward(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            DecimalNumber dn = new DecimalNumber(value);
            value = dn.multiply(fromValue).add(toValue).format(9);
        } catch (NumberFormatException ex) {
            value = "";
        }
        return value;
    }

    public String convertBackward(String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        try {
            DecimalNumber dn = new DecimalNumber(value);
            value = dn.subtract(toValue).divide(fromValue).format(9);
        } catch (NumberFormatException ex) {
            value = "";
        }
        return value;
    }

    public static String sanitize(String buffer) {
        buffer = buffer.trim();
        buffer = buffer.replace('\r', '\u2026');
        buffer = buffer.replace('\n', '\u2026');
        buffer = buffer.replace('\u0085', '\u2026');
        buffer = buffer.replace('\u000C', '\u2026');
        buffer = buffer.replace('\u000B', '\u2026');
        buffer = buffer.replace('\u2029', '\u2026');
        buffer = buffer.replace('\u2028', '\u2026');
        if (buffer.indexOf('\u2026') > -1) {
            buffer = buffer.substring(0, buffer.indexOf('\u2026') + 1);
        }
        return buffer.trim();
    }

    public void cancelTimer() {
        if (clearTimer != null) {
            clearTimer.cancel();
            clearTimer = null;
        }
    }

}
