/*
 * Performs HTTP exchanges for the client, covering streamed GET or POST responses, fire-and-forget
 * GET pings, XML POSTs returning text, and binary downloads. Each request method reuses the shared
 * connection field and replaces it. Request methods apply the common charset and language headers,
 * except getByteArray, which sets only the charset. Once closeConnection has run, getInputStream,
 * sendData and sendXmlRequest return null or false without touching the network, while
 * getByteArray still runs. Failures are mostly swallowed and reported through null, false or empty
 * results rather than exceptions.
 */
package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.Controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpConnectionManager {

	
	protected HttpConnection connection;
	protected OutputStream outputStream;
	protected InputStream inputStream;
	public static String UPDATE_SERVICE_URL;
	public static final String LOG_SERVICE_URL = "http://www.mobilesearch-update.com/advertservlet/advert?cmd=log&";
	/**
	 * Set only by closeConnection and never cleared, so closing permanently disables the guarded
	 * request methods on this instance.
	 */
	private boolean closed=false;

	
	public HttpConnectionManager(String name){
			
	}
	
	
	
	/**
	 * Set the common headers of all requests
	 */
	protected static void setCommonHeaders(HttpConnection hc) throws IOException {
    	// Content-Language comes from the device locale, falling back to en-US when the locale
    	// property is absent.
    	hc.setRequestProperty("Accept-Charset", "UTF-8");
    	hc.setRequestProperty("Content-Language", Phone.language());
    }
	
	/**
	 * 
	 * @return Handler for search results
	 */
	  public InputStream getInputStream(String url, String params, Controller aListener,String method) {
		  
		  OutputStream os=null;  
		  InputStream is = null;
		  
		  // Returns null without notifying the listener when the manager is already closed.
		  if(closed){
			  return is;			  
		  }
		  connection = null;
		  
	      try {
	            connection = (HttpConnection) Connector.open(url);
	            connection.setRequestMethod(method);
	            
	            // A request body is written only for POST with non-null params. For GET, or for
	            // POST without params, nothing is sent.
	            if (HttpConnection.POST.equals(method)) {
	            	if(params!=null){
	            		os = connection.openOutputStream();
	            		
	            		os.write(params.getBytes());
	            	}
	            }
	            
	            applyCommonHeaders(connection);
	          
	            int responseCode = connection.getResponseCode();
	            if (responseCode == HttpConnection.HTTP_OK){
	       
	            	is = connection.openInputStream();
	            	
				} else{
					// Only a non-200 status reaches the listener, so aListener must be non-null on
					// that path. Connection and other exceptions fall into the empty catches and
					// just yield null.
					aListener.searchFailed("Bad response from server");
				}
				
	        }catch(ConnectionNotFoundException cnce){
	        	
	        }
	       catch (Exception e) {
		
		} finally{
	
			if(os!=null)
				try {
					os.close();
				} catch (IOException e) {

				}
				
			if (connection != null) {
	            try { connection.close(); } catch (IOException e) {}
	        }
			
		}
		    return is;
		} 
	  
	  public boolean sendData(String url, String adresses){
		    connection = null;
		    boolean success = false;
		  
		  if(closed){
			  return success;
		  }
		  
	     try {
	    	  	          
	            // The query is appended directly to the base URL. The third argument asks
	            // Connector to raise timeout exceptions, which the catch below turns into false.
	            connection = (HttpConnection) Connector.open(url+adresses,javax.microedition.io.Connector.READ, true);
	            connection.setRequestMethod("GET");
	            
	            applyCommonHeaders(connection);
	          
	            int responseCode = connection.getResponseCode();

	            switch(responseCode){
	            	case HttpConnection.HTTP_OK:
	            		success = true;
	            		break;
	            	
	            	case HttpConnection.HTTP_MOVED_PERM:
	            	case HttpConnection.HTTP_MOVED_TEMP:
	            		// Follows exactly one redirect and re-appends the same query to the
	            		// Location value. A second redirect is not followed, so it yields false.
	            		String newUrl = connection.getHeaderField("Location")+adresses;
	            		connection.close();
	            		connection = (HttpConnection) Connector.open(newUrl,javax.microedition.io.Connector.READ, true);
	            		connection.setRequestMethod("GET");
	            		
	            		applyCommonHeaders(connection);
	            		  
	            		if(connection.getResponseCode() == HttpConnection.HTTP_OK){
	            			success = true;
	            			}
	            		break;
	            	
	            	default:
	            		success =false;
	            }
	            } catch (Exception e) {
	            	e.printStackTrace();
		        success = false;
	        } finally{
	            if (connection != null) {
	                  try {
	  					connection.close();
	  				} catch (Exception e) {
	  					e.printStackTrace();
	  				}
	            }
			}
	        return success;
		} 
	  	  
	  /**
	   * If closing the connection throws, the input stream is not closed and the field is not
	   * nulled, but closed still becomes true.
	   */
	  public void closeConnection(){
		  if(connection!=null){
			  try {
				connection.close();
				if(inputStream!=null){
					inputStream.close();
				}
				connection = null;
				
			} catch (IOException e) {
			}
		  }
		  closed = true;
	  }
		 
	  /**
	   * This will send xml format data to a service & also capture the response of type String.
	   */
	    public StringBuffer sendXmlRequest(String serviceUrl, String xmlStr) {
	    	// Stays null when the manager is closed, when the status is not 200, or when any
	    	// exception occurs. Otherwise it holds the full UTF-8 decoded body.
	    	StringBuffer response = null;
			  
			  if(closed){
				  return response;				  
			  }
			  
			  connection = null;
		        try {
		        	
		            connection = (HttpConnection) Connector.open(serviceUrl);
		            connection.setRequestMethod(HttpConnection.POST);
		            
		            applyCommonHeaders(connection);
		            outputStream = connection.openOutputStream();
		            // The XML string is encoded with the platform default charset, while the
		            // response is decoded as UTF-8.
		            outputStream.write(xmlStr.getBytes());
		            outputStream.flush();
		                      
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpConnection.HTTP_OK) {
						inputStream = connection.openInputStream();						
			            if (inputStream != null) {
			            	StringBuffer result = new StringBuffer();
			                char[] tempCharArr = new char[100];
			                InputStreamReader reader = new InputStreamReader(inputStream, "UTF-8");
			                int bytesRead = 0;
			            	 
		                    // Reads up to 100 chars at a time. The substring drops chars left over
		                    // from earlier reads, so a 250-char body appends 100, 100, then only
		                    // the 50 fresh chars of the third read.
		                    while((bytesRead = reader.read(tempCharArr))>0) 
		                    	result.append(new String(tempCharArr).substring(0, bytesRead));
		                    reader.close();
		                    response = result;
			            }
					} 
			        
		    	} catch (Exception e) {
		    		e.printStackTrace();
				}
			    finally{
			        try {
			        	if(outputStream != null)
			        		outputStream.close();
			        	if(inputStream != null)
			        		inputStream.close();
			        	if(connection != null)
			        		connection.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
		        return response;
			} 
	    
    /**
     * This will capture the image data as byte array
     */
    public byte[] getByteArray(String serviceURL){
    	// Starts empty, so a 200 response without an input stream returns a zero-length array, not
    	// null.
    	byte[] responseByteArray = new byte[0];
		connection = null;
		inputStream = null;
	
		try {
		    connection = (HttpConnection) Connector.open(serviceURL);
		    if (connection != null) {
		    	//- make url request header
		    	connection.setRequestProperty("Accept-Charset", "UTF-8");
		    	int responseCode = connection.getResponseCode();
		        if (responseCode == HttpConnection.HTTP_OK) {
		            inputStream = connection.openInputStream();
		            if (inputStream != null) {
		                // getLength is -1 when the server sends no length. In that case the else
		                // branch reads byte by byte until end of stream.
		                int len = (int) connection.getLength();
		                if(len > 0){
		                	responseByteArray = new byte[len];
		                	int off = 0;
		                	int n;
		                	// Stops when the buffer is full or the stream ends. If the stream ends
		                	// early, the unfilled tail stays zero.
		                	while (off < len && (n = inputStream.read(responseByteArray, off, len - off)) > 0)
		                		off += n;
		                }else{
		                	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		                	int c = 0;
		                	while (c != -1) {
		                		if ((c = inputStream.read()) != -1)
		                			bos.write(c);
		                	}
		                	responseByteArray = bos.toByteArray();
		                }
		            } 
		       } else {
		    	   // A non-200 status returns null. The finally block still closes the connection.
		    	   return null;
		       }
		    } else {
		    	return null;
		    }
		}
		catch (Exception e) {
			// Any failure, including a connection that cannot be opened, yields null.
			responseByteArray = null;
		}
		finally{
		    if (connection != null) {
		        try {
		            connection.close();
		        } catch (IOException e) { }
		    }
		    if(inputStream != null){
		    	try {
					inputStream.close();
				} catch (IOException e) {
				}
		    }
		}
		return responseByteArray;
    }
    
    
	/**
	 * Set common headers on connection.
	 * 
	 * @throws IOException
	 */
	protected final void applyCommonHeaders(HttpConnection connection)
			throws IOException {
		
		setCommonHeaders(connection);

	}
	
	public String encodeUrl(String url){
		// Delegates to UrlEncoder.encode and adds no logic of its own.
		return UrlEncoder.encode(url);
	}
	
}
