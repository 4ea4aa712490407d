/*
 * Stand-in for the phone's camera ("capture://image", "capture://video"), which the emulator has
 * no device for: a Player with its states and a VideoControl. The preview draws nothing (the
 * canvas handed to initDisplayMode keeps what it paints); a snapshot is a plain generated picture,
 * a PNG of the snapshot size (the display size set, else 160x120): a colour gradient that shifts
 * with each shot.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

public class CameraPlayer implements Player, VideoControl {

	private final String locator;
	private int state = UNREALIZED;
	private int width = 160;
	private int height = 120;
	private int shots;

	public CameraPlayer(String locator) {
		this.locator = locator;
	}

	public void realize() throws MediaException {
		check();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		state = STARTED;
	}

	public void stop() throws MediaException {
		check();
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		check();
		if (state == STARTED || state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		state = CLOSED;
	}

	public long setMediaTime(long now) throws MediaException {
		throw new MediaException("the camera can't seek");
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return locator.startsWith("capture://video") ? "video/x-camera" : "image/x-camera";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		check();
	}

	public void removePlayerListener(PlayerListener listener) {
		check();
	}

	public Control getControl(String type) {
		check();
		if (state == UNREALIZED) {
			throw new IllegalStateException("player not realized");
		}
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { getControl("VideoControl") };
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) throws MediaException {
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("size " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
	}

	public void setDisplayFullScreen(boolean fullScreen) throws MediaException {
	}

	public void setVisible(boolean visible) {
	}

	/** A picture of the snapshot size, encoded as PNG, whatever type is asked for. */
	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state == UNREALIZED || state == CLOSED) {
			throw new IllegalStateException("player not realized");
		}
		int shift = 40 * shots++;
		BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int red = (255 * x / width + shift) & 0xFF;
				int green = 255 * y / height;
				picture.setRGB(x, y, red << 16 | green << 8 | (255 - green));
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(picture, "png", out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	private void check() {
		if (state == CLOSED) {
			throw new IllegalStateException("player closed");
		}
	}
}
