package com.nokia.mid.appl.sa.io.maps;

import com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec;
import com.nokia.mid.appl.sa.io.maps.data.Address;
import com.nokia.mid.appl.sa.io.maps.data.Canvas;
import com.nokia.mid.appl.sa.io.maps.data.GeoLocation;
import com.nokia.mid.appl.sa.io.maps.data.GeoPoint;
import com.nokia.mid.appl.sa.io.maps.data.ImageArea;
import com.nokia.mid.appl.sa.io.maps.data.MapAttributes;
import com.nokia.mid.appl.sa.io.maps.data.MapHandle;
import com.nokia.mid.appl.sa.io.maps.data.MapObjectHandle;
import com.nokia.mid.appl.sa.io.maps.data.MapSettings;
import com.nokia.mid.appl.sa.io.maps.data.PixelCoordinates;
import com.nokia.mid.appl.sa.io.maps.data.SelectableObject;
import com.nokia.mid.appl.sa.io.maps.data.SettingValue;
import com.nokia.mid.appl.sa.io.maps.data.TrackingPosition;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.lcdui.SharedLocalProtocolImage;

import java.io.IOException;
import java.util.Vector;

/**
 * Map server connection class. Main function of this class is to provide
 * connection to Maps Server.
 * 
 */
public class MapsConnection extends ServiceConnectionS40Codec {

	/**
	 * Service URI
	 */
	private static final String URI = "localmsg://nokia.maps";

	/**
	 * Server version
	 */
	private static final String VERSION = "3.1";
    
    /**
     * Server's request types
     */
	protected static final String CREATE_HANDLE = "CreateHandle";
	protected static final String DELETE_HANDLE = "DeleteHandle";
	protected static final String GET_ZOOM_LEVELS = "GetZoomLevels";
	protected static final String GET_SCALE_RANGE = "GetScaleRange";
	protected static final String SET_MAP_CENTER = "SetMapCenter";
	protected static final String GET_MAP_CENTER = "GetMapCenter";
    protected static final String SET_MAP_ATTRIBUTES = "SetMapAttributes";
	protected static final String GET_MAP_ATTRIBUTES = "GetMapAttributes";
	protected static final String SET_MAP_POIS = "SetMapPois";
	protected static final String GET_MAP_POIS = "GetMapPois";
	protected static final String SET_MAP_CANVAS = "SetMapCanvas";
	protected static final String GET_MAP_CANVAS = "GetMapCanvas";
	protected static final String RENDER_MAP = "RenderMap";
	protected static final String POS_FROM_PIXEL = "PositionFromPixel";
	protected static final String PIXEL_FROM_POS = "PixelFromPosition";
	protected static final String GET_MATCHED_POS = "GetMatchedPosition";
	protected static final String SET_MAP_SETTINGS = "SetMapSettings";
	protected static final String GET_MAP_SETTINGS = "GetMapSettings";
	protected static final String GET_COPYRIGHT = "GetCopyright";
	protected static final String CANCEL_ALL = "CancelAll";
	protected static final String ADD_SELECTABLE_OBJS = "AddSelectableObjects";
	protected static final String REMOVE_SELECTABLE_OBJS = "RemoveSelectableObjects";
	protected static final String GET_SELECTABLE_OBJS = "GetSelectableObjects";
	protected static final String CREATE_SELECTABLE_OBJS = "CreateSelectableObjects";
	protected static final String DEL_SELECTABLE_OBJS = "DeleteSelectableObjects";
	protected static final String DEL_ALL_SELECTABLE_OBJS = "DeleteAllSelectableObjects";
	protected static final String GET_SELECTABLE_OBJ_INFO = "GetSelectableObjectInfo";
	protected static final String READ_SETTING = "ReadSetting";
	protected static final String START_TRACKING = "StartTracking";
	protected static final String STOP_TRACKING = "StopTracking";
	protected static final String TRACKING_DATA = "TrackingData";	
	protected static final String POS_FROM_ADDR = "PositionFromAddress";
	protected static final String ADDR_FROM_POS = "AddressFromPosition";
	
	/**
     * Server status codes
     */
	public static final int OK 						= 0;
	public static final int OK_MODIFIED 			= 1;
	public static final int OUT_SIDE_IMG 			= 2;
	public static final int TEMP_ERROR 				= 3;
	public static final int NOT_IMPLEMENTED 		= 4;
	public static final int PREREQUISITE_NOT_MEET 	= 5;
	public static final int MALFORMED 				= 6;
	public static final int ADDR_NOT_FOUND 			= 7;
	public static final int HANDLE_NOT_FOUND 		= 8;
	public static final int ID_EXISTS 				= 9;
	public static final int NO_CONNECTION 			= 10;
	public static final int CONN_NOT_ALLOWED 		= 11;
	public static final int CANCELLED 				= 12;
	public static final int ID_NOT_FOUND 			= 13;
	public static final int NO_MATCH 				= 14;
	public static final int NO_LICENSE 				= 15;
	public static final int TRACKING_ALREADY_ACTIVE = 16;
	public static final int INVALID_URI 			= 17;
			
	/**
	 * Current match mode
	 */
	public static final String MATCH_MODE_OFF 			= "Off";
	public static final String MATCH_MODE_PEDESTRIAN 	= "Pedestrian";
	public static final String MATCH_MODE_CAR 			= "Car";
	
	/**
	 * Type of settings
	 */
	public static final String SERVER_URL 			= "ServerURL";
	public static final String NETWORK_USAGE 		= "NetworkUsage";
	public static final String SHOW_3D_LANDMARKS 	= "Show3DLandmarks";
		
