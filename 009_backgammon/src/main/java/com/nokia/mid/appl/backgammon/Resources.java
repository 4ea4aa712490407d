package com.nokia.mid.appl.backgammon;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * This class is responsible for reading in
 * the resources from resources.dat: images,
 * sounds and a table of integers.
 */
class Resources
{
	/** The singleton instance of this class */
	private static Resources instance;
	
	/** The images created from the loaded resources */
	private Image[] images;
	
	/** The width and height of loaded images */
	private short[] sizes;
	/**
	 * ARGB pixels per image, at the same index as the image's size pair; null for an image of zero
	 * area.
	 */
	private int[][] pixels;
	
	/** The MIME types of the sounds loaded */
	private String[] mimeTypes;
	/**
	 * Raw sound data; index i pairs with mimeTypes[i].
	 */
	private byte[][] sounds;
	
	/** An array containing background and dice shapes */
	private int[] table;
	
	/**
	 * Creates a new resources reader for images and sounds
	 * and initialises the instance fields.
	 */
	private Resources() throws GameException
	{
		Class me = this.getClass();
		DataInputStream input = null;
		try
		{
			input = new DataInputStream
				(me.getResourceAsStream ("/resources.dat"));
			// The file is read strictly in sequence, so these calls must stay in this order:
			// header with palette and images, then sounds, then the table.
			readHeader (input);
			readSounds (input);
			readTable (input);
			input.close();
			// Runs after the stream is read because it needs the pixel arrays of images 29 and 30.
			loadImages();
		}
		catch (IOException ex)
		{
			// Any read error in the constructor ends up here, not only a failure to close.
			throw new GameException (ex, "Resources.Resources(): Could not close resource file!");
		}
	}
	
	/**
	 * Gives access to images with ordered numbers
	 * @param index
	 * @return image
	 */
	public Image getImage (byte index)
	{
		return images[index];
	}
	
	/**
	 * This class is a singleton, thus return the same instance each call
	 * @return Resources instance
	 */
	public synchronized static Resources getInstance()
	throws GameException
	{
		if (instance == null)
			instance = new Resources();

		return instance;
	}
	
	/**
	 * @return background and dice shapes for use with chunky renderer
	 */
	public int[] getTable()
	{
		return table;
	}
	
	/**
	 * Passes a sound with its MIME type to the sound player.
	 */
	public void playSound (long timestamp, byte index)
	{
		SoundPlayer.getInstance().enqueue
			(timestamp, sounds[index],mimeTypes[index]);
	}
	
	/**
	 * Width of an image with an ordered number
	 * @param index of image in question
	 * @return width of the image
	 */
	public int getWidth (int index)
	{
		// sizes holds width and height pairs, so image 3 has its width at sizes[6] and its height
		// at sizes[7].
		return sizes[2 * index];
	}
	
	/**
	 * Height of an image with an ordered number
	 * @param index of image in question
	 * @return height of the image
	 */
	public int getHeight (int index)
	{
		return sizes[2 * index + 1];
	}
	
	/**
	 * @param index of image in question
	 * @return RGB integer array of the image
	 */
	public int[] getPixels (int index)
	{
		return pixels[index];
	}
	
	/**
	 * Reads the chunk containing the table.
	 * @param input reader of data file
	 */
	private void readTable (DataInputStream input)
	throws IOException
	{
		// skip until content length...
		input.skip (12 + 4);
		int length = input.readInt();
		
		// skip 2 padd bytes...
		input.skip (2);
		// The chunk length includes the 2 padding bytes, so 402 leaves 400 bytes, read as 100
		// ints. A remainder of 1 to 3 bytes is not read.
		length -= 2;
		table = new int [length / 4];
		
		for (int i = 0; i < table.length; i ++)
			table[i] = (input.readInt());
	}
	
