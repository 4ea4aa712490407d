/*
 * Polls one transport, chosen by mode, on a background thread: mode 0 reads SMS messages from a
 * listener, mode 1 is a Bluetooth client and mode 2 a Bluetooth server. Every two seconds the loop
 * either decodes the next SMS message or, once the Bluetooth link reports connected, reads its
 * buffer and acts only when the buffer differs from the previous poll. The send methods frame the
 * data as a type byte, then one or two length bytes, then default-encoded strings, then raw data.
 * Decoded values are passed on through static GameData fields and through new screens or ChessGame
 * instances. stop() closes the link and ends the loop after the current sleep.
 */
package com.nokia.mid.appl.chess;

import com.nokia.mid.appl.chess.networking.BtClientConnection;
import com.nokia.mid.appl.chess.networking.BtServerConnection;
import com.nokia.mid.appl.chess.networking.SmsMessage;
import com.nokia.mid.appl.chess.networking.SmsTransport;

public class NetworkThread implements Runnable
{
    
    /**
     * Listening SMS endpoint opened by a mode 0 instance. It is static, so the most recent mode 0
     * instance replaces it.
     */
    public static SmsTransport socketListener = null;
    /**
     * sendNames, sendInvite and sendGameMessage send through this endpoint without creating it;
     * sendRelay assigns it only when GameData.engine has no connection.
     */
    public static SmsTransport socketConnection = null;
    public static BtServerConnection btServer = null;
    private SoundPlayer sound = new SoundPlayer();
    /**
     * Static like btServer, so the most recent mode 1 instance replaces it, and the end of run()
     * clears it.
     */
    public static BtClientConnection btClient = null;
    /**
     * Takes the values 0, 1 or 2 as described above. Any other value starts a thread whose loop
     * only sleeps.
     */
    private int mode;
    /**
     * Holds a copy of up to 160 bytes of the last Bluetooth buffer, which processIncoming compares
     * against to detect new data. It starts filled with zeros, so a first buffer made only of zero
     * bytes counts as unchanged.
     */
    private byte[] lastData = new byte[160];
    
    SmsMessage incoming;

    /**
     * Starts true and is set to false in the constructor before the thread starts; stop() sets it
     * back to true. The Bluetooth send methods return early while it is true.
     */
    public boolean stopped = true;
    
    private Thread thread;
    
    /**
     * The Bluetooth object this instance created. The end of run() uses it to tell whether the
     * static btClient or btServer still refers to this object or has been replaced by a newer
     * instance.
     */
    private Object ownLink;
    
    /**
     * Creates the transport for the mode and starts polling at once. Building an instance
     * therefore replaces the matching static link field straight away. A mode 1 client is created
     * with GameData.playerName.
     */
    public NetworkThread(int mod)
    {
        mode = mod;
        if(mode == 0)
        {
            socketListener = new SmsTransport("",1);
        }
        else if(mode == 1)
        {
            ownLink = btClient = new BtClientConnection(GameData.playerName);
        }
        else if(mode == 2)
        {
            ownLink = btServer = new BtServerConnection();
        }
        stopped = false;
        // stopped has to be false before start(), otherwise run() would skip its loop entirely.
        thread = new Thread(this);
        thread.start();
    }
    
    public void run()
    {
        while(stopped==false)
        {
            try
            {
                
            // Each pass sleeps first, so the first poll happens about two seconds after
            // construction, and a stop() call is only noticed after the current sleep and poll. An
            // interrupted sleep is ignored.
            Thread.sleep(2000);
            }catch(Exception e){}
            
        if(mode == 0)
        {
            receive();
        }
        else if(mode == 1)
        {
            // Nothing is read until the link reports connected. connectionChanged() is asked only
            // then, and a change refreshes the board's info display when a board exists.
            if(btClient.isConnected())
            {
                if(btClient.connectionChanged()&&(GameData.gameBoard!=null))
                {
                    GameData.gameBoard.showInfo();
                }
                processIncoming();
            }
        }
        else if(mode == 2)
        {
            if(btServer.isConnected())
            {
                if(btServer.connectionChanged()&&(GameData.gameBoard!=null))
                {
                    GameData.gameBoard.showInfo();
                }
                processIncoming();
            }
        }
        }
        // Clears the static Bluetooth reference for this mode while it is still this thread's
        // own, so the next thread of that mode creates its own.
        if(mode == 1 && btClient == ownLink)
        {
            btClient = null;
        }
        else if(mode == 2 && btServer == ownLink)
        {
            btServer = null;
        }
        
    }
    
