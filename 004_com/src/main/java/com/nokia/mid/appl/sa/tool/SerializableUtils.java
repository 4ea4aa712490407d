package com.nokia.mid.appl.sa.tool;

import com.nokia.mid.appl.sa.data.Serializable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Helpers that serialize Serializable objects, arrays and strings through DataInput/DataOutput and
 * store them as files in the private directory. Each writeX has a matching readX, and both must
 * use the same layout.
 */
public class SerializableUtils {
	/**
	 * Set once at class load from the "file.separator" property, of which only the first character
	 * is used.
	 */
	public static final char FILE_SEPARATOR;
	private static final char FILE_WILDCARD = '*';
	public static final String PROPERTY_PRIVATE_DIR = "fileconn.dir.private";
	private static final String TMP_FILE_POSTFIX = ".tmp";

	/**
	 * Outcome of a file read. timestamp is null for FAILED and NO_FILE. For OK it is the file's
	 * modification time, and for NO_CHANGE it is the time that was passed in.
	 */
	public static class Result {
		public static final byte FAILED = 0;
		public static final byte NO_FILE = 1;
		public static final byte OK = 2; // includes none of objects in file
		public static final byte NO_CHANGE = 3;
		public final byte status;
		public final Long timestamp;

		private Result( final byte status , final Long timestamp ) {
			this.status = status;
			this.timestamp = timestamp;
		}
	}

	static {
		FILE_SEPARATOR = System.getProperty( "file.separator" ).charAt( 0 );
	}

