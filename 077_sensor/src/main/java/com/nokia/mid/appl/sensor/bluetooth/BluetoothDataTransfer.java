package com.nokia.mid.appl.sensor.bluetooth;

import com.nokia.mid.appl.sensor.CodedSensorException;
import com.nokia.mid.appl.sensor.Messages;
import com.nokia.mid.appl.sensor.Sensor;
import com.nokia.mid.appl.sensor.SensorScreens;
import com.nokia.mid.appl.sensor.SensorSettings;
import com.nokia.mid.appl.sensor.customui.ItemDataSource;
import com.nokia.mid.appl.sensor.customui.MenuItem;
import com.nokia.mid.appl.sensor.util.FileUtils;
import com.nokia.mid.appl.sensor.util.PacketFactory;
import com.nokia.mid.appl.sensor.util.SensorUtils;
import com.nokia.mid.appl.sensor.xml.CollectionXmlHandler;
import com.nokia.mid.appl.sensor.xml.DiaryXmlHandler;
import com.nokia.mid.appl.sensor.xml.DurianXmlWriter;
import com.nokia.mid.appl.sensor.xml.FolioCodec;
import com.nokia.mid.appl.sensor.xml.MessageListDocHandler;
import com.nokia.mid.appl.sensor.xml.MessageXmlHandler;
import com.nokia.mid.appl.sensor.xml.TagEntry;
import com.nokia.mid.appl.sensor.xml.XmlHtmlParser;
import com.nokia.mid.appl.sensor.xml.XmlParseException;
import com.nokia.mid.appl.sensor.xml.XmlParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;

/**
 * Packets are formed, sent and received here. Received messages are handled (stored etc.).
 * XML responses are also formed if needed. Files are received and sent here.
 * File transfer canceling is implemented.
 *
 * When closing, executed from other threads, connections are closed to stop reading/writing.
 */
public class BluetoothDataTransfer 
{
	SensorScreens dispatcher;
	
    private boolean stopped = false;
    private boolean canceled = false;

    private static boolean busy = false; // while set, received items and files are not stored
    private static LocalDevice localDevice;
    public static String localAddress;
    public static String remoteAddress;

	volatile int responseCode;
	
	InputStream inputStream;
	OutputStream outputStream;
	Connection connection;
	
	// details of user at the other side
	String senderName;
	String recipient;

	boolean handshakeDone;
	long lastActivity;
	
	byte[] frameBuffer = new byte[628]; // 28 byte header + 600 byte payload
    ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    int payloadLength; // used to get payload size
    int remoteId; // used to get remote device id
    
    
    public BluetoothDataTransfer(SensorScreens dispatcher)
    {
    	this.dispatcher = dispatcher;
    }
	
	public final void setRecipient(String value)
	{
		this.recipient = value;
	}

	public final InputStream openInputStream2(Connection connection)
            throws IOException
    {
        if(connection instanceof StreamConnection)
		{
		    inputStream = ((StreamConnection)connection).openInputStream();
		}
		else if(connection instanceof L2CAPConnection)
		{
		    inputStream = new com.nokia.mid.appl.sensor.stream.L2capInputStream(connection);
		}
		else
		{
		    inputStream = null;
		}

		return inputStream;
    }

	public final OutputStream openOutputStream2(Connection connection)
            throws IOException
    {
        if(connection instanceof StreamConnection)
		{
            outputStream = ((StreamConnection)connection).openOutputStream();
		}
		else if(connection instanceof L2CAPConnection)
		{
		    outputStream = new com.nokia.mid.appl.sensor.stream.L2capOutputStream(connection);
		}
		else
		{
		    outputStream = null;
		}

		return outputStream;
    }
    
	public static void writeXMLDocument(StringBuffer xml, DurianXmlWriter xmlWriter)
		throws IOException, XmlParseException {
		try {
			XmlParser.setHandler(xmlWriter);
			XmlParser.parse(xml);
		} catch(XmlParseException xmle) {
			xmle.printStackTrace();
			throw xmle;
		} catch(Exception e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		} finally {
			XmlParser.reset();
		}
	}
    
