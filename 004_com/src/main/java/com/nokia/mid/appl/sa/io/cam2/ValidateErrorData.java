/*
 * Decodes one validation error as two strings, a keyword then a value, read between a start and an
 * end call for tag 14; only the package-private constructor sets them.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;

public class ValidateErrorData {

   private String keyword;
   private String value;

   ValidateErrorData(final DataDecoder dd) throws DataException, IOException {
      dd.getStart(14);
      keyword = dd.getString(10);
      value = dd.getString(10);
      dd.getEnd(14);
   }

   public String getKeyword() {
      return keyword;
   }

   public String getErrorValue(){
      return value;
   }
}