	/**
	 * A directory entry is recognized by its trailing separator. An empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	public static final boolean isDirectoryName( String string ) {
		return string.charAt( string.length() - 1 ) == FILE_SEPARATOR;
	}

	public static byte[] toByteArray( final Serializable serializable ) throws IOException {
		return toByteArray( serializable, 32 );
	}

	public static byte[] toByteArray( final Serializable serializable, final int bufferSize )
		throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream( bufferSize );
		DataOutputStream dos = new DataOutputStream( baos );
		serializable.write( dos );
		// Flush so that data buffered by the wrapper reaches baos before its bytes are copied.
		dos.flush();
		return baos.toByteArray();
	}

	public static void initFromArray( final Serializable serializable, final byte[] data )
		throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream( data );
		DataInputStream dis = new DataInputStream( bais );
		serializable.read( dis );
	}

	/**
	 * Reads byte-array at current location of the <code>in</code> DataInput.
	 * @return read bytes
	 * @throws java.io.IOException if any I/O error occured
	 */
	public static final byte[] readBytes( DataInput in ) throws IOException {
		// Layout is an int length followed by the raw bytes.
		int size = in.readInt();
		// A zero length reads back as null, so an empty array written by writeBytes comes back as
		// null, not as byte[0].
		if ( size == 0 ) {
			return null;
		} else {
			byte[] bytes = new byte[size];
			in.readFully( bytes, 0, size );
			return bytes;
		}
	}
	/**
	 * Returns the number of bytes written: 4 for the length plus the data, e.g. 10 bytes -> 14.
	 * Null is written as length 0.
	 */
	public static final int writeBytes( final byte[] data, final DataOutput out ) throws IOException {
		if ( data == null ) {
			out.writeInt( 0 );
			return 4; // 0 bytes
		} else {
			out.writeInt( data.length );
			out.write( data );
			return data.length + 4;
		}
	}
	/**
	 * Writes data[start..start+length) after an int count. Returns 4 plus 4 per int, e.g. 3 ints
	 * -> 16. readInts reads this layout.
	 */
	public static final int writeInts( final int[] data, int start, int length, final DataOutput out )
		throws IOException {
		out.writeInt( length );
		for ( int i=start; i< start + length; i++ ) {
			out.writeInt( data[i] );
		}
		return length * 4 + 4;
	}
	/**
	 * Reads int-array at current location of the <code>in</code> DataInput.
	 * @return read ints
	 * @throws java.io.IOException if any I/O error occured
	 */
	public static final int[] readInts( DataInput in ) throws IOException {
		int size = in.readInt();
		// As in readBytes, a zero count reads back as null.
		if ( size == 0 ) {
			return null;
		} else {
			int[] memIds = new int[size];
			for ( int i=0; i<size; i++ ) {
				memIds[i] = in.readInt();
			}
			return memIds;
		}
	}
	/**
	 * The count is stored as a short, and -1 marks a null array.
	 */
	public static final void writeStrings( final String[] strings,
			final DataOutput out ) throws IOException {
		if ( strings == null ) {
			out.writeShort( -1 );
		} else {
			out.writeShort( strings.length );
			for ( int i=0; i<strings.length; i++ ) {
				out.writeUTF( strings[i] );
			}
		}
	}
	/**
	 * Reads String-array at current location of the <code>in</code> DataInput.
	 * @return read Strings
	 * @throws java.io.IOException if any I/O error occured
	 */
	public static final String[] readStrings( DataInput in )
		throws IOException {
		short size = in.readShort();
		if ( size == -1 ) {
			return null;
		} else {
			String[] strings = new String[size];
			while ( size > 0 ) {
				// Fills from index 0 upward, since strings.length - size is 0 on the first pass.
				strings[strings.length - size--] = in.readUTF();
			}
			return strings;
		}
	}
	/**
	 * Writes a nullable UTF string
	 * @param text the string to write, may be null
	 * @param out the output to write to
	 * @return number of bytes written
	 * @throws java.io.IOException if any I/O error occured
	 */
	public static final int writeString( final String text, final DataOutput out ) throws IOException {
		if ( text == null ) {
			out.writeBoolean( false );
			return 1;
		} else {
			out.writeBoolean( true );
			// Used only to compute the returned size.
			byte[] buf = text.getBytes( "utf-8" );
			out.writeUTF( text );
			// 1 byte for the flag, 2 for the writeUTF length, then the encoded bytes, e.g. "ab" ->
			// 5.
			return buf.length + 3;
		}
	}
	/**
	 * Reads a nullable UTF string
	 * @return read string
	 * @throws java.io.IOException if any I/O error occured
	 */
	public static final String readString( DataInput in ) throws IOException {
		// A false flag means null was written, and nothing follows it.
		if ( in.readBoolean() ) {
			return in.readUTF();
		}
		return null;
	}
	/**
	 * Reads the layout of writeObjects(Vector, DataOutput): an int count, with -1 for a null
	 * Vector, then each element. elementClass must be a Serializable with a public no-argument
	 * constructor.
	 */
	public static final Vector readObjects( final Class elementClass, final DataInput in )
		throws IOException {
		int count = in.readInt();
		Vector objects = null;
		if ( count != -1 ) {
			objects = new Vector( count );
			try {
				while ( count > 0 ) {
					Serializable serializable = ( Serializable ) elementClass.newInstance();
					serializable.read( in );
					objects.addElement( serializable );
					count--;
				}
			} catch ( IOException e ) {
				throw e;
			} catch ( Exception e ) {
				throw new IOException( e.toString() );
			}
		}
		return objects;
	}
	/**
	 * Returns the names of plain files in the system private directory that start with filePrefix.
	 * Directory entries are skipped.
	 */
	private static final Vector listFilenames( final String filePrefix )
		throws IOException {
		return listFilenames( null, filePrefix );
	}
	/**
	 * Returns the names of plain files in privateDir, or in the system private directory if
	 * privateDir is null, that start with filePrefix. Directory entries are skipped.
	 */
	private static final Vector listFilenames( final String privateDir, final String filePrefix )
		throws IOException {
		Enumeration fileNames;
		FileConnection fileConnection = null;
		try {
			String filter = filePrefix + FILE_WILDCARD;
			String dirName = privateDir;
			if ( dirName == null ) dirName = System.getProperty( PROPERTY_PRIVATE_DIR );
			fileConnection =
				( FileConnection ) Connector.open( dirName,
						Connector.READ );
			fileNames = fileConnection.list( filter, false );
			Vector files = new Vector();
			while ( fileNames.hasMoreElements() ) {
				String fileName = ( String ) fileNames.nextElement();
				if ( !isDirectoryName( fileName ) ) {
					files.addElement( fileName );
				}
			}
			return files;
		} finally {
			if ( fileConnection != null ) {
				fileConnection.close();
			}
		}
	}
	/**
	 * Reads all Serializables corresponding to the <code>filePrefix</code> from file system.
	 * Reads all subfiles containing objects (non-exact-match with <code>filePrefix</code>
	 * @param objects the Vector to contain the objects read from file.
	 * @param elementClass class of serializable contained in file
	 * @param filePrefix prefix for file names to read.
	 * @return true if successful
	 */
	public static final boolean readObjects( final Vector objects,
			final Class elementClass, final String filePrefix ) {
		return readObjects( null, objects, elementClass, filePrefix );
	}
	/**
	 * Reads all Serializables corresponding to the <code>filePrefix</code> from file system.
	 * Reads all subfiles containing objects (non-exact-match with <code>filePrefix</code>
	 * @param privateDir use system default if null
	 * @param objects the Vector of to contain the objects read from file.
	 * @param elementClass class of serializable contained in file
	 * @param filePrefix prefix for file names to read.
	 * @return true if successful
	 */
	public static final boolean readObjects( String privateDir,
			final Vector objects, final Class elementClass, final String filePrefix ) {
		Vector fileNames = null;
		try {
			fileNames = listFilenames( privateDir, filePrefix );
		} catch ( IOException e ) {
			Log.error( "[SerializableUtils.readObjects] " + e );
			return false;
		}
		// Stops at the first file that fails. Objects added from earlier files stay in the
		// container.
		for ( int i=0; i<fileNames.size(); i++ ) {
			if ( !readObjects( privateDir, ( String ) fileNames.elementAt( i ),
					objects, elementClass ) ) return false;
		}
		return true;
	}

