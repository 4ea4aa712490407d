/*
 * Reads the ringing volume of the active phone profile through a "profile" service session. It
 * opens and connects the service, sends a GetProfiles request to find which profile is active,
 * then sends a ReadProfile request for that index and scans the reply for the volume item. Each
 * request carries a fresh transaction id that is also passed to sendRequest. The session is closed
 * in every case.
 */
package com.nokia.mid.appl.ringtone;

import java.io.IOException;

import unnamed.MessageDecoder;
import unnamed.MessageEncoder;
import unnamed.MessageItem;
import unnamed.ServiceException;
import unnamed.ServiceSession;

public final class RingVolumeReader
        extends ServiceSession
{
    public RingVolumeReader()
    {
        super(null, "1.0");
    }

    public final int getRingingVolume()
    {
        // Stays -1 if either reply lacks an OK status or a ServiceException or IOException is
        // caught.
        int returnValue = -1;
        try
        {
            // The service must be opened and connected before any request is sent.
            super.openService("profile", "1.0");
            super.connect();

            int activeProfileIndex = -1;
            boolean isActiveProfile = false;
            long transactionId = super.nextTransactionId();
            MessageEncoder req = new MessageEncoder();
            req.beginStructure("event");
            req.putString("name", "GetProfiles");
            req.putInt("trans_id", (int)transactionId);
            req.endStructure();
            MessageDecoder res = super.sendRequest(req.getData(), transactionId);
            String status = res.find("status", 10).getString();
            if(status.equalsIgnoreCase("OK"))
            {
                // The scan ends at the first "active" item that reads true, so activeProfileIndex
                // holds the last "profile_index" seen before it. Items of other types are skipped
                // without reading their names.
                while(!isActiveProfile)
                {
                    MessageItem next = res.next();
                    
                    final byte TYPE = next.getType();
                    
                    if(TYPE == 2 ||
                            TYPE == 11 ||
                            TYPE == 0)
                    {
                        String name = next.getName();
                        if(name.equalsIgnoreCase("profile_index"))
                        {
                            activeProfileIndex = next.getInt();
                        }
                        else if(name.equalsIgnoreCase("active"))
                        {
                            isActiveProfile = next.getBoolean();
                        }
                    }
                }
            }
        
            // This request is sent even when the first status was not OK, in which case the index
            // is still -1.
            transactionId = super.nextTransactionId();
            req = new MessageEncoder();
            req.beginStructure("event");
            req.putString("name", "ReadProfile");
            req.putInt("trans_id", (int) transactionId);
            req.putNumber("profile_index", activeProfileIndex);
            req.endStructure();
            res = super.sendRequest(req.getData(), transactionId);
            status = res.find("status", 10).getString();

            if(status.equalsIgnoreCase("OK"))
            {
                boolean gotVolume = false;
                while(!gotVolume)
                {
                    MessageItem next = res.next();
                    String name = next.getName();
                    // This name check is case-sensitive, unlike the checks in the first scan.
                    if(name.equals("ringing_tone_volume"))
                    {
                        returnValue = next.getInt();
                        gotVolume = true;
                    }
                }
            }
        }
        catch(ServiceException exception)
        {
            exception.printStackTrace();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // Runs on success, on a caught exception and on any other exception that propagates.
            super.close();
        }
        return returnValue;
    }
}
