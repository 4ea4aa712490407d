/*
 * Reads and writes the header that starts each message on this connection. parseHeader takes the
 * method name, transaction id and vendor id from an incoming event and stores them in the
 * inherited fields method, transId and id. writeMessageHeader writes those same values back with a
 * status string, so a reply echoes the request's header only if parseHeader ran first on that
 * request.
 */
package com.nokia.mid.appl.sa.io.ica;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

public class ICAServerUtil extends AbstractServerUtil
{

    /**
     * Longest vendor id accepted, in characters; a longer one is rejected by the IOException
     * below, which the catch turns into a log line.
     */
    private static final int MAX_VENDOR_ID_LEN = 96;

    public ICAServerUtil(ICAServerConnection server)
    {
        super(server);
    }

    /**
     * Never throws: any read failure is logged and the method returns. Fields assigned before the
     * failure keep their new values. For example, a 97-character vendor id leaves method and
     * transId updated but id unchanged.
     */
    public void parseHeader(ConvBEBReader r)
    {
        if (r == null)
        {
            return;
        }
        try
        {
            r.readElement("event", 14);

            method = r.readElement("name").getMethodValue();
            transId = r.readElement("trans_id", 5).getUShortValue();
            String vendorId = r.readElement("vendor_id", 11).getWStringValue();
            if (vendorId.length() > MAX_VENDOR_ID_LEN)
            {
                throw new IOException("Vendor id is too long");
            }
            id = vendorId;
        }
        catch (Exception e)
        {
            Log.note("[ICAServerUtil.parseHeader] parsing header failed! " + e);
            return;
        }
        Log.note("[ICAServerUtil.parseHeader] name='" + method + "', vendor_id='" + id + "'");
    }

    public void writeMessageHeader(ConvBEBWriter w, String status) throws IOException, ConvBEBException
    {
        if (w == null)
        {
            w = new ConvBEBWriter();
        }
        // The event struct is opened here but not closed; each caller writes its own body and then
        // calls endStruct on the same writer.
        w.startStruct("event");
        w.writeMethod("name", method);
        w.writeUShort("trans_id", transId);
        w.writeString("status", status);
        w.writeWString("vendor_id", id);
    }

    /**
     * Element name under which ContactOperation reads its mode byte.
     */
    public String getImModeString()
    {
        return "mode";
    }

}
