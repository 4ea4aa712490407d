package com.nokia.mid.appl.converter;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * This is the main screen where the fun starts.
 */
public class ConverterScreen extends Canvas implements CommandListener {

    public static final Command exitCommand = new Command(Resources.getString(36), Command.STOP, 1);
    public static final Command clearCommand = new Command(Resources.getString(18), Command.STOP, 1);
    public static final Command resetCommand = new Command(Resources.getString(19), Command.STOP, 2);
    public static final Command toggleModeCommand = new Command(Resources.getString(102), Command.STOP, 3);
    public static final Command infoCommand = new Command(Resources.getString(98), Command.SCREEN, 1);
    public static final Command okCommand = new Command(Resources.getString(31), Command.SCREEN, 1);
    public static final Command backCommand = new Command(Resources.getString(8), Command.BACK, 1);
    public static final Command helpCommand = new Command(Resources.getString(24), Command.EXIT, 1);
    public static final Command creditsCommand = new Command(Resources.getString(62), Command.EXIT, 2);
    public static final Command negateCommand = new Command(Resources.getString(13), Command.EXIT, 3);
    public static final Command cancelCommand = new Command(Resources.getString(6), Command.EXIT, 4);
    public static final Command settingsCommand = new Command(Resources.getString(32), Command.EXIT, 5);
    public static final Command closeCommand = new Command(Resources.getString(88), Command.EXIT, 6);
    public static final Command menuCommand = new Command(Resources.getString(94), Command.EXIT, 7);
    public static final String decimalSeparator = Resources.getString(30);
    private static Command lastCommand = null;
    private static ConverterScreen instance = null;
    private boolean cursorVisible = false;
    private String input = "";
    private String result = "";
    private String topLine = null;
    private String bottomLine = null;
    public int mode = 1;
    private long lastActionTime = 0;
    private Timer holdTimer = null;

    public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private int topY = 8;
    private int inputY = topY + largeFont.getHeight() + 1;
    private int bottomY = inputY + smallFont.getHeight() + 4;
    private int resultY = bottomY + largeFont.getHeight() + 1;
    public static int textAnchor = Graphics.TOP | Graphics.LEFT;
    public static int imageAnchor = Graphics.VCENTER | Graphics.HCENTER;
    private byte inputState = 0;
    public ConversionRecord record = null;

    /**
     * Constructor
     */
    public ConverterScreen() {
        
        // Retrieve the active record
        record = RecordStorage.getInstance().getActive();
         
        // Add commands to the screen
        addCommand(ConverterScreen.resetCommand);
        addCommand(ConverterScreen.toggleModeCommand);
        addCommand(ConverterScreen.infoCommand);
        addCommand(ConverterScreen.helpCommand);
        addCommand(ConverterScreen.creditsCommand);
        addCommand(ConverterScreen.negateCommand);
        addCommand(ConverterScreen.exitCommand);
        
        // Set the command listener to this class
        setCommandListener(this);
        
        // Start the blink timer
        final Timer timer = new Timer();
        timer.schedule(new CursorBlinkTask(this), 0, 500);
        
    }

    /**
     * Returns an instance of ConverterScreen. If no active instance exists, a
     * new ConverterScreen object is created and returned.
     * @return ConverterScreen object
     */
    public static ConverterScreen getInstance() {
        if (instance == null) {
            instance = new ConverterScreen();
        }
        return instance;
    }

    /**
     * Handle showNotify
     */
    public void showNotify() {
        
        // Set the labels
        if (mode == 1) {
            topLine = Resources.getString(23, new String[]{truncateLabel(record.getThirdName())});
            bottomLine = Resources.getString(23, new String[]{truncateLabel(record.getSecondName())});
        } else {
            topLine = Resources.getString(23, new String[]{truncateLabel(record.getSecondName())});
            bottomLine = Resources.getString(23, new String[]{truncateLabel(record.getThirdName())});
        }
        
        // Repaint the screen
        repaint();
        
    }

    /**
     * Command listener
     */
    public void commandAction(final Command command, final Displayable display) {

        // Set the last command
        lastCommand = command;

        // Info
        if (command == ConverterScreen.infoCommand) {
            final CategoryMenu categoryMenu = new CategoryMenu();
            Lifecycle.display.setCurrent(categoryMenu);
        }

        // Credits
        if (command == ConverterScreen.creditsCommand) {
            final Form credits = new Form(Resources.getString(62, null));
            credits.addCommand(backCommand);
            credits.append(Resources.getString(2, null));
            credits.setCommandListener(this);
            Lifecycle.display.setCurrent(credits);
        }

        // Exit
        if (command == ConverterScreen.exitCommand) {
            if (System.currentTimeMillis() - lastActionTime > 500) {
                final Lifecycle lifecycle = Lifecycle.getInstance();
                lifecycle.destroyApp(false);
            }
        }

        // Clear
        if (command == ConverterScreen.clearCommand) {
            this.handleKey(8);
            lastActionTime = System.currentTimeMillis();
        }

        // Reset
        if (command == ConverterScreen.resetCommand) {
            this.reset();
        }

        // Toggle Mode
        if (command == ConverterScreen.toggleModeCommand) {
            this.toggleMode();
        }

        // Negative
        if (command == ConverterScreen.negateCommand) {
            this.handleKey(Canvas.KEY_STAR);
        }

        // Help
        if (command == ConverterScreen.helpCommand) {
            Lifecycle.display.setCurrent(new CategoryMenu());
        }

        // Back
        if (command == ConverterScreen.backCommand) {
            Lifecycle.display.setCurrent(this);
        }
        
        // Garbage collect
        System.gc();
        
    }