	/**
	 * Sends an XML message and, if a reply is expected, reads it and sends the linked files.
	 * @return status to report, negative value if none
	 */
    public final int sendMessage(int xmlCode, Vector items, String filePath, boolean isEmulator) 
    	throws IOException, XmlParseException, CodedSensorException {
		StringBuffer xml = new StringBuffer();

		int responseStatus = -1;
		int expectedResponse = -1;
		
		switch(xmlCode) {
		
		case 1:
			FolioCodec.writeSection(xml, localAddress, remoteAddress, senderName, recipient);
			break;
		case 2:
			responseStatus = 12;
			FolioCodec.writeFrame(xml, localAddress, remoteAddress, senderName, recipient, items, filePath);
			expectedResponse = 22;
			break;
		case 3:
			DurianXmlWriter.appendWrappedHeader(xml, localAddress, remoteAddress, senderName, recipient);
			break;
		case 5:
			DurianXmlWriter.appendWrappedBlock(xml, localAddress, remoteAddress, senderName, recipient);
			break;
		case 8: // request for updated buddy
			responseStatus = 17;
			CollectionXmlHandler.writeItemEntry(xml, localAddress, remoteAddress, senderName, recipient);
			expectedResponse = 27;
			break;
		case 9:
			CollectionXmlHandler.writeBuddyEntry(xml, localAddress, remoteAddress, senderName, recipient, responseCode, false);
			break;
		case 11:
			responseStatus = 32;
			DiaryXmlHandler.writeBlock(xml, localAddress, remoteAddress, senderName, recipient, items, true, filePath);
			expectedResponse = 22;
			break;
		case 12:
			responseStatus = 22;
			DiaryXmlHandler.writeBlock(xml, localAddress, remoteAddress, senderName, recipient, items, false, filePath);
			expectedResponse = 22;
			break;
		case 13:
			responseStatus = 10;
			MessageXmlHandler.writeDocument(xml, localAddress, remoteAddress, senderName, recipient, items, filePath);
			expectedResponse = 22;
			break;
		case 19:
			DurianXmlWriter.appendErrorReport(xml, localAddress, remoteAddress, senderName, recipient);
			break;
		default:
			break;
		}

		// 270530947: XML document packets
		sendPacket(xml.toString().getBytes("UTF-8"), 270530947, xmlCode, true, isEmulator);
				
		if (expectedResponse < 0) {
			return responseStatus;
		}
		
		Vector<TagEntry> result;
		xml.delete(0, xml.length());
		
		if(!isEmulator)
		{
			byte[] response = readPacket(270530947, true, isEmulator);
			xml.append(new String(response,"UTF-8"));
		
			XmlHtmlParser durianParser = new XmlHtmlParser(null);
			writeXMLDocument(xml, durianParser);
			
			result = (Vector<TagEntry>)durianParser.getResults().elementAt(0);
			
		} else {
			result = new Vector<TagEntry>();
			result.addElement(new TagEntry(expectedResponse,"",null));
		}
		
		if(result.elementAt(0).code == expectedResponse) {		
			int countDurianEntries = 1;
			if (xmlCode == 2) {
				countDurianEntries = 2;
			}
			
			for(int n = 0; n < countDurianEntries; n++) {
				sendFiles(items, filePath, xmlCode, n, isEmulator);
			}
			
			if(responseStatus > -1) {
				if(result.elementAt(0).code == 27) {
					responseStatus = CollectionXmlHandler.containsMarker(result)? 17 : 18;
				}
				dispatcher.handleEvent(recipient,senderName,null,null,responseStatus);
			}
		} else {
			throw new CodedSensorException(0, "Error sending message");
		}

		return responseStatus;
	}
    