    /**
     * Closes the Bluetooth link for modes 1 and 2 before setting the flag; a mode 0 listener is
     * not closed. run() sees the flag only when its current sleep and poll have finished.
     */
    public void stop()
    {
        if(mode == 1)
        {
            btClient.close();
        }
        else if(mode == 2)
        {
            btServer.close();
        }
        stopped = true;
    }
    
    public int getMode()
    {
        return mode;
    }
    
    /**
     * Type 0 layout: [0, length of selectedDevice, selectedDevice, currentStore]. The last string
     * has no prefix and runs to the end. "ab" and "xyz" give 0,2,a,b,x,y,z. Sizes count the
     * encoded bytes.
     */
    public void sendNames()
    {
        byte[] transit = new byte[GameData.selectedDevice.getBytes().length+GameData.currentStore.getBytes().length+2];
        transit[0] = 0;
        // The length is cast to a byte, so lengths of 128 or more do not survive. A receiver that
        // reads such a length as negative rejects the message in fits.
        transit[1] = (byte)GameData.selectedDevice.getBytes().length;
        
        byte[] tmpA = GameData.selectedDevice.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[2+i] = tmpA[i];
        }
        
        int offset = 2+tmpA.length;
        
        tmpA = GameData.currentStore.getBytes();
        
        for(int j=0;j<tmpA.length;j++)
        {
            transit[offset+j] = tmpA[j];
        }
        
