/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.TextField (microemu-midp 2.0.4): the same
 * class, and setString(null) empties the field, as MIDP 2.0 specifies (MicroEmulator's throws a
 * NullPointerException).
 */
package javax.microedition.lcdui;

import org.microemu.device.DeviceFactory;
import org.microemu.device.InputMethod;
import org.microemu.device.InputMethodEvent;
import org.microemu.device.InputMethodListener;

public class TextField extends Item {

    public static final int ANY = 0, EMAILADDR = 1, NUMERIC = 2, PHONENUMBER = 3, URL = 4, DECIMAL = 5;
    public static final int PASSWORD = 0x10000, UNEDITABLE = 0x20000, SENSITIVE = 0x40000,
            NON_PREDICTIVE = 0x80000, INITIAL_CAPS_WORD = 0x100000, INITIAL_CAPS_SENTENCE = 0x200000;
    public static final int CONSTRAINT_MASK = 0xFFFF;

    StringComponent stringComponent;
    private String field;
    private int caret;
    private boolean caretVisible;
    private int maxSize;
    private int constraints;
    private InputMethodListener inputMethodListener = new InputMethodListener() {
        public void caretPositionChanged(InputMethodEvent event) {
            setCaretPosition(event.getCaret());
            setCaretVisible(true);
            repaint();
        }

        public void inputMethodTextChanged(InputMethodEvent event) {
            setCaretVisible(false);
            setString(event.getText(), event.getCaret());
            repaint();
            if (owner instanceof Form) {
                ((Form) owner).fireItemStateListener();
            }
        }

        public int getCaretPosition() {
            return TextField.this.getCaretPosition();
        }

        public String getText() {
            return getString();
        }

        public int getConstraints() {
            return TextField.this.getConstraints();
        }
    };

    public TextField(String label, String text, int maxSize, int constraints) {
        super(label);
        if (maxSize <= 0) {
            throw new IllegalArgumentException();
        }
        setConstraints(constraints);
        if (!InputMethod.validate(text, constraints)) {
            throw new IllegalArgumentException();
        }
        this.maxSize = maxSize;
        stringComponent = new StringComponent();
        setString(text != null ? text : "");
        stringComponent.setWidthDecreaser(8);
    }

    public String getString() {
        return field;
    }

    public void setString(String text) {
        setString(text, text == null ? 0 : text.length());
    }

    void setString(String text, int caret) {
        if (!InputMethod.validate(text, constraints)) {
            throw new IllegalArgumentException();
        }
        if (text == null) {
            field = "";
            stringComponent.setText("");
        } else {
            if (text.length() > maxSize) {
                throw new IllegalArgumentException();
            }
            field = text;
            if ((constraints & PASSWORD) == 0) {
                stringComponent.setText(text);
            } else {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < text.length(); i++) {
                    sb.append('*');
                }
                stringComponent.setText(sb.toString());
            }
        }
        setCaretPosition(caret);
        setCaretVisible(false);
        repaint();
    }

    public int getChars(char[] data) {
        if (data.length < field.length()) {
            throw new ArrayIndexOutOfBoundsException();
        }
        getString().getChars(0, field.length(), data, 0);
        return field.length();
    }

    public void setChars(char[] data, int offset, int length) {
        if (data == null) {
            setString("");
        } else {
            if (length > maxSize) {
                throw new IllegalArgumentException();
            }
            String text = new String(data, offset, length);
            if (!InputMethod.validate(text, constraints)) {
                throw new IllegalArgumentException();
            }
            setString(text);
        }
        repaint();
    }

    public void insert(String src, int position) {
        if (!InputMethod.validate(src, constraints)) {
            throw new IllegalArgumentException();
        }
        if (field.length() + src.length() > maxSize) {
            throw new IllegalArgumentException();
        }
        String text = "";
        if (position > 0) {
            text = getString().substring(0, position);
        }
        text = text + src;
        if (position < field.length()) {
            text = text + getString().substring(position + 1);
        }
        setString(text);
        repaint();
    }

    public void insert(char[] data, int offset, int length, int position) {
        if (offset + length > data.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        insert(new String(data, offset, length), position);
    }

    public void delete(int offset, int length) {
        if (offset + length > field.length()) {
            throw new StringIndexOutOfBoundsException();
        }
        String text = "";
        if (offset > 0) {
            text = getString().substring(0, offset);
        }
        if (offset + length < field.length()) {
            text = text + getString().substring(offset + length);
        }
        setString(text);
        repaint();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int setMaxSize(int maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException();
        }
        if (field.length() > maxSize) {
            setString(getString().substring(0, maxSize));
        }
        this.maxSize = maxSize;
        return maxSize;
    }

    public int size() {
        return field.length();
    }

    public int getCaretPosition() {
        return caret;
    }

    public void setConstraints(int constraints) {
        if ((constraints & CONSTRAINT_MASK) < ANY || (constraints & CONSTRAINT_MASK) > DECIMAL) {
            throw new IllegalArgumentException("constraints " + constraints + " is an illegal value");
        }
        this.constraints = constraints;
        if (!InputMethod.validate(field, constraints)) {
            setString("");
        }
    }

    public int getConstraints() {
        return constraints;
    }

    public void setInitialInputMode(String characterSubset) {
    }

    boolean isFocusable() {
        return true;
    }

    int getHeight() {
        return super.getHeight() + stringComponent.getHeight() + 8;
    }

    int paint(Graphics g) {
        super.paintContent(g);
        g.translate(0, super.getHeight());
        int color = g.getColor();
        if (!hasFocus()) {
            g.setGrayScale(127);
        }
        g.drawRect(1, 1, owner.getWidth() - 3, stringComponent.getHeight() + 4);
        if (!hasFocus()) {
            g.setColor(color);
        }
        g.translate(3, 3);
        paintContent(g);
        g.translate(-3, -3);
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    void paintContent(Graphics g) {
        stringComponent.paint(g);
        if (caretVisible) {
            int x = stringComponent.getCharPositionX(caret);
            int y = stringComponent.getCharPositionY(caret);
            g.drawLine(x, y, x, y + Font.getDefaultFont().getHeight());
        }
    }

    void setCaretPosition(int position) {
        caret = position;
    }

    void setCaretVisible(boolean state) {
        caretVisible = state;
    }

    int traverse(int gameKeyCode, int top, int bottom, boolean action) {
        if (gameKeyCode == Canvas.UP) {
            return top > 0 ? -top : Item.OUTOFITEM;
        }
        if (gameKeyCode == Canvas.DOWN) {
            return getHeight() > bottom ? getHeight() - bottom : Item.OUTOFITEM;
        }
        return 0;
    }

    void setFocus(boolean state) {
        super.setFocus(state);
        if (state) {
            InputMethod inputMethod = DeviceFactory.getDevice().getInputMethod();
            inputMethod.setInputMethodListener(inputMethodListener);
            inputMethod.setMaxSize(getMaxSize());
            setCaretVisible(true);
        } else {
            DeviceFactory.getDevice().getInputMethod().removeInputMethodListener(inputMethodListener);
            setCaretVisible(false);
        }
    }
}
