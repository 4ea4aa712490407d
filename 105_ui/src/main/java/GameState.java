/**
 * The game's shared state, set up once when the game first starts. Written for this build from
 * its one caller (GameMIDlet.startApp): nothing in the program reads any state from it, so it
 * holds none.
 */
public class GameState {
  public static void initialize() {
  }
}