	/**
	 * Checks the file identifier and reads the palette
	 * and the images.
	 */
	private void readHeader (DataInputStream input)
	throws IOException, GameException
	{
		int identifier = input.readInt();
		
		// The file must start with this fixed identifier, or nothing else is parsed.
		if (identifier != 1945356320)
		{
			throw new GameException
			("Unknown resource data! Expected 1945356320 got " + identifier);
		}
		
		// Skip the rest of the header (10 bytes)...
		input.skip (6 + 4);
		
		// Load all images...
		int images = input.readShort() - 1;
		// The palette comes after the image count and before the images, since every image pixel
		// is an index into it.
		int[] palette = readPalette (input);
		readImages (input, images, palette);
	}
	
	/**
	 * Creates the <code>images</code> array from the board
	 * picture and two of the loaded pixel arrays.
	 */
	private void loadImages()
	{
		images = new Image [3];
		
		try
		{
			images[0] = Image.createImage ("/board.png");
		}
		catch (IOException ex)
		{
			// Without the board picture, images[0] stays null and getImage(0) returns null.
			images[0] = null;
		}
		
		// Needs at least 31 images in the file, with images 29 and 30 of non-zero size, or their
		// pixel arrays are missing here.
		images[1] = Image.createRGBImage
			(pixels[29], getWidth(29), getHeight(29), true);
		images[2] = Image.createRGBImage
			(pixels[30], getWidth(30), getHeight(30), true);
	}
	
	private void readSounds (DataInputStream input)
	throws IOException
	{
		// Skip the chunk header...
		input.skip (4 + 4 + 4 + 2);

		// Read number of sounds...
		int sounds = input.readShort();
		
		this.sounds = new byte [sounds] [];
		this.mimeTypes = new String [sounds];
		
		for (int i = 0; i < sounds; i ++)
		{
			// Read sound length & type...
			int length = input.readInt();
			int type = input.readShort();
			String mimeType = null;
			
			// Read sound data...
			length -= 2;
			// The length includes the 2-byte type field already read, so the sound data is length
			// - 2 bytes.
			byte[] buffer = new byte [length];
			input.readFully (buffer);

			// Any type other than these two leaves the MIME type null.
			switch (type)
			{
				case 0x0202:
					mimeType = "audio/midi";
					break;
				case 0x0203:
					mimeType = "audio/x-wav";
					break;
			}
			mimeTypes[i] = mimeType;
			this.sounds[i] = buffer;
		}
	}

	/**
	 * Reads the sizes and pixels of all images.
	 */
	private void readImages
		(DataInputStream input, int count, int[] rgb)
	throws IOException
	{
		sizes = new short [2 * count];
		pixels = new int [count] [];
		
		for (int i = 0; i < count; i ++)
		{
			// Skip content length...
			input.skip (2 + 4);
			
			// Read image size...
			int width = input.readShort();
			int height = input.readShort();
			
			sizes[2 * i] = (short) width;
			sizes[2 * i + 1] = (short) height;

			// Zero if either dimension is zero; that case stores no pixel array.
			int[] argb = new int [width * height];
			
			if (argb.length == 0)
			{
				pixels[i] = null;
			}
			else
			{
				// make opaque pixels of images 11 to 15 partly transparent
				for (int j = 0; j < argb.length; j ++)
				{
					// readByte is signed (-128 to 127); adding 128 gives palette indices 0 to 255.
					argb[j] = rgb[input.readByte() + 128];
					// Images 11 to 15 inclusive.
					if (i >= 11 && i <=15)
					{
						if ((argb[j] & 0xFF000000) == 0xFF000000)
						{
							// Only fully opaque pixels change: the RGB is kept and the alpha drops
							// from 0xFF to 0xA0.
							argb[j] &= 0xA0FFFFFF;
						}
					}
				}
				pixels[i] = argb;
			}
		}
	}
	
	/**
	 * Reads palette.
	 */
	private int[] readPalette (DataInputStream input)
	throws IOException
	{
		// Skip content length...
		input.skip (4 + 2);
		
		// Read palette length...
		int[] palette = new int [input.readShort()];
		
		// Read the palette...
		for (int i = 0; i < palette.length; i ++)
			palette[i] = (input.readInt());
		
		// Return...
		return palette;
	}
}
