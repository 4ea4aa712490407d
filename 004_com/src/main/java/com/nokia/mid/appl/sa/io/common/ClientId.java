/*
 * Builds an immutable client identifier "providedWith/appName/vendorName". It rejects a null or
 * empty part, a providedWith other than the three constants, and a joined result longer than
 * MAX_CLIENT_ID_LEN.
 */
package com.nokia.mid.appl.sa.io.common;

import com.nokia.mid.appl.sa.tool.Log;

public class ClientId {
    public static final String PROVIDED_WITH_JAVA = "java";
    public static final String PROVIDED_WITH_FLASH = "flash";
    public static final String PROVIDED_WITH_NATIVE = "native";

    /**
     * The limit counts the joined string with both slashes. "java" with a 61-character appName and
     * a 61-character vendorName gives 4+1+61+1+61 = 128 and is accepted, while a 62-character
     * appName gives 129 and throws.
     */
    public static final int MAX_CLIENT_ID_LEN = 128;
    
    private final String idString;

    /**
     * The null checks run before the empty checks, so length() is never called on null. Each
     * failure is logged and thrown with a message naming the parameter.
     */
    public ClientId(String providedWith, String appName, String vendorName)
    {
        // Check parameters
        if (providedWith == null) {
            Log.error("[ClientId.ClientId] providedWith=null");
            throw new NullPointerException("ClientId(): providedWith=null");
        }
        if (appName == null) {
            Log.error("[ClientId.ClientId] appName=null");
            throw new NullPointerException("ClientId(): appName=null");
        }
        if (vendorName == null) {
            Log.error("[ClientId.ClientId] vendorName=null");
            throw new NullPointerException("ClientId(): vendorName=null");
        }
        // The match is exact and case-sensitive, so "Java" is rejected.
        if (!(providedWith.equals(PROVIDED_WITH_JAVA) || providedWith.equals(PROVIDED_WITH_FLASH) || providedWith.equals(PROVIDED_WITH_NATIVE))) {
            Log.error("[ClientId.ClientId] bad providedWith parameter");
            throw new IllegalArgumentException("ClientId(): bad providedWith parameter");
        }
        if (appName.length() == 0) {
            Log.error("[ClientId.ClientId] appName is empty string");
            throw new IllegalArgumentException("ClientId(): appName is empty string");
        }
        if (vendorName.length() == 0) {
            Log.error("[ClientId.ClientId] vendorName is empty string");
            throw new IllegalArgumentException("ClientId(): vendorName is empty string");
        }

        this.idString = providedWith + '/' + appName + '/' + vendorName;
        if (this.idString.length() > MAX_CLIENT_ID_LEN) {
            throw new IllegalArgumentException("Client identifier too long");
        }
    }

    public final String getIdString()
    {
        return idString;
    }
    
}