	  /*
	   * Sends the files linked to the given items in one data packet and,
	   * unless emulated, checks the reply of the other side.
	   */
	  public final void sendFiles(Vector items, String filePath, 
		  int xmlTag, int sendMode, boolean isEmulator)
			throws IOException, XmlParseException, NullPointerException, CodedSensorException {

		if (items == null ) {
			return;
		}

		ItemDataSource item;
		ByteArrayOutputStream sendBuffer = null;

		long length;
		byte[] buffer;

		int itemCount = items.size();
		sendBuffer = new ByteArrayOutputStream();

		for (int n = 0; n < itemCount; n++) {
			item = (ItemDataSource)items.elementAt(n);

			// for a frame, pass 0 sends the items of other types, pass 1 only the items of type 3
			if (xmlTag == 2 && ((sendMode == 1 && item.getSubtype() != 3) || (sendMode == 0 && item.getSubtype() == 3))) {
				continue;
			}

			String[] paths = item.getOptions();
			
			if(paths == null) {
				String path = item.getText();
				if(path == null) {
					continue;
				}
				
				paths = new String[1];
				paths[0] = path;
			}
			
			for(int k = 0; k < paths.length; k ++) {
				String filename;
				filename = paths[k];
				if (filename.charAt(0) == '/') {
					filename = filename.substring(1, filename.length());
				}

				InputStream fis = null;
				FileConnection fc = null;
				try {
					fc = (FileConnection) Connector.open(filePath + filename);
					length = fc.fileSize();

					fis = fc.openInputStream();						
					buffer = new byte[(int) length];
					new DataInputStream(fis).readFully(buffer);
					sendBuffer.write(buffer);

					fis.close();
					fc.close();
				} catch (Exception e) {
					throw new CodedSensorException(4, "File not found:"+filePath+filename);
				} finally {
					try {
						fis.close();
					} catch (Exception e) {
					}
					try {
						fc.close();
					} catch (Exception e) {
					}
				}
			} // for k
		}
		
		if(sendBuffer.size()>0)
		{
			// send files to the other side
			sendPacket(sendBuffer.toByteArray(), 270530947, 4, true, isEmulator);

			// receive status
			if(!isEmulator)
			{
				byte[] response = readPacket(270530947, true, isEmulator);
				XmlHtmlParser handler = new XmlHtmlParser(null);
				writeXMLDocument(new StringBuffer(new String(response,"UTF-8")), handler);
				int statusCodeHeader = ((TagEntry)handler.files.elementAt(0)).code;
				
				if (statusCodeHeader == 20) {
					throw new CodedSensorException(3, null);
				}
			}
		}
	}

