/*
 * Static helpers for loading images and for splitting text into lines.
 */
package com.nokia.mid.appl.intro.util;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Utility class providing simple common algorithms for loading resources.
 */
public final class ResourceUtils
{

    private static final String graphicsDir = System
            .getProperty("fileconn.dir.graphics");

    private ResourceUtils()
    {
        // utility class
    }

    /**
     * Loads an image, falling back to a small red placeholder when loading fails.
     */
    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (IOException e)
        {
            // Returns a 10x10 opaque red image in place of the missing one, so an IOException
            // never reaches the caller.
            return DirectUtils.createImage(10, 10, 0xffff0000);
        }
    }

    /**
     * Splits text at newlines, trimming each line.
     */
    public static String[] splitLines(String text)
    {
        int index;
        int previousIndex = 0;
        String separator = "\n";
        int separatorLength = separator.length();
        Vector splitted = new Vector();
        while (true)
        {
            // Each pass cuts off the text up to the first newline and keeps only the remainder, so
            // previousIndex stays 0.
            index = text.indexOf(separator);
            if (index == -1)
            {
                break;
            }
            else
            {
                splitted.addElement(text.substring(previousIndex, index).trim());
                text = text.substring(index + separatorLength);
            }
        }
        // The rest after the last newline is always added, so "a\n b\n" gives {"a", "b", ""} and
        // text with no newline gives one element.
        splitted.addElement(text.trim());
        String[] split = new String[splitted.size()];
        for (int i = 0, iC = splitted.size(); i < iC; ++i)
        {
            split[i] = (String) splitted.elementAt(i);
        }
        return split;
    }

}
