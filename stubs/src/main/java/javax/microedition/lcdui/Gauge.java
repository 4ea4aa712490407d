/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.Gauge (microemu-midp 2.0.4): the same
 * class, and its preferred size starts unlocked (-1, -1), as MIDP 2.0 specifies, so an Alert takes
 * a non-interactive gauge without a label as its indicator (MicroEmulator's starts at 0, 0 and
 * Alert.setIndicator always throws). Draws a plain bar: filled to value/maxValue, or a block that
 * moves along the bar for an indefinite range. Up and down leave a focused gauge once its edge is
 * in view, as in MicroEmulator's (without traverse an interactive gauge kept the focus for good).
 */
package javax.microedition.lcdui;

public class Gauge extends Item {

    public static final int INDEFINITE = -1;
    public static final int CONTINUOUS_IDLE = 0;
    public static final int INCREMENTAL_IDLE = 1;
    public static final int CONTINUOUS_RUNNING = 2;
    public static final int INCREMENTAL_UPDATING = 3;

    static int HEIGHT = 15;
    static int PAINT_TIMEOUT = 500;

    int value;
    int maxValue;
    boolean interactive;
    int prefWidth = -1;
    int prefHeight = -1;
    private int indefiniteFrame;

    public Gauge(String label, boolean interactive, int maxValue, int initialValue) {
        super(label);
        this.interactive = interactive;
        if (maxValue == INDEFINITE && !interactive) {
            if (initialValue < CONTINUOUS_IDLE || initialValue > INCREMENTAL_UPDATING) {
                throw new IllegalArgumentException();
            }
        } else if (maxValue <= 0) {
            throw new IllegalArgumentException();
        }
        this.maxValue = maxValue;
        setValue(initialValue);
    }

    public void setValue(int value) {
        if (hasIndefiniteRange()) {
            if (value < CONTINUOUS_IDLE || value > INCREMENTAL_UPDATING) {
                throw new IllegalArgumentException();
            }
            if (value == INCREMENTAL_UPDATING) {
                updateIndefiniteFrame();
            }
        } else {
            value = Math.max(0, Math.min(value, maxValue));
        }
        this.value = value;
        repaint();
    }

    public int getValue() {
        return value;
    }

    public void setMaxValue(int maxValue) {
        if (maxValue == INDEFINITE && interactive || maxValue != INDEFINITE && maxValue <= 0) {
            throw new IllegalArgumentException();
        }
        boolean wasIndefinite = hasIndefiniteRange();
        this.maxValue = maxValue;
        if (hasIndefiniteRange()) {
            value = wasIndefinite ? value : INCREMENTAL_IDLE;
        } else {
            value = Math.max(0, Math.min(wasIndefinite ? 0 : value, maxValue));
        }
        repaint();
    }

    public int getMaxValue() {
        return maxValue;
    }

    public boolean isInteractive() {
        return interactive;
    }

    boolean hasIndefiniteRange() {
        return maxValue == INDEFINITE;
    }

    /** One step of the moving block of an indefinite gauge (the display's paint task calls it). */
    void updateIndefiniteFrame() {
        indefiniteFrame = (indefiniteFrame + 1) % 8;
        repaint();
    }

    int getHeight() {
        return super.getHeight() + HEIGHT;
    }

    boolean isFocusable() {
        return interactive;
    }

    void keyPressed(int keyCode) {
        int action = Display.getGameAction(keyCode);
        if (interactive && action == Canvas.LEFT && value > 0) {
            setValue(value - 1);
        } else if (interactive && action == Canvas.RIGHT && value < maxValue) {
            setValue(value + 1);
        }
    }

    /** Scrolls to the gauge's edge, then Integer.MAX_VALUE: the form moves the focus on. */
    int traverse(int gameAction, int top, int bottom, boolean action) {
        if (gameAction == Canvas.UP) {
            return top > 0 ? -top : Integer.MAX_VALUE;
        }
        if (gameAction == Canvas.DOWN) {
            return getHeight() > bottom ? getHeight() - bottom : Integer.MAX_VALUE;
        }
        return 0;
    }

    int paint(Graphics g) {
        super.paintContent(g);
        g.translate(0, super.getHeight());
        int width = (owner != null ? owner.getWidth() : 100) - 8;
        g.drawRect(2, 2, width + 3, HEIGHT - 5);
        if (hasIndefiniteRange()) {
            if (value == CONTINUOUS_RUNNING || value == INCREMENTAL_UPDATING) {
                int block = width / 4;
                g.fillRect(4 + (width - block) * indefiniteFrame / 7, 4, block, HEIGHT - 8);
            }
        } else {
            g.fillRect(4, 4, width * value / maxValue, HEIGHT - 8);
        }
        g.translate(0, -super.getHeight());
        return getHeight();
    }

    public void setPreferredSize(int width, int height) {
        checkNotIndicator();
        super.setPreferredSize(width, height);
        prefWidth = width;
        prefHeight = height;
    }

    public void setLayout(int layout) {
        checkNotIndicator();
        super.setLayout(layout);
    }

    public void setLabel(String label) {
        checkNotIndicator();
        super.setLabel(label);
    }

    public void addCommand(Command cmd) {
        checkNotIndicator();
        super.addCommand(cmd);
    }

    public void setDefaultCommand(Command cmd) {
        checkNotIndicator();
        super.setDefaultCommand(cmd);
    }

    public void setItemCommandListener(ItemCommandListener listener) {
        checkNotIndicator();
        super.setItemCommandListener(listener);
    }

    /** An Alert's indicator may not be changed in these ways (MIDP 2.0, Alert.setIndicator). */
    private void checkNotIndicator() {
        if (owner instanceof Alert) {
            throw new IllegalStateException();
        }
    }
}
