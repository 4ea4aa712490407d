package com.nokia.mid.appl.wclk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ClockStore implements ClockConstants {
	/**
	 * Access to RMS and ZoneModel-related storage data.
	 * Bundled data is loaded in loadFromResources(),
	 * which uses localization
	 */

	//Public interface
	public void load() {
		loadFromResources();
		loadRecordStore();
	}

	//Internal
	void loadFromResources() {
		/**
		 * Loads data, bundled as resources: /wclk_res.* and /wclk_comm
		 */
		String locName = "";
		InputStream res = null,
		            comm = null;
		String order = null; //Order of zones for the current locale
		int size = 0; //Elements count
		ZoneModel.zones = new Vector();
		try {
			boolean localised = true;
			if (StringResources.locale != null)  { //locale is defined
				res = this.getClass().getResourceAsStream("/wclk_res."+StringResources.locale);
			}
			comm = WorldClockMIDlet.instance.getClass().getResourceAsStream("/wclk_comm");

			if (res == null)  {
				localised = false;
				res = this.getClass().getResourceAsStream("/wclk_res."+ClockConstants.supportedLocales[0]);
			}
			if (res != null  &&  comm != null) {
				DataInputStream  pres =  new DataInputStream(res);
				DataInputStream  pcomm = new DataInputStream(comm);

				order =  readLocalizedName(pcomm);
				// The order string applies only to the localized resource, so it is dropped when
				// the fallback file is used.
				if (!localised)  order = null; //Reordering applies to the localized resource only
				ScreenHandler.twelveHourFormat = pres.readUTF().equals("1");
				ZoneModel.amLabel = pres.readUTF();
				ZoneModel.pmLabel = pres.readUTF();
				locName = pres.readUTF();

				//Reads until the end of the data throws
				while (true) {
					ZoneModel zone;
					zone = new ZoneModel(size,
						pres.readUTF(),
						pres.readUTF(),
						pcomm.readUTF(),
						Integer.parseInt(pcomm.readUTF()
								.trim()),
						Integer.parseInt(pcomm.readUTF()
								.trim()),
						Integer.parseInt(pcomm.readUTF()
								.trim()),
						new Date[] { ZoneModel.parseDate(pcomm.readUTF()
								.trim()),
								ZoneModel.parseDate(pcomm.readUTF()
								.trim()),
								ZoneModel.parseDate(pcomm.readUTF()
								.trim()),
								ZoneModel.parseDate(pcomm.readUTF()
								.trim())
							}
					);
					ZoneModel.zones.addElement(zone);
					size++;
				}
			}

		} catch (Exception e) {
			try {
				if (res != null)   res.close();
				if (comm != null)  comm.close();
			} catch (Exception ex) {
				;
			}
			ZoneModel.builtinCount = size;

			//Reorder zones by the locale's order string
			if (order != null) {
				Vector old = ZoneModel.zones;
				ZoneModel.zones = new Vector();
				ZoneModel.zones.setSize(ZoneModel.builtinCount);
				for (int i = 0; i < ZoneModel.builtinCount; i++)  {
					ZoneModel.zones.setElementAt(
						old.elementAt(i),
						Integer.parseInt(
							order.substring(i*2, (i+1)*2), 16)-1);
				}
			}

			//No built-in zone is hidden yet
			ZoneModel.hidden = new boolean[ZoneModel.builtinCount];
			for (int i = 0; i < ZoneModel.builtinCount; i++)  {
				ZoneModel.hidden[i] = false;
			}
			for (int i = 0; i < ZoneModel.builtinCount; i++)  {
				// The zone whose title equals the locale name from the resource header becomes the
				// current zone.
				if ( ((ZoneModel)ZoneModel.zones.elementAt(i)).getTitle().compareTo(locName) == 0) {
					ZoneModel.currentIndex = i;
					break;
				}
			}
		}
	}

	void loadRecordStore() {
		/**
		 * Opens and reads local record store
		 */
		try {
			RecordStore db = RecordStore.openRecordStore("wclkrms", true);

			if (db.getNumRecords() != 0) {
				try {
					ByteArrayInputStream istream =
						new ByteArrayInputStream(db.getRecord(1));
					DataInputStream pdata = new DataInputStream(istream);

					//Hiding old
					byte hiddenZones = pdata.readByte();
					for (byte i = 0; i < hiddenZones; i++) {
						ZoneModel.hidden[pdata.readByte()] = true;
					}
					//Really hide, downgoing process to keep indices valid
					for (int i = ZoneModel.zones.size()-1; i >= 0; i--) {
						ZoneModel part = (ZoneModel)ZoneModel.zones.elementAt(i);
						// The hidden flags are indexed by id, and the id of a built-in zone is its
						// position in load order before any reordering.
						if (ZoneModel.hidden[part.getId()]) {
							ZoneModel.zones.removeElementAt(i);
						}
					}
					//Adding new
					byte addedZones = pdata.readByte();
					for (int i = 0; i < addedZones; i++) {
						ZoneModel zone = new ZoneModel( //"-1" flag says that ZoneModel is user-created
							-1, pdata.readUTF(), pdata.readUTF(),
							pdata.readUTF(), pdata.readInt(),
							new Date[] {
								readDate(pdata), 
								readDate(pdata),
								readDate(pdata),
								readDate(pdata)
							});
						// Zones are written in increasing index order, so inserting each at its
						// saved position rebuilds the same list.
						ZoneModel.zones.insertElementAt(zone, pdata.readByte());
					}
					ScreenHandler.twelveHourFormat = pdata.readBoolean();
					// A non-negative value is a built-in zone id and is mapped to that zone's
					// current list position. A negative value is a user zone position, so -1 gives
					// 0 and -3 gives 2.
					ZoneModel.currentIndex = pdata.readByte();
					if (ZoneModel.currentIndex >= 0) {
						//Seems to be a non-user-defined zone
						int zones = ZoneModel.zones.size();
						for (int i = 0; i < zones; i++) {
							if (((ZoneModel)ZoneModel.zones.elementAt(i)).getId() == ZoneModel.currentIndex) {
								//Found that zone
								ZoneModel.currentIndex = i;
								break;
							}
						}
					} else {
						ZoneModel.currentIndex = -ZoneModel.currentIndex-1; //"-N-1" encodes N
					}
					ZoneModel.phoneZoneIndex = pdata.readByte();
					if (ZoneModel.phoneZoneIndex != -1)  {
						if (ZoneModel.phoneZoneIndex >= 0)  {
							int zones = ZoneModel.zones.size();
							for (int i = 0; i < zones; i++) {
								if (((ZoneModel)ZoneModel.zones.elementAt(i)).getId() == ZoneModel.phoneZoneIndex) {
									//Found that zone
									ZoneModel.phoneZoneIndex = i;
									break;
								}
							}
						} else {
							ZoneModel.phoneZoneIndex = -ZoneModel.phoneZoneIndex-1;
						}
					} //else no "Phone time zone" item
				} catch (IOException e) {
					;
				}
			}
			db.closeRecordStore();

		} catch (RecordStoreException rse) {
			;
		}
	}

	private static String readLocalizedName(DataInputStream istream) throws IOException {
		// Entries have the form "locale;value". When several match, the last one wins.
		String currentLocale = System.getProperty("microedition.locale") + ";";
		String result = null;

		int count = Integer.parseInt(istream.readUTF().trim());
		for (int i = 0; i < count; i++) {
			String candidate = istream.readUTF();
			if (candidate.startsWith(currentLocale)) {
				result = candidate.substring(currentLocale.length());
			}
		}

		return result;
	}

	public void saveRecordStore() {
		/**
		 * Stores user data
		 */
		Date[] dataBegin;
		try {
			//Clean older entries
			RecordStore.deleteRecordStore("wclkrms");
			RecordStore db = RecordStore.openRecordStore("wclkrms", true);
			ByteArrayOutputStream ostream_b = null;
			DataOutputStream pdata = null;

			try {
				//Saving hidden built-in zones
				ostream_b = new ByteArrayOutputStream();
				pdata = new DataOutputStream(ostream_b);
				byte hiddenZones = 0;
				for (byte i = 0; i < ZoneModel.builtinCount; i++) {
					if (ZoneModel.hidden[i])  hiddenZones++;
				}
				pdata.writeByte(hiddenZones);
				for (byte i = 0; i < ZoneModel.builtinCount; i++) {
					if (ZoneModel.hidden[i])  pdata.writeByte(i);
				}
				//Saving user-defined zones
				byte addedZones = 0;
				int zones = ZoneModel.zones.size();
				for (int i = 0; i < zones; i++) {
					if (((ZoneModel)ZoneModel.zones.elementAt(i)).getId() < 0)  addedZones++;
				}
				pdata.writeByte(addedZones);
				for (int i = 0; i < zones; i++) {
					ZoneModel part = (ZoneModel)(ZoneModel.zones.elementAt(i));
					if (part.getId() < 0) {
						//User-defined zones are stored by values, not IDs
						dataBegin =  part.getDates();

						pdata.writeUTF(part.getTitle());
						pdata.writeUTF(part.getCity());
						pdata.writeUTF(part.getCode());
						pdata.writeInt(part.getOffset());
						writeDate(pdata, dataBegin[0]);
						writeDate(pdata, dataBegin[1]);
						writeDate(pdata, dataBegin[2]);
						writeDate(pdata, dataBegin[3]);
						pdata.writeByte(i);
					}
				}
				pdata.writeBoolean(ScreenHandler.twelveHourFormat);
				ZoneModel part = ZoneModel.getCurrentZone();
				if (part.getId() < 0) {
					pdata.writeByte((byte) (-ZoneModel.currentIndex-1));
				} else {
					//Non-user-defined zones are set by IDs, not values
					pdata.writeByte((byte)part.getId());
				}
				if (ZoneModel.isPhoneZoneUnset())  { //Writing "no phone time zone"
					pdata.writeByte(-1);
				} else {
					part = ZoneModel.getPhoneZone();
					//"-N-1" encodes N
					pdata.writeByte(part.getId() < 0 ? (byte)(-ZoneModel.phoneZoneIndex-1) : (byte)part.getId());
				}
				db.addRecord(ostream_b.toByteArray(), 0, ostream_b.size());

			} catch (IOException e) {
				;
			}
			db.closeRecordStore();

		} catch (RecordStoreException rse) {
			;
		}
	}

	//Helper writer for "dates may be null and need not to be set" case
	private void writeDate(DataOutputStream pdata, Date data) {
		try {
			// A null date is stored as 0, and readDate() turns 0 back into null, so the epoch
			// instant itself cannot be kept.
			pdata.writeLong((data == null) ? 0L : data.getTime());
		} catch (IOException e) {
			;
		}
	}

	//Helper reader for "dates may be null and need not to be set" case
	private Date readDate(DataInputStream pdata) {
		long ms = 0;
		try {
			ms = pdata.readLong();
		} catch (IOException e) {
			// A failed read gives a null date.
			;
		}
		return (ms == 0) ? null : new Date(ms);
	}
}
