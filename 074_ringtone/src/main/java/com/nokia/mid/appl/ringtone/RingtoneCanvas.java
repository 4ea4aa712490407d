package com.nokia.mid.appl.ringtone;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Timeline view of a ringtone.
 *
 */
public final class RingtoneCanvas implements Runnable
{
	// Regions of the screen layout
	private static final int TIME_START = 1;
	private static final int TIME_END = 2;
	private static final int TRACK = 3;
	private static final int START_MARKER = 4;
	private static final int END_MARKER = 5;
	private static final int VOLUME_CONTROL_LEFT = 6;
	private static final int VOLUME_CONTROL_RIGHT = 7;
	private static final int PLAY_BUTTON = 8;
	private static final int TITLE = 9;

	// States of playing
	private static final int STOPPED = 0;
	private static final int PLAYING = 1;

	/** Step for moving markers and play position. */
	private final long unit = TunerCanvas.timeUnit;
			
	/** Min duration of selected part of ringtone audio. */
	private final long minGap = 10 * TunerCanvas.timeUnit;
			
	/** Max duration of selected part of ringtone audio. */
	private final long maxLength = 0xFFFFFFFFL * TunerCanvas.timeUnit;

	/** Controller. */
	private final TunerCanvas listener;

	/** Ringtone player. */
	private RingtonePlayer player = null;

	/** Layout of objects on screen. */
	private final ScreenLayout layout;

	/** State of ringtone player. */
	private int playState;

	/** Timer for screen repaints. */
	private Timer repaintTimer;

	/** Task for screen repaints. */
	private RepaintTask repaintTask;

	/** Timer for schedule seeking in playing ringtone. */
	private Timer seekTimer;

	/** Task for schedule seeking in playing ringtone. */
	private PlaybackTask seekTask;

	/** Timer for light management. */
	private Timer idleTimer;

	/** Task for light management. */
	private LightsOffTask idleTask;

	/** Thread for playing ringtone. */
	private Thread playThread;

	/** Full path of a file with ringtone. */
	private String mediaUrl;

	/** Title of ringtone. */
	private String title;

	/** Suffix for seconds. */
	private String secondsSuffix;

	/** View start point of ringtone. */
	private long selStart;

	/** View end point of ringtone. */
	private long selEnd;

	/** Duration of ringtone. */
	private long duration;

	/** Current position for ringtone. */
	private long playPos;

	/** Last left border of play position marker. */
	private int lastMarkerX;
			
	/** Delta to compute the position of slider. */
	private int dragOffset;

	/** If it performs seek. */
	private boolean seeking;

	/** Game action of the held key. */
	private int lastAction;

	/** Touched zone of the screen. */
	private int touchZone;

	/** Focused slider. */
	private int focusHandle = START_MARKER;
			
	/** Has model volume bar. */
	private boolean hasVolumeBar;
			
	/** If lights management is started. */
	private boolean idleArmed;

	/** If the full timeline may be drawn. */
	private boolean readyToDraw;
			
	// Images
	private Image bgImage;
	private Image trackImage;
	private Image selectedAreaImage;
	private Image playBarActive;
	private Image playBarInactive;
	private Image startMarkerActive;
	private Image startMarkerInactive;
	private Image endMarkerActive;
	private Image endMarkerInactive;
	private Image volumeAdjustImage;
	private Image volumeLeftImage;
	private Image volumeRightImage;
	private Image volumeWindImage;
	private Image fastForwardImage;
	private Image rewindImage;
	private Image playImage;
	private Image playPressedImage;
	private Image stopImage;
	private Image stopPressedImage;

	/** Initializes a timeline.
	 * @param w the width of a canvas
	 * @param h the height of a canvas
	 * @param vb does canvas have the volume bar
	 * @param t controller
	 */
	public RingtoneCanvas (int w, int h, boolean vb, TunerCanvas t) throws IOException
	{
		listener = t;
		hasVolumeBar = vb;
		layout = new ScreenLayout (w, h, hasVolumeBar);

		bgImage = Image.createImage("/res/qgj_ringtone_bg.png");
		trackImage = Image.createImage("/res/qgj_ringtone_track.png");
		selectedAreaImage = Image.createImage("/res/qgj_ringtone_selected_area.png");
		if (hasVolumeBar) {
			volumeAdjustImage = Image.createImage("/res/qgj_ringtone_vb_adjust.png");
			playImage = Image.createImage("/res/qgj_ringtone_play.png");
		}
	}

