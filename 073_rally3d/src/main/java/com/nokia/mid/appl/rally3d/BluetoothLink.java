/*
 * Bluetooth serial link for two-player play, run by a worker thread that the constructor starts.
 * The worker idles until the game picks a role. startServerMode makes it advertise the service and
 * block on one incoming connection. stopWaiting sends it down the client path: inquiry, device
 * choice, service search, then connect. The game thread polls plain flags that the worker and the
 * discovery callbacks set, and once connected it exchanges packets whose second byte gives the
 * payload length.
 */
package com.nokia.mid.appl.rally3d;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

final class BluetoothLink implements Runnable, DiscoveryListener
{
    /**
     * The server registers this UUID and the client searches for it, so both sides must use the
     * same value.
     */
    private static UUID serviceUuid = new UUID( "000050230000100080000002EE000001", false );
    private static String serviceUrl = "btspp://localhost:" + serviceUuid;

    private DiscoveryAgent discoveryAgent;
    private UUID[] searchUuids;
    /**
     * The worker spins on this at startup until startServerMode or stopWaiting clears it.
     */
    private boolean startPending;
    /**
     * Second gate on the client path, held after the inquiry until selectDevice picks a target.
     */
    private boolean connectPending;
    private boolean inquiryDone;
    private boolean serviceSearchDone;
    private boolean serviceFound;
    private String connectionUrl;
    private boolean serverMode;
    private boolean ready;
    private boolean connected;
    private boolean searchFinished;
    private boolean clientConnected;
    boolean bluetoothReady;
    /**
     * Fixed room for 16 devices; deviceDiscovered drops any beyond that.
     */
    private RemoteDevice[] remoteDevices = new RemoteDevice[ 16 ];
    /**
     * Parallel to remoteDevices; slots read "---" until inquiryCompleted fills in names or
     * addresses.
     */
    String[] deviceNames = new String[ 16 ];
    int deviceCount;
    private int selectedIndex;

    private StreamConnectionNotifier serverNotifier;
    private LocalDevice localDevice;
    private StreamConnection connection;
    private InputStream input;
    private OutputStream output;
    private Thread worker;
    private GameEngine owner;

    public BluetoothLink( GameEngine owner )
    {
        this.owner = owner;
        deviceCount = 0;
        inquiryDone = false;
        serviceSearchDone = false;
        // Both gates start closed before the thread starts, so the worker waits for a role and, as
        // a client, for a device choice.
        startPending = true;
        connectPending = true;
        worker = new Thread( this );
        worker.start();
    }

    final void startServerMode()
    {
        // serverMode is set before the startup gate opens so the worker takes the server branch;
        // ready stays false until that branch finishes.
        serverMode = true;
        startPending = false;
        ready = false;
    }

    final boolean isReady()
    {
        return ready;
    }

    final boolean isConnected()
    {
        return connected;
    }

    final void stopWaiting()
    {
        // Leaves serverMode untouched, so with it false the worker runs the client path;
        // inquiryDone is reset so the caller waits for this inquiry's own completion.
        startPending = false;
        inquiryDone = false;
    }

    final boolean isInquiryDone()
    {
        return inquiryDone;
    }

    final boolean hasDevices()
    {
        if( deviceCount > 0 )
        {
            return true;
        }
        return false;
    }

    final void selectDevice( int index )
    {
        // index must be below deviceCount, because the worker uses it to pick remoteDevices[index]
        // for the service search; clearing the search flags first makes isSearchDone report this
        // search rather than an earlier one.
        selectedIndex = index;
        connectPending = false;
        serviceFound = false;
        serviceSearchDone = false;
        searchFinished = false;
    }

    final boolean isSearchDone()
    {
        return searchFinished;
    }

    final boolean isClientConnected()
    {
        return clientConnected;
    }

    public final void deviceDiscovered( RemoteDevice device, DeviceClass deviceClass )
    {
        if( deviceCount < remoteDevices.length )
        {
            // Friendly names are not fetched here; inquiryCompleted resolves them once the inquiry
            // ends.
            remoteDevices[ deviceCount ] = device;
            deviceNames[ deviceCount ] = "---";
            deviceCount++;
        }
    }

    public final void inquiryCompleted( int discType )
    {
        BluetoothLink link = this;

        for( int index = 0; index < link.deviceCount; index++ )
        {
            try
            {
                // getFriendlyName(true) asks the remote device again instead of using a cached
                // name; if that fails, the Bluetooth address is shown instead.
                link.deviceNames[ index ] = link.remoteDevices[ index ].getFriendlyName( true );
            }
            catch( IOException ie )
            {
                link.deviceNames[ index ] = link.remoteDevices[ index ].getBluetoothAddress();
            }
        }
        // Set only after every slot up to deviceCount has a name, so a caller that sees
        // inquiryDone can list deviceNames at once.
        inquiryDone = true;
    }

    public final void servicesDiscovered( int transId, ServiceRecord[] servRecord )
    {
        for( int index = 0; index < servRecord.length; index++ )
        {
            // With several matching records the last URL wins, and any record marks the service as
            // found; the URL asks for no authentication or encryption and does not require the
            // master role.
            connectionUrl = servRecord[ index ].getConnectionURL( ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false );
            serviceFound = true;
        }
    }

    public final void serviceSearchCompleted( int transId, int respCode )
    {
        // Set for every response code, so a failed or empty search ends with serviceFound still
        // false.
        serviceSearchDone = true;
    }