	public static final String NOWHERE = "NoWhere";
	public static final String IN_HOME_NETWORK  = "InHomeNetwork";
	public static final String ANYWHERE = "Anywhere";
		
	/**
	 * All status codes in term of type String
	 */
	protected static final String statuses[] = {
													"OK",
													"OKModified",
													"OutsideImage",
													"TempError",
													"NotImplemented",
													"PrerequisiteNotMet",
													"Malformed",
													"AddressNotFound",
													"HandleNotFound",
													"IdExists",
													"NoConnection",
													"ConnectionNotAllowed",
													"Cancelled",
													"IdNotFound",
													"NoMatch",
													"NoLicense",
													"TrackingAlreadyActive",
													"InvalidURI"
												};

	/**
	 * All events from server
	 */
	protected static final String EVENTS[] = {
												"TrackingData"
											 };
	
	/** List of listeners */
    protected static Vector listeners;
    
    /** Map render listener */
    protected static MapRenderListener mapRenderListener;
	
	/**
	 * Literally this method provide a connection to the server.
	 * 
	 * @param l listener for events
	 * @param renderListener listener for rendered maps
     * @return an object of this class
	 * @throws IOException
	 */
	public static MapsConnection openConnection(MapsEventListener l, MapRenderListener renderListener) throws IOException {
        MapsConnection connection = null;
        
        connection = new MapsConnection();
        // The listener is subscribed only after open succeeds. If open throws, nothing is
        // registered.
        connection.open();
        MapsConnection.subscribe(l);
        // The render listener is static, so every openConnection call replaces it for all
        // connections.
        MapsConnection.mapRenderListener = renderListener;
        
        return connection;
    }
    
	/**
	 * Constructor of the connection.
     */
    protected MapsConnection() {
		// EVENTS names the server events this connection handles. handleEvent dispatches only
		// TrackingData, its single entry.
		super(MapsConnection.URI, MapsConnection.VERSION, MapsConnection.EVENTS);
    }

    /**
     * 
     * @see com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec
     */
    protected void open() throws IOException {
        super.open();
    }

    /**
     * 
     * @see com.nokia.mid.appl.sa.io.ServiceConnectionS40Codec
     */
    public void close() {
        // The base connection is closed before the listeners are cleared.
        super.close();
        
        // Because the list is static, closing any one connection drops the listeners of all
        // connections.
        if (listeners != null) {
            listeners.removeAllElements();
            listeners = null;
        }
	}

    /**
     * Add an event listener
	 * 
     * @param l listener for events
     */
    public static void subscribe(MapsEventListener l) {
		// A null listener is ignored. Duplicates are not checked, so adding the same listener
		// twice makes it receive each event twice.
		if (l == null) {
            return;
        }
		// The listener list is static and shared by every MapsConnection. It is created lazily on
		// the first subscription.
		if (null == MapsConnection.listeners) {
            MapsConnection.listeners = new Vector();
        }
		MapsConnection.listeners.addElement(l);
	}

	
    /**
     * This method sends a message to create a handle to manage the map. When
     * <code>createHandle</code> is called a map is created and a handle for this
     * map is returned.
     * 
     * @return  returns the handle of created map
     * @throws IOException
     */
	public int createHandle() throws IOException, MapsException {
		// Stays -1 only if no value is assigned below. A failure status raises MapsException
		// before the integer is read.
		int handler = -1; 
		
		// put start, name, priority
        // send request & wait for response
        // parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.CREATE_HANDLE);
        encoder.putEnd(14, "event");
        byte[] request = encoder.getData();
        
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        // The id is read as a type-7 integer and narrowed to int.
        handler = (int) decoder.getInteger(7);
        decoder.getEnd(14);
		
		return handler;		
	}
	
