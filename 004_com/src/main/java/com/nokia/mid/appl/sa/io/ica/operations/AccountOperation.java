/*
 * Handles account requests. It reads a mode byte and the account_data struct, then reads the uid,
 * user name and password fields that the mode needs, and passes them to the matching ClientHandler
 * call. The reply is the event header, with the handler's string as its status or "Failed" when
 * that string is null. LOGIN is the exception: its reply is built and sent on a separate
 * LoginHandler thread, so the login call does not hold up handleMessage. That thread reads the
 * shared clientHandler field at run time.
 */
package com.nokia.mid.appl.sa.io.ica.operations;

import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.io.ica.AbstractServerUtil;
import com.nokia.mid.appl.sa.io.ica.ClientHandler;
import com.nokia.mid.appl.sa.tool.Log;

import java.io.IOException;

public class AccountOperation extends Operation
{

    public static final String METHOD_NAME = "AccountOperation";

    /**
     * Values of account_mode; any other value throws before a reply is written.
     */
    public static final int GET_ACCOUNT_INFO = 1;
    public static final int CHANGE_ACCOUNT = 2;
    public static final int REMOVE_ACCOUNT = 3;

    public static final int GET_LOGIN_INFO = 10;
    public static final int LOGIN_SETTINGS = 11;
    public static final int LOGIN = 12;
    public static final int LOGOUT = 13;

    /**
     * Overwritten on every handleMessage call and read later by LoginHandler threads through their
     * owner. A login thread that has not yet reached its login call uses whatever handler the
     * latest message stored.
     */
    private ClientHandler clientHandler;

    /**
     * Constructor.
     */
    public AccountOperation()
    {
        super(METHOD_NAME);
    }

