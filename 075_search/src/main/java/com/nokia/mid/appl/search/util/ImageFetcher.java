/*
 * Downloads images over HTTP, either decoded into an Image or as raw bytes, and keeps the last URL
 * and its decoded image in static fields that both static methods share. A request for the same
 * URL as before returns the held image without a network call. A new URL replaces the remembered
 * one and drops the held image before fetching. fetchImageBytes passes IOExceptions to its caller,
 * while fetchImage swallows every failure.
 */
package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.UpdateResults;
import com.nokia.mid.appl.search.plugins.SearchResults;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** this class is used to hold the image until the next one is retrieved
 */
public class ImageFetcher {
	
	public final static Debug debug = new Debug("ImageFetcher");
	
	static Image image = null;
	
	static String url = null;
	
	static byte[] bytes = null;
	
	
	public ImageFetcher(SearchResults sr, UpdateResults ur) {	
	}
	
	
	/**
	 * Returns the cached image when imgurl equals the last url and an image is held. Every failure
	 * is swallowed, and null is returned.
	 */
	public static Image fetchImage(String imgurl) { 
		
		if(imgurl.equals(url) && image != null) {
			return image;
		}
		
		// When the URL is the same but no image is held, the fetch below runs again without
		// clearing anything.
		if(!imgurl.equals(url)) {
			url = imgurl;
			image = null;
		}
		
		
		HttpConnection connection = null;
		InputStream dis = null;
		
        try {
        	// The URL is trimmed here but not in the equality checks above, so a URL with
        	// surrounding spaces is remembered in its untrimmed form.
        	connection = (HttpConnection)Connector.open(imgurl.trim());
        		dis = connection.openInputStream();
        		image = Image.createImage(dis);
        }   catch (IOException ex) {
        } catch (Exception ex) {
        } finally {
                if (connection != null) {
                        try { connection.close(); }
                        catch(IOException ioex) {}
                }
                if (dis != null) {
                        try { dis.close(); }
                        catch(IOException ioex) {}
                }
        }
		
		return image;
	}
	
	public static byte[] fetchImageBytes(String iurl) throws IOException {
		byte[] data;
		
		if(iurl.equals(url) && bytes != null) {
			return bytes;
		}
		
		if(!iurl.equals(url)) {
			url = iurl;
			image = null;
		}
				
		HttpConnection httpConn = null;
		DataInputStream in = null;
		try {
			httpConn = (HttpConnection) Connector.open(iurl);
			// A 404 becomes an unchecked exception, which leaves this method without the logging
			// given to an IOException; the finally block still closes the connection.
			if(httpConn.getResponseCode() == HttpConnection.HTTP_NOT_FOUND) {
				// missing image
				throw new RuntimeException("picture not found");
			}
			in = httpConn.openDataInputStream();
			// getLength() returns -1 when the server sends no length, and that, or zero, selects
			// the byte-by-byte loop below.
			int contentLength = (int) (httpConn.getLength());
			if (contentLength > 0)
			{
				data = new byte[contentLength];
				in.readFully(data);
			}
			else
			{
				int ch = 0;
				// The bytes are collected as they come, up to but not including the end marker.
				ByteArrayOutputStream sb = new ByteArrayOutputStream();
				while ((ch = in.read()) != -1) { 
					sb.write(ch);
				}
				data = sb.toByteArray();
			}
			
		} catch (IOException ex) {
			ex.printStackTrace();
			debug.println("Exception in fetching image bytes");
			throw ex;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					debug.println(ex.toString());
				}
			}
			if (httpConn != null) {
					try {
						httpConn.close();
					} catch (IOException ex1) {
						debug.println(ex1.toString());
					}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex1) {
					debug.println(ex1.toString());
				}
			}
		}
		return data;
	}
}