	/*
	 * receiveMessage result vector index 0 contains the new status code; a received section
	 * adds its picture path, address and frame name; the last element is the received
	 * diary item, otherwise null
	 */
	protected final Vector receiveMessage(boolean isEmulator) throws IOException, XmlParseException, CodedSensorException 
	{
		byte[] response;

		response = readPacket(270530947, true, isEmulator);

		XmlHtmlParser handler = new XmlHtmlParser(null);
		writeXMLDocument(new StringBuffer(new String(response,"UTF-8")), handler);
		Vector items = handler.getResults();
		
		Vector<TagEntry> responseTags = (Vector<TagEntry>)items.elementAt(0);
		int statusCode = -1;
		MenuItem resultFolioItem = null;

		Vector result = new Vector();
		result.addElement(new Integer(-1));
		
		if (responseTags != null) {
			String filePath = null;
			TagEntry headerTag = responseTags.elementAt(0);

			boolean skipUpdate = false;
			
			// update buddy data to existing buddy entry if the other end is included to buddy list
			int addressIndex = XmlHtmlParser.indexOfElementType(responseTags, (byte) 8);
			if(addressIndex > -1) {
				recipient = responseTags.elementAt(addressIndex).text;
			}

			int updateStatusCode;
			if(headerTag.code == 26) {
				responseCode = -1;
				updateStatusCode = -1;
				// wait up to 58 seconds for the user's answer
				dispatcher.handleEvent(recipient,senderName,null,null,16);
				for(int n = 0; n < 58;n++) {
					if(responseCode > -1) {
						updateStatusCode = 9;
						break;
					}
					try {
						Thread.sleep(1000);
					} catch(InterruptedException ie) {
						
					}
				}
				skipUpdate = true;
			} else {
				updateStatusCode = (headerTag.code != 23 && headerTag.code != 33) ? 3 : -1;
			}
			if (isEmulator) // no status updating when testing
				updateStatusCode = -1;

			if(updateStatusCode > -1) {
				sendMessage(updateStatusCode, null, null, false);
			}
				
			Vector durians = new Vector();
			
			switch (headerTag.code) {
			case 0: // a section has been received
			{
				Vector folio = (Vector) items.elementAt(1);
				String address = FolioCodec.getDurianName(responseTags);
				String description = FolioCodec.getDescription(folio);
				String buddyAddress = FolioCodec.getAddress(folio);
				String switchMethod = FolioCodec.getFrameName(folio);
				
				filePath = FileUtils.getTempPath(
						CollectionXmlHandler.findItemIn(CollectionXmlHandler.getItems(), address) == null ? 11 : 12,
						address);
				
				result.addElement(filePath + description);
				result.addElement(buddyAddress);
				result.addElement(switchMethod);
				
				// store section
				FolioCodec.saveFolio(filePath, folio);
				DiaryXmlHandler.saveDiary(filePath, (Vector)items.elementAt(2));
				
				statusCode = 11;
				break;
			}
				
			case 2: // incoming message
				if(MessageListDocHandler.count()>=25) {
					closeConnections();
					throw new CodedSensorException(17,"Too many message items");
				}				
				
				if(!isBusy()) {
					// don't receive messages if the message quota or the free memory is exceeded
					if(1017856L > FileUtils.getSensorDirectorySize() && FileUtils.getAvailableSize() > 30720L) {
						Vector folio = (Vector) items.elementAt(1);
						String address = MessageXmlHandler.findAddress(responseTags);
						recipient = MessageXmlHandler.getSenderName(folio);
						String description = MessageXmlHandler.getNumber(folio);
						String header = MessageXmlHandler.getSenderTime(folio);
		
						MenuItem message = MessageListDocHandler.saveMessage(-1, "", recipient, description, 
								address, header, 'U', 'I');
		
						MessageListDocHandler.save();
						
						filePath = MessageListDocHandler.getBoxDirectory((ItemDataSource)message);
						MessageXmlHandler.saveMessage(filePath, null, null, recipient, senderName, folio);
						
						statusCode = 9;
						break;
					}
					throw new CodedSensorException(10,"CHECKING MESSAGE QUOTA ... FAILED - MESSAGE TOO LARGE!!!");
				}
				break;
				
			case 23: // send own profile and diary
				durians = new Vector();
				FolioCodec.loadFolio(FileUtils.getFolderPath(4),durians);
				DiaryXmlHandler.loadDiary(FileUtils.getFolderPath(6),durians);
				
				sendMessage(2, durians, FileUtils.getFolderPath(4), false);
				break;
				
			case 26: // map the user's answer to a status
				if(responseCode==2) {
					statusCode = 19;
					break;
				}
				if(responseCode==1) {
					statusCode = 20;
					break;
				}
				statusCode = 33;
				break;
			
			case 30: // incoming diary item
				if(DiaryXmlHandler.getSavedCount()>=15) {
					closeConnections();
					throw new CodedSensorException(18,"Too many guestbook items");
				}
				
				if(!isBusy()) {
					Vector folio = (Vector) items.elementAt(1);
					recipient = DiaryXmlHandler.getField((MenuItem)folio.elementAt(0), 5);
					FolioCodec.loadFolio(FileUtils.getFolderPath(4), durians);
					DiaryXmlHandler.loadDiary(FileUtils.getFolderPath(6), durians);
					resultFolioItem = (MenuItem)folio.elementAt(0);
					resultFolioItem.index = 100000;
					resultFolioItem.addCount(response.length);
					resultFolioItem.addCount(XmlHtmlParser.sumSizeValues(responseTags));
					durians.addElement(resultFolioItem);
					if(com.nokia.mid.appl.sensor.customui.ItemListCanvas.sumSizes(durians) > 59000) {
						throw new CodedSensorException(16, "Diary can't be received, folio would be too big");
					}
					DiaryXmlHandler.saveDiary(FileUtils.getFolderPath(6), durians);
					filePath = FileUtils.getFolderPath(6);
					statusCode = 23;
				}
				break;

			case 33: // send own diary
			{
				Vector diary = new Vector();
				DiaryXmlHandler.loadDiary(FileUtils.getFolderPath(6), diary);
				sendMessage(11, diary, FileUtils.getFolderPath(4), false);
				break;
			}
				
			default:
				throw new CodedSensorException(1, "BTDataTransfer: Error in XML parsing, unknown XML tag received");
			}

			if(!skipUpdate)
				handleUpdate(responseTags, senderName, recipient);
			
			receiveFiles(responseTags, filePath, isEmulator);
			
			if(statusCode == 23) {
				try {
					BluetoothSession.updateDiary(((BluetoothSession)this).owner, durians);
				} catch(Exception e) {
				}
			}
			
			result.setElementAt(new Integer(statusCode), 0);
			result.addElement(resultFolioItem);
			
		} else {
			throw new CodedSensorException(2, "Error in XML parsing, no XML items found");
		}
		
		return result;
	}

