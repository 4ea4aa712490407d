/*
 * Reports free storage space for RmsCache from a JSR-75 file connection opened at the URL held in
 * the setting storage_jsr75_rms_base. The constructor throws when that setting is missing, so
 * getAvailableSpace never opens a null URL.
 */
package com.nokia.mid.appl.vira;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileSystemStorage extends RmsCache
{

    public FileSystemStorage(VRMIDlet vrmidlet)
    {
        super(vrmidlet);
        jsr75_rms_base = vrmidlet.getSetting("storage_jsr75_rms_base");
        if(jsr75_rms_base == null)
            throw new IllegalStateException("property 'storage_jsr75_rms_base' cannot be undefined");
        else
            return;
    }

    /**
     * Opens the URL read-only (mode 1 is Connector.READ). An IO, security or argument failure
     * yields 0, and the finally block closes the connection even when availableSize throws.
     */
    protected final long getAvailableSpace()
    {
        FileConnection fileconnection = null;
        long l = 0L;
        try
        {
            fileconnection = (FileConnection)Connector.open(jsr75_rms_base, 1);
            l = fileconnection.availableSize();
        }
        catch(IOException e) { }
        catch(SecurityException e) { }
        catch(IllegalArgumentException e) { }
        finally
        {
            if(fileconnection != null)
                try
                {
                    fileconnection.close();
                }
                catch(IOException e) { }
        }
        return l;
    }

    private final String jsr75_rms_base;
}
