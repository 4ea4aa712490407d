/*
 * Looks up UI strings by numeric id in a binary resource chosen by the device locale, "/lang."
 * plus microedition.locale, with "/lang.xx" as the fallback. The resource starts with a table of
 * 16-bit offsets, one per id, each counted from the start of the resource to a length-prefixed UTF
 * string. getText keeps one shared DataInputStream open between calls and returns it to the start
 * with mark/reset, reopening the resource when that is not possible; it is synchronized because of
 * that shared stream. Placeholders %U or %0U, %1U and so on are filled from an optional array.
 */
package com.nokia.mid.appl.stra;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Local 
{
  /**
   * Each id times two is the byte position of its offset entry; for example, QTJ_GAME_EXIT (5)
   * reads bytes 10 and 11.
   */
  public final static short QTJ_STRA_BR_APP_NAME                   = 0;
  public final static short QTJ_STRA_BR_CANVAS_TITLE               = 1;
  public final static short QTJ_GAME_BACK                          = 2;
  public final static short QTJ_GAME_CONTINUE                      = 3;
  public final static short QTJ_GAME_DATE_FORM                     = 4;
  public final static short QTJ_GAME_EXIT                          = 5;
  public final static short QTJ_GAME_HIGH_SCORES                   = 6;
  public final static short QTJ_GAME_HIGH_SCORES_HDR               = 7;
  public final static short QTJ_GAME_INSTR                         = 8;
  public final static short QTJ_GAME_INSTR_HDR                     = 9;
  public final static short QTJ_GAME_NEW_GAME                      = 10;
  public final static short QTJ_GAME_OK                            = 11;
  public final static short QTJ_GAME_SOUNDS_CONF_OFF               = 12;
  public final static short QTJ_GAME_SOUNDS_CONF_ON                = 13;
  public final static short QTJ_GAME_VIBRA_CONF_OFF                = 14;
  public final static short QTJ_GAME_VIBRA_CONF_ON                 = 15;
  public final static short QTJ_STRA_GO                            = 16;
  public final static short QTJ_STRA_GAME_TYPE_HDR                 = 17;
  public final static short QTJ_STRA_CMD_SINGLE_PLAYER             = 18;
  public final static short QTJ_STRA_CMD_TWO_PLAYERS               = 19;
  public final static short QTJ_STRA_PLAYER_X_CHARACTER_HDR        = 20;
  public final static short QTJ_STRA_CHOOSE_CHARACTER_HDR          = 21;
  public final static short QTJ_STRA_CMD_BOY                       = 22;
  public final static short QTJ_STRA_CMD_GIRL                      = 23;
  public final static short QTJ_STRA_PLEASE_WAIT                   = 24;
  public final static short QTJ_STRA_VS                            = 25;
  public final static short QTJ_STRA_CHASING                       = 26;
  public final static short QTJ_STRA_LEADING                       = 27;
  public final static short QTJ_STRA_TIME_DIFFERENCE               = 28;
  public final static short QTJ_STRA_RACE_OVER                     = 29;
  public final static short QTJ_STRA_PLAYER_X_GET_READY            = 30;
  public final static short QTJ_STRA_YOUR_TIME                     = 31;
  public final static short QTJ_STRA_PLAYER_X                      = 32;
  public final static short QTJ_STRA_YOU                           = 33;
  public final static short QTJ_STRA_OPPONENT                      = 34;
  public final static short QTJ_STRA_TIME                          = 35;
  public final static short QTJ_STRA_TIME_DIFF_NEG                 = 36;
  public final static short QTJ_STRA_TIME_DIFF_POS                 = 37;
  public final static short QTJ_STRA_PLAYER_X_WON                  = 38;
  public final static short QTJ_STRA_YOU_WON                       = 39;
  public final static short QTJ_STRA_YOU_LOST                      = 40;
  public final static short QTJ_STRA_NEW_HIGH_SCORE                = 41;
  public final static short QHJ_STRA_BR_HELP                       = 42;

  /**
   * Open stream positioned at the resource start between calls, or null when the next call must
   * reopen it.
   */
  private static DataInputStream dis = null;
  /**
   * Read once when the class loads; a null locale gives the path "/lang.null", which then falls
   * back to "/lang.xx".
   */
  public static final String phoneLang  = System.getProperty( "microedition.locale" );
  /**
   * Instance used only for getClass() to load resources.
   */
  private static Local loc = null;  

  private Local() { 
  }

	/**
	 * 	simple replace of every occurrence of a string in a string.
	 * 
	 * 	@param		src			source string 
	 * 	@param		pattern		the string going to be replaced
	 * 	@param		newString	the string which will replace
	 * 
	 *  @return		the modified string 
	 */
	public static String replace(String src, String pattern, String newString) 
	{
		// Each pass searches from the beginning of the already replaced text; for example,
		// replace("a%Ub", "%U", "7") gives "a7b".
		int pos;
		do 
		{
			pos = src.indexOf(pattern);
			if (pos >= 0) 
			{
				src =	src.substring(0,pos) 
	            	+ newString + src.substring(pos + pattern.length());
			}
		} while (pos >= 0);
		return src;
	}
	
	/**
	 * 	get locale localized string.
	 * 
	 * 	@param	id 	the offset number of the string data
	 * 				Values: 0..N
	 * 
	 *  @return		the localized string
	 */
	public static synchronized String getText( int id ) 
	{
		return getText( id, null );
	}
	
	/**
	 * 	get localized string with replaced substrings.
	 * 
	 * 	@param	id 		The offset number of the string data: 0..N
	 * 
	 * 	@param	replace the substrings inside localized string must be
	 * 					replaced with that values. Values should not be
	 *					null.
	 * 
	 *  @return	the localized string
	 */
	public static synchronized String getText( int id, String[] replace) 
	{
		try 
		{	
		  if( loc == null ) 
		  {
		      loc = new Local();
		  }
		    if( dis == null ) 
		    {
		    	// The locale is appended as it is; for example, "en-US" gives "/lang.en-US".
		    	InputStream is = loc.getClass().getResourceAsStream( "/lang." + phoneLang );
		        if( is == null ) 
		        {
		    		is = loc.getClass().getResourceAsStream( "/lang.xx" );
		    		if (is == null) 
		    		{
		    			// No stream is kept, so every later call tries both resources again.
		    			return "X";
		    		}
		    	}
		        dis = new DataInputStream( is );
		        // If more than 512 bytes are read after the mark, the mark may be lost; reset then
		        // throws, and the stream is reopened on the next call.
		        dis.mark( 512 );
		    }
		    
		    // Example: id 3 skips 6 bytes and reads the short at bytes 6 to 7; if it holds 100, it
		    // skips 100 - 6 - 2 = 92 bytes and reaches byte 100, where readUTF reads the length
		    // and then the text.
		    dis.skipBytes( id * 2 );
		    short offset = dis.readShort();
		    dis.skipBytes( offset - id * 2 - 2 );
		    String str = dis.readUTF();
		    // Without mark support the stream is closed after each lookup, so the next call starts
		    // from the beginning again.
		    if( !dis.markSupported() ) 
		    {
		      dis.close();
		      dis = null;
		    }
		    else 
		    {
		    	try 
		    	{
		    		dis.reset();
		    	} 
		    	catch( IOException e ) 
		    	{
		    		// mark/reset not usable, reopen on next call
				    dis.close();
		      		dis = null;
		    	}
		    }

		    if( replace != null ) 
		    {
		    	// One value fills %U; several values fill %0U, %1U and so on, as the help text
		    	// does with {"6", "4", "8"}.
		    	if( replace.length == 1)
		    	{
		    		str = replace( str, "%U", replace[0]);		    		
		    	}
		    	else
		    	{
			        for( int i=0; i<replace.length; i++ )
			        {
			    		str = replace( str, "%"+i+"U", replace[i]);
			    	}	        		
		    	}
		    }
		    return str;
		} 
		catch( IOException e ) 
		{
		    // Closes and drops the stream so the next call reopens the resource.
		    if( dis != null )
		    {
		        try { dis.close(); } catch( IOException ignored ) { }
		    }
		    dis = null;
		    // "E" marks a read failure, and the next call reopens the resource.
		    return "E";
		}	
	}
}
