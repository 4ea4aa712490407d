package unnamed;

public class GameCanvas extends GameScreen {

    /**
     * Used as the argument for the string table's date format entry.
     */
    public static String zeroString() {
        return String.valueOf(0);
    }

    public void hideNotify() {
        // Read before super.hideNotify so the state is the one at the moment the canvas was
        // hidden. A game in play goes to the menu.
        final boolean active = running && !super.paused;
        super.hideNotify();
        if (active) {
            showMenu();
        }
    }

    /**
     * Invoked when the MIDlet shows the game screen after a game has ended.
     * 
     * @param highScoreIndex
     *            top score from the high score table, or 0 if the table is
     *            unavailable.
     */
    public void onIndexChanged(int highScoreIndex) {
    }
}
