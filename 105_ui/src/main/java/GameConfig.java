/*
 * Supplies fixed game settings as constants (scores, default name, opponent and lap counts, track
 * size, music flag) and loads title and header images from the application's resources, where
 * Image.createImage throws if a resource cannot be read.
 */
import javax.microedition.lcdui.Image;

public class GameConfig {

	public int getInitialScore() {
		return 0;
	}

	public int getBonus() {
		return 0;
	}

	public boolean isMusicEnabled() {
		return true;
	}

	public String getDefaultName() {
		return "aaa";
	}

	public int getOpponentCount() {
		return 4;
	}

	public int getLapCount() {
		return 3;
	}

	public int getTrackWidth() {
		return 96;
	}

	public int getTrackHeight() {
		return 64;
	}

	public String getAboutText() {
		return "Racing Fever v1.0.4\n\n\u00a92002 Example Studio";
	}

	public Image getTitleImage() throws Exception {
		return Image.createImage("/title.png");
	}

	public Image getHighScoreHeaderImage() throws Exception {
		return Image.createImage("/hofheader.png");
	}

	/**
	 * Callers get null here, so they must cope with having no background image.
	 */
	public Image getBackgroundImage() throws Exception {
		return null;
	}
}
