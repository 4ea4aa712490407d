/*
 * Holds the application settings from two sources: read-only values from the application
 * descriptor (file names, timing flag, pitch range) and the user's choices (volume, key, repeat,
 * backlight). The user's choices are kept in one 16-byte record of the "rsName" record store. Load
 * fills the fields and creates the store with defaults on first run, while Save writes the current
 * fields back. Both end by applying the backlight through DeviceControl when that class exists.
 */
package com.nokia.mid.appl.kara;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public class Sets {

	public static Sets own;

	public boolean hasMMtime=true;
	public int vol=30;
	public int key=0;
	public boolean rep=true;
	public boolean bl=true;
	/**
	 * Overwritten in the constructor by probing for DEV_NAME, so DeviceControl is called only when
	 * it loads.
	 */
	public boolean deviceFlag=true;
	
	/**
	 * Both are -1 when the property is missing, not a number, or when max is below min.
	 */
	public int pitchMin;
	public int pitchMax;
	public String midiname;
	public String miditype;
	public String sdofname;


	public final static int BL_DEV_ID=0;
	public final static String DEV_NAME="com.nokia.mid.ui.DeviceControl";
	
	public final static String SET_PITCH_MIN="PitchMin";
	public final static String SET_PITCH_MAX="PitchMax";
	public final static String MIDINAME_JADTAG="MidiName";
	public final static String MIDITYPE_JADTAG="MidiType";
	public final static String SDOFNAME_JADTAG="SdofName";
	public final static String MMAPI_JADTAG="MMAPI_Time";
	
	public final static String TRUE_JADTAG="true";
	
	public final static int DEV_BL=2;
	public final static int DEV_KEY=4;
	public final static int DEV_VOL=5;
	public final static int DEV_REP=6;
	
	public final static byte TRUE=1;
	public final static byte FALSE=0;

	private static final int recordID=1;
	private static final String RECORDNAME="rsName";
	public static final int RECORDSIZE=16;

	public Sets() {
		own=this;
		try {
			Class.forName(DEV_NAME);
			deviceFlag=true;
		} catch(Exception e) {
			deviceFlag=false;
		}
	}

	public final void Load() {
		midiname=Karaoke.own.getAppProperty(MIDINAME_JADTAG);
		miditype=Karaoke.own.getAppProperty(MIDITYPE_JADTAG);
		sdofname=Karaoke.own.getAppProperty(SDOFNAME_JADTAG);
		hasMMtime=TRUE_JADTAG.equals(Karaoke.own.getAppProperty(MMAPI_JADTAG));
		// A missing name only raises an alert; loading continues.
		if (midiname==null || sdofname==null) {
			Karaoke.alert(Local.getText(Local.QTJ_KARA_ERR_PLAYER));
		}
		String minValue=Karaoke.own.getAppProperty(SET_PITCH_MIN);
		if (minValue!=null) {
			try {
				pitchMin=Integer.parseInt(minValue);
			} catch (NumberFormatException nfe) {
				pitchMin=-1;
			}
		} else {
			pitchMin=-1;
		}
		String maxValue=Karaoke.own.getAppProperty(SET_PITCH_MAX);
		if (maxValue!=null) {
			try {
				pitchMax=Integer.parseInt(maxValue);
			} catch (NumberFormatException nfe) {
				pitchMax=-1;
			}
		} else {
			pitchMax=-1;
		}
		
		// Example: PitchMin=5 and PitchMax=3 turns both into -1.
		if (pitchMax<pitchMin) {
			pitchMin=-1;
			pitchMax=-1;
		}
		RecordStore rsName=null;
		try {
			rsName=RecordStore.openRecordStore(RECORDNAME,false);
			byte[] buffer=rsName.getRecord(recordID);
			// The other record bytes are unused.
			vol=(int)(buffer[DEV_VOL]);
			key=(int)(buffer[DEV_KEY]);
			if (buffer[DEV_REP]==Sets.TRUE) rep=true; else rep=false;
			if (buffer[DEV_BL]==Sets.TRUE) bl=true;  else bl=false;
		} catch (RecordStoreNotFoundException rsnfe) {
			try {
				byte[] buf=new byte[RECORDSIZE];
				rsName=RecordStore.openRecordStore(RECORDNAME,true);
				buf[DEV_VOL]=(byte)vol;
				buf[DEV_KEY]=(byte)key;
				buf[DEV_REP]=rep?Sets.TRUE:Sets.FALSE;
				buf[DEV_BL]=bl?Sets.TRUE:Sets.FALSE;
				rsName.addRecord(buf,0,RECORDSIZE);
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		// Closing happens after both the read and the create paths; other failures leave the field
		// defaults in place.
		if (rsName!=null) try { rsName.closeRecordStore(); } catch (Exception e) {}
		UpdateDeviceState();
	}

	public final void Save() {
		RecordStore rsName=null;
		byte[] buf=new byte[RECORDSIZE];
		buf[DEV_VOL]=(byte)vol;
		buf[DEV_KEY]=(byte)key;
		buf[DEV_REP]=rep?Sets.TRUE:Sets.FALSE;
		buf[DEV_BL]=bl?Sets.TRUE:Sets.FALSE;
		try {
			// The store is opened without creating it, so Save writes only after Load has created
			// the record; errors are swallowed and the lights are still updated.
			rsName=RecordStore.openRecordStore(RECORDNAME,false);
			rsName.setRecord(recordID,buf,0,RECORDSIZE);
		} catch (Exception e) {
		}
		if (rsName!=null) try { rsName.closeRecordStore(); } catch (Exception e) {}
		UpdateDeviceState();
	}
	
	/**
	 * Returns false only when both values are exactly 0.
	 */
	public boolean hasPitchSettings() {
		return pitchMin!=0 || pitchMax!=0;
	}

	public final void UpdateDeviceState() {
		if (deviceFlag) {
			// Backlight is driven fully on (100) or off (0) from bl.
			DeviceControl.setLights(BL_DEV_ID,(bl?100:0));
		}
	}
}