    final boolean readPacket( byte[] packet )
    {
        int total;
        int value;

        try
        {
            // Returns false at once when no byte is waiting, so the caller can poll; once a byte
            // is there, the reads below may block until the whole packet arrives.
            if( ( value = input.available() ) <= 0 )
            {
                return false;
            }
        }
        catch( IOException ie )
        {
            // A stream error gives a packet with both header bytes zero and a result of true.
            packet[ 0 ] = 0;
            packet[ 1 ] = 0;
            return true;
        }
        total = 0;
        while( total < 2 )
        {
            try
            {
                if( ( value = input.read() ) < 0 )
                {
                    throw new IOException();
                }
                packet[ total++ ] = ( byte ) value;
            }
            catch( IOException ie )
            {
                packet[ 0 ] = 0;
                packet[ 1 ] = 0;
                return true;
            }
        }
        // Byte 1 is the payload length; for example, header {5,3} needs 2 + 3 = 5 bytes, so a
        // 4-byte buffer gets the zeroed header and an 8-byte buffer gets bytes 2 to 4 filled.
        if( 2 + packet[ 1 ] > packet.length )
        {
            packet[ 0 ] = 0;
            packet[ 1 ] = 0;
            return true;
        }
        while( total < 2 + packet[ 1 ] )
        {
            try
            {
                if( ( value = input.read() ) < 0 )
                {
                    throw new IOException();
                }
                packet[ total++ ] = ( byte ) value;
            }
            catch( IOException ie )
            {
                packet[ 0 ] = 0;
                packet[ 1 ] = 0;
                return true;
            }
        }
        return true;
    }

    final void writePacket( byte[] packet, int length )
    {
        try
        {
            // Sends length bytes from the start of the buffer and flushes at once; write errors
            // are dropped silently.
            output.write( packet, 0, length );
            output.flush();
        }
        catch( IOException ie )
        {
        }
    }

    final void closeStreams()
    {
        // Each resource is closed in its own try, so a failure on one does not stop the others
        // from closing.
        try
        {
            if( input != null )
            {
                input.close();
                input = null;
            }
        }
        catch( IOException ie )
        {
        }
        try
        {
            if( output != null )
            {
                output.close();
                output = null;
            }
        }
        catch( IOException ie )
        {
        }
        try
        {
            if( connection != null )
            {
                connection.close();
                connection = null;
            }
        }
        catch( IOException ie )
        {
        }
        try
        {
            if( serverNotifier != null )
            {
                serverNotifier.close();
                serverNotifier = null;
            }
        }
        catch( IOException ie )
        {
        }
    }

    public final void run()
    {
        // Wait for startup
        while( startPending )
        {
            try
            {
                Thread.sleep( 250 );
            }
            catch( InterruptedException ie )
            {
                // ignore
            }
        }

        if( serverMode )
        {
            // Now running in server mode, waiting for a connection
            BluetoothLink link = this;

            link.connected = false;
            link.bluetoothReady = false;
            try
            {
                // Open the Bluetooth connection.
                link.connection = null;
                link.localDevice = LocalDevice.getLocalDevice();
                // LIAC discoverability matches the limited inquiry the client runs, so the peer
                // can find this device.
                link.localDevice.setDiscoverable( DiscoveryAgent.LIAC );
                link.bluetoothReady = true;
                // acceptAndOpen blocks this thread until a client connects, while the game polls
                // isReady.
                link.serverNotifier = ( StreamConnectionNotifier ) Connector.open( serviceUrl );
                link.connection = link.serverNotifier.acceptAndOpen();
                link.input = link.connection.openInputStream();
                link.output = link.connection.openOutputStream();
                link.connected = true;
            }
            catch( BluetoothStateException e )
            {
                // Bluetooth is not available or is switched off.
            }
            catch( IllegalArgumentException | IOException e )
            {
                // Unable to open a connection.
            }
            // Set after both success and failure; connected tells which one happened.
            link.ready = true;
        }
        else
        {
            // Now running in client mode, searching for a server
            BluetoothLink link = this;

            link.bluetoothReady = false;
            try
            {
                link.localDevice = LocalDevice.getLocalDevice();
                link.bluetoothReady = true;
                link.discoveryAgent = link.localDevice.getDiscoveryAgent();
                // The callbacks above fill remoteDevices and finally set inquiryDone, which this
                // loop polls every 500 ms.
                link.discoveryAgent.startInquiry( DiscoveryAgent.LIAC, link );
                while( !link.inquiryDone )
                {
                    try
                    {
                        Thread.sleep( 500 );
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
            }
            catch( BluetoothStateException e )
            {
                // Marks the inquiry as done on failure so the game stops waiting.
                link.inquiryDone = true;
            }

            link.clientConnected = false;
            while( link.connectPending )
            {
                GameEngine.sleepMillis( 250 );
            }

            link.searchUuids = new UUID[ 1 ];
            link.searchUuids[ 0 ] = serviceUuid;
            try
            {
                // Searches only the chosen device, and only for the game's UUID, with no extra
                // attributes; serviceSearchCompleted ends the polling loop.
                link.discoveryAgent.searchServices( null, link.searchUuids, link.remoteDevices[ link.selectedIndex ], link );
                while( !link.serviceSearchDone )
                {
                    GameEngine.sleepMillis( 100 );
                }
            }
            catch( BluetoothStateException e )
            {
                link.serviceSearchDone = true;
            }

            if( link.serviceFound )
            {
                try
                {
                    // Connects to the URL from the found service record; an IOException leaves
                    // clientConnected false.
                    link.connection = ( StreamConnection ) Connector.open( link.connectionUrl );
                    link.output = link.connection.openOutputStream();
                    link.input = link.connection.openInputStream();
                    link.clientConnected = true;
                }
                catch( IOException e )
                {
                }
            }
            // Set on every client outcome, so isSearchDone always turns true and isClientConnected
            // gives the result.
            link.searchFinished = true;
        }
    }
}
