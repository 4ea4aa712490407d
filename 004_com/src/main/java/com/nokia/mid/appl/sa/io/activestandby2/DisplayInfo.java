package com.nokia.mid.appl.sa.io.activestandby2;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.tool.General;

import java.io.IOException;

public class DisplayInfo {
	public static final int UNFOCUSED = 0;
	public static final int FOCUS_MOVED_FROM_UP = 1;
	public static final int FOCUS_MOVED_FROM_DOWN = 2;
	public static final int FOCUS_MOVED_FROM_LEFT = 3;
	public static final int FOCUS_MOVED_FROM_RIGHT = 4;

	public static final String[] FOCUS_EVENTS = {
		"unfocused",
		"up",
		"down",
		"left",
		"right"
    };

	private final boolean active;
	private final int focusMoved;
	private final int height;
	private final int width;
	private final boolean visible;	
	/**
	 * Stays 0, and canvasUpdateNeeded stays false, when the server omits these optional fields.
	 */
	private int rowCount;
	private boolean canvasUpdateNeeded = false;

	DisplayInfo(ConvBEBReader unpacker) 
	throws IOException, ConvBEBException, ActiveStandby2Exception
	{
		// row_count may come either before or after the other fields
		if ("row_count".equalsIgnoreCase(unpacker.getName()))
			rowCount = unpacker.readElement().getByteValue();
			        
		// Required fields follow in this fixed order: active, focus_moved, visible,
		// resolution_width, resolution_height.
		active = unpacker.readElement("active").getBooleanValue();
        
        String focus = unpacker.readElement("focus_moved").getStringValue();
        
        // The index into FOCUS_EVENTS equals the focus constants; for example "down" gives
        // FOCUS_MOVED_FROM_DOWN (2). An unknown value throws and drops the whole event.
        focusMoved = General.findStringIgnoreCase(focus, DisplayInfo.FOCUS_EVENTS);
        if (focusMoved == -1)
        	throw new ActiveStandby2Exception("[DisplayInfo.DisplayInfo] bad focus_moved event reveiced from server: " + focus);
        
        visible = unpacker.readElement("visible").getBooleanValue();
        width = unpacker.readElement("resolution_width").getUShortValue();
        height = unpacker.readElement("resolution_height").getUShortValue();
        
	    if ("row_count".equalsIgnoreCase(unpacker.getName()))
			rowCount = unpacker.readElement().getByteValue();
        
	    // canvas_update_needed is optional and is checked only after any trailing row_count.
	    if ("canvas_update_needed".equalsIgnoreCase(unpacker.getName()))
			canvasUpdateNeeded = unpacker.readElement().getBooleanValue();
	}

	/** Contains value of 'active' in server's DisplayInfo event. */
	public final boolean isActive() {
		return active;
	}
	
	/** Contains index of 'focus_moved' in FOCUS_EVENTS. */
	public final int getFocusMoved() {
		return focusMoved;
	}
	
	/** Contains value of 'resolution_height' in server's DisplayInfo event. */
	public final int getHeight() {
		return height;
	}
	
	/** Contains value of 'resolution_width' in server's DisplayInfo event. */
	public final int getWidth() {
		return width;
	}

	/** Contains value of 'visible' in server's DisplayInfo event. */
	public final boolean isVisible() {
		return visible;
	}
	
	/** Contains server's 'canvas_update_needed' field. Default value is false. */
	public final boolean isCanvasUpdateNeeded() {
		return canvasUpdateNeeded;
	}
	
	/** 
	 * Contains value of 'row_count' in server's DisplayInfo event.
	 * If not sent, 0 is returned. 
	 */ 
	public final int getRowCount() {
		return rowCount;
	}
}