	/**
	 * @param lastModified can be <code>null</code> to indicate that last timestamp
	 *   is not known and data needs to be read. 
	 */
	public static final Result readObjects( final String privateDir,
			final Vector dataContainer, final Class elementClass,
			final String fileName, final Long lastModified ) {
		return readData( privateDir, dataContainer, elementClass, fileName, lastModified );
	}
	
	/**
	 * Depending on elementClass null or not:
	 * <ul><li>is not null: data is serialized Vector of Serializables of type
	 *     <code>elementClass</code>.
	 *     The Serializables are added to <code>dataContainer</code></li>
	 *     
	 *     
	 * <li>is null: data is traeted as binary (byte-array).
	 *     single byte[] object is added to the <code>dataContainer</code></li>
	 * </ul>
	 * 
	 * 
	 * 
	 * @param privateDir use system default if null
	 * @param lastModified can be <code>null</code> to indicate that last timestamp
	 *   is not known and data needs to be read. 
	 */
	private static final Result readData(final String privateDir,
			final Vector dataContainer, final Class elementClass,
			final String fileName, final Long lastModified ) {
		String dirName = privateDir;
		if ( dirName == null ) dirName = System.getProperty( PROPERTY_PRIVATE_DIR );
		String fullFileName = dirName + fileName;
		DataInputStream inputStream = null;
		FileConnection fileConnection = null;
		try {
			fileConnection =
				( FileConnection ) Connector.open( fullFileName,
						Connector.READ );
			// A missing file is reported as NO_FILE, not FAILED.
			if ( !fileConnection.exists() ) {
				return new Result( Result.NO_FILE, null );
			}

			Long lastModifiedNow = new Long( fileConnection.lastModified() );
			// The file is reread only if its modification time is later than the one passed in.
			if ( lastModified!=null && lastModifiedNow<=lastModified.longValue() ) {
				return new Result( Result.NO_CHANGE, lastModified );
			}
			
			inputStream = fileConnection.openDataInputStream();

			if ( elementClass==null ) {
				// data is binary
				byte[] bytes = new byte[(int) fileConnection.fileSize()];
				int count = 0, length = bytes.length, offSet = 0;
				// read may return fewer bytes than asked. offSet advances by the previous count
				// before each call, so the loop keeps filling until length reaches 0.
				while ( length > 0 ) {
					offSet += count;
					count = inputStream.read( bytes, offSet, length );
					length -= count;
				}
				dataContainer.addElement( bytes );
				
			} else {
				// data is serialized Vector of type elementClass
				Vector objects = readObjects( elementClass, inputStream );
				// Elements are copied into dataContainer only after the whole file has been
				// parsed, so a parse error adds nothing.
				if ( objects != null ) {
					for ( int i=0; i<objects.size(); i++ ) {
						dataContainer.addElement( objects.elementAt( i ) );
					}
				}
			}
			// The returned timestamp can be passed back as lastModified to skip an unchanged file
			// next time.
			return new Result( Result.OK, lastModifiedNow );
			
		} catch ( Exception e ) {
			Log.error( "[SerializableUtils.readObjects] " + e );
			return new Result( Result.FAILED, null );
		} finally {
			// The stream is closed before its connection, and close errors are ignored.
			if ( inputStream != null ) {
				try {
					inputStream.close();
				} catch ( IOException ex ) {
				}
			}
			if ( fileConnection != null ) {
				try {
					fileConnection.close();
				} catch ( IOException ex ) {
				}
			}
		}
	}
	
