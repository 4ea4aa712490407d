/*
 * Static methods that ignore their arguments and always return null, so callers must handle a null
 * result.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils 
{
   static public DirectGraphics getDirectGraphics( Graphics aGraphics )
   {
      return null;
   }
   
   static public Image createImage( byte[] aRaw, int aOffset, int aLength )
   {
      return null;
   }
   
   /**
    * Width, height and alpha colour have no effect on the result.
    */
   static public Image createImage( int aWidth, int aHeight, int aAlphaColor )
   {
      return null;
   }
}
