/*
 * Resolves a network id to the name servers listed for it by the global name server. The URL comes
 * from the midlet setting "visual_radio_global_nameserver_url". A cache miss in lookup triggers
 * one HTTP GET through queryServer. The XML reply is scanned, and parseNameservers adds a
 * LocalNameServer to the cache for each nameserver tag. Cached entries are returned as a new array
 * on every call and are never refreshed.
 */
package com.nokia.mid.appl.vira;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

final class NameServerResolver
{
  private static final LocalNameServer[] EMPTY = new LocalNameServer[0];
  private final AppHost config;
  private final Hashtable cache;

  NameServerResolver(AppHost config) {
    this.config = config;
    this.cache = new Hashtable();
  }

  /**
   * Three results are possible. It returns the cached servers when the key is cached after the
   * query. It returns the shared empty array when the query succeeded but cached nothing. It
   * returns null when the query failed and nothing was cached. A partial parse that later fails
   * still returns the servers it collected.
   */
  public final LocalNameServer[] lookup(String key) {
    LocalNameServer[] ret = null;

    if (this.cache.containsKey(key)) {
      Vector nss = (Vector)this.cache.get(key);
      ret = new LocalNameServer[nss.size()];
      nss.copyInto(ret);
    } else {
      boolean sync = queryServer(key);

      if (this.cache.containsKey(key)) {
        Vector nss = (Vector)this.cache.get(key);
        ret = new LocalNameServer[nss.size()];
        nss.copyInto(ret);
      } else if (sync)
        ret = EMPTY;
    }

    return ret;
  }

  /**
   * Returns true only if the reply was fetched, opened as XML, and scanned to its closing
   * NSRESPONSE tag without running out of tokens.
   */
  private boolean queryServer(String networkId)
  {
    VRMIDlet midlet = this.config.getMidlet();
    String language = midlet.getLanguage();
    Headers headers = new Headers();

    if (language != null) {
      headers.put("Accept-Language", language);
    }
    HttpClient nav = this.config.getNavigator();

    boolean ret = false;
    // Ids that are null or shorter than three characters return false before any request is made.
    // The missing-URL check comes after this one.
    if ((networkId == null) || (networkId.length() < 3)) {
      return false;
    }

    String fallbackUrl = midlet.getSetting("visual_radio_global_nameserver_url");

    if (fallbackUrl == null)
    {
      throw new IllegalStateException("The GNS address must not be null !");
    }
    Endpoint params = new Endpoint(fallbackUrl);
    params.addParameter("networkid", networkId);
    // the first three characters of the network id are the country code
    String tmpstr = networkId.substring(0, 3);
    // For example, a network id of "24405" sends the country parameter "244".
    params.addParameter("country", tmpstr);
    Headers response = nav.get(params, headers, -1L);

    if ((response == null) || (response.statusCode == -1) || (response.body == null) || (response.body.length <= 0))
    {
      ret = false;
    } else {
      XmlTokenReader reader = DocumentFactory.create();
      ByteArrayInputStream ip = new ByteArrayInputStream(response.body);
      ret = reader.open(ip, midlet.getEncoding());
      if (ret) {
        XmlTag token = reader.nextToken();
        // Scans up to an END_TAG token named NSRESPONSE. Running out of tokens first makes the
        // result false.
        while ((ret) && (token != null) && ((token.getType() != XmlTag.END_TAG) || (!"NSRESPONSE".equals(token.getName())))) {
          if ((token.getType() == XmlTag.START_TAG) && (token.getName().equalsIgnoreCase("nameservers"))) {
            ret = parseNameservers(reader, networkId);
          }
          token = reader.nextToken();
          if (token == null)
            ret = false;
        }
      }
    }
    return ret;
  }

  /**
   * The key's Vector is created in the cache before any token is read, so once a nameservers
   * element has been seen, lookup treats the key as cached even if nothing is added.
   */
  private boolean parseNameservers(XmlTokenReader reader, String key) {
    boolean ret = false;
    Vector nameservers = getOrCreateVector(key, this.cache);
    XmlTag nameServerXml = reader.nextToken();
    if (nameServerXml != null) {
      ret = true;
    }
    // Stops at the next token named nameservers, whatever its type. Every non-END_TAG nameserver
    // token adds one server.
    while ((nameServerXml != null) && (!"nameservers".equalsIgnoreCase(nameServerXml.getName()))) {
      if (nameServerXml != null) {
        if ((nameServerXml.getType() != XmlTag.END_TAG) && 
          ("nameserver".equalsIgnoreCase(nameServerXml.getName())))
        {
          nameservers.addElement(new LocalNameServer(nameServerXml.getAttributes()));
        }

        nameServerXml = reader.nextToken();
        if (nameServerXml == null)
          ret = false; 
      }
    }
    return ret;
  }

  /**
   * Stores the new Vector in the table, so the table's entry and the returned Vector are the same
   * object.
   */
  private static Vector getOrCreateVector(String key, Hashtable table) {
    Vector vector = null;

    if (table.containsKey(key)) {
      vector = (Vector)table.get(key);
    } else {
      vector = new Vector();
      table.put(key, vector);
    }

    return vector;
  }
}