	/**
	 * Resets the update flag of a known buddy whose tags report a content refresh
	 * and notifies the user.
	 * @param items
	 */
	public static void handleUpdate(Vector<TagEntry> items, String address, String currentRecipient) {
		int size = items.size();
		TagEntry tag;
		for(int k = 0; k < size; k++) {
			tag = items.elementAt(k);
			if(tag.code == 14) {
				if(tag.text.equals("1")&&CollectionXmlHandler.isBuddy(address)) {
					CollectionXmlHandler.addOrUpdateBuddy(null, address, null, null, null, "0", "0", null);
					SensorScreens.pushRecordFull(24, (byte) 3, Messages.get(75, new String[]{currentRecipient}), address, currentRecipient, null);
				}
			}
		}
	}
	
	// store the files announced by the file pointer tags
	private void receiveFiles(Vector durianTags, String filePath,
			boolean isEmulator) throws IOException, CodedSensorException, XmlParseException {
		byte[] buffer = null;
		int offset = 0;
		
		// prepare for receiving at next loop
		boolean fetchFileData = true;
		
		// file pointer data
		String strLength;
		int length = 0;

		int countTags = durianTags.size();
		for(int n = 0; n < countTags; n++) {
			TagEntry tag = (TagEntry)durianTags.elementAt(n);
			if(tag.code == 19) {
				
				strLength = (String) tag.items.elementAt(0);
				length = Integer.parseInt(strLength);
				
				if(fetchFileData) {
					buffer = readPacket(270530947, true, isEmulator);
				}
				
				if(!isBusy()) { // don't write files if system is in a busy state
					FileConnection fc = null;
					OutputStream fos = null;
					try {
						String fileName = (String) tag.items.elementAt(1);
						if (fileName != null && !staysInFolder(fileName)) {
							throw new IOException("Invalid file name: " + fileName);
						}
						fc = (FileConnection) Connector.open(filePath + fileName);
				
						if(fc.exists()){
							fc.delete();
						}
				
						fc.create();
						fc.setHidden(true);
						fos = fc.openOutputStream();
						fos.write(buffer, offset, length);						
						
						fos.close();
						fc.close();
	
					} catch (IOException ioe) {
						// unable to write file, sending error message
						sendMessage(19,null,null,false);
						throw ioe;
					} finally {
						try {
							fos.close();
						} catch (Exception e) {
						}
						try {
							fc.close();
						} catch (Exception e) {
						}
					}
				}
				
				offset += length;
				if (offset < buffer.length) {
					fetchFileData = false;
				} else {
					if (!isEmulator) {
						// send status
						sendMessage(5, null, null, false);
					}
					fetchFileData = true;
					offset = 0;
				}
			}
		}
	}

	
	// whether a received file name, also in its escaped form, has no parent folder step
	private static boolean staysInFolder(String name) {
		StringBuffer decoded = new StringBuffer();
		String lower = name.toLowerCase();
		int len = lower.length();
		for (int i = 0; i < len; i++) {
			char c = lower.charAt(i);
			if (c == '%' && i + 2 < len) {
				String code = lower.substring(i + 1, i + 3);
				if (code.equals("2e")) {
					decoded.append('.');
					i += 2;
					continue;
				}
				if (code.equals("2f") || code.equals("5c")) {
					decoded.append('/');
					i += 2;
					continue;
				}
			}
			decoded.append(c == '\\' ? '/' : c);
		}
		String path = "/" + decoded.toString() + "/";
		return path.indexOf("/../") < 0;
	}

	// answer awaited by receiveMessage after an update request
	public final synchronized void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * Stops the transfer if timeout is not negative and it was not stopped yet.
	 * @param timeout
	 * @return Returns whether the transfer had already been stopped.
	 */
	public final synchronized boolean tryCancel(int timeout)	
	{
		if (timeout > -1 && !stopped) {
			setStopped(true);
			return false;
		}
		return stopped;
	}

	/**
	 * 
	 * @param value Value to set for property 'stopped'.
	 */
	public final synchronized void setStopped(boolean value)
	{
		this.stopped = value;
		if(value) {
			Sensor.btManager.updateActivity();
			Sensor.btSocket.updateActivity();
		}
	}

	public static synchronized boolean isBusy()
	{
	    return busy;
    }

