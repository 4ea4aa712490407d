package com.nokia.mid.appl.background;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * A utility class for storing commonly used resources. Includes the
 * palette and the images, as well as sounds.
 */
final class Resources
{
  /**
   * Creates a new set of resources from the resource file.
   */
  private Resources()
  throws AppException
  {
    // Open the resource file as a stream
    Class             c = getClass();
    DataInputStream   s;
    try {
      // The sections are read in file order: header with frames, then sounds, then palette.
      // Reordering the calls would misread every later section.
      s = new DataInputStream( c.getResourceAsStream( "/resources.dat" ) );

      // move through the resource file's sections
      readHeader( s );
      readSounds( s );
      readPalette( s );
      
      // close the stream to free resources
      s.close();

      // create the images
      createImages();
      
    } catch( IOException e ) {
      // Any read failure in the sections above is wrapped here, not only a failure to close.
      throw new AppException( e, "Resources.Resources(): Could not close " +
                                 "resource file!" );
    }
  }

  /**
   * Returns the image with the given index.
   */
  public final Image getImage( byte code )
  {
    // code must be 0 to 2. Entry 0 may be null.
    return images[ code ];
  }

  public static synchronized Resources getInstance()
  throws AppException
  {
    // Only the first call parses the file. Later calls return the same instance.
    if( instance == null ) instance = new Resources();
    return instance;
  }

  public final int[] getPalette()
  {
    return palette;
  }

  /**
   * Plays the given sound at the given time.
   */
  public final void play( long when, byte sound )
  {
    // The sound index selects both the data and the type. Unknown type codes give a null type.
    SoundPlayer.getInstance()
      .enqueue( when, sampleData[ sound ], mimeTypes[ sound ] );
  }

  /**
   * Returns the width of a frame with the given index.
   */
  public final int getFrameWidth( int index )
  {
    // Widths and heights are stored as pairs, so frame 3 uses entries 6 and 7.
    return frameSizes[ index * 2 ];
  }

  /**
   * Returns the height of a frame with the given index.
   */
  public final int getFrameHeight( int index )
  {
    return frameSizes[ index * 2 + 1 ];
  }

  /**
   * Returns the RGB pixels of a frame with the given index.
   */
  public final int[] getPixels( int index )
  {
    return pixels[ index ];
  }

  // Reads the palette to use
  private void readPalette( DataInputStream s )
  throws IOException
  {
    // skip over unknown and check for palette count
    s.skip( 16 );
    // The byte count includes the 2 skipped bytes. Example: 66 gives (66 - 2) / 4 = 16 colors.
    int bytes = s.readInt();
    s.skip( 2 );
    bytes -= 2;

    // and read to int values
    int count = bytes / 4;
    palette = new int[ count ];
    for( int i = 0; i < count; i++ ) {
      palette[ i ] = s.readInt();
    }
  }

  // Checks the header and reads the frames from the data stream
  private void readHeader( DataInputStream s )
  throws IOException, AppException
  {
    // ensure correct header
    int header = s.readInt();
    // Any other first value stops loading before anything else is read.
    if( header != 1945356320 ) {
      throw new AppException( "Unknown resource data!" +
                              " Expected 1945356320 got " + header );
    }

    // skip over header data and read the color table of the frames
    s.skip( 10 );
    // nFrames - 1 frames are read. createImages needs frames 29 and 30, so the header must declare
    // at least 32.
    short nFrames = s.readShort();
    // The color table must be read before the frames, because each pixel byte indexes it.
    int[] sizes = readIntTable( s );

    // finally create the frames
    readFrames( s, nFrames - 1, sizes );
}

  /**
   * Creates the standard collection of images.
   */
  private void createImages()
  {
    images = new Image[ 3 ];
    try {
      // A missing board image leaves entry 0 null instead of failing construction.
      images[ 0 ] = Image.createImage( "/board.png" );
    } catch( IOException e ) {
      images[ 0 ] = null;
    }

    // the other images are taken from the frames array
    images[ 1 ] = Image.createRGBImage
                    ( pixels[ 29 ],
                      getFrameWidth ( 29 ), getFrameHeight( 29 ), true );
    images[ 2 ] = Image.createRGBImage
                    ( pixels[ 30 ],
                      getFrameWidth ( 30 ), getFrameHeight( 30 ), true );
  }

  // Reads the sound table and data from the data stream
  private void readSounds( DataInputStream s )
  throws IOException
  {
    // skip over header and load sound count and types
    s.skip( 14 );
    // The count is a signed short. A negative value makes the array allocation fail.
    int numberOfSounds = s.readShort();

    // for each create an entry
    sampleData = new byte[ numberOfSounds ][];
    mimeTypes = new String[ numberOfSounds ];
    for( int i = 0; i < numberOfSounds; i++ ) {

      // get sound length including type code
      int length = s.readInt();

      // get the type code
      short type = s.readShort();

      // 514 is MIDI and 515 is WAV, other types are unknown.
      length -= 2;
      String t = ( type == 514 ) ?
                 "audio/midi"  :
                 ( type == 515 ) ?
                 "audio/x-wav" :
                 null;
      byte[] sample = new byte[ length ];
      mimeTypes[ i ] = t;

      // get the sample data
      s.readFully( sample );
      sampleData[ i ] = sample;
    }
  }

  // Reads and creates frame data, mapping pixel bytes through the given
  // color table
  private void readFrames( DataInputStream s, int frameCount, int[] sizes )
  throws IOException
  {
    // create data array
    frameSizes = new short[ frameCount * 2 ];
    pixels      = new int[ frameCount ][];

    // for each create the frame.
    for( int i = 0; i < frameCount; i++ ) {

      // get the size from the header
      s.skip( 6 );
      short width  = s.readShort();
      short height = s.readShort();
      frameSizes[ 2 * i     ] = width;
      frameSizes[ 2 * i + 1 ] = height;

      // read pixel data, or null for empty frames
      if( width * height == 0 ) {
        pixels[ i ] = null;
        continue;
      }
      
      int[] pix = new int[ width * height ];

      // read the ARGB values from the color table
      for( int pixel = 0; pixel < pix.length; pixel++ ) {
        byte index = s.readByte();
        // The signed byte ranges from -128 to 127. Adding 128 maps -128 to entry 0 and 127 to
        // entry 255, so a full table has 256 entries.
        int value = sizes[ index + 128 ];

        // opaque colors of some frames are made partly transparent.
        if( i >= 11 && i <= 15 ) {
          // Only fully opaque pixels of frames 11 to 15 change. Their alpha becomes A0 and RGB is
          // kept, so 0xFF123456 becomes 0xA0123456.
          if( ( value & 0xFF000000 ) == 0xFF000000 ) {
            value = value & 0xA0FFFFFF;
          }
        }
        pix[ pixel ] = value;

      }
      pixels[ i ] = pix;
    }
  }

  // Reads an array of integer values from the given stream
  private static int[] readIntTable( DataInputStream s )
  throws IOException
  {
    // load count and create values.
    s.skip( 6 );
    // The count is a signed short. A negative value makes the allocation fail.
    short count = s.readShort();
    int[] table = new int[ count ];
    for( int i = 0; i < table.length; i++ ) {
      table[ i ] = s.readInt();
    }
    return table;
  }

  private short[]     frameSizes;
  private int[]       palette;
  private String[]    mimeTypes;
  private byte[][]    sampleData;
  private int[][]     pixels;

  // the images created from the resources.
  private Image[]       images;

  // a singleton self reference
  private static Resources instance;
}