	/** Sets parameters of ringtone.
	 * @param url the full path of a source
	 * @param name the title of ringtone
	 * @param from the start point of ringtone
	 * @param to the end point of ringtone
	 */
	public final void setTrack (String url, String name, long from, long to) 
	{
		mediaUrl = url;
		title = name;
		selStart = from;
		selEnd = to;
	}

	/** Prepares GUI for painting and opens the ringtone. */
	public final void prepare (int volume) throws IOException, MediaException
	{
		// The remaining images, the media duration and a resolved end point are needed by the
		// ready branch of paint(), so markReady() should come after this method.
		playBarActive = Image.createImage("/res/qgj_ringtone_play_bar_act.png");
		playBarInactive = Image.createImage("/res/qgj_ringtone_play_bar_inact.png");
		startMarkerActive = Image.createImage("/res/qgj_ringtone_m_start_act.png");
		startMarkerInactive = Image.createImage("/res/qgj_ringtone_m_start_inact.png");
		endMarkerActive = Image.createImage("/res/qgj_ringtone_m_end_act.png");
		endMarkerInactive = Image.createImage("/res/qgj_ringtone_m_end_inact.png");

		if (hasVolumeBar) 
		{
			volumeLeftImage = Image.createImage("/res/qgj_ringtone_vb_left.png");
			volumeRightImage = Image.createImage("/res/qgj_ringtone_vb_right.png");
			volumeWindImage = Image.createImage("/res/qgj_ringtone_vb_wind.png");
			fastForwardImage = Image.createImage("/res/qgj_ringtone_vb_ff.png");
			rewindImage = Image.createImage("/res/qgj_ringtone_vb_rew.png");
			playPressedImage = Image.createImage("/res/qgj_ringtone_play_pressed.png");
			stopImage = Image.createImage("/res/qgj_ringtone_stop.png");
			stopPressedImage = Image.createImage("/res/qgj_ringtone_stop_pressed.png");
		}

		secondsSuffix = TimeUnits.getText(0);
		
		player = new RingtonePlayer ();
		duration = player.openMedia (mediaUrl);
		player.setVolumeLevel (volume);
		
		// An end point of 0 means the whole ringtone, limited to maxLength; getEndTime() turns a
		// full-length end back into 0.
		if (selEnd == 0) 
		{
			if (duration > maxLength)
				selEnd = maxLength;
			else
				selEnd = duration;
		}
	}