	public static synchronized void setBusy(boolean busy)
    {
	    BluetoothDataTransfer.busy = busy;
    }
	
	/**
	 * 
	 * @return Returns the canceled.
	 */
	public final synchronized boolean isCanceled() {
		return canceled;
	}

	/**
	 * 
	 * @param canceled The canceled to set.
	 */
	public final synchronized void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	/**
	 * Closes the streams and the connection.
	 */
	public final void closeConnections()
	{
		try
		{
			inputStream.close();
		}
		catch(Exception e)
		{
		}
		
		try 
		{
			if (outputStream!=null)
			{
				outputStream.close();
			}
		}
		catch(Exception e)
		{
		}
		
		try
		{
			connection.close();
		}
		catch(Exception e)
		{
		}
	}
    
    public static void initLocalDevice() {
    	try{
	    	localDevice = LocalDevice.getLocalDevice();
			localAddress = localDevice.getBluetoothAddress();
    	} catch(Exception e) {
    		SensorSettings.sensorAvailable = false;
    	} catch(Error er) {
    		SensorSettings.sensorAvailable = false;
    	}
    }
    
    public static synchronized LocalDevice getLocalDevice() {
    	return localDevice;
    }

    public static void setRemoteAddress(String remoteAddress) {
    	BluetoothDataTransfer.remoteAddress = remoteAddress;
    }
    
    public static String getRemoteAddress() {
    	return remoteAddress;
    }

	public final synchronized boolean isTimedOut() {
		if(tryCancel(-1)) {
			if((System.currentTimeMillis()- lastActivity) > 60*1000) {
				return true;
			} 
				
			return false;
		}
		return false;
		
	}
	
	public final synchronized void updateActivity() {
		lastActivity = System.currentTimeMillis();
	}
	
	/**
	 * Sends data split into packets of at most 600 payload bytes.
	 * @param data data to be sent, may be a xml tag or file
	 * @param requestorId packet type id
	 * @param seqId message code
	 * @param confirm true=waits the confirmation from the other side after each packet
	 * @param isEmulator
	 * @throws IOException 
	 * @throws CodedSensorException 
	 */
	public final void sendPacket(byte[] data, int requestorId, int seqId, boolean confirm, boolean isEmulator)
		throws IOException, CodedSensorException {
		
		updateActivity();
		if (data == null) {
			data = new byte[0];
		}
		
		if(!isEmulator) {
			if((270530947 == requestorId) && !handshakeDone) {
				readPacket(270490770, false, isEmulator);
				handshakeDone = true;
			}
		}
		
		// at least one packet is sent, also for empty data
		boolean firstPacketComing = true;
		int offset = 0;
		int payloadSize = 0;
	    int index = 0;
		while ((offset < data.length) || firstPacketComing || payloadSize == 600) {
			firstPacketComing = false;
			index++;
						
			if(isCanceled()) { 
				throw new CodedSensorException(5, "Transfer canceled");
			}
			
			payloadSize = ((data.length-offset)<600)? 
					data.length-offset : 600;
			
			buildHeader(frameBuffer, payloadSize, index, requestorId, seqId);
				
			// Could be complete XML tag or only a part of the file
			if (payloadSize > 0) {
				System.arraycopy(data, offset, frameBuffer, 28, payloadSize);
			}
			
			outputStream.write(frameBuffer, 0, 28 + payloadSize);
			outputStream.flush();
			offset += payloadSize;
			
			if(!isEmulator) {
				if (confirm) {
					readPacket(270490770, false, isEmulator);
				}
			}
		}
	}
	
