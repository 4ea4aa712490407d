package com.nokia.mid.appl.wclk;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * The application's texts, ids 0-64, read from "/wclk_lang." + languageCode, or from
 * "/wclk_lang.xx" when the language has no file. Like the other wclk resources the file is a row
 * of readUTF strings, text id i being the i-th. In a text, %U stands for the only argument and
 * %0U, %1U, ... for the arguments by position.
 */
public class Strings
{
   /**
    * Language part of the phone's locale, "en" for "en-US"; also the suffix of "/wclk_res.".
    */
   public static String languageCode = System.getProperty("microedition.locale");
   private static Vector texts;

   static
   {
      if ((languageCode != null) && (languageCode.indexOf('-') > 0))
         languageCode = languageCode.substring(0, languageCode.indexOf('-'));
   }

   public static String get(int id)
   {
      return get(id, null);
   }

   public static String get(int id, String[] args)
   {
      if (texts == null)
         load();
      String text = (id < texts.size()) ? (String) texts.elementAt(id) : "";
      if (args != null)
         for (int i = 0; i < args.length; i++)
         {
            text = replace(text, "%" + i + "U", args[i]);
            if (args.length == 1)
               text = replace(text, "%U", args[i]);
         }
      return text;
   }

   /**
    * A text with its arguments filled in, as get does.
    */
   public static String format(int id, String[] args)
   {
      return get(id, args);
   }

   private static String replace(String text, String mark, String value)
   {
      int i = text.indexOf(mark);
      return (i < 0) ? text : text.substring(0, i) + value + replace(text.substring(i + mark.length()), mark, value);
   }

   /**
    * Reads the texts until the end of the file raises an exception.
    */
   private static void load()
   {
      texts = new Vector();
      InputStream in = Strings.class.getResourceAsStream("/wclk_lang." + languageCode);
      if (in == null)
         in = Strings.class.getResourceAsStream("/wclk_lang.xx");
      try
      {
         DataInputStream data = new DataInputStream(in);
         while (true)
            texts.addElement(data.readUTF());
      }
      catch (Exception e)
      {
      }
      finally
      {
         try
         {
            in.close();
         }
         catch (Exception e)
         {
         }
      }
   }
}
