/*
 * Stores an SMS center's name and number and converts them to and from the codec stream. write
 * puts both strings as type 10 values inside a type 14 block tagged sms_center, and read expects
 * exactly that layout: start, name, number, end.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

//
//
//  SMSCenter - class for getting and storing SMS center numbers.
//
//
public class SMSCenter {

  /**
   * Both fields stay null until a setter or read assigns them.
   */
  private String center_name;
  private String center_number;

  //-----------------------------------------------------
  //  Constructor
  //-----------------------------------------------------
  public SMSCenter() {
  }

  //-----------------------------------------------------
  //  Set method for center name
  //-----------------------------------------------------
  public void setCenterName( String n ) {
      center_name = n;
  }

  //-----------------------------------------------------
  //  Get method for center name
  //-----------------------------------------------------
  public String getCenterName() {
        return center_name;
  }

  //-----------------------------------------------------
  //  Set method for center number
  //-----------------------------------------------------
  public void setCenterNumber( String n ) {
      center_number = n;
  }

  //-----------------------------------------------------
  //  Get method for center number
  //-----------------------------------------------------
  public String getCenterNumber() {
        return center_number;
  }


  //-----------------------------------------------------
  //  Read data from stream
  //-----------------------------------------------------
  public void read(DataDecoder reader) throws IOException  {

      // Reading is positional: the first string becomes the name and the second the number.
      // Swapping the put calls in write without swapping these lines would exchange the two values
      // on a round trip.
      reader.getStart(14);
      center_name = reader.getString(10);
      center_number = reader.getString(10);
      reader.getEnd(14);
  }


  //-----------------------------------------------------
  //  Write data to stream
  //-----------------------------------------------------
  public void write(DataEncoder writer) throws IOException, NullPointerException {

      writer.putStart( 14, "sms_center" );

      writer.put( 10, "center_name", center_name );
      writer.put( 10, "center_number", center_number );

      writer.putEnd( 14, "sms_center" );
  }
}
