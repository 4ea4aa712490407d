/*
 * Exchanges game records with the opponent as SMS text messages on port 56300 and passes results
 * to an EventQueue. Each send method fills a RecordData with a kind code (0 from sendBind, 1 last
 * contact, 2 unbind, 3 state, 4 move, 5 player change) and hands it to transmit. transmit enqueues
 * the ok events on success, a code-39 event on IOException, and the failed events on
 * SecurityException. Incoming texts are parsed in notifyIncomingMessage and posted as code 86, and
 * handleMessage then checks them and stores them in the GameStateStore. Addresses and ids are
 * shared fields set by setSession, readNextRecord and handleMessage, while a heartbeat posts code
 * 37 on each tick until close.
 */
package com.nokia.mid.appl.background;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class MessageManager extends Object implements MessageListener, Callback {
    
    private Random	random;
    
    private Heartbeat heartbeat;

    private MessageConnection connection;
    
    /**
     * -1 after resetIds. It is otherwise a random id or a stored count, and sendMove sends it as
     * the move count.
     */
    private int pendingId;
    
    /**
     * sendMove sends this value as the turn index, and a receiver compares it with its stored
     * count.
     */
    private int storedId;
    
    private int timeout;
    
    private EventQueue owner;
    
    private GameStateStore storage;
    
    
    /**
     * savedDestination changes only in saveDestination and readNextRecord. sendLastContact and
     * sendUnbind send to it, not to destination.
     */
    private String playerName, remoteAddress, targetAddress, destination, savedDestination;

    
    /**
     * open is false when opening the SMS connection was refused. closed is set by close and makes
     * the next tick stop the heartbeat.
     */
    private boolean open, closed;
    		
    public MessageManager( EventQueue eq ) throws IOException{
        
	    this.owner 		= eq;

    	timeout 		= 500;

		storage 		= BackgammonMidlet.getGameStore();
 
		random			= new Random();
    	
        resetIds();
	
    	// On SecurityException no heartbeat is created and open stays false. An IOException from
    	// Connector.open propagates out of the constructor.
    	try{
	    	// create connector attaching to mobile phone port 56300
    		connection = (MessageConnection)Connector.open("sms://:56300");
    		
    		connection.setMessageListener( this );
    		
    		open = true;
	    
	    	heartbeat 		= new Heartbeat( this, timeout, true );
	    	heartbeat.resume();

    	}catch( SecurityException ex ){
    	    open = false;
    	}
    }
 
    public synchronized final void setSession( final String pn, final String ra, final String dest, int pId, int sId ){
    
    	playerName 		= pn;
    	remoteAddress 	= ra;
    	// Both addresses start out equal, and restoreDestination copies remoteAddress back into
    	// targetAddress.
    	targetAddress 	= ra;
    	destination 	= dest;
		pendingId 		= pId;
		storedId 		= sId; 
    }
    
    public synchronized final void setPlayerName( final String playerName ) throws IllegalArgumentException{
    
    	if( playerName == null )
    		throw new IllegalArgumentException( "MessageManager.setPlayerName():"+
    				" Cannot take a null parameter!" );
	    this.playerName = playerName;
    }
   
    public final String getPlayerName(){
    	return playerName;
    }
    
    public final String getRemoteAddress(){
    	return remoteAddress;
    }

    public final String getTargetAddress(){
    	return targetAddress;
    }
    
    public final String getDestination(){
    			
		return destination;
    }
    
    /**
     * Undoes a change of destination by taking the value kept by saveDestination or
     * readNextRecord.
     */
    public final void restoreDestination(){
    	destination 	= savedDestination;
	    targetAddress 	= remoteAddress;
	    
    }
    
    public final void sendState( String contact,byte[] state,
    				byte turn,
    				byte flags,
    				byte result,
    				byte possibilities, GameEvent ok, GameEvent failed ){

    	RecordData data = new RecordData();
		data.setKind( (byte) 3 );
	    data.setName( remoteAddress );
		data.setLabel( playerName );
    	data.setState( turn );
    	data.setSide( flags );
    	data.setPhase( result );
    	data.setResult( possibilities );
    	StringBuffer disturbance = new StringBuffer();
    	// The state bytes are joined with commas, for example {1,0,-2} becomes "1,0,-2". A null or
    	// empty array gives an empty payload.
    	if( state != null && state.length > 0 ){
    		int i;
    		for( i = 0; i<state.length-1;i++ ){
   				disturbance.append( state[i] );
    	    	disturbance.append( ',' );
    	    }
    		disturbance.append( state[i] );
    	}
    	data.setPayload( disturbance.toString() );
    	data.setExtra( contact );
        
       transmit( data, destination, new GameEvent[]{ ok }, new GameEvent[]{ failed } );
    }
    
    private void renewPendingId(){
    	pendingId = nextId();
    }
    

    public final void sendLastContact( String contact, GameEvent ok, GameEvent failed ){
	
        RecordData data 		= new RecordData();
		data.setKind( (byte) 1 );
   		data.setExtra( contact ); 
	    
    	transmit( data, savedDestination, new GameEvent[]{ ok }, new GameEvent[]{ failed } );
    }
    
    public final void sendBind( String address, String contact, GameEvent ok, GameEvent failed ){

		StringBuffer url = new StringBuffer();
    	
		url.append( "sms://" );
		url.append( address );
		url.append( ':' );
		url.append( 56300 );
    	
    	String playerAddr = url.toString();
	    
        RecordData data = new RecordData();
        data.setKind( (byte) 0 );
        // The timestamp is this device's unique id. handleMessage compares incoming kind-0 records
        // against the same id.
        data.setTimestamp( storage.getUniqueId() );
	    data.setLabel( playerName );
	    data.setExtra( contact );
				    		    	
	    transmit( data, playerAddr, new GameEvent[]{ ok }, new GameEvent[]{ failed } );
    }
    
    public final void sendUnbind( String contact, GameEvent ok, GameEvent failed ){
	
        RecordData data = new RecordData();
		// A missing player name is sent as an empty label.
		String playerName = ( this.playerName == null ? "" : this.playerName );
	
        data.setKind( (byte) 2 );
        
	    data.setLabel( playerName );
    	data.setExtra( contact ); 

    	transmit( data, savedDestination, new GameEvent[]{ ok }, new GameEvent[]{ failed } );
    }
    
    
    public final void sendPlayerChange( String original, String replacement, String source, GameEvent[] ok, GameEvent[] failed ){
        RecordData data = new RecordData();
        data.setKind( (byte) 5 );
		data.setLabel( replacement );
		data.setExtra( source );
    	
    	// The record goes to the address given as original, and the ok and failed arrays are
    	// passed through unchanged.
    	transmit( data, original, ok, failed );
    }
    
    
    public final void sendMove( byte[] state, 
    		byte turn, 
    		byte flags, 
    		byte result, 
    		byte possibilities, GameEvent ok, GameEvent failed ){

 		StringBuffer disturbance 	= new StringBuffer();
    	RecordData data 		= new RecordData();
		data.setKind( (byte) 4 );
		data.setLabel( playerName );
    	data.setState( turn );
    	data.setSide( flags );
    	data.setPhase( result );
    	data.setResult( possibilities );
    	if( state != null && state.length > 0 ){
    	
    		int i;
    		for( i = 0; i<state.length-1;i++ ){
   				disturbance.append( state[i] );
    	    	disturbance.append( ',' );
    	    }
    		disturbance.append( state[i] );
    	}
    	data.setPayload( disturbance.toString() );
		// The receiver checks the turn index against its own stored count in handleMessage.
		data.setMoveCount( pendingId );
		data.setTurnIndex( storedId);

       transmit( data, destination, new GameEvent[]{ ok }, new GameEvent[]{ failed } );
    }
    
    public final void onTick( final Heartbeat timer ){
    
   		// Runs on every heartbeat tick, and once more after close before the heartbeat is stopped.
   		owner.postCode( 37,true );


		if( closed ){
			heartbeat.stop();
		}
    }
    
	public final void notifyIncomingMessage(MessageConnection me) {
		TextMessage tm = null;
		try{

			// Any failure is swallowed and the message dropped, including a ClassCastException for
			// a message that is not text.
			tm = (TextMessage)me.receive();
			String targetPort = tm.getAddress();
			String contents = tm.getPayloadText();
			RecordData data = new RecordData( contents, targetPort );
			owner.postWithData( 86, data, false );
		}catch( Exception e ){
		    // incoming messages that cannot be read are ignored
		}
	  }	

    public final synchronized void handleMessage( RecordData result ) throws AppException{
    
    	// Kind-4 records (moves) take the second branch. All other kinds are stored with
    	// writeDefault.
    	boolean notOwner = result.getKind() == 4;
    	
		try{
    		if( !notOwner ){
	    	    switch( result.getKind() ){
	    		case 0:
	    		    // A kind-0 record carrying this device's own unique id is not stored. Its
	    		    // label is posted as code 87 instead.
	    		    if( result.getTimestamp() == storage.getUniqueId() ){
						owner.postWithData( 87, result.getLabel(), false );
				    	return;
	    			}
	    			break;
	    		case 3:
	    			// A kind-3 record also replaces pendingId with a fresh random id before it is
	    			// stored.
	    			renewPendingId();
	    			break;
	    		default:	
	    			break;
	    	    }


	    		storage.writeDefault( result );
			
	    	}else{
				// A move is accepted only if its label is already a key in storage. Otherwise code
				// 87 is posted with the label.
				String[] keySet = storage.listKeys();
				boolean keyExists = false;
	    		String label = result.getLabel();
				if( keySet != null ){
					for( int i = 0;i<keySet.length;i++ ){
						if( label.equals( keySet[i] ) ){
							keyExists = true;
						}
					}
				}
				if( !( keyExists ) ){
		    		owner.postWithData( 87, label, false );
					return;
			    }

	    		int indexCount = storage.getCount( label );
 				
				// reject if turn indexes does not match
				if( result.getTurnIndex() != -1 && result.getTurnIndex() != indexCount ){
		    		owner.postWithData( 87, label, false );
		    		return;		
				}
				
				// The label gets a fresh random id before the move record is written.
				int identifier = nextId();
				storage.putInt( label, identifier );
				storage.writeRecord( result );
				
    	    }
    	}catch( IOException ex ){
    	    throw new AppException( ex, "Failed in quering message!" );
    	}
    }
    
    
    public final void saveDestination(){
		savedDestination = this.destination;
    }
    
    
    
    public final void transmit( RecordData data, String targetPort, final GameEvent[] ok, final GameEvent[] failed ){
        TextMessage tm = null;
        GameEvent event;
		// The message is built outside the try, so failures of newMessage are not caught here.
		tm = (TextMessage) connection.newMessage( MessageConnection.TEXT_MESSAGE );
		tm.setPayloadText( data.toString() );
		tm.setAddress( targetPort );
        try{
	    
			connection.send( tm );
    		for( int i = 0; i<ok.length;i++ ){
       			owner.enqueue( ok[i], false );
    	    }
        }catch( IOException ex ){
	    	// hand the unsent message back to the event queue
	    	event = new GameEvent( 39, new Object[]{ data, targetPort, ok, failed } );
	    	
	    	owner.enqueue( event, false );
    	}catch( SecurityException ex ){
    	    		// A refused send fires only the failed events.
    	    		for( int i = 0; i<failed.length;i++ ){
    	    				owner.enqueue( failed[i], false );
    	    		}
	    }
    }
    
    
    public final void resetIds(){
    	pendingId 		= -1;
    	storedId 		= -1;
    }
    
    public final int getPendingId(){
    	return pendingId;
    }
    
    public final void loadPendingId( String fingerPrint ){
    	pendingId = storage.getCount( fingerPrint );
    }
    
    public final int getStoredId(){
    	return storedId;
    }
    
    public final void setStoredId( int identifier ){
    	storedId = identifier;
    }
    
    public final void close(){

		// Setting closed lets the next onTick stop the heartbeat. The listener is detached before
		// closing, and an IOException on close is ignored.
		closed = true;	
	    if( connection != null ){
    		try{
    			connection.setMessageListener( null );
	        	connection.close();
	    	}catch( IOException ex ){
	    	}
	    }
    }
 
    public final synchronized void removeRecord( String opponentId ) throws AppException{

    	try{
	    	storage.removeRecord( opponentId );
		}catch( IOException ex ){
	    	throw new AppException( ex, "Failed in reading pending disturbance!" );
    	}
    }

    public final synchronized void clearRecords()throws AppException{
		try{
		    storage.clearAll();
    	}catch( IOException ex ){
	    	throw new AppException( ex, "Failed in reading pending disturbance!" );
    	}
    }
    
    public final synchronized RecordData readRecord( String opponentId )throws AppException{
    	try{
	    	return  storage.readRecord( opponentId );

		}catch( IOException ex ){
	    	throw new AppException( ex, "Failed in reading pending move!" );
    	}
    }
    
    public final synchronized RecordData readNextRecord() throws AppException{
    	
    	try{
    	
	    	RecordData data = storage.readNextRecord();
	    	
	        // Reading the next stored record also makes its source the saved destination and its
	        // label the remote address.
	        savedDestination 	= data.getSource();
		    remoteAddress 		= data.getLabel();
    	
	    	return data;
		}catch( IOException ex ){
	    	throw new AppException( ex, "Failed in reading disturbance!" );
    	}
    }
    
    private int nextId(){
    	// Takes the absolute value of a random int and reduces it modulo 1000000.
    	return Math.abs( random.nextInt() ) % 1000000;
    }

    public final boolean isOpen(){
    	return open;
    }
    
}
