/*
 * Opens a connection through calrimex.nokia.mid.s40.io.Connector when that class can be loaded,
 * and otherwise through the standard javax.microedition.io.Connector. The shorter overloads
 * default mode to 3 and timeouts to false, and the fallback passes only the name.
 */
package calrimex.nokia.mid.s40.io.servers;

import java.io.IOException;

import javax.microedition.io.Connection;

import calrimex.nokia.mid.s40.io.Connector;

public class ConnectorAdapter {

    public static Connection open(String name) throws IOException{
        return open(name, 3, false);
    }

    public static Connection open(String name, int mode) throws IOException{
        return open(name, mode, false);
    }

    public static Connection open(String name, int mode, boolean timeouts) throws IOException{
        
        // get the connection from either calrimex.nokia.mid.s40.io.Connector or javax.microedition.io.Connector
        // depending on which class exists on the platform

        try{
            // Loading the class only probes whether it exists; a ClassNotFoundException sends the
            // call to the fallback.
            Class.forName("calrimex.nokia.mid.s40.io.Connector");
            return Connector.open(name, mode, timeouts);
        }catch(ClassNotFoundException e1){
            return javax.microedition.io.Connector.open(name);
        }
    }    
}