    /**
     * Returns boolean indicating if the provided command was the last command to be executed by the CommandListener
     */
    public static boolean isLastCommand(final Command command) {
        if (command == lastCommand) {
            return true;
        }
        return false;
    }

    /**
     * Handle keyReleased
     */
    public void keyReleased(final int keyCode) {
        if (keyCode == Canvas.KEY_NUM0 && holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
            this.handleKey(keyCode);
        }
    }

    /**
     * Handle keyPressed
     */
    public void keyPressed(final int keyCode) {

        final int gameAction = this.getGameAction(keyCode);

        // '.' and ',' act as the decimal separator key
        final int fakeKeyCode;
        if (keyCode == 46 || keyCode == 44) {
            fakeKeyCode = Canvas.KEY_POUND;
        } else {
            fakeKeyCode = keyCode;
        }

        if (fakeKeyCode == Canvas.KEY_NUM0) {
            if (holdTimer == null) {
                holdTimer = new Timer();
                holdTimer.schedule(new KeyHoldTask(this), 1500);
            }
        } else if (gameAction == Canvas.UP && fakeKeyCode != Canvas.KEY_NUM2 ||
                gameAction == Canvas.DOWN && fakeKeyCode != Canvas.KEY_NUM8) {
            this.toggleMode();
        } else {
            this.handleKey(fakeKeyCode);
        }

    }

    /**
     * Paint the interface
     */
    public void paint(Graphics gc) {
        
        if (mode == 1) {
            if (normalize(input).length() > 15) {
                result = Resources.getString(87);
            } else if (input.length() > 0) {
                result = normalize(input);
            }
        } else {
            if (convert(input).length() > 15) {
                result = Resources.getString(87);
            } else if (input.length() > 0) {
                result = convert(input);
            }
        }

        // clear area
        gc.setColor(0xFFFFFF);
        gc.fillRect(0, 0, this.getWidth(), this.getHeight());

        // draw top line
        gc.setColor(0x000000);
        gc.setFont(largeFont);
        if (Resources.locale.startsWith("he-IL") || Resources.locale.startsWith("ar")) {
            gc.drawString(topLine, this.getWidth() - largeFont.stringWidth(topLine), topY, textAnchor);
            gc.drawString(bottomLine, this.getWidth() - largeFont.stringWidth(bottomLine), bottomY, textAnchor);
        } else {
            gc.drawString(topLine, 0, topY, textAnchor);
            gc.drawString(bottomLine, 0, bottomY, textAnchor);
        }

        // draw input
        gc.setFont(smallFont);
        gc.drawString(input, 0, inputY, textAnchor);
        if (cursorVisible) {
            int cursorX = smallFont.stringWidth(input) - 1;
            if (cursorX > this.getWidth() || cursorX < 0) {
                cursorX = 0;
            }
            gc.drawLine(cursorX, inputY, cursorX, inputY + smallFont.getBaselinePosition() + 2);
        }

        // draw result
        gc.drawString(result, 0, resultY, textAnchor);
        
    }

