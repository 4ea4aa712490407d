/*
 * Holds one application entry of a connectivity setting, six strings plus a list of Resource
 * objects, and converts it to and from the codec's tagged stream. write opens a tag-14 structure,
 * puts the six strings with tag 10 under their field names, then a tag-16 list in which each
 * Resource writes itself. read walks the same layout in the same order. The decoder calls take no
 * field names, so read depends on the fields appearing exactly in write's order, and a field added
 * to one must be added at the same position in the other.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

import java.io.IOException;
import java.util.Vector;

public class Application
{
    
    private String connection_id;
    private String app_id;
    private String name;
    private String addr;
    private String to_napid;
    private String to_proxy;
    /**
     * Null until setResources or read runs. read always leaves an array, empty when the stream's
     * list has no entries, and write turns null into an empty array.
     */
    private Resource[] resources;
    
    /**
     * Constructor
     */
    public Application() 
    {
    }

    /**
     * Set Connection ID
     * @param connection_id 
     */
    public void setConnectionId(String connection_id) 
    {
        this.connection_id = connection_id;
    }

    /**
     * Get Connection ID
     */
    public String getConnectionId() 
    {
        return connection_id;
    }
    
    /**
     * Set Application ID
     * @param app_id 
     */
    public void setAppid(String app_id) 
    {
        this.app_id = app_id;
    }
    
    /**
     * Get Application ID
     */
    public String getAppid() 
    {
        return app_id;
    }

    /**
     * Set Name
     * @param name
     */
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * Get Name
     */
    public String getName() 
    {
        return name;
    }

    /**
     * Set Address
     * @param addr
     */
     public void setAddress(String addr) 
     {
         this.addr = addr;
     }
    
    /**
     * Get Address
     */
     public String getAddress() 
     {
         return addr;
     }

     /**
      * Set NAP-id
      * @param to_napid 
      */
     public void setNapId(String to_napid) 
     {
         this.to_napid = to_napid;
     }
    
     /**
      * Get NAP-id
      */
      public String getNapId() 
      {
          return to_napid;
      }

    /**
     * Set Proxy
     * @param to_proxy 
     */
    public void setToProxy(String to_proxy) 
    {
        this.to_proxy = to_proxy;
    }
    
    /**
     * Get Proxy
     */
    public String getToProxy() 
    {
        return to_proxy;
    }
    
    /**
     * Set Resources
     * @param resources
     */
    public void setResources(Resource[] resources) 
    {
        // Keeps the caller's array itself, so later changes to its elements show up in write.
        this.resources = resources;
    }
    
    /**
     * Gets application resources
     */
    public Resource[] getResource() 
    {
        return resources;
    }

    // for DataCodec
    /**
     * Read data from decoder
     */
    public void read(DataDecoder reader) throws IOException 
    {
        int type;
        Resource resource;
        Vector resourcesVector = new Vector();

        // Opens the outer structure; the matching getEnd(14) comes only after the resource list is
        // closed.
        reader.getStart( 14 );

        connection_id = reader.getString( 10 );
        app_id = reader.getString( 10 );
        name = reader.getString( 10 );
        addr = reader.getString( 10 );
        to_napid = reader.getString( 10 );
        to_proxy = reader.getString( 10 );
        
        Log.note( "Before reader.getStart type = " +  reader.getType() ); 
        
        // Parse resources attributes
        reader.getStart( 16 );
        // The type of the next element is checked before reading it. While it is not 16, the tag
        // the list was opened with, another Resource follows and reads itself from the same
        // decoder. With no resources the first check already sees 16, so the loop never runs and
        // the result is an empty array.
        type = reader.getType();
        Log.note( "Before while type =" + type );
        while ( type != 16 ) 
        {
            Log.note( "-------- 1 type =" + type );
            resource = new Resource();
            Log.note( "-------- " );
            resource.read( reader );
            Log.note( "-------- 3" );
            resourcesVector.addElement( resource );
            Log.note( "-------- 4" );
            type = reader.getType();
            Log.note( "-------- 5" );
            Log.note( "-------- 2 type =" + type );
        }
        Log.note( "after while" );
        reader.getEnd( 16 );
        Log.note( "[Applicaiton.read()] after end resources" );
       
        
        // The Vector collects the entries because their count is only known after the loop; the
        // array is then sized exactly, e.g. three entries give length 3.
        resources = new Resource[resourcesVector.size()];
        resourcesVector.copyInto( resources );
        resourcesVector = null;
        Log.note( "[Applicaiton.read()] after reader.getEnd" );
        reader.getEnd( 14 );
        Log.note( "[Application.read()] exiting" );
    }

    /**
     * Write data to encoder
     * @throws IOException 
     */
    public void write(DataEncoder buf) throws IOException, NullPointerException 
    {   
        buf.putStart(14, "application");
        buf.put(10, "connection_id", connection_id);
        buf.put(10, "app_id", app_id);
        buf.put(10, "name", name);
        buf.put(10, "addr", addr);
        buf.put(10, "to_napid", to_napid);
        buf.put(10, "to_proxy", to_proxy);
        buf.putStart(16, "resources");
        // A null list is still written as an empty tag-16 list, so read finds the start and end it
        // expects; the field keeps the empty array afterwards.
        if (resources == null) 
        {
            resources = new Resource[0];
        }
        for (int i = 0; i < resources.length; i ++) 
        {
            // Each element must be non-null, since write is called on it directly.
            resources[i].write ( buf );
        }
        buf.putEnd (16, "resources");
        buf.putEnd (14, "application");
    }
}
