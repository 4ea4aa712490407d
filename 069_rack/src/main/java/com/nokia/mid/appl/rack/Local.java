/*
 * Looks up localized strings by index from a bundled resource named after the device locale,
 * falling back to a default language file. Each call opens the resource afresh, and an offset
 * table of shorts at its start gives the position of each UTF string. Optional arguments are
 * substituted into placeholders, and failures come back as fixed marker strings rather than
 * exceptions.
 */
package com.nokia.mid.appl.rack;

import java.io.DataInputStream;
import java.io.InputStream;

public class Local {
  static private Local loc = null;

  public static final short QHJ_RACK_PART1 = 0;

  public static final short QHJ_RACK_PART2 = 1;

  public static final short QHJ_RACK_PART3 = 2;

  public static final short QHJ_RACK_PART4 = 3;

  public static final short QTJ_RACK_HDR = 4;

  public static final short QTJ_RACK_OPT_CONTINUE = 5;

  public static final short QTJ_RACK_OPT_INSTRUCT = 6;

  public static final short QTJ_RACK_OPT_NEW = 7;

  public static final short QTJ_RACK_OPT_PAUSE = 8;

  public static final String phoneLang = System.getProperty( "microedition.locale" );

  private Local(){
  }

  private static String replace(String _source, String _oldString,
                                String _newString) {
    // Only the first occurrence is replaced; if the placeholder is missing, the text is returned
    // unchanged.
    int index = _source.indexOf(_oldString);

    // Did we find the old string?
    if (index >= 0) {
      // Yes - pop out the old string.
      String begin = _source.substring(0, index);
      String end = _source
                   .substring(index + _oldString.length());

      _source = begin + _newString + end;
    }

    return _source;

  }

  public static synchronized String getText( int textIndex ){
    return getText( textIndex, null );
  }

  public static synchronized String getText( int textIndex,
               String[] arguments ){
    String _res = "";

    try{
      if(loc == null){
        loc = new Local();
      }
      InputStream _readStream = loc.getClass().getResourceAsStream( "/lang." + phoneLang );
      if(_readStream == null){
        _readStream = loc.getClass().getResourceAsStream( "/lang.xx" );
      }
      if(_readStream == null){
        return "NoLang";
      }
      DataInputStream _dis = new DataInputStream( _readStream );
      _dis.skipBytes( textIndex * 2 );
      // The table entry holds an absolute offset, and after reading it the stream sits at
      // textIndex*2+2, so only the remainder is skipped. For example, index 3 with offset 40 skips
      // 6 bytes, reads bytes 6-7, then skips 32 to land on byte 40.
      _dis.skipBytes( _dis.readShort() - textIndex * 2 - 2 );
      _res = _dis.readUTF();
      _dis.close();
      if(arguments != null){
        // A single argument fills %U; several arguments fill %0U, %1U and so on by position.
        if(arguments.length != 1){
          for( int n = 0; n < arguments.length; n++ ){
            _res = replace( _res, ("%" + n + "U"), arguments[n] );
          }
        }
        else{
          _res = replace( _res, ("%U"), arguments[0] );
        }
      }
    }
    catch(Exception e){
      // Any exception while reading gives this marker string instead of propagating.
      return "Err";
    }
    return _res;
  }

}