	/**
	 * Same as readObjects( null, fileName, dataContainer, elementClass )
	 * @return true if succeeded
	 */
	public static final boolean readObjects( final String fileName,
			final Vector dataContainer, final Class elementClass ) {
		return readObjects( null, fileName, dataContainer, elementClass );
	}

	/**
	 * Reads the file <code>fileName</code> into <code>dataContainer</code>.
	 * @param fileName relative file name
	 * @return true if succeeded
	 */
	public static final boolean readObjects( final String privateDir, final String fileName,
			final Vector dataContainer, final Class elementClass ) {
		Result result =	readObjects( privateDir, dataContainer, elementClass, fileName, null );
		// NO_FILE and FAILED both give false.
		return result.status == Result.OK;
	}
	
	public static final void writeObjects( final Vector objects,
			final DataOutput dos ) throws IOException {
		Serializable serializable = null;
		if ( objects == null ) {
			// -1 marks null, matching readObjects(Class, DataInput). Every element must be
			// Serializable or the cast throws ClassCastException.
			dos.writeInt( -1 );
		} else {
			dos.writeInt( objects.size() );
			for ( int i=0; i<objects.size(); i++ ) {
				serializable = ( ( Serializable ) objects.elementAt( i ) );
				serializable.write( dos );
			}
		}
	}
	/**
	 * Deletes the file with name <code>fileId</code> from the system.
	 * @param fileId name of file to delete
	 * @param privateDir absolute file reference
	 * @return <code>true</code> if file has been removed or does not exist
	 */
	public static final boolean deleteFile( final String privateDir, final String fileId ) {
		// Null data makes writeData remove the destination file.
		return writeData( privateDir, fileId, null, false ) != null;
	}
	/**
	 * Writes the <code>data</code> to a file with name <code>fileId</code> in the file system.
	 * @param privateDir absolute file reference
	 * @param data the data to write to file in the file system
	 * @param fileId name of file to write
	 * @return <code>true</code> if file has been written or removed.
	 */
	public static final boolean writeFile( final String privateDir, final String fileId, final byte[] data ) {
		return writeData( privateDir, fileId, data, false ) != null;
	}
	/**
	 * Writes the <code>objects</code> to the file <code>fileId</code> in the file system.
	 * @param fileId name of file to write
	 * @param objects Vector of Serializable objects to write to file.
	 */
	public static final boolean writeObjects( final String fileId, final Vector objects ) {
		return writeObjects( null, fileId, objects );
	}
	/**
	 * Writes the <code>objects</code> to the file <code>fileId</code> in the file system.
	 * @param privateDir absolute file reference
	 * @param objects Vector of Serializable objects to write to file.
	 * @param fileId name of file to write
	 */
	public static final boolean writeObjects( final String privateDir, final String fileId, final Vector objects ) {
		return writeObjects( privateDir, fileId, objects, false );
	}
	/**
	 * Writes the <code>objects</code> to the file <code>fileId</code> in the file system.
	 * @param privateDir absolute file reference
	 * @param objects Vector of Serializable objects to write to file.
	 * @param fileId name of file to write
	 */
	public static final boolean writeObjects( final String privateDir, final String fileId, final Vector objects, final boolean overwrite ) {
		return writeData( privateDir, fileId, objects, overwrite ) != null;
	}
	
	public static final Long writeFileTstamp( final String privateDir, final String fileId, final byte[] data ) {
		return writeData( privateDir, fileId, data, false );
	}
	/**
	 * Writes the <code>objects</code> to the file <code>fileId</code> in the file system.
	 * Returns timestamp of the written data or null if writing failed.
	 * 
	 * @param privateDir absolute file reference
	 * @param objects Vector of Serializable objects to write to file.
	 * @param fileId name of file to write
	 */
	public static final Long writeObjectsTstamp( final String privateDir, final String fileId, final Vector objects ) {
		return writeData( privateDir, fileId, objects, false ); 
	}
	