    /**
     * Handle key events
     *
     * @param keyCode the code of the key being pressed
     */
    private void handleKey(final int keyCode) {

        switch (inputState) {
            case 0:
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    input = String.valueOf(keyCode - Canvas.KEY_NUM0);
                    this.removeCommand(exitCommand);
                    this.addCommand(clearCommand);
                    inputState = 2;
                }
                if (keyCode == Canvas.KEY_POUND) {
                    this.removeCommand(exitCommand);
                    this.addCommand(clearCommand);
                    input = "0" + decimalSeparator;
                    inputState = 3;
                }
                break;
            case 2:
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    if (input.length() > 12) {
                        input = input.substring(0, input.length() - 1);
                    }
                    input += String.valueOf(keyCode - Canvas.KEY_NUM0);
                }
                if (keyCode == Canvas.KEY_POUND && input.length() <= 12) {
                    input += decimalSeparator;
                    inputState = 3;
                }
                if (keyCode == Canvas.KEY_STAR) toggleSign();
                if (keyCode == 45 || keyCode == 43) applySign(keyCode);
                if (keyCode == 8) {
                    input = input.substring(0, input.length() - 1);
                    if (input.length() == 0 || input.startsWith("-") && input.length() == 1) {
                        reset();
                    }
                }
                break;
            case 3:
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    if (input.substring(input.indexOf(decimalSeparator)).length() > 4 || input.length() > 12) {
                        input = input.substring(0, input.length() - 1);
                    }
                    input += String.valueOf(keyCode - Canvas.KEY_NUM0);
                }
                if (keyCode == Canvas.KEY_STAR) toggleSign();
                if (keyCode == 45 || keyCode == 43) applySign(keyCode);
                if (keyCode == 8) {
                    input = input.substring(0, input.length() - 1);
                    if (input.indexOf(decimalSeparator) < 0) {
                        inputState = 2;
                    }
                }
                break;
        }

        this.repaint();

    }

    /**
     * Toggle the conversion mode
     */
    private void toggleMode() {
        if (mode == 1) {
            mode = 6;
            topLine = Resources.getString(23, new String[]{truncateLabel(record.getSecondName())});
            bottomLine = Resources.getString(23, new String[]{truncateLabel(record.getThirdName())});
        } else {
            mode = 1;
            topLine = Resources.getString(23, new String[]{truncateLabel(record.getThirdName())});
            bottomLine = Resources.getString(23, new String[]{truncateLabel(record.getSecondName())});
        }
        this.reset();
        this.repaint();
    }

    /**
     * Toggle the sign of the input
     */
    private void toggleSign() {
        if (input.startsWith("-")) {
            input = input.substring(1);
        } else {
            input = "-" + input;
        }
        this.repaint();
    }

    /**
     * Add or remove the sign of the input
     */
    private void applySign(int keyCode) {
        if (input.startsWith("-")) {
            if (keyCode == 43) input = input.substring(1);
        } else {
            if (keyCode == 45) input = "-" + input;
        }
        this.repaint();
    }

    /**
     * Reset the input and result fields
     */
    public void reset() {
        this.removeCommand(clearCommand);
        this.addCommand(exitCommand);
        input = "";
        result = "";
        inputState = 0;
        this.repaint();
        lastActionTime = System.currentTimeMillis();
    }

    /**
     * Convert the provided amount
     *
     * @param amount the provided user input
     * @return the result of the conversion
     */
    public String convert(String amount) {
        long _rate = record.rate;
        long _amount = parseScaled(amount);
        _amount = _amount - record.offset;
        return formatScaled(_rate > 0 ? _amount / _rate * 10000 + _amount % _rate * 10000 / _rate : 0);
    }

    /**
     * Normalise the provided amount
     *
     * @param amount the provided user input
     * @return the result of the conversion
     */
    public String normalize(String amount) {
        long _rate = record.rate;
        long _amount = parseScaled(amount);
        _amount = scale(_amount, _rate);
        _amount = _amount + record.offset;
        return formatScaled(_amount);
    }

    /**
     * Scale the provided value
     *
     * @param value the provided value
     * @param scalefactor the factor to scale the value with
     * @return the result of the scale operation
     */
    public long scale(long value, long scalefactor) {
        return value / 10000 * scalefactor + value % 10000 * scalefactor / 10000;
    }

    /**
     * Convert the provided decimal value to a scaled long
     *
     * @param value the value to convert
     * @return the converted value as a scaled long
     */
    public static long parseScaled(String value) {

        String integer = value.trim(); // The integer part
        String fraction = "0000"; // The fraction part

        // Decimal separator found
        if (integer.indexOf(decimalSeparator) > 0) {
            fraction = integer.substring(integer.indexOf(decimalSeparator) + 1);
            if (fraction.length() > 4) {
                fraction = fraction.substring(0, 4);
            }
            integer = integer.substring(0, integer.indexOf(decimalSeparator));
            while (fraction.length() < 4) {
                fraction += "0";
            }
        }

        try {
            return Long.parseLong(integer + fraction);
        } catch (NumberFormatException nfe) {
            return 0;
        }

    }

    /**
     * Truncate the provided label
     */
    public static String truncateLabel(String label) {
        
        label.trim();

        // Truncate the string by replacing all newline characters with ellipsis
        label = label.replace('\r', '\u2026');
        label = label.replace('\n', '\u2026');
        label = label.replace('\u0085', '\u2026');
        label = label.replace('\f', '\u2026');
        label = label.replace('\u000B', '\u2026');
        label = label.replace('\u2029', '\u2026');
        label = label.replace('\u2028', '\u2026');

        // Remove everything after the first ellipsis
        if (label.indexOf('\u2026') > -1) {
            label = label.substring(0, label.indexOf('\u2026') + 1);
        }

        return label.trim();

    }

    /**
     * Format the provided scaled long as a string
     *
     * @param value the provided scaled long value
     * @return the formatted scaled long
     */
    public static String formatScaled(long value) {
        long integer = value / 10000;
        long fraction = Math.abs(value - (integer * 10000));
        String result = String.valueOf(Math.abs(integer));
        if (fraction != 0) {
            String fs = String.valueOf(fraction);
            while (fs.length() < 4) {
                fs = "0" + fs;
            }
            result += decimalSeparator + fs;
        }
        if (value < 0) {
            result = "-" + result;
        }
        if (result.length() > 13) {
            return Resources.getString(87);
        }
        return result;
    }

}
