/*
 * Stand-in for MicroEmulator's javax.microedition.lcdui.Screen (microemu-midp 2.0.4): the same
 * class, and removeCommand(null) does nothing, as MIDP 2.0 specifies for Displayable.removeCommand
 * (MicroEmulator's throws a NullPointerException). Lists, forms, text boxes and alerts are Screens.
 */
package javax.microedition.lcdui;

/**
 * Paints a screen as its ticker, title and a dividing line over the subclass's content, clipped
 * and shifted up by viewPortY; the UP and DOWN keys move viewPortY by what the subclass's traverse
 * returns.
 */
public abstract class Screen extends Displayable {

    Screen(String title) {
        super(title);
    }

    public void removeCommand(Command cmd) {
        if (cmd != null) {
            super.removeCommand(cmd);
        }
    }

    void scroll(int gameAction) {
        viewPortY += traverse(gameAction, viewPortY, viewPortY + viewPortHeight);
        repaint();
    }

    abstract int traverse(int gameAction, int top, int bottom);

    void keyPressed(int keyCode) {
        int gameAction = Display.getGameAction(keyCode);
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            viewPortY += traverse(gameAction, viewPortY, viewPortY + viewPortHeight);
            repaint();
        }
    }

    void hideNotify() {
        super.hideNotify();
    }

    void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    final void paint(Graphics g) {
        int contentHeight = 0;
        currentDisplay.setScrollUp(viewPortY != 0);
        g.setGrayScale(255);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setGrayScale(0);
        if (getTicker() != null) {
            contentHeight += getTicker().paintContent(g);
        }
        g.translate(0, contentHeight);
        int translatedY = contentHeight;
        StringComponent title = new StringComponent(getTitle());
        contentHeight += title.paint(g);
        g.drawLine(0, title.getHeight(), getWidth(), title.getHeight());
        contentHeight++;
        g.translate(0, contentHeight - translatedY);
        translatedY = contentHeight;
        g.setClip(0, 0, getWidth(), getHeight() - contentHeight);
        g.translate(0, -viewPortY);
        contentHeight += paintContent(g);
        g.translate(0, viewPortY);
        currentDisplay.setScrollDown(contentHeight - viewPortY > getHeight());
        g.translate(0, -translatedY);
    }

    abstract int paintContent(Graphics g);

    void repaint() {
        super.repaint();
    }

    void showNotify() {
        viewPortY = 0;
        super.showNotify();
    }
}