    /*
     * (non-Javadoc)
     * @see com.nokia.mid.appl.sa.io.ica.operations.Operation#handleMessage(com.nokia.mid.appl.sa.io.ica.AbstractServerUtil, com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader,
     *      com.nokia.mid.appl.sa.io.ica.ClientHandler)
     */
    public void handleMessage(AbstractServerUtil serverUtil, ConvBEBReader r, ClientHandler clienthandler)
            throws IOException, ConvBEBException
    {

        String response = null;
        this.clientHandler = clienthandler;
        String id = serverUtil.getId();
        byte[] resp;

        int accountMode = 0;
        long uid=-1;
        String username="";
        

        // The mode is read before entering account_data because it decides which fields the
        // branches below expect inside that struct.
        accountMode =  r.readElement("account_mode").getByteValue();
        

        r.readElement("account_data", 15);

        ConvBEBWriter w = new ConvBEBWriter();
        Log.note("[AccountOperation.handleMessage] accountOperaton mode " + accountMode );
        if(accountMode == GET_ACCOUNT_INFO) {
        	
        	
        	// In this mode uid and user_name are each optional and are tested by the reader's
        	// current name. A missing uid stays -1 and a missing user name stays "".
        	if(r.getName().equals("uid")) {
        		uid = r.readElement().getULongValue();
        	}
        	if(r.getName().equals("user_name")) {
        		username = r.readElement("user_name").getWStringValue(); 
        	}
        	response = clienthandler.getAccountInfo(id, uid,  username);

        	
        } else if(accountMode == CHANGE_ACCOUNT){               	
        	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue();  
        	response = clienthandler.changeAccount(id,uid, username);

            
        } else if(accountMode == REMOVE_ACCOUNT){
        	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue(); 
        	response = clienthandler.removeAccount(id,uid, username);
        	
        } else if(accountMode == GET_LOGIN_INFO) { 
        	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue();
        	response = clienthandler.getLoginInfo(id,uid, username);
        	
        } else if(accountMode == LOGIN_SETTINGS) {
         	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue();
        	
        	String password_current= null;
        	String password_new= null;
        	String password_new_confirm = null;
        	
        	// The optional password fields are detected by peeking, so nothing is consumed when
        	// they are absent. After password_current is read, the next element is peeked again so
        	// the second test sees the following field. For example, password_new,
        	// password_new_confirm, password_save gives current = null with both new values set.
        	Element el =null;
        	el = r.peekElement();
        	
        	if (el.getName().equalsIgnoreCase("password_current"))  {
        		password_current = r.readElement("password_current").getWStringValue();         	
        		el = r.peekElement();
        	} 
        	
        	// password_new and password_new_confirm are present or absent as a pair; absent ones
        	// are passed on as null.
        	if (el.getName().equalsIgnoreCase("password_new"))  {
        		password_new = r.readElement("password_new").getWStringValue();
            	password_new_confirm = r.readElement("password_new_confirm").getWStringValue();
        	}
        	
        	// password_save is required and is always the last field read in this mode.
        	boolean password_save = r.readElement("password_save").getBooleanValue();       	
        	response = clienthandler.loginSettings(id,uid, username,password_current,password_new,password_new_confirm, password_save);
        	
        } else if(accountMode == LOGIN) {
        	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue();
        	
      	  	String password_current = null;
        	
        	// Only password_current is optional here; if the next element has another name, it
        	// stays unread and null is passed to login.
        	Element el = r.peekElement();
        	
        	// This branch returns before the closing reads and the reply code below, so for LOGIN
        	// the reply comes only from the LoginHandler thread, using the writer w created above.
        	if (el.getName().equalsIgnoreCase("password_current"))  {
        		password_current = r.readElement("password_current").getWStringValue(); 
        	}  

        	//process msg
        	(new LoginHandler(this, serverUtil,  uid ,username, password_current, w)).start();
        	
        	//dont send confirm
        	return;
        	
        } else if(accountMode == LOGOUT) {
        	uid = r.readElement("uid").getULongValue(); 
        	username = r.readElement("user_name").getWStringValue();
        	response = clienthandler.logout(id,uid , username);
        
        } else {
            // An unknown mode throws before the closing reads and before any reply is written.
            throw new ConvBEBException("[IMServerConnection.handleMessage] AccountOperation invalid");
        }    
        
        //await account data end and event end
        r.readElement("account_data", -2);
        // These closing reads come after the branch, so each branch must already have consumed
        // every field it was sent.
        r.readElement("event", -2);
                                           
        resp = null;
        
        // A null result from the handler is reported to the peer as status "Failed".
        if (response == null) {
            response = "Failed";
        }
    
        
        // writeMessageHeader opens the event struct, and endStruct closes it before the bytes are
        // taken.
        serverUtil.writeMessageHeader(w, response);                                        
        w.endStruct();

        resp = w.getData();
        serverUtil.send(resp, 0, resp.length);
        
    }
    /**
     * Runs the login call off the message-reading thread and then sends its own reply. The
     * connection id is fetched from serverUtil when run executes. Send or encoding failures are
     * logged rather than thrown, since there is no caller to receive them.
     */
    static class LoginHandler extends Thread {
        
        private  AbstractServerUtil serverUtil;
        
        private long uid; 
    	private String username;
    	private String password_current; 
    	private ConvBEBWriter w;

         private final AccountOperation owner;
               
        public LoginHandler(AccountOperation owner,AbstractServerUtil serverUtil, long uid , String username, String password_current, ConvBEBWriter w) {
        	this.owner = owner;
        	this.serverUtil = serverUtil;
        	this.uid = uid;
        	this.username= username;
        	this.password_current = password_current;
        	this.w =w;
        }     
        
        public void run() {          
        	byte[] resp;
            String response = null;
    		
    		// The handler is fetched through owner at run time, not captured in the constructor.
    		response =  this.owner.clientHandler.login(serverUtil.getId(),uid ,username, password_current) ;
    		
    		try {
                // The writer passed in from handleMessage is normally present; a new one is
                // created only when null was given.
                if (w == null) {
                    w = new ConvBEBWriter();
                }
				serverUtil.writeMessageHeader(w, response);
				w.endStruct();
	            resp = w.getData();			
	            serverUtil.send(resp, 0, resp.length);
	            
			} catch (Exception e) {
				Log.note("[AccountOperation.LoginHandler.run] sending login reply failed: " + e);
			}     		     		 
        }
    }

}
