/*
 * Answers a settings query. It reads a one-byte selector and consumes the event end, then asks the
 * handler for the selected settings as a flat array of alternating names and values. The reply is
 * status "Ok" plus a ui_resp_data list with one boolean element per pair, named after the setting.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

/**
 * Server side implementation for QuerySettingsOperation.
 * 
 */
public class QuerySettingsOperation extends Operation
{

    public static final String METHOD_NAME = "QuerySettings";

    /**
     * Selector values; the byte read from the message is passed to querySettings as it is.
     */
    public static final byte ALL_SETTINGS = 0x00;
    public static final byte OFFLINE_ACCESS = 0x01;

    /**
     * Constructor for QuerySettingsOperation.
     */
    public QuerySettingsOperation()
    {
        super(METHOD_NAME);
    }

    /*
     * (non-Javadoc)
     * @see com.nokia.mid.appl.sa.io.ica.operations.Operation#handleMessage(com.nokia.mid.appl.sa.io.ica.AbstractServerUtil, com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader,
     *      com.nokia.mid.appl.sa.io.ica.ClientHandler)
     */
    public void handleMessage(AbstractServerUtil serverUtil, ConvBEBReader r, ClientHandler handler)
            throws IOException, ConvBEBException
    {

        ConvBEBWriter w = new ConvBEBWriter();
        byte[] resp;
        // Replaced by the value read below; the initial value is not used when the read succeeds.
        int settings = ALL_SETTINGS;

        // Event data
        settings = r.readElement("settings", 2).getByteValue();
        // Await struct end
        r.readElement("event", -2);

        /* Reads settings. Returns the given settings as nameValue pair sets. */
        String[] nameValuePairs = handler.querySettings(settings);

        // Compose response
        serverUtil.writeMessageHeader(w, "Ok");
        w.startList("ui_resp_data");

        // Each pass consumes two entries: the loop's i++ plus the i++ inside the writeBoolean
        // call. For ["a","TRUE","b","no"]: i=0 tests [1] and writes a=true, leaving i=1; the loop
        // raises i to 2, which tests [3] and writes b=false.
        for (int i = 0; i < nameValuePairs.length; i++)
        {
            /* CBeb boolean true is returned only if name value pair is "true". */
            boolean value = false;
            // Case-insensitive, so "TRUE" and "True" count as true; null or any other text gives
            // false.
            if ("true".equalsIgnoreCase(nameValuePairs[i + 1]))
            {
                value = true;
            }
            // Post-increment: the name is taken at i, then i moves to the value, which is why the
            // log line reads [i - 1] and [i].
            w.writeBoolean(nameValuePairs[i++], value);

            Log.note("[QuerySettingsOperation.handleMessage] -------- settings name="
                    + nameValuePairs[i - 1] + " - " + nameValuePairs[i]);

        }

        w.endList();
        w.endStruct();
        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);
    }
}
