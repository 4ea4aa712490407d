/*
 * Builds the request endpoint for a service lookup from the inherited settings and gives a short
 * text form of the country and URI.
 */
package com.nokia.mid.appl.vira;

import java.util.Hashtable;

final class LocalNameServer extends AccessParams {
   LocalNameServer(Hashtable settings) {
      super(settings);
   }

   /**
    * Adds serviceid from the caption text, plus the network id and country, to the endpoint that
    * createInfo returns.
    */
   public final Endpoint buildParams(Caption caption) {
      Endpoint endpoint;
      (endpoint = this.createInfo()).addParameter("serviceid", caption.getText());
      endpoint.addParameter("networkid", this.getNetworkId());
      endpoint.addParameter("country", this.getCountry());
      return endpoint;
   }

   public final String toString() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append("LocalNameServer [");
      buffer.append("country='");
      buffer.append(this.getCountry());
      buffer.append("', url='");
      buffer.append(this.getUri());
      buffer.append("']");
      return buffer.toString();
   }
}
