/*
 * Carries one resource entry, a start-page flag plus four strings (aauthname, aauthsecret, uri,
 * name), and serializes it through the codec. write brackets the five values with type 14 under
 * the tag resource. read consumes them in that same order and logs the type of the next item
 * before and after each step.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

public class Resource  {
   
   private boolean startpage;

   private String aauthname;

   private String aauthsecret;

   private String uri;

   private String name;  

  
   public Resource() {
      
   }
   

   public void setStartPage( boolean startPage ) {
      startpage = startPage;
   }

   public boolean isStartPage() {
        return startpage;
   }

   public void setAauthName( String name ) {
      aauthname = name;
   }

   public String getAauthName() {
        return aauthname;
   }

   public void setAauthSecret( String name ) {
       aauthsecret = name;
   }

   public String getAauthSecret() {
        return aauthsecret;
   }

   public void setUri( String name ) {
       uri = name;
   }

   public String getUri() {
        return uri;
   }

   public void setName( String name ) {
       this.name = name;
   }

   public String getName() {
        return name;
   }   
       
   public void write(DataEncoder writer) throws IOException, NullPointerException {
       
       writer.putStart(14, "resource");

       // The flag goes out with code 0 and is read back by getBoolean, so the first item inside
       // the block must be this boolean.
       writer.put(0, "startpage",  startpage);
       writer.put(10, "aauthname",  aauthname);
       writer.put(10, "aauthsecret",  aauthsecret);
       writer.put(10, "uri",  uri);
       writer.put(10, "name",  name);

       writer.putEnd(14, "resource");
    }

   /**
    * Values are taken by position only, so this order must stay in step with write: flag,
    * aauthname, aauthsecret, uri, name. Reordering one side alone would put each string into the
    * wrong field.
    */
   public void read(DataDecoder reader) throws IOException {

       Log.note(" +++++  1 " + reader.getType() );
       reader.getStart(14);
       Log.note(" +++++  2 " + reader.getType() );
       startpage =reader.getBoolean();

       Log.note(" +++++  3 " + reader.getType() );
       aauthname = reader.getString(10);

       Log.note(" +++++  4 " + reader.getType() );
       aauthsecret = reader.getString(10);

       Log.note(" +++++  5 " + reader.getType() );
       uri = reader.getString(10);

       Log.note(" +++++  6 " + reader.getType() );
       name = reader.getString(10);

       Log.note(" +++++  7 " + reader.getType() );
       reader.getEnd(14);

       Log.note(" +++++  8 " + reader.getType() );
     
    }
   
}
