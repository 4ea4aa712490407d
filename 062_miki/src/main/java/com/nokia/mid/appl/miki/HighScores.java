package com.nokia.mid.appl.miki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Checks and handles High score operations, reading them from RMS
 */
public class HighScores {

	private final int size = 5;
	private final String recordName = "miki";

	/**
	 * These are parallel arrays indexed by rank, with 0 the best. A value of -1 marks an empty
	 * slot. total is only the number shown after the slash.
	 */
	private int[] scores, days, months, years;
	private int total = 0;
	
	public HighScores(int total) {
		
		this.total = total;
		scores = new int[size];
		days = new int[size];
		months = new int[size];
		years = new int[size];
		
		for(int n = 0; n < size; n++) {
		    scores[n] = -1; 
		    days[n] = -1;
		    months[n] = -1;
		    years[n] = -1;
		}	
		load();
	}

	/**
	 * Loads the values from RMS
	 *
	 */
	private void load() {
	
	    try{
	    	RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
	    	ByteArrayInputStream scoreBinaryStream = null;
	    	DataInputStream scoreDataStream = null;        
	  
	        try {  
	            // An empty store leaves every slot at -1.
	            if(recordStore.getNumRecords() < 1){
	        	    return;
	            } 

	            // Record 1 holds size x 4 ints in rank order, 5 x 4 x 4 = 80 bytes. A shorter
	            // record throws partway through, and only the slots read so far are kept.
	            scoreBinaryStream = new ByteArrayInputStream(recordStore.getRecord(1));                       
        	    scoreDataStream = new DataInputStream(scoreBinaryStream);   
            	for(int n = 0; n < size; n++){  
	                scores[n] = scoreDataStream.readInt();
	                days[n] = scoreDataStream.readInt();
	                months[n] = scoreDataStream.readInt();
	                years[n] = scoreDataStream.readInt();
	            }            
	            scoreDataStream.close();
	            scoreBinaryStream.close();
	        }catch(IOException ie){
	            ie.printStackTrace();
	        }finally{
	            recordStore.closeRecordStore();
	        }
	    }catch(RecordStoreException r){
	        r.printStackTrace();
	    }   
	}
	
	
	/**
	 *  Saves all high scores to RMS
	 */
	private void save() {
		
	    try{
	    	// The store is deleted and recreated so the single record is again id 1, which is what
	    	// load() reads.
	    	RecordStore.deleteRecordStore(recordName);
        	RecordStore recordStore = RecordStore.openRecordStore(recordName, true);
	        ByteArrayOutputStream scoreBinaryStream = null;
    	    DataOutputStream scoreDataStream = null;
	    			
			try{           
    	        scoreBinaryStream = new ByteArrayOutputStream();                            
        	    scoreDataStream = new DataOutputStream( scoreBinaryStream );				
	            for(int n = 0; n < size; n++){
	                scoreDataStream.writeInt(scores[n]);
	                scoreDataStream.writeInt(days[n]);
	                scoreDataStream.writeInt(months[n]);
	                scoreDataStream.writeInt(years[n]);
	            }
			    byte[] scoreBinaryData = scoreBinaryStream.toByteArray(); 
			    recordStore.addRecord(scoreBinaryData,0,scoreBinaryData.length);
			    scoreDataStream.close();
			    scoreBinaryStream.close();
			}catch(IOException ie){
		        ie.printStackTrace();
		    }finally{
		        recordStore.closeRecordStore();
		    }
	    }catch(RecordStoreException r){
    	    r.printStackTrace();
		}
	}

	public void flush(){
		save();
	}
	
	/** 
	 * Returns a score in format "1/55" e.g. not empty field/total possible money
	 * @param n Row number (0-4)		 
	 */
	public String formatScore(int n) {
		String str = "";
		
		if(n >= size || n < 0){
		    return str;
		}
		
		// An empty slot shows as "0/55" when total is 55. A score of 12 shows as "12/55".
		if(scores[n] == -1){
			str = str + "0";
        	
		}
		else{
			str = str + scores[n];
		}
        str = str + "/"+total;

		return str;
	}

	
	/** 
	 * Returns a given row's date
	 * @param n Row number (0-4)
	 */
	public String formatDate(int n) {
		String str = ""; 
		String pattern = "", retStr = "";
		int start = -1;
		
		if(n >= size || n < 0){
		    return str;
		}
		
		// In the template, the first DD, MM and YYYY are each replaced with the plain number,
		// without zero padding. A slot with any date part at -1 shows "-/-/-".
		if(days[n] != -1 && months[n] != -1 && years[n] != -1){
		    retStr = Strings.get(21);
	    	
	    	pattern = "DD";
		    if((start = retStr.indexOf(pattern)) != -1){
			    str = str + retStr.substring(0, start); 
			    str = str + days[n];
		    	str = str + retStr.substring(start+pattern.length(), retStr.length());
		        retStr = str;
		    }	    	
			str = "";    					
		    
    		pattern = "MM";
		    if((start = retStr.indexOf(pattern)) != -1){
			    str = str + retStr.substring(0, start);
		        str = str + months[n];
		    	str = str + retStr.substring(start+pattern.length(), retStr.length());
		        retStr = str;
		    }	    	

			str = "";    
    		
    		pattern = "YYYY";
		    if((start = retStr.indexOf(pattern)) != -1){
			    str = str + retStr.substring(0, start);
		        str = str + years[n];
		    	str = str + retStr.substring(start+pattern.length(), retStr.length());
		        retStr = str;
		    }
		    str = retStr;
		}else{
		    str = "-/-/-";   
		}
	    return str;
    }
	
	
	public int getSize() {
		
		return size;
	}

	
	/** 
	 * Checks if a particular score is high enough for the score table
	 * @param score The examined score
	 */
	public boolean qualifies(int score) {
    	
		// The new score is compared with the lowest slot. Empty slots hold -1, so any score of -1
		// or more qualifies while the table has room.
		if(score >= scores[size-1]){	        
    	    return true;
    	}else{
    	    return false;
    	}
	}
	
    /** 
	 * Adds a scores to the array
	 * @param score The added score
	 */
	public void addScore(int score) {

        // Adjust the scores (move all lower scores down) and place the new score at its rank
		int n = 0;
	    // The insert stops at the first slot whose score is not greater, so a new score ranks
	    // above equal older ones. Scores below all five are dropped.
	    while(n < size && score < scores[n]) {
	        n++;
	    }	
	    if(n >= size){
            return;
	    }
	    
	    shiftDown(n);	
	
	    Calendar cal = Calendar.getInstance();
    	days[n] = cal.get(Calendar.DAY_OF_MONTH);
    	// Calendar.MONTH counts from 0.
    	months[n] = cal.get(Calendar.MONTH)+1;			// starts at 0
	    years[n] = cal.get(Calendar.YEAR);
        scores[n] = score;
	}

	/** 
	 * Moves all the array elements from the given one down
	 * @param i Number from which to start moving the elements
	 */
	private void shiftDown(int i) {

		// Copying goes bottom-up so each slot is read before it is overwritten, and the last entry
		// falls off. For i=1 the copies run 3->4, 2->3, 1->2.
		for ( int j = size-2; j >= i; j-- ) {
			scores[j+1] = scores[j];
        	days[j+1] = days[j];
        	months[j+1] = months[j];
        	years[j+1] = years[j];
		}
	}
}
