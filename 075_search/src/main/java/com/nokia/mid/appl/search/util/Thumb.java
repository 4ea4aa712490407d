/*
 * Scales an image to a requested size by nearest-pixel sampling, returning a new RGB image with
 * alpha, or null if any step throws.
 */
package com.nokia.mid.appl.search.util;

import javax.microedition.lcdui.Image;

/** Class used for creating thumb images.
 */
public class Thumb {
    private static Thumb lock=new Thumb();

    private Thumb() {
    }

    // Scales the image to newWidth x newHeight by picking the nearest original pixels.
    public static synchronized Image resize(Image thumb, int newWidth, int newHeight, boolean width, int maxImageSize){
        synchronized(lock){
            Image img=null;

            // Failures such as a zero target width or height fall to the catch and give null.
            try{
                int origWidth  = thumb.getWidth();
                int origHeight = thumb.getHeight();

                int[] curRGB = new int[origWidth*origHeight];
                thumb.getRGB(curRGB, 0, origWidth, 0, 0, origWidth, origHeight);

                int[] newRGB = new int[newWidth*newHeight];
                int highestIndex = newRGB.length -1;
                while(highestIndex>=0){
                    int y = highestIndex / newWidth;
                    int x = highestIndex % newWidth;

                    // Each target pixel maps back by integer scaling, which truncates: shrinking
                    // 100 to 50 wide maps x 49 to source column 98, so every index stays inside
                    // the original.
                    int orX = x*origWidth/newWidth;
                    int orY = y*origHeight/newHeight;

                    int pixel = curRGB[orY*origWidth+orX];

                    newRGB[highestIndex] = pixel;
                    --highestIndex;
                }
                img = Image.createRGBImage(newRGB,newWidth,newHeight,true);
            }catch(Exception e){
                e.printStackTrace();
            }
            return img;
        }
    }
}