	/** Paints all elements on canvas.
	 * @param g graphics instance
	 */
	public final void paint (Graphics g) 
	{

		// Ringtone area
		if (readyToDraw) 
		{

			// Strip of ringtone
			Region track = layout.getRegion (TRACK);
			// The strip, selection and play bar are drawn before bgImage, so the background lies
			// over them; the markers, labels and buttons come after it and stay on top.
			g.drawImage (trackImage, track.x, track.y, Graphics.TOP | Graphics.LEFT);

			// Selected part of the strip
			int tpStart = (int) (track.width * selStart / duration);
			// Times map to pixels as width * time / duration, so duration must be above zero
			// here. Example: width 200, selStart 3,000,000 and duration 12,000,000 give pixel
			// 50.
			int tpEnd = (int) (track.width * selEnd / duration);
			int len = tpEnd - tpStart;
			// Image.createImage rejects a zero-width region, so a selection narrower than one
			// pixel is still cut one pixel wide.
			if (len < 1) len = 1;
			
			Image img = Image.createImage (selectedAreaImage, tpStart, 0, len, selectedAreaImage.getHeight(), 0);
			g.drawImage (img, track.x+tpStart, track.y, Graphics.TOP | Graphics.LEFT);

			// Position of playing ringtone
			if (playPos > 0) 
			{
				long t = track.width * playPos / duration;
				int cur = (int) (track.x + t - playBarActive.getWidth()/2);
				if (playState == PLAYING)
				{
					// While playing and not seeking, the bar is never drawn left of its last drawn
					// x; seeking lets it move back.
					if (lastMarkerX > cur && !seeking)
						cur = lastMarkerX;
					else
						lastMarkerX = cur;
						
					g.drawImage (playBarActive, cur, track.y, Graphics.TOP | Graphics.LEFT);
				}
				else 
				{
					g.drawImage (playBarInactive, cur, track.y, Graphics.TOP | Graphics.LEFT);

				}
			}

			// Background
			g.drawImage (bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			// Boundary markers
			Region start = layout.getRegion (START_MARKER);
			// The marker image is centered on its time: half of start.width is subtracted from
			// the time's pixel on the track.
			int x = layout.getRegion (TRACK).x - start.width / 2 + (int) (layout.getRegion (TRACK).width * selStart / duration);
			if (playState != PLAYING && focusHandle == START_MARKER)
				g.drawImage (startMarkerActive, x, start.y, 0);
			else
				g.drawImage (startMarkerInactive, x, start.y, 0);

			Region end = layout.getRegion (END_MARKER);
			int xe = layout.getRegion (TRACK).x - end.width / 2 + (int) (layout.getRegion (TRACK).width * selEnd / duration) ;
			if (playState != PLAYING && focusHandle == END_MARKER)
				g.drawImage (endMarkerActive, xe, end.y, 0);
			else
				g.drawImage (endMarkerInactive, xe, end.y, 0);

			// Time labels of ringtone part
			g.setFont (Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
			// The start time is drawn at TIME_START.x and the end time at TIME_END.right + 1, each
			// anchored by its region's anchor.
			g.setColor (0);
			
			// Start timer
			g.drawString (formatTime (selStart), layout.getRegion (TIME_START).x , layout.getRegion (TIME_START).y, layout.getRegion (TIME_START).anchor);

			// End timer
			g.drawString (formatTime (selEnd), layout.getRegion (TIME_END).right + 1, layout.getRegion (TIME_END).y, layout.getRegion (TIME_END).anchor);

			if (hasVolumeBar) 
			{
				
				// Volume controls
				Region vc = layout.getRegion (VOLUME_CONTROL_LEFT);
				Image vcImg = null;
				// The arrows follow a held key or a touched control: rewind and fast forward while
				// playing, volume arrows otherwise.
				if (lastAction == Canvas.LEFT || touchZone == VOLUME_CONTROL_LEFT) {
					if (playState == PLAYING)
						vcImg = rewindImage;
					else
						vcImg = volumeLeftImage;
				} else if (lastAction == Canvas.RIGHT || touchZone == VOLUME_CONTROL_RIGHT) {
					if (playState == PLAYING)
						vcImg = fastForwardImage;
					else
						vcImg = volumeRightImage;
				} else {
					if (playState == PLAYING)
						vcImg = volumeWindImage;
					else
						vcImg = volumeAdjustImage;
				}
				g.drawImage (vcImg, vc.x, vc.y, 0);

				// "Play" button
				Region play = layout.getRegion (PLAY_BUTTON);
				if (playState == PLAYING) 
				{
					// A press on the track shows the other button as pressed, since that press
					// toggles playing.
					if (touchZone == TRACK) 
						g.drawImage (playPressedImage, play.x, play.y, 0);
					else 
						g.drawImage (stopImage, play.x, play.y, 0);
				} 
				else 
				{
					if (touchZone == TRACK) 
						g.drawImage (stopPressedImage, play.x, play.y, 0);
					else 
						g.drawImage (playImage, play.x, play.y, 0);
				}
			}
			
		} 
		else 
		{

			// Strip of ringtone
			Region track = layout.getRegion (TRACK);
			g.drawImage (trackImage, track.x, track.y, Graphics.TOP | Graphics.LEFT);
			g.drawImage (selectedAreaImage, track.x, track.y, Graphics.TOP | Graphics.LEFT);

			g.drawImage (bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			
			if (hasVolumeBar) 
			{
				// "Volume adjust" gauge
				Region va = layout.getRegion(VOLUME_CONTROL_LEFT);
				g.drawImage (volumeAdjustImage, va.x, va.y, 0);
				
				// "Play" button
				Region play = layout.getRegion(PLAY_BUTTON);
				g.drawImage (playImage, play.x, play.y, 0);
			}
		}
		
		// Title
		Font f = Font.getFont (Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		// The shortened title replaces this.title, so later paints skip the loop. Each pass cuts
		// characters until the text plus "..." is narrower than the current title.
		Region title = layout.getRegion (TITLE);
		// Correct title text
		if (f.stringWidth (this.title) > title.width)	
			while (f.stringWidth (this.title) > title.width) 
			{
				int i = 1; 
				String result;
				do 
				{
					result = this.title.substring(0, this.title.length()-i);
					result += "...";
					i++;
				} 
				while (f.stringWidth (result) >= f.stringWidth (this.title));
				
				this.title = result;
			}

		g.setFont (f);
		g.setColor (title.textColor);
		g.drawString (this.title, title.x + title.width/2, title.bottom+1, title.anchor);
	}

	/** Reacts on pressing a key.
	 * @param key the game action of the key pressed
	 */
	public final void handleKey (int key)
	{

		// A pending marker preview is dropped first, so it can't start playing over the new
		// action.
		cancelSeek ();
		if (idleArmed) scheduleIdle ();

		// UP and DOWN stop playback and only move focus between the markers.
		if (key == Canvas.UP) 
		{
			
			// Stop playing
			pausePlayer ();
			focusHandle = START_MARKER;

		} 
		else if (key == Canvas.DOWN) 
		{
		
			// Stop playing
			pausePlayer ();
			focusHandle = END_MARKER;
		
		} 
		else if (key == Canvas.LEFT) 
		{
		
			// While playing, LEFT and RIGHT move the play position. Otherwise they pause and move
			// the focused marker by one unit, and the 50 ms repeat starts after 500 ms instead of
			// at once.
			boolean isSeek = false;
			if (playState == PLAYING) 
				scrubPlayback (-unit);
			else 
			{
				pausePlayer ();
				isSeek = true;
				moveSelection (-unit, false);
			}

			// lastAction is set only for LEFT and RIGHT, so releaseKey() acts only after them.
			lastAction = key;
			scheduleRepaint (isSeek);
		
		} 
		else if (key == Canvas.RIGHT) 
		{
		
			boolean isSeek = false;
			if (playState == PLAYING) 
				scrubPlayback (unit);
			else 
			{
				pausePlayer ();
				isSeek = true;
				moveSelection (unit, false);
			}

			lastAction = key;
			scheduleRepaint (isSeek);
		}
	
		listener.repaint ();
	}

	/** Restarts idle timer if lights management is started. */
	public final void keepIdleAlive ()
	{
		if (idleArmed) scheduleIdle ();
	}

	/** Reacts on key released. */
	public final void releaseKey ()
	{
		if (lastAction != 0) 
		{
			lastAction = 0;
			cancelRepaint ();
			// After scrubbing, playback resumes from the scrubbed position to the end point.
			if (playState == PLAYING)
				startPlayer (playPos, selEnd);
			else 
			{
				// A marker move while stopped previews audio after 250 ms. The preview runs up to
				// 30 units from the start marker, or covers the last 20 units before the end
				// marker, and is clamped to the selection. Example: start 0 and end 15 units give
				// a 0 to 15 unit preview.
				if (focusHandle == START_MARKER) 
				{
					long seekFinish = selStart + 30*unit;
					if (seekFinish > selEnd) seekFinish = selEnd;
					scheduleSeek (selStart, seekFinish);
				} 
				else if (focusHandle == END_MARKER) 
				{
					long seekStart = selEnd - 20*unit;
					if (seekStart < selStart) seekStart = selStart;
					scheduleSeek (seekStart, selEnd);
				}
			}
		
			// Cleared only after startPlayer(), so that call keeps playPos and lastMarkerX instead
			// of resetting them.
			seeking = false;
		
		}
		
		// Update display
		listener.repaint ();
	}

	/** Reacts on mouse pressed. 
	 * @param mx x coordinate of mouse pointer
	 * @param my y coordinate of mouse pointer
	 **/
	public final void pointerPressed (int mx, int my)
	{

		cancelSeek ();
		if (idleArmed) 
			scheduleIdle ();
		
		// Markers are tested before the track, so a press on a marker over the strip grabs the
		// marker.
		touchZone = getTouchZone (mx, my);
		
		switch (touchZone) 
		{
			case TRACK:
				// A press on the track toggles: it pauses, or plays the selection from its start.
				if (playState == PLAYING)
					pausePlayer ();
				else
				{
					listener.setPaused (true);
					restartPlayback ();
				}
				break;
				
			case START_MARKER:
				pausePlayer ();
				focusHandle = START_MARKER;
				// dragOffset is the marker's pixel minus the pointer x, so a drag keeps the point
				// where the marker was grabbed. Example: marker at 120 and press at 115 give 5.
				dragOffset = (int) (layout.getRegion (TRACK).x + layout.getRegion (TRACK).width * selStart / duration - mx);
				break;
				
			case END_MARKER:
				pausePlayer ();
				focusHandle = END_MARKER;
				dragOffset = (int) (layout.getRegion (TRACK).x + layout.getRegion (TRACK).width * selEnd / duration - mx);
				break;
				
			case VOLUME_CONTROL_LEFT:

				// Left button is pressed
				boolean isSeek = false;
				if (playState == PLAYING)
					scrubPlayback (-unit);
				else 
				{
					pausePlayer ();
					moveSelection (-unit, false);
					isSeek = true;
				}

				scheduleRepaint (isSeek);
				break;
				
			case VOLUME_CONTROL_RIGHT:

				// Right "volume" key is pressed
				isSeek = false;
				if (playState == PLAYING)
					scrubPlayback (unit);
				else 
				{
					pausePlayer ();
					moveSelection (unit, false);
					isSeek = true;
				}

				scheduleRepaint (isSeek);
				break;
		}

		listener.repaint ();
	}

	/** Reacts on mouse dragged. 
	 * @param mx x coordinate of mouse pointer
	 * @param my y coordinate of mouse pointer
	 **/
	public final void pointerDragged (int mx, int my)
	{

		if (idleArmed) scheduleIdle ();

		if (touchZone == VOLUME_CONTROL_LEFT || touchZone == VOLUME_CONTROL_RIGHT)
		{
			// Sliding off the pressed control ends its repeat and, if playing, resumes playback
			// from playPos.
			if (getTouchZone (mx, my) != touchZone) 
			{
				touchZone = 0;
				cancelRepaint (); 
				
				if (playState == PLAYING) 
					startPlayer (playPos, selEnd);

				listener.repaint ();
			}

		} 
		else if (touchZone == START_MARKER || touchZone == END_MARKER) 
		{
			
			// The offset shrinks by one pixel per drag event below, so the marker gradually closes
			// in on the pointer.
			mx += dragOffset;

			// A marker dropped within 10 pixels of the play position's pixel snaps to playPos.
			Region track = layout.getRegion (TRACK);

			// Current position for ringtone
			int mp = (int) (track.width * playPos / duration) + track.x;
			
			// Check minimal length of ringtone
			if (focusHandle == START_MARKER) 
			{
				
				// Left of the track start sets the start to 0; otherwise the start is kept at
				// least minGap before the end.
				if (mx <= track.x) 
					selStart = 0;
				else {
					
					// Points snap to the current position of ringtone
					if (playPos > 0 && Math.abs (mp - mx) < 10)
						selStart = playPos;
					else
						selStart = duration * (mx - track.x) / track.width; 
					
					if (selStart > selEnd - minGap) 
						selStart =  selEnd - minGap;
				}
			} 
			else if (focusHandle == END_MARKER) 
			{
				
				// At or beyond track.right, as in isInside(), the end becomes the full duration.
				if (mx >= track.right) 
					selEnd = duration;
				else {
					
					// Points snap to the current position of ringtone
					if (Math.abs (mp - mx) < 10)
						selEnd = playPos;
					else
						selEnd = duration * (mx - track.x) / track.width; 
					
					if (selEnd < selStart + minGap) 
						selEnd = selStart + minGap;
				}
				
				if (selEnd > maxLength) 
					selEnd = maxLength;
			}

			// Correct point
			if (dragOffset > 0)
				dragOffset--;
			else if (dragOffset < 0)
				dragOffset++;
			
			listener.repaint ();
		}
	}

	/** 
	 * Reacts on mouse released. 
	 **/
	public final void pointerReleased ()
	{

		cancelRepaint ();
		
		// Releasing a marker or a volume control resumes playback or schedules a preview, as
		// releaseKey() does.
		if (touchZone == START_MARKER || touchZone == END_MARKER ||
			touchZone == VOLUME_CONTROL_LEFT || touchZone == VOLUME_CONTROL_RIGHT) 
		{
			if (playState == PLAYING)
				startPlayer (playPos, selEnd);
			else 
			{
				if (focusHandle == START_MARKER) 
				{
					long finish = selStart + 30*unit;
					if (finish > selEnd) finish = selEnd;
					scheduleSeek (selStart, finish);
				} 
				else if (focusHandle == END_MARKER) 
				{
					long start = selEnd - 20*unit;
					if (start < selStart) start = selStart;
					scheduleSeek(start, selEnd);
				}
			}

			seeking = false;
		
		}

		touchZone = 0;

		listener.repaint();
	}

	/** Plays a ringtone. */
	public final void run () 
	{
		
		// Runs on playThread. Lights stay on while playing, and the idle timer is armed again only
		// when the loop ends.
		boolean play = true;
		
		// Keep lights on
		cancelIdle ();
		DeviceControl.setLights (0, 100);
		idleArmed = true;
		
		while (play) 
		{
		
			// Polls the media time every 100 ms until the player leaves STARTED; playPos never
			// passes selEnd.
			playPos = player.getMediaTime ();
			if (playPos > selEnd)
				playPos = selEnd;
			
			if (player.getState() != Player.STARTED) 
				play = false;
			else
			{
				try 
				{
					Thread.sleep (100);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		
		// View state of playing ringtone
		listener.repaint ();
		}
		
		// Change view state
		if (!seeking) 
		{
			// A stop caused by scrubbing leaves playState at PLAYING, so the release can resume
			// playback.
			listener.setPaused (false);
			playState = STOPPED;
		}

		scheduleIdle ();
		// Cleared so the next startPlayer() creates a new thread.
		playThread = null;
	}

	/** Plays the selected part of ringtone from its start. */
	public final void restartPlayback () 
	{
		// The old thread is stopped and joined, so it has cleared playThread before startPlayer()
		// decides whether to create one.
		if (playThread != null && playThread.isAlive ()) 
		{
			player.stop ();
		
			// Wait until thread finished
			try 
			{
				playThread.join ();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}

		startPlayer (selStart, selEnd);
	}

	/** Starts playing a ringtone. */
	private void startPlayer (long from, long to) 
	{
		cancelSeek ();
		// A polling thread that is still alive is stopped and joined, so it has cleared
		// playThread before a new one is created below.
		Thread old = playThread;
		if (old != null && old.isAlive ()) 
		{
			synchronized (player) {
				player.stop ();
			}
			try 
			{
				old.join ();
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		// During a scrub, playPos and lastMarkerX are kept, so the bar continues from the scrubbed
		// position.
		if (!seeking) 
		{
			lastMarkerX = 0;
			playPos = 0;
		}

		playState = PLAYING;
		
		try {
			// This lock is shared with pausePlayer() and scrubPlayback(). openMedia() reopens the
			// media each time and refreshes duration.
			synchronized (player) {
				duration = player.openMedia (mediaUrl);
				player.play (from, to, 0);
			}
		} catch (IOException e) {
			listener.showError (false);
		} catch (MediaException e) {
			listener.showError (false);
		}
	
		// Only one polling thread runs at a time; an older one was joined above.
		if (playThread == null) {
			playThread = new Thread (this);
			playThread.start ();
	
		}
	}

	/** Pauses playing a ringtone. */
	public final void pausePlayer ()
	{
		playState = STOPPED;
		if (player != null) 
		{
			synchronized (player) 
			{
				player.stop ();
			}
		}
	}

	/** 
	 * Gets start point of ringtone.
	 * @return returns position of start point
	 */
	public final long getStartTime ()
	{
		// Enforces minGap, then clamps at 0. Example: end 5 units and minGap 10 units give -5
		// units, then 0.
		if (selStart + minGap > selEnd) 
			selStart = selEnd - minGap;

		if (selStart < 0) selStart = 0;

		return selStart;
	}

	/** 
	 * Gets end point of ringtone.
	 * @return returns position of end point
	 */
	public final long getEndTime ()
	{
		if (selEnd - minGap < selStart) 
			selEnd = selStart + minGap;
		
		// An end at the full duration or at maxLength is returned as 0, the value prepare() treats
		// as the whole ringtone.
		if (selEnd >= duration || selEnd == maxLength)
			selEnd = 0;
		
		return selEnd;
	}

	/** Sets flag of redraw timeline. */
	public final void markReady ()
	{
		// Must follow prepare(), which loads the images and duration the full timeline needs.
		readyToDraw = true;
	}

	/**
	 * Returns 0 when no zone matches. Markers are tested first because they overlap the track.
	 */
	private int getTouchZone (int x, int y) 
	{
		int result = 0;
		
		if (isInside (START_MARKER, x, y)) 
			result = START_MARKER;
		else if (isInside (END_MARKER, x, y)) 
			result = END_MARKER;
		else if (isInside (VOLUME_CONTROL_LEFT, x, y)) 
			result = VOLUME_CONTROL_LEFT;
		else if (isInside (VOLUME_CONTROL_RIGHT, x, y)) 
			result = VOLUME_CONTROL_RIGHT;
		else if (isInside (TRACK, x, y)) 
			result = TRACK;

		return result;
	}
	
	/**
	 * Marker zones move with selStart or selEnd and are width pixels wide, centered on the time.
	 */
	private boolean isInside (int zone, int x, int y) 
	{
		Region r = layout.getRegion (zone);
		boolean result = false;
		if (zone == START_MARKER || zone == END_MARKER) 
		{
			int xMark = layout.getRegion (TRACK).x - r.width / 2;
			
			if (zone == START_MARKER)
				xMark += layout.getRegion (TRACK).width * selStart / duration;
			else
				xMark += layout.getRegion (TRACK).width * selEnd / duration;
			
			if (x >= xMark && x <= xMark + r.width && y >= r.y && y <= r.bottom)
				result = true;
		} 
		else 
		{
			if (x >= r.x && x <= r.right && y >= r.y && y <= r.bottom)
				result = true;
		}

		return result;
	}

	/**
	 * t is in microseconds, as from Player.getMediaTime(). Example: 83,450,000 gives millis 83,450
	 * and "01:23", then secondsSuffix, then the tenths digit 4.
	 */
	private String formatTime (long t) 
	{
		int millis = (int) (t/1000);
		int seconds = millis / 1000;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		
		String outStr = "";
		
		// Minutes
		if (minutes >= 10) 
			outStr  = minutes + ":";
		else if (minutes > 0) 
			outStr  = "0" + minutes + ":";
		else 
			outStr  = "00:";
		
		// Seconds
		if (seconds >= 10) 
			outStr  += seconds + secondsSuffix;
		else if (seconds > 0) 
			outStr  += "0" + seconds + secondsSuffix;
		else 
			outStr  += "00" + secondsSuffix;

		// Tenths of second
		outStr  += millis % 1000 / 100;
		
		return outStr;
	}

	/**
	 * The seeking parameter hides the field. Only when it is true does a marker that passes or
	 * touches playPos snap to it; the result tells whether it snapped.
	 */
	private boolean moveSelection (long dt, boolean seeking) 
	{
		boolean snap = false;
		
		if (focusHandle == START_MARKER) 
		{
			if (selStart + dt < selEnd && selStart + dt >= 0) 
			{
				// Points snap to the current position of ringtone
				if (seeking 
						&& ((selStart < playPos && selStart + dt >= playPos) 
									|| (selStart == playPos) 
									|| (selStart > playPos && selStart + dt <= playPos))) 
				{
					selStart = playPos;
					snap = true;
				}
				else
					selStart += dt;
			}
			else 
			{
				// Out of range, the start goes to 0 when moving left or to selEnd - unit when
				// moving right; the minGap check then pulls it further back.
				if (dt < 0) 
					selStart = 0;
				else if (dt > 0)
					selStart= selEnd - unit;
			}
			
			// Check minimal length of ringtone
			if (selStart > selEnd - minGap) 
				selStart = selEnd - minGap;
			
		} 
		else if (focusHandle == END_MARKER) 
		{
		
			if (selEnd + dt < duration && selEnd + dt > selStart) 
			{
				// Points snap to the current position of ringtone
				if (seeking
						&& ((selEnd > playPos && selEnd + dt <= playPos) 
									|| (selEnd == playPos) 
									|| (selEnd < playPos && selEnd + dt >= playPos)))
				{
					selEnd = playPos;
					snap = true;
				}
				else
					selEnd += dt;
			}
			else 
			{
				// Out of range, the end goes to selStart + unit or to the duration; then minGap
				// and maxLength apply.
				if (dt < 0) 
					selEnd = selStart + unit;
				else if (dt > 0)
					selEnd= duration;
			}
			
			// Check minimal length of ringtone
			if (selEnd < selStart + minGap) 
				selEnd = selStart + minGap;
			
			if (selEnd > maxLength) 
				selEnd = maxLength;
			
		}
		
		return snap;
	}

	/** Sets current position in playing ringtone. */
	private void scrubPlayback (long dt) 
	{
		// seeking makes run() leave playState at PLAYING after the stop below.
		seeking = true;
		synchronized (player) {
			player.stop ();				
		}
	
		long time = playPos + dt;
		// playPos stays inside the selection: a step past the start lands on selStart, and one
		// past the end lands on selEnd - unit.
		if (time > selStart && time < selEnd) {
			playPos = time;
		} else {
			if (dt < 0)
				playPos = selStart;
			else 
				playPos = selEnd - unit;
		}
	}

	/**
	 * Repeats the step of the held LEFT/RIGHT key or pressed volume control; RepaintTask calls it.
	 * @return true when the moved marker snapped to the play position
	 */
	final boolean repeatStep ()
	{
		long dt = (lastAction == Canvas.LEFT || touchZone == VOLUME_CONTROL_LEFT) ? -unit : unit;
		if (playState == PLAYING)
		{
			scrubPlayback (dt);
			return false;
		}
		return moveSelection (dt, true);
	}

	final RingtonePlayer getPlayer ()
	{
		return player;
	}

	final TunerCanvas getListener ()
	{
		return listener;
	}

	final int getFocusHandle ()
	{
		return focusHandle;
	}

	final String getMediaUrl ()
	{
		return mediaUrl;
	}

	final void setDuration (long duration)
	{
		this.duration = duration;
	}

	final void clearIdleArmed (boolean idleArmed)
	{
		this.idleArmed = idleArmed;
	}

	final void cancelSeekOf ()
	{
		cancelSeek ();
	}

	/**
	 * A cancelled Timer can't schedule again, so a new one is made each time.
	 */
	private void scheduleRepaint (boolean isSeek) 
	{
		cancelRepaint ();
		
		repaintTask = new RepaintTask (this);
		repaintTimer = new Timer ();
		
		// Start seeking after 0.5 s. 
	    repaintTimer.schedule (repaintTask, isSeek ? 500 : 0, 50);
	}

	private void cancelRepaint () 
	{
		if (repaintTimer != null) 
		{
			repaintTimer.cancel ();
			repaintTimer = null;
		}
	
		if (repaintTask != null) 
		{
			repaintTask.cancel ();
			repaintTask = null;
		}
	}

	/**
	 * The preview starts 250 ms later unless a new key or pointer press cancels it first.
	 */
	private void scheduleSeek (long from, long to) 
	{
		cancelSeek ();
		
		seekTask = new PlaybackTask (this, from, to);
		seekTimer = new Timer ();
		
		// Start seeking after 0.25 s. 
	    seekTimer.schedule (seekTask, 250);
	}

	private void cancelSeek () 
	{
		if (seekTimer != null) 
		{
			seekTimer.cancel ();
			seekTimer = null;
		}
	
		if (seekTask != null) 
		{
			seekTask.cancel ();
			seekTask = null;
		}
	}
	
	/**
	 * Each key or pointer event restarts the 30 s lights task while idleArmed is set.
	 */
	private void scheduleIdle ()
	{
		cancelIdle ();
		idleTask = new LightsOffTask (this);
		idleTimer = new Timer();
		// Reset lights management after 30 sec.
		idleTimer.schedule (idleTask, 1000 * 30);
	}

	private void cancelIdle ()
	{
		if (idleTimer != null)
		{
			idleTimer.cancel();
			idleTimer = null;
		}
		
		if (idleTask != null)
		{
			idleTask.cancel();
			idleTask = null;
		}
	}
}