	/**
	 * Returns file data, an empty array if the file does not exist,
	 * or <code>null</code> if reading the file failed.
	 */
	public static final byte[] readData( final String privateDir, final String fileId ) {
		// A null elementClass makes readData store the raw file bytes as a single element.
		Vector data = new Vector( 1 );
		Result result = readData( privateDir, data, null, fileId, null );
		if ( result.status == Result.OK ) {
			return (byte[]) data.elementAt( 0 );
		} else if ( result.status == Result.NO_FILE ) {
			return new byte[0];
		} else {
			return null;
		}
	}
	/**
	 * data is either a Vector of Serializables or a byte[]
	 * <br><br>
	 * If data is null, the file is removed if it exists.
	 * 
	 * @return timestamp of the written data or null if writing failed
	 */
	private static final Long writeData( final String privateDir, final String fileId, final Object data, final boolean overwrite ) {
		if ( fileId == null ) {
			Log.error( "[SerializableUtils.writeObjects] fileId==null" );
			return null;
		}
		String dirName = privateDir;
		if ( dirName == null ) dirName = System.getProperty( PROPERTY_PRIVATE_DIR );
		String dstFileName = dirName + fileId;
		String fullFileName = dstFileName;		
		// Writing to fileId plus ".tmp" and renaming afterwards keeps the old file until the new
		// content is complete.
		if ( !overwrite ) {
			// write to a temporary file first, then rename it to the target
			fullFileName += TMP_FILE_POSTFIX;
		}
		
		DataOutputStream outputStream = null;
		FileConnection tmpFileConnection = null;
		FileConnection fileConnection = null;
		boolean noFailure = false;
		try {
			if ( overwrite ) {
				// in case of overwrite, write directly to target file 
				fileConnection =
					( FileConnection ) Connector.open( dstFileName, Connector.READ_WRITE );
				// With null data and no existing file, nothing is created, so deleting an absent
				// file still succeeds.
				if ( !fileConnection.exists() && data!=null ) fileConnection.create();
				if ( fileConnection.exists() ) {
					if ( data==null ) {
						fileConnection.delete();
					} else {
						fileConnection.truncate( 0 );
						outputStream = fileConnection.openDataOutputStream();
					}
				}
				
			} else {
				tmpFileConnection =
					( FileConnection ) Connector.open( fullFileName, Connector.READ_WRITE );
				// A temporary file left from an earlier run is removed before a fresh one is
				// created.
				if ( tmpFileConnection.exists() ) {
					tmpFileConnection.delete();
				}
				tmpFileConnection.create();
				outputStream = tmpFileConnection.openDataOutputStream();
			}
			if ( data != null ) {
				// A Vector uses the writeObjects layout and a byte array is written raw. Any other
				// type leaves the file empty.
				if ( data instanceof Vector ) {
					writeObjects( ( Vector ) data, outputStream );
				} else if ( data instanceof byte[] ) {
					outputStream.write( ( byte[] ) data );
				}
			}
			if ( overwrite ) {
				if ( data != null ) {
					// Points tmpFileConnection at the written target so that its modification time
					// is returned below. After a delete it stays null and the current time is
					// used.
					tmpFileConnection = fileConnection;
				}
				
			} else {
				// replace destination file with the tmp file
				fileConnection =
					( FileConnection ) Connector.open( dstFileName, Connector.READ_WRITE );
				// The destination is removed first so the temporary file can take its name.
				if ( fileConnection.exists() ) {
					fileConnection.delete();
				}
				fileConnection.close();
				fileConnection = null;
				if ( data != null ) {
					// rename takes a bare name, so fileId is passed without dirName.
					tmpFileConnection.rename( fileId );
				} else {
					tmpFileConnection.delete();
					tmpFileConnection.close();
					tmpFileConnection = null;
				}
			}
			
			// Set only once the file is in place. The finally block uses it to decide whether to
			// delete the file held by tmpFileConnection.
			noFailure = true;
			return tmpFileConnection != null ?
					new Long( tmpFileConnection.lastModified() ) : new Long( System.currentTimeMillis() );
			
		} catch ( Exception e ) {
			Log.error( "[SerializableUtils.writeObjects] write failed", e );
		} finally {
			if ( outputStream != null ) {
				try {
					outputStream.close();
				} catch ( IOException ex ) {
				}
			}
			if ( tmpFileConnection != null ) {
				// On failure the temporary file is deleted so that no partial file remains.
				if ( !noFailure && tmpFileConnection.isOpen() ) {
					try {
						tmpFileConnection.delete();
					} catch ( IOException ex ) {
					}
				}
				try {
					tmpFileConnection.close();
				} catch ( IOException ex ) {
				}
			}
			if ( fileConnection != null ) {
				try {
					fileConnection.close();
				} catch ( IOException ex ) {
				}
			}
		}
		return null;
	}

}
