/*
 * A rectangular area of a layout that draws an optional background fill and a Renderable2 content
 * inside its bounds, shifted by the caller's origin and clipped to the container. For
 * ScrollableList content it can run a Timer task that repeatedly repaints the region on a
 * Repaintable canvas and advances the scroll; setActive(false) and refresh stop that task.
 * applyStyle sets the fill colour and transparency and passes the style sheet on to the content.
 * compareRegion orders regions by position.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

public final class Region implements Renderable, Refreshable {
	private String name = null;
	private Repaintable canvas = null;
	private Refreshable parent;
	private TimerTask updateTask = null;
	private ItemContainer offset;
	
	private int top = -1, left = -1, width = -1, height = -1;
	private Timer timer;
	
	private int layer = -1;
	private Renderable2 content = null;
	private String styleName = null;
	/**
	 * Chooses the left-to-right order compareRegion uses when tops are equal.
	 */
	private boolean reversed = true;
	private int backgroundColor = 0xFFFFFF;
	/**
	 * While true no background is filled; applyStyle replaces this and backgroundColor from the
	 * style.
	 */
	private boolean transparent = true;

	public Region(String name, int top, int left, int width, int height,
			int layer, boolean reversed) {
		super();
		this.name = name;
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
		this.layer = layer;
		this.reversed = reversed;
	}

	public final int getWidth() {
		return height;
	}

	public final int getHeight() {
		return width;
	}

	public final void paint(int x, int y, int paintWidth, int paintHeight,
			Graphics g) {
		paintContent(x, y, paintWidth, paintHeight, g);
	}

	/**
	 * Clips first, then fills when not transparent, then draws the content. The region passes
	 * itself to content.draw as the Refreshable only when a parent is set.
	 */
	private void paintContent(int x, int y, int containerWidth,
			int containerHeight, Graphics g) {
		applyClip(x, y, containerWidth, containerHeight, g);
		if (! transparent) {
			g.setColor(backgroundColor);
			g.fillRect(left + x, top + y, width, height);
		}
		if (content != null) {
			if (parent == null) {
				content.draw(left + x, top + y, width, height, g, null);
			} else {
				content.draw(left + x, top + y, width, height, g, this);
			}
		}
	}

	/**
	 * Orders by top ascending, then by left: ascending when reversed is true, descending when
	 * false. Example: two regions with top 10 and lefts 5 and 20; with reversed true the one at 5
	 * gives -1, with reversed false it gives 1. Anything other than a Region throws
	 * IllegalArgumentException.
	 */
	public final int compareRegion(Object other) {
		int retValue = 0;
		if (other instanceof Region) {
			Region otherAsBitmapRegion = (Region) other;
			if (top == otherAsBitmapRegion.top) {
				if (! reversed) {
					if (left > otherAsBitmapRegion.left) {
						retValue = -1;
					} else if (left < otherAsBitmapRegion.left) {
						retValue = 1;
					} else {
						retValue = 0;
					}
				} else {
					if (left < otherAsBitmapRegion.left) {
						retValue = -1;
					} else if (left > otherAsBitmapRegion.left) {
						retValue = 1;
					} else {
						retValue = 0;
					}
				}
			} else if (top < otherAsBitmapRegion.top) {
				retValue = -1;
			} else if (top > otherAsBitmapRegion.top) {
				retValue = 1;
			}
		} else {
			throw new IllegalArgumentException(
					"Object to be compared must be a Region.");
		}
		return retValue;
	}

	/**
	 * The clip origin is the region's corner shifted by x and y, but never beyond the container's
	 * far edge. The size is cut where the region overruns the container: container width 100, left
	 * 80 and width 40 give clipWidth 20.
	 */
	private void applyClip(int x, int y, int containerWidth,
			int containerHeight, Graphics g) {
		int clipX = 0, clipY = 0, clipWidth = 0, clipHeight = 0;
		if (left + x < containerWidth + x) {
			clipX = left + x;
		} else {
			clipX = x + containerWidth;
		}

		if (top + y < containerHeight + y) {
			clipY = top + y;
		} else {
			clipY = y + containerHeight;
		}

		if (left + width <= containerWidth) {
			clipWidth = width;
		} else {
			clipWidth = containerWidth - left;
		}

		if (top + height <= containerHeight) {
			clipHeight = height;
		} else {
			clipHeight = containerHeight - top;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void setContent(Renderable2 content) {
		this.content = content;
	}

	public final String getName() {
		return name;
	}

	public final int getLayer() {
		return layer;
	}

	public final void setStyleName(String styleName) {
		this.styleName = styleName;
	}

	/**
	 * The copy keeps name, geometry, layer, order flag, style name and content.self(). Parent,
	 * canvas, offset, update task and fill settings are not copied, so applyStyle must run on the
	 * copy before its fill is right.
	 */
	public final Region copy() {
		Region newRegion = new Region(name, top, left, width, height, layer, reversed);
		newRegion.setStyleName(styleName);
		if (content != null) {
			newRegion.setContent(content.self());
		}
		return newRegion;
	}

	public final void setOffset(ItemContainer offset) {
		this.offset = offset;
	}

	public final Renderable2 getContent() {
		return content;
	}

	/**
	 * Without a style name the fill settings stay as they are, but the content still gets the
	 * style sheet and a clip rect.
	 */
	public final void applyStyle(ResourceRegistry styleSheet) {
		if (styleName != null) {
			TextStyle2 s = styleSheet.getDefaultEntry(styleName);
			transparent = s.isSelected();
			backgroundColor = s.getColor();
		}
		if (content != null) {
			content.applyStyleSheet(styleSheet);
			content.applyClipRect(new Rect(left, top, getHeight(), getWidth()));
		}
	}

	/**
	 * Deactivation cancels the update task but keeps the Timer for a later startUpdates. The flag
	 * then goes to the content by type: images load or unload, tri-state items switch, and a
	 * ScrollableList has its scroll reset whether activated or not.
	 */
	public final void setActive(boolean active) throws IOException {
		if (! active) {
			if (updateTask != null) {
				updateTask.cancel();
				updateTask = null;
			}
		}
		if (content != null) {
			if (content instanceof ImageItem) {
				ImageItem imageItem = (ImageItem) content;
				imageItem.setLoaded(active);
			} else if (content instanceof TriStateItem) {
				TriStateItem triStateItem = (TriStateItem) content;
				triStateItem.setActive(active);
			} else if (content instanceof ScrollableList) {
				ScrollableList scrollableList = (ScrollableList) content;
				scrollableList.resetScroll();
			}
		}
	}

	public final String toString() {
		return super.toString();
	}

	public final void setParent(Refreshable parent) {
		this.parent = parent;
	}

	/**
	 * Starts a repeating repaint of this region; the period is chosen
	 * from the two given values by what the scrollable content reports.
	 */
	public final void startUpdates(Refreshable parent, final Repaintable canvas, final long firstPeriod, final long secondPeriod) {
		this.parent = parent;
		this.canvas = canvas;
		if (updateTask != null) {
			updateTask.cancel();
		}
		updateTask = null;
		if (timer == null) {
			this.timer = new Timer();
		}
		// The task reads the region's fields through the static accessors at every run, so later
		// changes to parent, canvas or offset take effect. It does nothing while canvas or parent
		// is null.
		updateTask = new TimerTask() {
			private final Region region;
			{ this.region = Region.this; }
			public final void run() {
				if (canvasOf(region) != null && parentOf(region) != null) {
					int offsetX = 0, offsetY = 0;
					if (offsetOf(region) != null) {
						offsetX = offsetOf(region).getLayout().x;
						offsetY = offsetOf(region).getLayout().y;
					}
					int realLeft = offsetX + leftOf(region), realTop = offsetY + topOf(region), width = widthOf(region), height = heightOf(region);
					// The repaint grows by one pixel on each side: left 10, top 20, width 50 and
					// height 12 with an offset layout at (0, 14) give repaint(9, 33, 52, 14).
					canvasOf(region).repaint(realLeft - 1, realTop - 1, width + 2, height + 2);
					if (contentOf(region) instanceof ScrollableList) {
						ScrollableList cont = (ScrollableList) contentOf(region);
						cont.advanceScroll();
					}
				}
			}
		};
		long destination = 0L;
		// Only ScrollableList content gets the task scheduled, first after 500 ms and then at
		// firstPeriod when checkDirection returns 1, otherwise at secondPeriod. For other content
		// the task is built but never runs.
		if (content != null && content instanceof ScrollableList) {
			ScrollableList cont = (ScrollableList) content;
			if (cont.checkDirection(this.width, this.height) == 1) {
				destination = firstPeriod;
			} else {
				destination = secondPeriod;
			}
			timer.scheduleAtFixedRate(this.updateTask, 500L, destination);
		}
	}

	public final boolean isReady() {
		boolean retValue = false;
		if (content != null && content instanceof ScrollableList) {
			ScrollableList cont = (ScrollableList) content;
			retValue = cont.handleTouch(width, height);
		}
		return retValue;
	}

	/**
	 * Stops the periodic repaint and passes the refresh up to the parent, if any.
	 */
	public final void refresh() {
		if (updateTask != null) {
			updateTask.cancel();
			updateTask = null;
		}
		if (parent != null) {
			parent.refresh();
		}
	}

	private static Repaintable canvasOf(Region region) {
		return region.canvas;
	}

	private static Refreshable parentOf(Region region) {
		return region.parent;
	}

	private static ItemContainer offsetOf(Region region) {
		return region.offset;
	}

	private static int leftOf(Region region) {
		return region.left;
	}

	private static int topOf(Region region) {
		return region.top;
	}

	private static int widthOf(Region region) {
		return region.width;
	}

	private static int heightOf(Region region) {
		return region.height;
	}

	private static Renderable2 contentOf(Region region) {
		return region.content;
	}
	
	public final void setHandler(Rect handler) {
		
	}
}
