/*
 * Decodes a validation result: an optional list of ValidateErrorData entries, read only when the
 * decoder's current name is "validate_errors", followed by a uri and a version string.
 */
package com.nokia.mid.appl.sa.io.cam2;

import com.nokia.mid.appl.sa.io.DataException;
import com.nokia.mid.s40.codec.DataDecoder;

import java.io.IOException;
import java.util.Vector;

public class ValidateInfo {

   private ValidateErrorData[] validate_errors = null;
   private final String uri;
   private final String version;

   ValidateInfo(final DataDecoder dd) throws DataException, IOException {

      // The name match ignores case. When it fails, the list is not read and validate_errors stays
      // null rather than an empty array.
      if (dd.getName().equalsIgnoreCase("validate_errors")) {
         final Vector tmp = new Vector();
         int type;
         dd.getStart(16);
         while ((type = dd.getType()) != 16) {
            try {
               tmp.addElement(new ValidateErrorData(dd));
            } catch (IOException io) {
               break;
            }
         }
         dd.getEnd(16);
         validate_errors = new ValidateErrorData[tmp.size()];
         tmp.copyInto(validate_errors);
      }

      uri = dd.getString(10);
      version = dd.getString(10);
   }

   public String getUri() {
      return uri;
   }

   public String getVersion() {
      return version;
   }
}