	/**
	 * This method sends a request to delete a map that is identified by the
	 * handle.
	 * 
	 * @param handle identifies the Map to be deleted
	 * @throws IOException
	 */
	public void deleteHandle(int handle) throws IOException, MapsException {
		// put start, name, priority
        // send request & wait for response
        // parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.DELETE_HANDLE);
        encoder.put(7, "handle", handle);
        encoder.putEnd(14, "event");
        byte[] request = encoder.getData();
        
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);        
        decoder.getEnd(14);		
	}
	
    /**
     * This method gets the number of zoom levels for a given handle. The zoom level is
     * used to represent a scale value on the screen. see setMapCenter for more
     * information on the scale settings.
     * 
     * @param handle identifies the map which is tied to an object of class GetZoomLevels
     */
	public int[] getZoomLevels(int handle) 
					throws IOException, MapsException {
		// put start, name, priority
        // send request & wait for response
        // parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.GET_ZOOM_LEVELS);
        
        encoder.put(7, "handle", handle);
        encoder.putEnd(14, "event");
        byte[] request = encoder.getData();
        
        DataDecoder decoder = sendAndReceive(request, transId);        
        
		// check response
		int stat = checkStatus(decoder, false);
		int sizeRange[] = new int[2];
		sizeRange[0] = (int) decoder.getInteger(5);
		sizeRange[1] = (int) decoder.getInteger(5);
		decoder.getEnd(14);		
		
		// Only an exact OK returns the pair. OKModified, which checkStatus accepts as success,
		// also yields null here. Both integers are read before this test whatever the status.
		return (stat != OK) ? null : sizeRange;		
	}
	
    /**
     * This method gets the minimum and maximum scale of a map view for a
     * given handle.
     * 
     * @param handle identifies the map which is tied to an object of class GetScaleRange
     * @throws IOException
     */
	public int[] getScaleRange(int handle) 
					throws IOException, MapsException {
		// put start, name, priority
        // send request & wait for response
        // parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.GET_SCALE_RANGE);
        
        encoder.put(7, "handle", handle);
        encoder.putEnd(14, "event");
        byte[] request = encoder.getData();
        
        DataDecoder decoder = sendAndReceive(request, transId);        
        
        // check status first
        checkStatus(decoder, true);
        
        int scale[] = new int[2];
        // The two integers are returned in the order the server sends them.
        scale[0] = (int) decoder.getInteger(7);
        scale[1] = (int) decoder.getInteger(7);
        decoder.getEnd(14);		
		
		return scale;
	}

	/**
	 * This method sends a request to set the center of the map together with scale, bearing, and
     * spherical coordinates. The client has to implement a listener to be able to handle the responses.
	 * 
     * @param handle identifies the map which is tied to an ionstance of class SetMapCenter
	 * @param geoPoint instance of class for holding geographical coordinate data
     * @throws IOException
	 */
	public void setMapCenter(int handle, GeoPoint geoPoint) 
					throws IOException, MapsException {
		// This is checked before the header is written, so no transaction id is used for a missing
		// point.
		if (geoPoint == null) {
			throw new MapsException("Center point not defined");
		}
		
		// put start, name, priority
        // send request & wait for response
		// parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.SET_MAP_CENTER);
        
        // put handle & center 
		encoder.put(7, "handle", handle);
		encoder.putStart(14, "center");
		geoPoint.write(encoder);
		encoder.putEnd(14, "center");
		
		// send event to server 
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response	
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);		
	}
	
    /**
	 * This method gets the map center of a map, similarly to the setMapCenter request.
	 * 
     * @param handle identifies the map which is tied to an object of class GetMapCenter
	 * @return an instance of geoPoint having map center data
     * @throws IOException
	 */
	public GeoPoint getMapCenter(int handle) 
					throws IOException, MapsException {
		GeoPoint geoPoint = null;
		
		// put start, name, priority
        // send request & wait for response
		// parse response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.GET_MAP_CENTER);
        
        // put handle & center 
		encoder.put(7, "handle", handle);		
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        geoPoint = new GeoPoint();
        // The point arrives in a nested container inside the response. The first getEnd closes
        // that container and the second closes the response.
        decoder.getStart(14);
        geoPoint.read(decoder);
        decoder.getEnd(14);
        decoder.getEnd(14);		
		
		return geoPoint;
	}
	
    /**
     * This setMapAttributes method function is to set the map attributes for a given handle. These
     * are attributes that change the appearance of a map except its center and additional points on the map
     * @param handle identifies the map which is tied an object of class mapAttributes
     * @param mapAttributes instance of class for holding map attribute data
     * @throws IOException
     */
	public void setMapAttributes(int handle, MapAttributes mapAttributes) 
					throws IOException, MapsException {
		// This is rejected before a transaction id is taken.
		if (mapAttributes == null)	{
			throw new MapsException("Map attributes not defined");
		}
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.SET_MAP_ATTRIBUTES);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);		
		encoder.putStart(14, "attributes");
		mapAttributes.write(encoder);
		encoder.putEnd(14, "attributes");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method gets map attributes for a given handle similarly to setMapAttributes request.
     * @param handle identifies the map which is tied an instance of class getMapAttributes
     * @return an instance of mapAttributes having map attribute data
     * @throws IOException
     */
	public MapAttributes getMapAttributes(int handle) 
					throws IOException, MapsException {
		MapAttributes att = new MapAttributes();
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_MAP_ATTRIBUTES);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status
        checkStatus(decoder, true);
        // The attributes are nested like the map center: the inner container is closed first, then
        // the response.
        decoder.getStart(14);
        att.read(decoder);		
        decoder.getEnd(14);
        decoder.getEnd(14);
        
        return att;
	}

    /**
     * This method function is to set a series of nodes that can be seen on the maps.
     * 
     * @param handle identifies the map which is tied to an object of class setMapPois
     * @param pois instance setMapPois having POI data
     * @throws IOException
     */
	public void setMapPois(int handle, String pois[]) 
					throws IOException, MapsException {
		// A null array is rejected. An empty array is sent as an empty pois list.
		if (pois == null) {
			throw new MapsException("No POIs defined");
		}		
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.SET_MAP_POIS);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);		
		encoder.putStart(14, "pois");
		int size = pois.length;
		for (int i = 0; i < size; i++) {
			encoder.put(10, "poi", pois[i]);
		}
		encoder.putEnd(14, "pois");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);		
	}

    /**
     * This method gets the points of interest on a map, including geoPoints that are the current center 
     * of the map.
     * 
     * @param handle identifies the map which is tied to an object of c lass setMapPois
     * @return an the points of interest are returned in response to this request.
     * @throws IOException
     */
	public String[] getMapPois(int handle) 
					throws IOException, MapsException {
		String pois[] = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_MAP_POIS);
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        Vector v = new Vector();
        decoder.getStart(16);
        int type = decoder.getType();        
        // Strings are collected while the next tuple is a string. An IOException from getType at
        // the end of the list ends the loop and keeps the strings already read.
        while (type == 10) {
        	try {
        		v.addElement(decoder.getString(10));
        		type = decoder.getType();
        	}
        	catch (IOException e) {
        		break;
        	}
        }
        decoder.getEnd(16);
        // An empty list gives a zero-length array, not null.
        pois = new String[v.size()];
        v.copyInto(pois);
        decoder.getEnd(14);		
		
        return pois;
	}
	
    /**
     * This method function is to provide canvas dimensions which are the parameters that give a map view 
     * a size and position within the hosting application.
     * 
     * @param handle identifies the map which is tied to an object of class setMapCanvas
     * @param canvas instance of class for holding map canvas data
     * @throws IOException
     */
    public void setMapCanvas(int handle, Canvas canvas)
            throws IOException, MapsException {
		// This is rejected before a transaction id is taken.
		if (canvas == null) {			
			throw new MapsException("Canvas not defined");
		}		
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.SET_MAP_CANVAS);

		// put handle and canvas
		encoder.put(7, "handle", handle);		
		encoder.putStart(14, "canvas");
		canvas.write(encoder);
		encoder.putEnd(14, "canvas");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method gets the canvas dimensions for a map similar to the setMapCanvas method.
     * @param handle identifies the map which is tied to an object of class getMapCanvas
     * @return an instance of Canvas class
     * @throws IOException
     */
	public Canvas getMapCanvas(int handle) 
					throws IOException, MapsException {
		Canvas canvas = new Canvas();
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_MAP_CANVAS);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The nested canvas container closes before the outer response.
        decoder.getStart(14);
        canvas.read(decoder);						
        decoder.getEnd(14);
        decoder.getEnd(14);
        
        return canvas;
	}
	
	/**
	 * This method creates a shared image for rendering map images
     * @param width image width
     * @param height image height
	 * @return a shared image on this connection
	 * @throws IOException
	 */
	public SharedLocalProtocolImage createSharedImage(int width, int height) throws IOException {
		SharedLocalProtocolImage image = null;
		
		// The image is bound to this connection's underlying object, so it must be created on an
		// open connection.
		image = SharedLocalProtocolImage.create(getConnectionObject(), width, height);
		return image;
	}
	
	/**
     * This renderMap method function is to render a new view of an existing map. This can be called
     * when a handle's properties are changed to revalidate the map. 
     * 
     * @param handle identifies the map which is tied to an object of class renderMap
     * @param height height of the rendered map
     * @param width width of the rendered map
     */
    public void renderMap(int handle, int height, int width) {
    	
    	// renderMap returns at once. The outcome is delivered later on the new thread through
    	// mapRenderListener.handleRenderedMap, not to the caller.
    	new Thread(new MapRenderRequest(handle, height, width)).start();
	}
	
    /**
     * 
     * This method translates a pixel location value to a geographical coordinate.
     * @param handle identifies the map which is tied to an object of class positionFromPixel
     * @param coords Updates given pixel coordinates to latitude and longitude coordinates.
     * @return an instance of GeoPoint containing the geographical coordinates value
     * @throws IOException
     */
	public GeoPoint positionFromPixel(int handle, PixelCoordinates coords) 
					throws IOException, MapsException {
		GeoPoint geoPoint = null;
		
		// This is rejected before a transaction id is taken.
		if (coords == null) {			
			throw new MapsException("No coordinate defined");
		}
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.POS_FROM_PIXEL);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);		
		encoder.putStart(14, "coords");
		coords.write(encoder);
		encoder.putEnd(14, "coords");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The nested point container closes before the outer response.
        decoder.getStart(14);
        
        geoPoint = new GeoPoint();
        geoPoint.read(decoder);
        
        decoder.getEnd(14);
        decoder.getEnd(14);
        return geoPoint;
	}
	
    /**
     * This method function is to translate a geographical location position to pixel coordinates.
     * @param handle identifies the map which is tied to an object of class pixelFromPosition
     * @param geopoint Updates given pixel coordinates to latitude and longitude coordinates.
     * @return an instance of PixelCoordinates
     * @throws IOException
     */
	public PixelCoordinates pixelFromPosition(int handle, GeoPoint geopoint) 
					throws IOException, MapsException {
		PixelCoordinates coords = new PixelCoordinates();		
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.PIXEL_FROM_POS);
		
		// put handle and attribute
		encoder.put(7, "handle", handle);		
		encoder.putStart(14, "position");
		geopoint.write(encoder);
		encoder.putEnd(14, "position");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The nested coordinates container closes before the outer response.
        decoder.getStart(14);
        
        coords.read(decoder);		
        
        decoder.getEnd(14);
        decoder.getEnd(14);
        return coords;
	}
	
	/**
	 * 
     * This method function is to return the correct GeoPoint for a given position, using map matching.
     * When driving with a navigation system, you need to match the positioning system to the map.
     * 
     * @param handle identifies the map which is tied to matching a point in the map with the position of the car
     * @param geopoint Updates given pixel coordinates to latitude and longitude coordinates.
     * @param math_mode specifies the way points are matched
     * @param time time shows when the user was at the position
     * @param provider specifies the name of the position provider
     * @return an instance of GeoPoint
     * @throws IOException
     */
    public GeoPoint getMatchedPosition(int handle, GeoPoint geopoint, String math_mode, long time, String provider) 
            throws IOException, MapsException {
        GeoPoint geo = null;        
        
        // put start, name, priority
        // send request & wait response
        DataEncoder encoder = new DataEncoder("Conv-BEB");
        short transId = writeMessageHeader(encoder, MapsConnection.GET_MATCHED_POS);
        
        // put handle and attribute
        encoder.put(7, "handle", handle);        
        encoder.putStart(14, "position");
        geopoint.write(encoder);
        encoder.putEnd(14, "position");
        encoder.put(10, "match_mode", math_mode);
        // The long time value uses the same tuple type as the handles.
        encoder.put(7, "time", time);
        encoder.put(12, "provider", provider);
        
        // send event to server
        encoder.putEnd(14, "event");
        byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The matched point comes back nested, with the same closing order as getMapCenter.
        decoder.getStart(14);
        
        geo = new GeoPoint();
        geo.read(decoder);
        
        decoder.getEnd(14);
        decoder.getEnd(14);
        return geo;
    }
	
    /**
     * This method function is to set the map settings for a given handle.
     * @param handle identifies the map which is tied to an object of class setMapSettings
     * @param settings instance of class for holding Map Settings
     * @throws IOException
     */
	public void setMapSettings(int handle, MapSettings settings)
					throws IOException, MapsException {
		// This is rejected before a transaction id is taken.
		if (settings == null) {
			throw new MapsException("No settings defined");
		}		
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.SET_MAP_SETTINGS);
		
		// put handle and setting
		encoder.put(7, "handle", handle);		
		// No wrapping container is written here. getMapSettings relies on this by reading the
		// fields directly.
		settings.write(encoder);
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method function is to get the map settings for a given handle.
     * @param handle identifies the map which is tied to an object of class getMapSettings
     * @return an instance of MapSettings
     * @throws IOException
     */
	public MapSettings getMapSettings(int handle)
					throws IOException, MapsException {
		MapSettings settings = new MapSettings();
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_MAP_SETTINGS);
		
		// put handle and setting
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The settings are read straight from the response with no container of their own,
        // mirroring setMapSettings, which writes them straight into the event.
        settings.read(decoder);
        decoder.getEnd(14);
        
        return settings;
	}
		
    /**
     * This method function is to get the copyright text of a map.
     * @param handle identifies the map which is tied to an object of class getCopyright
     * @return an instance of the String class
     * @throws IOException
     */
	public String getCopyright(int handle)
					throws IOException, MapsException {
		String copyright = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_COPYRIGHT);
		
		// put handle and setting
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        copyright = decoder.getString(11);
        decoder.getEnd(14);
        
        return copyright;
	}
		
    /**
     * This method function is to cancel all first-issued requests.
     * @param handle Handle identifies the Server in the server request
     * @throws IOException
     */
	public void cancelAll(int handle)
					throws IOException, MapsException {
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.CANCEL_ALL);
		
		// put handle and setting
		encoder.put(7, "handle", handle);
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();

        // parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
			
    /**
     * This method function is to add an array of items to the list of selectable objects.
     * Only Object IDs previously added to selectable objects in EditableMapObject can be added to the parameters of the
     * addSelectableObjects method
     * 
     * @param handle identifies the map which is tied to an object of class selectable objects
     * @param objects instances of class for holding selectable objects data
     * @throws IOException
     */
	public void addSelectableObjects(int handle, int objects[])
					throws IOException, MapsException {
		handleSelectableObjects(MapsConnection.ADD_SELECTABLE_OBJS, handle, objects);		
	}
	
    /**
     * This method function is to remove an array of IDs from the list of selectable objects.
	 * 
     * @param handle identifies the map which is tied to an object of class selectable objects
     * @param objects instances of class for holding selectable objects data
     * @throws IOException
     */
	public void removeSelectableObjects(int handle, int objects[])
					throws IOException, MapsException {
		handleSelectableObjects(MapsConnection.REMOVE_SELECTABLE_OBJS, handle, objects);		
	}
	
	private void handleSelectableObjects(String operation, int handle, int objects[])
					throws IOException, MapsException {
		// Only the add and remove request names are accepted, compared ignoring case. Anything
		// else is logged and rejected before a request is encoded.
		if (!MapsConnection.ADD_SELECTABLE_OBJS.equalsIgnoreCase(operation) && !MapsConnection.REMOVE_SELECTABLE_OBJS.equalsIgnoreCase(operation)) {
			Log.note("[MapsConnection.handleSelectableObjects] wrong method name=" + operation);
			throw new MapsException("Invalid method name: method=" + operation);
		}
			
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, operation);
		
		// put handle and setting
		encoder.put(7, "handle", handle);
		encoder.putStart(16, "object_ids");
		// An empty array sends an empty object_ids list.
		for (int index = 0; index < objects.length; index++) {
			encoder.put(7, "object_id", objects[index]);
		}
		encoder.putEnd(16, "object_ids");
		
		// send event to server
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
        DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method function is to get a list of selectable Object IDs currently active on a given map.
     * @param handle identifies the map which is tied to an object of class GetSelectableObjects
     * @param area instance of ImageArea having selectable objects map data
     * @return an array of MapObjectHandle
     * @throws IOException
     */
	public MapObjectHandle[] getSelectableObjects(long handle, ImageArea area)
					throws IOException, MapsException {
		MapObjectHandle selectableObjects[] = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_SELECTABLE_OBJS);
		
		// put handle and setting
		encoder.put(7, "handle", handle);
		encoder.putStart(14, "area");
		area.write(encoder);
		encoder.putEnd(14, "area");
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getStart(16);

        int type;         
        Vector v = new Vector();
        type = decoder.getType();        
        // Integer IDs are read until the next tuple is not an integer or getType throws. An empty
        // list yields a zero-length array.
        while (type == 7) {
        	try {
                int objectId = (int)decoder.getInteger(7);
        		v.addElement(new MapObjectHandle(objectId));
        		type = decoder.getType();
        	}
        	catch (IOException e) {
        		break;
        	}
        }
        decoder.getEnd(16);
        decoder.getEnd(14);
        
        selectableObjects = new MapObjectHandle[v.size()];
		v.copyInto(selectableObjects);
        
        return selectableObjects;
	}
	
    /**
     * This method function is to add an array of point coordinates to the map.
     * 
     * @param objects instances of class for holding selectable objects data
     * @return an array of MapObjectHandle
     * @throws IOException
     */
	public MapObjectHandle[] createSelectableObjects(SelectableObject objects[])
					throws IOException, MapsException {
		MapObjectHandle selectableObjects[] = null;
		
		// A null or empty array is rejected before any request is built.
		if (objects == null || objects.length == 0) {
			throw new MapsException("No selectable object defined");
		}
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.CREATE_SELECTABLE_OBJS);
		
		// put objects and send request
		encoder.putStart(16, "objects");
		for (int index = 0; index < objects.length; index++) {
			// Each object gets its own container so that the server can tell where one object's
			// fields end.
			encoder.putStart(15, "object");
			objects[index].write(encoder);
			encoder.putEnd(15, "object");
		}
		encoder.putEnd(16, "objects");
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
		
        int type;
        
        // Even failure status is received, try to get handles of one or multiple objects 
		int stat = checkStatus(decoder);
        decoder.getStart(16);        
        if (stat >= OK) {         
	        Vector v = new Vector();
	        type = decoder.getType();        
	        while (type == 7) {
	        	try {
	                int objectId = (int)decoder.getInteger(7);
	        		v.addElement(new MapObjectHandle(objectId));
	        		type = decoder.getType();
	        	}
	        	catch (IOException e) {
	        		break;
	        	}
	        }
	        selectableObjects = new MapObjectHandle[v.size()];
			v.copyInto(selectableObjects);	        
        }
        decoder.getEnd(16);
        decoder.getEnd(14);
        
        return selectableObjects;
	}
	
    /**
     * This method function deletes an array of point coordinates from the map.
     * @param ids identify the map which is tied to objectId of class for holding selectable object data
     * @return an array of MapObjectHandle
     * @throws IOException
     */
	public MapObjectHandle[] deleteSelectableObjects(int ids[])
					throws IOException {
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.DEL_SELECTABLE_OBJS);
		
		encoder.putStart(16, "object_ids");		
		for (int index = 0; index < ids.length; index++) {
			encoder.put(7, "object_id", ids[index]);
		}
		encoder.putEnd(16, "object_ids");
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response 
		DataDecoder decoder = sendAndReceive(request, transId);
        
        MapObjectHandle mapObjHandle[] = null;
        int type;
        
        // Unlike createSelectableObjects, the ID list is gathered only for a non-OK status, and OK
        // returns null. This uses the non-throwing check, so this method declares no
        // MapsException.
        int status = checkStatus(decoder);
        // The type-14 response container is closed after the list.
        
        decoder.getStart(16);        
        if (status != OK) {         
	        Vector v = new Vector();
	        type = decoder.getType();        
	        while (type == 7) {
	        	try {
	                int objectId = (int)decoder.getInteger(7);
	        		v.addElement(new MapObjectHandle(objectId));
	        		type = decoder.getType();
	        	}
	        	catch (IOException e) {
	        		break;
	        	}
	        }
	        mapObjHandle = new MapObjectHandle[v.size()];
			v.copyInto(mapObjHandle);	        
        }
        decoder.getEnd(16);
        decoder.getEnd(14);
		
		return mapObjHandle;
	}
	
    /**
     * This method function is to clear all objects previously added to the map by the CreateSelectableObjects 
     * method.
     * @throws IOException
     */
    public void deleteAllSelectableObjects() throws IOException,
            MapsException {
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.DEL_ALL_SELECTABLE_OBJS);
						
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method function is to get information about an object,
     * previously added to the map by the CreateSelectableObjects method. A client application can identify the
     * object by its coordinates or redraw the object using the information provided in the response.
     * 
     * @param handler identifies the object
     * @return an instance of SelectableObject
     * @throws IOException
     */
    public SelectableObject getSelectableObjectInfo(MapObjectHandle handler) throws IOException,
            MapsException {
		// This is rejected before a transaction id is taken.
		if (handler == null) {
			throw new MapsException("No object defined");
		}
		SelectableObject selectableObject = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.GET_SELECTABLE_OBJ_INFO);
		
		// The handle writes its own tuple under the name object_id. The request carries no map
		// handle.
		handler.write(encoder, "object_id");					
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The object comes back in a container of type 15, unlike the type-14 nesting of the map
        // queries.
        decoder.getStart(15);
        
        selectableObject = new SelectableObject();
        selectableObject.read(decoder);
        
        decoder.getEnd(15);
        decoder.getEnd(14);
        
        return selectableObject;
	}
		
    /**
     * This method functions to read from the Preferences application.
     * 
     * @param settingName name of the setting to read
     * @return an instance of SettingValue
     * @throws IOException
     */
    public SettingValue readSetting(String settingName)
            throws IOException, MapsException {
		SettingValue settingValue = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.READ_SETTING);
		
		encoder.put(10, "setting", settingName);					
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        // The setting value comes back in a type-15 container inside the response.
        decoder.getStart(15);
        
        settingValue = new SettingValue();
        settingValue.read(decoder);
        
        decoder.getEnd(15);
        decoder.getEnd(14);
        
        return settingValue;
	}
	
    /**
     * This method functions to get information of the actual position regularly.
     * 
     * @param handle identifies the map which is tied to an object of class startTracking
     * @param mode specifies the way points are matched
     * @throws IOException
     */
    public void startTracking(int handle, String mode)
            throws IOException, MapsException {
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.START_TRACKING);
		encoder.put(7, "handle", handle);
		encoder.put(10, "mode", mode);					
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
	
    /**
     * This method functions to stop the regular position updates.
     * 
     * @param handle identifies the map which is tied to an object of class stopTracking
     * @throws IOException
     */
    public void stopTracking(int handle)
            throws IOException, MapsException {
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.STOP_TRACKING);
		encoder.put(7, "handle", handle);						
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        decoder.getEnd(14);
	}
			
    /**
     * This method function returns updated geo location data corresponding to
     * the input address.
     * 
     * @param handle identifies the map which is tied to an instance of class positionFromAddress
     * @param address an Address
     * @throws IOException
     */
    public GeoLocation[] positionFromAddress(int handle, Address address)
            throws IOException, MapsException {
		GeoLocation geoLocations[] = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.POS_FROM_ADDR);
	
		encoder.put(7, "handle", handle);
		encoder.putStart(15, "address");
		address.write(encoder);
		encoder.putEnd(15, "address");
		
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        // get list of geo-locations
        decoder.getStart(16);
        
        Vector v = new Vector();
        GeoLocation gl;
        int type = decoder.getType();
        // Each result is its own container of type 14, opened and closed around GeoLocation.read.
        // A read error stops the loop and keeps the locations already read.
        while (type == 14) {
        	try {
        		gl = new GeoLocation();
        		decoder.getStart(14);
        		gl.read(decoder);
        		decoder.getEnd(14);
        		v.addElement(gl);
        		type = decoder.getType();
        	} catch (IOException e) {
        		break;
        	}
        }
        decoder.getEnd(16);
        decoder.getEnd(14);
        
        // No matches gives a zero-length array, not null.
        geoLocations = new GeoLocation[v.size()];
        v.copyInto(geoLocations);
        
        return geoLocations;
	}
	
    /**
     * This method function is to retrieve address which correspond to a given geographical location.
     * 
     * @param handle identifies the map which is tied to an object of class addressFromPosition
     * @param geoPoint instance of class of Holding geographical coordinate data
     * @throws IOException
     */
    public GeoLocation[] addressFromPosition(MapHandle handle, GeoPoint geoPoint)
            throws IOException, MapsException {
		GeoLocation geoLocations[] = null;
		
		// put start, name, priority
        // send request & wait response
		DataEncoder encoder = new DataEncoder("Conv-BEB");
		short transId = writeMessageHeader(encoder, MapsConnection.ADDR_FROM_POS);
	
		// This method takes a MapHandle and sends only its id, so the request matches the int
		// handles used elsewhere.
		encoder.put(7, "handle", handle.getId());
		encoder.putStart(14, "position");
		geoPoint.write(encoder);
		encoder.putEnd(14, "position");
		encoder.putEnd(14, "event");
		byte[] request = encoder.getData();
		
		// parse response
		DataDecoder decoder = sendAndReceive(request, transId);
        
        // check status first
        checkStatus(decoder, true);
        
        // get list of geo-locations
        decoder.getStart(16);
        
        Vector v = new Vector();
        GeoLocation gl;
        int type = decoder.getType();
        // This uses the same list layout as positionFromAddress: one type-14 container per
        // GeoLocation, and a read error keeps what was read so far.
        while (type == 14) {
        	try {
        		gl = new GeoLocation();
        		decoder.getStart(14);
        		gl.read(decoder);
        		decoder.getEnd(14);
        		v.addElement(gl);
        		type = decoder.getType();
        	} catch (IOException e) {
        		break;
        	}
        }
        decoder.getEnd(16);
        decoder.getEnd(14);
        
        geoLocations = new GeoLocation[v.size()];
        v.copyInto(geoLocations);
        
        return geoLocations;
	}
	
	/**
	 * <p>
	 * This method is invoked when a message is received from server. It's to
	 * parse response and notify suitable handler depending on response type.
	 * 
	 * @param data response message data
	 * @throws IOException
	 */
	public void handleEvent(byte[] data) throws IOException {
		// Without listeners the event is dropped undecoded, since there would be nobody to notify.
		if (listeners == null || listeners.size() == 0) {
            return;
        }
        
        DataDecoder decoder = new DataDecoder("Conv-BEB", data, 0, data.length);
        
        decoder.getStart(14);
        // The event name comes first, and only TrackingData is dispatched. Other names are
        // skipped, and the outer container is still closed below.
        String name = decoder.getString(13);
        
        // according to the event type notify to suitable handler
        if (name.equalsIgnoreCase(MapsConnection.TRACKING_DATA)) {
        	notifyTrackingData(decoder);
        }
        
        decoder.getEnd(14);
	}

	/**
	 * This method is to notify event to listeners depending on event
	 * type - tracking data type
	 * 
	 * @param decoder
	 * @throws IOException
	 */
	private void notifyTrackingData(DataDecoder decoder) throws IOException {
		TrackingPosition curPos = new TrackingPosition();		
		int handle = (int)decoder.getInteger(7);
		
		// When the ready flag is false, no listener is notified and the position fields are not
		// read.
		if (!decoder.getBoolean()) {
			// updated position is not ready yet
			return;
		}
		
		// get position
		if (isExisted(15, "position", decoder)) {
			decoder.getStart(15);
			curPos.read(decoder);
			decoder.getEnd(15);			
		}
				
		// if updated position is ready, notify listeners 
		for (int index = 0; index < listeners.size(); index++) {
			((MapsEventListener)listeners.elementAt(index)).handleTrackingData(new MapHandle(handle), curPos);
		}
	}

	/**
	 * writeMessageHeader() is a utility method to encode message's header. Each message
	 * to the server must have a header: 
	 *  a) a tuple named "name" whose value is the request type, 
	 *  b) a tuple named "trans_id" whose value is the transaction id
	 *  
	 * @param encoder a message encoder
	 * @param command request type
	 * @return transaction sequence of the request
	 * @throws IOException
	 */
	private short writeMessageHeader(DataEncoder encoder, String command) throws IOException {
		// The connection check runs before anything is encoded. Every request therefore starts
		// only on a connected object.
		checkConnected();
		
		// This opens the "event" container that every request method must close with putEnd(14,
		// "event") before calling getData().
		encoder.putStart(14, "event");			
        encoder.put(13, "name", command);
        
        // create a new transaction Id & put to request message. 
        // Make sure each request has different transaction Id from ignoring old response.
        short transId = (short)getNextTransactionId();
		encoder.put(5, "trans_id", transId);
		
		Log.note("[MapsConnection.writeMessageHeader] >>>>> sending request: " + command);
		
		return transId;
	}
	
	/**
	 * checkStatus() is to check response's status and throw exception if response failed. It's also possible
	 * not throws exception if an argument value is false, but get status and pass to the caller and then
	 * the caller decide it themselves. 
	 * 
	 * @param decoder response message decoder
	 * @param shouldThrow
	 * @return response status
	 * @throws IOException
	 * @throws MapsException
	 */
	private static int checkStatus(DataDecoder decoder, boolean shouldThrow) throws IOException, MapsException {
		String stat;
		int index = -1;
		int status = -1;
		
		try {
			// getType only peeks at the next tuple for logging. The status string is the first
			// field of every response and must be read before the body.
			Log.note("[MapsConnection.checkStatus] next type = " + decoder.getType());
			
			stat = decoder.getString(10);
			Log.note("[MapsConnection.checkStatus] status = " + stat);
			
			// Each status name's index in statuses is its numeric code. Reordering or inserting
			// entries would shift every code, so statuses must stay in step with the int constants
			// OK through INVALID_URI. For example, "NoMatch" sits at index 14, which equals
			// NO_MATCH.
			for (index = 0; index < MapsConnection.statuses.length; index++) {
				if (MapsConnection.statuses[index].equalsIgnoreCase(stat)) {
					status = index;
					break;
				}
			}
			
			// A name matching no entry leaves status at -1. With shouldThrow false, -1 goes back
			// to the caller, and callers comparing against OK treat it as a failure. OKModified is
			// accepted here alongside OK.
			if (status != MapsConnection.OK && status != MapsConnection.OK_MODIFIED) {
				if (shouldThrow) {
					Log.note("[MapsConnection.checkStatus] response code=" + status);
					// The thrown MapsException carries both the status name and its numeric code.
					throw new MapsException(MapsConnection.statuses[status], status);
				}
			} 
		} catch (IOException e) {
			// IOExceptions pass through unchanged, so decode failures reach the caller as
			// IOException rather than MapsException.
			throw e;
		} 
		
		return status;
	}

	/**
	 * This method is to obtain a server's response status from the decoder and not throws
	 * MapsException anytime.
	 * 
	 * @param decoder an instance of DataDecoder 
	 * @return status code
	 * @throws IOException 
	 */
	private static int checkStatus(DataDecoder decoder) throws IOException {
        int stat = -1;

        try {
            // With shouldThrow false, the two-argument checkStatus never reaches its throw, so
            // this catch only satisfies the checked MapsException declaration.
            stat = checkStatus(decoder, false);
        } catch (MapsException e) {
            Log.note("[MapsConnection.checkStatus] an unexpected exception: " + e);
        }
        return stat;
    }

	/**
	 * <p>
	 * This method is to check for the existence of data type has specific type
	 * and name in the message
	 * 
	 * @param type type of tuple
	 * @param name name of tuple
	 * @param decoder the decoder
	 * @return true if the tuple is found
	 * @throws IOException
	 */
	protected boolean isExisted(int type, String name, DataDecoder decoder) throws IOException {
		int curType = decoder.getType();
		// A type mismatch returns false and nothing is consumed, so the caller can treat the tuple
		// as optional.
		if (type != curType) {
			Log.note("[MapDataType.isExisted] expected type=" + type + ", got type=" + curType);
			return false;
		} else {
			String curName = null;
			try {
				curName = decoder.getName();
				// A matching type with a different name is a structural error, not an absent
				// tuple. The name comparison ignores case.
				if (curName == null || !curName.equalsIgnoreCase(name)) {
					throw new IOException("Message structure is invalid, expected name=" + name + ", got name=" + curName);
				}
				return true;

			} catch (IOException e) {
				// Any IOException, including the name mismatch thrown just above, is replaced by
				// this single message.
				throw new IOException("Message structure is invalid 1, no attribute name " + name + " found.");
			}
		}
	}

	/**
	 * Helper class to render map or any type of image on the shared image 
	 */
    class MapRenderRequest implements Runnable {
		int id;
		int height;
		int width;

		/**
		 *  Constructor of MapRenderRequest
         * @param id handle of the map to render
         * @param height height of the rendered map
         * @param width width of the rendered map
         */
		public MapRenderRequest(int id, int height, int width) {
			this.id = id;
			this.height = height;
			this.width = width;
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Everything below runs on the thread started by renderMap, not on the caller's
			// thread.
			Log.note("[MapRenderRequest.run] thread to render map has started ");
			DataDecoder decoder = null;
			int stat = MapsConnection.OK;
			
			try {
				DataEncoder encoder = new DataEncoder("Conv-BEB");
				short transId = writeMessageHeader(encoder, MapsConnection.RENDER_MAP);
	        
				encoder.put(7, "handle", id);
				encoder.putEnd(14, "event");

				// This is the only request that passes an explicit third argument to
				// sendAndReceive.
				decoder = sendAndReceive(encoder.getData(), transId, 0L);
		        // The non-throwing check is used so that the status code reaches the render
		        // listener instead of an exception.
		        stat = checkStatus(decoder, false);
		        decoder.getEnd(14);
			} catch (Exception e) {
				Log.note("[MapRenderRequest.run] map render failed: " + e);
				e.printStackTrace();				
				stat = -1;
			}
	        
			// This call happens on the render thread and needs the mapRenderListener set by
			// openConnection. The listener is called whether or not an exception was caught above.
			mapRenderListener.handleRenderedMap(stat);
			Log.note("[MapRenderRequest.run] map rendered with error code=" + stat);
		}
	}
}