    public final byte[] readPacket(int requestorId, boolean confirm, boolean isEmulator)
	throws IOException, CodedSensorException {
		
    	updateActivity();
    	
    	receiveBuffer.reset();
    	
		// set when the first data packet was already read during the handshake
		boolean firstPacketReceived = false;
		
		if(!isEmulator) {
			if((270530947 == requestorId) && handshakeDone) {
				// handshake first
				do {
					sendPacket(null, 270490770, 7, false, isEmulator);
					inputStream.read(frameBuffer, 0, 628);
					parseHeader(frameBuffer);
					if(remoteId == 270530947) {
						firstPacketReceived = true;
						handshakeDone = false;
						break;
					} else if (remoteId != 270490770)  {
						// not a Sensor device at the other side - stop communication
						throw new CodedSensorException(33, "not a Sensor device at the other side");
					}
				} while(true);
			}
		}

		while(true) {
			// Stop if required
			if(isCanceled()) { 
				throw new CodedSensorException(5, "Transfer canceled");
			}
			
			if(!firstPacketReceived) {
				if(isEmulator) {
					// read the header first, then exactly the payload
					inputStream.read(frameBuffer, 0, 28);
					payloadLength = parseHeader(frameBuffer);
					inputStream.read(frameBuffer, 28, payloadLength);
				} else {
					inputStream.read(frameBuffer, 0, 628);
					payloadLength = parseHeader(frameBuffer);
				} 			
			}
			
			firstPacketReceived = false;
			if(requestorId == remoteId) {
				receiveBuffer.write(frameBuffer, 28, payloadLength);
				
				if (payloadLength < 600) {
					if(!isEmulator) {
						if(confirm) {
							sendPacket(null, 270490770, 6, false,isEmulator);
						}
					}
					byte[] retval = receiveBuffer.toByteArray();
					receiveBuffer.reset();
					return retval;
				} else {
					if(!isEmulator) {
						// confirm the fragment and continue receiving
						sendPacket(null, 270490770, 6, false, isEmulator);
					}
				}
			} else if(!isEmulator) {
				if (remoteId == 270490770)  
					sendPacket(null, 270490770, 7, false, isEmulator);
				else
					// not a Sensor device at the other side - stop communication
					throw new CodedSensorException(33, "not a Sensor device at the other side");
			}
		}
	}
    
	public final void handshake(boolean cs, boolean isEmulator) throws IOException, CodedSensorException {
		// exchange of handshake packets (type 270490770) carrying the device addresses
		byte[] packet;
		PacketFactory durianGenerator;
		
		if (cs == true) {
			readPacket(270490770, true, isEmulator);
			readPacket(270490770, false, isEmulator);
			handshakeDone = true;
			durianGenerator = new PacketFactory();
			packet = durianGenerator.createHandshakePacket(65537, localAddress, remoteAddress, 270530947);
			sendPacket(packet, 270490770, 2,true, isEmulator);
		} else {
			durianGenerator = new PacketFactory();
			packet = durianGenerator.createHandshakePacket(65537, localAddress, remoteAddress, 270530947);
			sendPacket(packet, 270490770, 1,true, isEmulator);
			sendPacket(null, 270490770,7,false, isEmulator);
			handshakeDone = false;
			readPacket(270490770,false, isEmulator);
			sendPacket(null, 270490770, 6, false, isEmulator);
		}
	}
	
	public final int parseHeader(byte[] source) {
		// parse the packet header
		byte[] intValues = new byte[2];
		System.arraycopy(source, 4, intValues, 0, 2);
		payloadLength = SensorUtils.readShortBE(intValues);
		// sequence number, not being used so far
		System.arraycopy(source, 6, intValues, 0, 2);
		intValues = new byte[4];
		System.arraycopy(source, 8, intValues, 0, 4);
		remoteId = SensorUtils.bytesToIntBE(intValues);
		// message code, not being used so far
		System.arraycopy(source, 12, intValues, 0, 4);
		
		return payloadLength;
	}
	
	public final void buildHeader(byte[] dest, int len, int seq, int typeId, int trackHashCode) {

		dest[0] = 0x11;

		// set when this is the last fragment
		dest[1] = (byte)((len != 600) ? 0x01 : 0x00);

		dest[2] = (byte)0x13;
		
		dest[3] = (byte)0x13;

		// field: length
		dest[4] = (byte)(len >> 8);
		dest[5] = (byte)len;

		// field: sequence
		dest[6] = (byte)(seq >> 8);
		dest[7] = (byte)seq;

		// field: packet type id
		dest[8] = (byte)(typeId >> 24);
		dest[9] = (byte)(typeId >> 16);
		dest[10] = (byte)(typeId >> 8);
		dest[11] = (byte)typeId;

		// field: message code
		dest[12] = (byte)(trackHashCode >> 24);
		dest[13] = (byte)(trackHashCode >> 16);
		dest[14] = (byte)(trackHashCode >> 8);
		dest[15] = (byte)trackHashCode;
		
		// field: sender name
		SensorUtils.writeHexBytes(dest, 16, senderName);
		
		// field: address
		SensorUtils.writeHexBytes(dest, 22, localAddress);
	}
}
