package com.nokia.mid.appl.sa.io.maps.data;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;

/**
 * Map start up settings.
 */
public class MapSettings extends MapDataType
{
    public static final String DEF_LANG = "eng";

    /**
     * Field initializers supply the defaults: network not allowed, language "eng".
     */
    private boolean networkAllowed = false;
    private String language = DEF_LANG;

    /**
     * Constructor with parameters.
     * @param networkAllowed the networkAllowed to set
     * @param language the language to set
     */
    public MapSettings(final boolean networkAllowed, final String  language)
    {
        this.networkAllowed = networkAllowed;
        this.language = language;
    }

    public MapSettings()
    {
        new MapSettings(false,DEF_LANG);
    }

    /**
     * The decoded language is stored as is, even when empty.
     */
    public void read(final DataDecoder decoder) 
        throws IOException
    {
        this.networkAllowed = decoder.getBoolean();
        this.language       = decoder.getString(10);
    }

    public void write(final DataEncoder encoder) 
        throws IOException, NullPointerException
    {
        // The substitution persists, so getLanguage returns "eng" after writing a null or empty
        // language.
        if (    language == null  
             || language.length() <= 0
           )
        {
            language = DEF_LANG;
        }  
        encoder.put(0, "netw_allowed", networkAllowed);
        encoder.put(10, "language", language);
    }

/**
 * @return the networkAllowed
 */
public boolean isNetworkAllowed() {
	return networkAllowed;
}

/**
 * @param networkAllowed the networkAllowed to set
 */
public void setNetworkAllowed(boolean networkAllowed) {
	this.networkAllowed = networkAllowed;
}

/**
 * @return the language
 */
public String getLanguage() {
	return language;
}

/**
 * @param language the language to set
 */
public void setLanguage(String language) {
	this.language = language;
}
}