        socketConnection.send(transit);
    }
    /**
     * Builds a type 3 message: [3, key length, smsKey, pendingName], with the name running to the
     * end. Key "k1" and name "Bo" give 3,2,k,1,B,o. receive() takes the first string as the sender
     * name and the rest as message text.
     */
    public void sendInvite()
    {
        byte[] transit = new byte[GameData.smsKey.getBytes().length + GameData.pendingName.getBytes().length + 2];
        transit[0] = 3;
        transit[1] = (byte)GameData.smsKey.getBytes().length;
        
        byte[] tmpA = GameData.smsKey.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[2+i] = tmpA[i];
        }
        
        int offset = 2+tmpA.length;
        
        tmpA = GameData.pendingName.getBytes();
        
        for(int j=0;j<tmpA.length;j++)
        {
            transit[offset+j] = tmpA[j];
        }
        
        socketConnection.send(transit);
    }
    
    /**
     * Builds a type 1 message, or type 7 when tournament is set: [type, key length, name length,
     * smsKey, smsName, data]. Key "ab", name "c" and 2 data bytes give 3+2+1+2 = 8 bytes.
     * receive() stores the first string in smsName and the second in smsKey.
     */
    public void sendGameMessage(byte[] data,boolean tournament)
    {
        byte[] transit = new byte[GameData.smsKey.getBytes().length + GameData.smsName.getBytes().length + data.length + 3];
        if(tournament) {transit[0] = (byte)7;}
        else {transit[0] = (byte)1;}
        transit[1] = (byte)GameData.smsKey.getBytes().length;
        transit[2] = (byte)GameData.smsName.getBytes().length;
        
        byte[] tmpA = GameData.smsKey.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[3+i] = tmpA[i];
        }
        
        int offset = 3+tmpA.length;
        
        tmpA = GameData.smsName.getBytes();
        
        for(int j=0;j<tmpA.length;j++)
        {
            transit[offset+j] = tmpA[j];
        }
        
        offset = offset+tmpA.length;
        
        for(int cb000=0;cb000<data.length;cb000++)
        {
            transit[offset+cb000] = data[cb000];
        }
        
        socketConnection.send(transit);
    }
    
    /**
     * Builds a type 4 message: [4, name length, playerName]. It is always sent through btServer,
     * whatever the mode, and nothing is sent once the thread is stopped.
     */
    public void sendBye()
    {
        if(stopped) return;
        byte[] transit = new byte[GameData.playerName.getBytes().length + 2];
        transit[0] = 4;
        transit[1] = (byte)GameData.playerName.getBytes().length;
        
        byte[] tmpA = GameData.playerName.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[2+i] = tmpA[i];
        }
        
        btServer.send(transit);
    }
    
    /**
     * Builds a Bluetooth frame: [type, name length, playerName, data]. The type is 10 when
     * GameData.vibrationEnabled is set; otherwise it is 8 for tournament or 5. Name "Al" with 68
     * data bytes gives a 72-byte frame, and processIncoming reads exactly 68 bytes after the name.
     * Modes other than 1 and 2 send nothing.
     */
    public void sendPayload(byte[] data,boolean tournament)
    {
        if(stopped) return;
        byte[] transit = new byte[GameData.playerName.getBytes().length + 2 + data.length];
        
        if(GameData.vibrationEnabled)
        {
            transit[0] = 10; //Synchronization
            System.out.println("sync");
        }
        else{ transit[0] = tournament ? (byte)8 : (byte)5; }
        transit[1] = (byte)GameData.playerName.getBytes().length;
        
        byte[] tmpA = GameData.playerName.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[2+i] = tmpA[i];
        }
        
        int offset = 2+tmpA.length;
        
        for(int j=0;j<data.length;j++)
        {
            transit[offset+j] = data[j];
        }
        
        if(mode == 1)
        {
            btClient.send(transit);
        }
        else if(mode == 2)
        {
            btServer.send(transit);
        }
    }
    
    /**
     * Builds a type 6 message: [6, key length, smsKey, data] and sends it by SMS to
     * GameData.smsNumber. When GameData.engine has no connection, a new SmsTransport with 0 is
     * assigned to this class's static socketConnection; otherwise the existing connection is
     * readdressed. The send itself always goes through GameData.engine.socketConnection.
     */
    public void sendRelay(byte[] data)
    {
        byte[] transit = new byte[GameData.smsKey.getBytes().length + 2 + data.length];
        
        transit[0] = 6;
        transit[1] = (byte)GameData.smsKey.getBytes().length;
        
        byte[] tmpA = GameData.smsKey.getBytes();
        
        for(int i=0;i<tmpA.length;i++)
        {
            transit[2+i] = tmpA[i];
        }
        
        int offset = 2+tmpA.length;
        
        for(int j=0;j<data.length;j++)
        {
            transit[offset+j] = data[j];
        }
        
        if(GameData.engine.socketConnection==null)
        socketConnection =  new SmsTransport("" + GameData.smsNumber, 0);
        else
        GameData.engine.socketConnection .setAddress("" + GameData.smsNumber);
        
        GameData.engine.socketConnection.send(transit);
    }
    
    /**
     * Takes at most one SMS message per poll and dispatches on its first byte: 0, 1, 3, 6 and 7.
     * Each branch checks with fits that the declared lengths lie inside the payload before
     * building any string. Other type bytes are ignored. Any exception, including the one an empty
     * payload raises on index 0, is swallowed and the message is dropped.
     */
    private void receive()
    {
        try
        {
            //Receive a message
            incoming = socketListener.nextMessage();
            if(incoming != null)
            {
                if(incoming.getPayload()[0] == 0 && fits(incoming.getPayload(), 2, incoming.getPayload()[1]))
                {
                    GameData.smsNumber = incoming.getAddress();
                    String senderName = new String(incoming.getPayload(),2,incoming.getPayload()[1]);
                    GameData.smsName = senderName;
                    // Only the part of the address before the first ':' is kept, so "x:y" becomes
                    // "x".
                    if (GameData.smsNumber.indexOf(':') != -1)
                    {
                        GameData.smsNumber = GameData.smsNumber.substring(0, GameData.smsNumber.indexOf(':'));
                    }
                    
                    // The message text is everything after the name; for the bytes 0,2,a,b,x,y,z
                    // it is "xyz".
                    String messageText = new String(incoming.getPayload(),2+incoming.getPayload()[1],incoming.getPayload().length-(2+incoming.getPayload()[1]));
                    String shownText = '(' + GameData.smsNumber + ") " + senderName + ": " + messageText;
                    GameData.midlet.setScreen(new MessageForm(Localizer.getString(1), shownText));
                }
                else if(incoming.getPayload()[0] == 1 && fits(incoming.getPayload(), 3, incoming.getPayload()[1]) && fits(incoming.getPayload(), 3 + incoming.getPayload()[1], incoming.getPayload()[2]))
                {
                    // boardSize is set to the type byte: 1 here and 7 in the tournament branch
                    // below.
                    GameData.boardSize=1;
                    GameData.smsNumber = incoming.getAddress();
                    String senderName = new String(incoming.getPayload(),3,incoming.getPayload()[1]);
                    String key = new String(incoming.getPayload(),3+incoming.getPayload()[1],incoming.getPayload()[2]);
                    
                    if (GameData.smsNumber.indexOf(':') != -1)
                    {
                        GameData.smsNumber = GameData.smsNumber.substring(0, GameData.smsNumber.indexOf(':'));
                    }
                    GameData.smsName = senderName;
                    GameData.smsKey = key;
                    // The bytes left after both strings become pendingData. With lengths 2 and 1
                    // in a 10-byte payload, 10 - (3+2+1) = 4 bytes are copied.
                    GameData.pendingData = new byte[incoming.getPayload().length - (3 + incoming.getPayload()[1] + incoming.getPayload()[2])];
                    for(int i=0;i<incoming.getPayload().length - (3+incoming.getPayload()[1]+incoming.getPayload()[2]);i++)
                    {
                        GameData.pendingData[i] = incoming.getPayload()[i + 3+incoming.getPayload()[1]+incoming.getPayload()[2]];
                    }
                    String shownText = '(' + GameData.smsNumber + ") " + senderName + ": " + Localizer.getString(47);
                    GameData.midlet.setScreen(new MessageForm(Localizer.getString(109), shownText));
                }
                else if(incoming.getPayload()[0] == 7 && fits(incoming.getPayload(), 3, incoming.getPayload()[1]) && fits(incoming.getPayload(), 3 + incoming.getPayload()[1], incoming.getPayload()[2]))
                {
                    // Same decoding as type 1; only the boardSize value differs.
                    GameData.boardSize=7;
                    GameData.smsNumber = incoming.getAddress();
                    String senderName = new String(incoming.getPayload(),3,incoming.getPayload()[1]);
                    String key = new String(incoming.getPayload(),3+incoming.getPayload()[1],incoming.getPayload()[2]);
                    
                    if (GameData.smsNumber.indexOf(':') != -1)
                    {
                        GameData.smsNumber = GameData.smsNumber.substring(0, GameData.smsNumber.indexOf(':'));
                    }
                    GameData.smsName = senderName;
                    GameData.smsKey = key;
                    GameData.pendingData = new byte[incoming.getPayload().length - (3 + incoming.getPayload()[1] + incoming.getPayload()[2])];
                    for(int i=0;i<incoming.getPayload().length - (3+incoming.getPayload()[1]+incoming.getPayload()[2]);i++)
                    {
                        GameData.pendingData[i] = incoming.getPayload()[i + 3+incoming.getPayload()[1]+incoming.getPayload()[2]];
                    }
                    String shownText = '(' + GameData.smsNumber + ") " + senderName + ": " + Localizer.getString(47);
                    GameData.midlet.setScreen(new MessageForm(Localizer.getString(109), shownText));
                }
                else if(incoming.getPayload()[0] == 3 && fits(incoming.getPayload(), 2, incoming.getPayload()[1]))
                {
                    GameData.smsNumber = incoming.getAddress();
                    String senderName = new String(incoming.getPayload(),2,incoming.getPayload()[1]);
                    
                    if (GameData.smsNumber.indexOf(':') != -1)
                    {
                        GameData.smsNumber = GameData.smsNumber.substring(0, GameData.smsNumber.indexOf(':'));
                    }
                    GameData.smsName = senderName;
                    String messageText = new String(incoming.getPayload(),2+incoming.getPayload()[1],incoming.getPayload().length - (2+incoming.getPayload()[1]));
                    String shownText = '(' + GameData.smsNumber + ") " + senderName + ": " + messageText;
                    GameData.midlet.setScreen(new MessageForm(Localizer.getString(29), shownText));
                }
                else if(incoming.getPayload()[0] == 6 && fits(incoming.getPayload(), 2, incoming.getPayload()[1]))
                {
                    GameData.smsNumber = incoming.getAddress();
                    String senderName = new String(incoming.getPayload(),2,incoming.getPayload()[1]);
                    
                    if (GameData.smsNumber.indexOf(':') != -1)
                    {
                        GameData.smsNumber = GameData.smsNumber.substring(0, GameData.smsNumber.indexOf(':'));
                    }
                    GameData.smsName = senderName;
                    
                    // Everything after the key becomes pendingData. Key length 2 in a 9-byte
                    // payload leaves 9 - (2+2) = 5 bytes.
                    GameData.pendingData = new byte[incoming.getPayload().length - (2 + incoming.getPayload()[1])];
                    for(int i=0;i<incoming.getPayload().length - (2+incoming.getPayload()[1]);i++)
                    {
                        GameData.pendingData[i] = incoming.getPayload()[i + 2+incoming.getPayload()[1]];
                    }
                    String shownText = '(' + GameData.smsNumber + ") " + senderName + ": " + Localizer.getString(124);
                    GameData.midlet.setScreen(new MessageForm(Localizer.getString(109), shownText));
                }
            }
        } catch (Exception ex)
        {
        }
    }
    
    /**
     * Returns true only when [offset, offset+length) lies inside data. A negative length, such as
     * a length byte of 128 or more produces, is rejected. fits(d, 2, 3) is true for a 5-byte array
     * and false for a 4-byte one.
     */
    private static boolean fits(byte[] data, int offset, int length)
    {
        return offset >= 0 && length >= 0 && offset + length <= data.length;
    }
    
    /**
     * Reads the current Bluetooth buffer, copies it into lastData and acts only when a byte within
     * the first 160 differs. Type 4 starts a ChessGame with mode 5. Types 5, 8 and 10 copy 68 data
     * bytes after the sender name into pendingData, save under "bt", and then either start a new
     * game or call offerDraw on the existing board.
     */
    private void processIncoming()
    {
        byte[] incoming = null;
        boolean changed = false;
        {
            // Checked again here because stop() may run between the connection test in run() and
            // this call.
            if(stopped) {return;}
            if(mode == 2)
            {
                incoming = btServer.receive();
            }
            else if(mode == 1)
            {
                incoming = btClient.receive();
            }
            // Only react when the received data differs from the previous poll
            for(int i = 0;i < incoming.length && i < lastData.length;i++)
            {
                // changed stays true after the first difference, but the loop keeps going so the
                // whole compared prefix is copied into lastData.
                if((changed==false) && (incoming[i] != lastData[i])) {changed = true;}
                lastData[i] = incoming[i];
            }
            
            // incoming[1] is the sender name length. The two-byte header and the name range must
            // both fit before any branch reads them.
            if(changed && incoming.length >= 2 && fits(incoming, 2, incoming[1]))
            {
                if(incoming[0] == 4)
                {
                    GameData.btAddress = new String(incoming,2,incoming[1]);
                    // The fourth ChessGame argument follows GameData.gameOver: true when the
                    // previous game has ended, false otherwise.
                    if(GameData.gameOver)
                    {
                        new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 5, true, true, false);
                    }
                    else{
                        new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 5, false, true, false);
                    }
                }
                else if(incoming[0] == 5 && fits(incoming, 2 + incoming[1], 68))
                {
                    GameData.boardSize = 5;
                    // soundEnabled is true only while this frame is applied and is set back to
                    // false at the end of the branch.
                    GameData.soundEnabled = true;
                    GameData.btAddress = new String(incoming,2,incoming[1]);
                    GameData.pendingData = new byte[68];
                    for(int i=0;i<68;i++)
                    {
                        GameData.pendingData[i] = incoming[i + 2 + incoming[1]];
                    }
                    
                    // Saved under the same "bt" key that BluetoothMenu loads its entries from.
                    GameData.saveEntry("bt");
                    
                    // A zero second data byte starts a new game; any other value calls offerDraw
                    // on the existing GameData.gameBoard.
                    if(GameData.pendingData[1] == 0)
                    new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 5, false, true, false);
                    else{
                    GameData.gameBoard.offerDraw();}
                    GameData.soundEnabled = false;
                }
                else if(incoming[0] == 8 && fits(incoming, 2 + incoming[1], 68))
                {
                    // Same handling as type 5 apart from the boardSize value, 8.
                    GameData.boardSize = 8;
                    GameData.soundEnabled = true;
                    GameData.btAddress = new String(incoming,2,incoming[1]);
                    GameData.pendingData = new byte[68];
                    for(int i=0;i<68;i++)
                    {
                        GameData.pendingData[i] = incoming[i + 2 + incoming[1]];
                    }
                    
                    GameData.saveEntry("bt");
                    
                    if(GameData.pendingData[1] == 0)
                    new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 5, false, true, false);
                    else{GameData.gameBoard.offerDraw();}
                    GameData.soundEnabled = false;
                }
                else if(incoming[0] == 10 && fits(incoming, 2 + incoming[1], 68))
                {
                    // Same handling as type 5 apart from the boardSize value, 10, which matches
                    // the type sendPayload uses when vibration is enabled.
                    GameData.boardSize = 10; //Synchronization
                    GameData.soundEnabled = true;
                    GameData.btAddress = new String(incoming,2,incoming[1]);
                    GameData.pendingData = new byte[68];
                    for(int i=0;i<68;i++)
                    {
                        GameData.pendingData[i] = incoming[i + 2 + incoming[1]];
                    }
                    
                    GameData.saveEntry("bt");
                    
                    if(GameData.pendingData[1] == 0)
                    new ChessGame(new MenuItem("", 0), new MenuItem("", 1), 5, false, true, false);
                    else{GameData.gameBoard.offerDraw();}
                    GameData.soundEnabled = false;
                }
            }
        }
    }
}
