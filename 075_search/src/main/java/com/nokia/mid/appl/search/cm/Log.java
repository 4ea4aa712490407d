package com.nokia.mid.appl.search.cm;

import com.nokia.mid.appl.search.ui.MSUIComponent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Each instance sends one request on its own thread. sendLogData starts the thread, so a second
 * send on the same instance throws.
 */
public class Log extends Thread {

	public static final int LOG_FULL= 1001;
	public static final int LOG_NO_USERID= 1002;
	public static final int LOG_NONE = 1009;
	
	/**
	 * Static, so setLogLevel or constructing a new Log changes the level for every instance.
	 */
	private static int logLevel;
	
	
	private String data;

	public Log() {
		Settings s = Settings.getInstance();
		// The level is reloaded from Settings on every construction.
		logLevel=s.loadLogginLevel();
	}

	public void log(Hashtable h) {

		if(logLevel == LOG_NONE)
			return;
		
		Enumeration e= h.keys();
		StringBuffer dat= new StringBuffer();
		int count = 0;
		
		while(e.hasMoreElements()){
			// The '&' is appended before the key is checked, so a skipped key may leave '&&'.
			if (count != 0) {
				dat.append("&");
			}
			String key=(String)e.nextElement();
			if(!((logLevel == LOG_NO_USERID) && (key.equals("phoneid")))) {
				dat.append(key);
				dat.append("=");
				
				String s=(String)h.get(key);
	
				// Prefix the application version with the platform
				if (key.equals("APPVERSION"))
					s = "S40_" + s;
				
				// URL encoding
				s=UrlEncoder.encode(s);
				dat.append(s);
				count += 1;				
			}
		}
		sendLogData(dat.toString());
	}

	public void run() {
		HttpConnectionManager conManager = new HttpConnectionManager("Log");
		// Do not retry posting the log data if no network or any error; 
		// flag this status in Settings()
		boolean sent = conManager.sendData(HttpConnectionManager.LOG_SERVICE_URL, data.trim());
		// One failed send turns logging off by saving LOG_NONE. The static logLevel in memory is
		// not assigned here.
		if (!sent) {
			Settings s = Settings.getInstance();
			s.saveLoggingLevel(LOG_NONE);
		}
	}
	
	public void logAction(MSUIComponent item) {
		
		if (logLevel == LOG_NONE)
			return;
		
		StringBuffer dat = new StringBuffer();
		// The base params already end in '&', so the result reads
		// "client=searchmidlet&version=1.0&&type=...".
		dat.append(getBaseParams());
		dat.append("&");
		dat.append("type=").append(item.getType());
		dat.append("&");
		dat.append("target=").append(UrlEncoder.encode(item.getResultRefValue()));
		
		sendLogData(dat.toString());
	}

	/**
	 * Sets the opted log level to be in use.
	 *
	 * logLevel =
	 * 		LOG_FULL, 	to post all types of log data items
	 * 		LOG_NO_USERID, to post all types of log data except user ID
	 * 		LOG_NONE, 	to post no log data at all
	 * 		
	 * @param level
	 */
	public void setLogLevel(int level) {
		logLevel = level;
	}
	
	private static String getBaseParams() {
		String params =  "";
		params = params +"client=searchmidlet";
		params += "&version=1.0";
		params += "&";
		return params;	
	}
	
	
	/**
	 * Any unrecognised level is reported as "full".
	 */
	public static String getLogLevel(){
		String level = "full";
		switch(logLevel){
			case(LOG_FULL):
				level = "full";
				break;
			case(LOG_NO_USERID):
				level = "no_userid";
				break;
			case(LOG_NONE):
				level = "none";
				break;
			default:
				level="full";	
		}
		return level;
	}
	
	/**
	 * run() trims this payload and sends it as the GET query to LOG_SERVICE_URL.
	 */
	public void sendLogData(String dat){
		data = dat;
		this.start();
	}
}
