package com.nokia.mid.appl.fit2.dao;

import com.nokia.mid.appl.fit2.util.AlertFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class represents the group session activities and also provides check point
 * of points per day.
 */
public class DaySessions extends PersistentRecord implements Enumeration{
	private transient Vector sessions;				// activities per day.
	private transient int dayDate;					// group session day.
	private transient int sessionCount;				// total activities.
	private transient int readIndex;				// iteration index.
	public transient WorkoutSession host;			// WorkoutSession handle.
	private transient int energy;					// value from WorkoutSession.lookupSettings.
	private transient int deducted;					// points deducted.
	
	/**
	 * Constructor
	 * @param recordId record id
	 */
	public DaySessions(int recordId) {
		setRecordId(recordId);
		load();
		this.readIndex = 0;
		this.deducted = 0;
	}
	
	/**
	 * Constructor 
	 * @param host WorkoutSession instance
	 */
	public DaySessions(WorkoutSession host) {
		this.sessionCount = 0;
		this.readIndex = 0;
		this.deducted = 0;
		this.host = host;
		this.sessions = null;
		this.dayDate = 0;
		this.energy = WorkoutSession.lookupFactor(host.isFemale(),
                host.getWeight(), host.getEndurance());
	}
	
	/**
	 * Persist instance data.
	 */
	void writeData(DataOutputStream os) throws IOException {
		int total = 0;
	
		if (sessions != null) {
			sessionCount = sessions.size();
			os.writeInt(dayDate);
			os.writeInt(sessionCount);
			int[] score = new int[2];
			Enumeration e = sessions.elements();
			while (e.hasMoreElements()) {
				int[] a = (int[]) e.nextElement();
				// A score is only computed when both kcal and duration are non-zero. Otherwise the
				// points equal the duration and the level is 0.
				if (a[5] != 0 && a[3] != 0) {
					score = computeScore(a[5], a[3]);
				} else {
					score[0] = a[3];
					score[1] = 0;
				}
				a[0] = score[0];
				a[6] = score[1];			
				// The arrays in the vector are changed in place, so after this runs a[1] holds the
				// mapped code.
				a[1] = mapActivityType(a[1]);
				total += a[0];
				os.writeInt(a[0]);
				os.writeInt(a[1]);
				os.writeInt(a[2]);
				os.writeInt(a[3]);
				os.writeInt(a[4]);
				os.writeInt(a[5]);
				os.writeInt(a[6]);
				os.writeInt(a[7]);
			}
		}
		// Reports only the change from the points this record held before update(). It still runs
		// when there are no sessions, giving -deducted.
		host.setMode(total - deducted);
	}
	
	/**
	 * Read the data from the memory.
	 */
	void readData(DataInputStream is) throws IOException {
		int[] a;
		this.dayDate = is.readInt();	
		this.sessionCount = is.readInt();
		if (sessionCount > 0) {
			sessions = new Vector(sessionCount);
			for (int i = 0; i < sessionCount; i++) {
				a = new int[8];
				a[0] = is.readInt();
				a[1] = is.readInt();
				a[2] = is.readInt();
				a[3] = is.readInt();
				a[4] = is.readInt();
				a[5] = is.readInt();
				a[6] = is.readInt();
				a[7] = is.readInt();
				sessions.addElement(a);
			}
		}
	}
	
	/**
	 * Reset.
	 */
	void onReset() {
		this.sessionCount = 0;
		this.readIndex = 0;
		sessions = null;
	}

	/**
	 * Write per day additional information.
	 * @param dayDate day date
	 * @param sessions Vector data
	 * @return value returned by insert()
	 */
	public int prepare(int dayDate, Vector sessions) {
		this.dayDate = dayDate;
		this.sessions = sessions;
		return insert();
	}

	/**
	 * Adjust the point based on new information.
	 * @param host WorkoutSession handle.
	 * @param sessions vector.
	 */
	public void update(WorkoutSession host, Vector sessions) {
		int[] a;
		// Sums the previously stored points so that writeData reports the net difference. Nothing
		// changes when no sessions were stored before.
		this.deducted = 0;
		if (this.sessions != null && this.sessions.size() > 0) {
			for (int i = 0; i < this.sessions.size(); i++) {
				a = (int[]) this.sessions.elementAt(i);
				if (a != null) {
					deducted += a[0];
				}
			}
			this.sessions = sessions;
			
			this.host = host;
			this.energy = WorkoutSession.lookupFactor(
				  host.isFemale(),
	              host.getWeight(),
	              host.getEndurance()
            );
			
			update();
		}
	}

	/**
	 * @return record type.
	 */
	int getRecordType() {
		return 5;
	}
	
	/**
	 * iterator.
	 */
	public boolean hasMoreElements() {
		if (readIndex < sessionCount && sessions != null) {
			return true;
		}
		return false;
	}

	/**
	 * iterator
	 */
	public Object nextElement() {
		if (hasMoreElements()) {
			readIndex++;
			return convert((int[])sessions.elementAt(readIndex -1 ));
		}
		return null;
	}
	
	/**
     * Builds an Activity from a stored session record.
     * @param a session record
     * @return the activity
     */
    Activity convert(int[] a) {
		Activity as = new Activity(0, a[1], 0, a[3], a[6]);
		as.setDate(dayDate);
		as.setAchievedPoints(a[0]);
		as.setGroup(4);
		return as;
    }
    
    /**
     * Maps a session activity id to the application's activity code.
     * @param id session activity id
     * @return activity code
     */
    public static int mapActivityType(int id) {
    	int act = -1;
    	switch(id) {
    		case 1:
    			act = 6;
    			break;
    		case 2:
    			act = 7;
    			break;
    		case 3:
    			act = 8;
    			break;
    		case 4:
    			act = 9;
    			break;
    		case 5:
    			act = 10;
    			break;
    		case 6:
    			act = 11;
    			break;
    		case 7:
    			act = 12;
    			break;
    		case 8:
    			act = 13;
    			break;
    		case 9:
    			act = 14;
    			break;
    		case 10:
    			act = 15;
    			break;
    		case 11:
    			act = 16;
    			break;
    		case 12:
    			act = 17;
    			break;
    		case 13:
    			act = 18;
    			break;
    		case 14:
    			act = 1;
    			break;
    		case 15:
    			act = 19;
    			break;
    		case 16:
    			act = 20;
    			break;
    		case 17:
    			act = 21;
    			break;
    		case 18:
    			act = 22;
    			break;
    		// Any unknown id maps to 10, the same code as id 5.
    		default:
    			act = 10;
    	}
		return act;
    }

    /**
     * Computes the points based on the KCal numbers.
     * @param kcal calories of the session
     * @param duration duration of the session
     * @return points and level
     */
    public int[] computeScore(int kcal, int duration) {
    	int[] a = new int[2];
        // kcal / duration is integer division before the cast. For example, 300 / 40 gives 7, not
        // 7.5. The rest is evaluated left to right in ints. An intermediate of 3 with minutesFor
        // of 1000 gives 60000, then 15000, then 250, then 25000, and finally 25.
        int val = WorkoutSession.stepsToEnergy(WorkoutSession.toKilojoules((float) (kcal / duration))) *
			1000 *
			20 / 4 /
			60 *
			100 / WorkoutSession.minutesFor(energy);
        int zone = 0;
        int points = 0;
        
        // map the value to a point multiplier and a level
        if (val >= 85) {
        	zone = 6;
        	points = 3;
        } else if (val >= 75) {
        	zone = 4;
        	points = 2;
        } else if (val >= 65) {
        	zone = 2;
        	points = 1;
        } else {
        	zone = 1;
        	points = 0;
        }

        // For example, 30 minutes at a value of 80 give 30 * 4 = 120 points and level 2.
        a[0] = duration * zone;
        a[1] = points;
        return a;
    }
    
    public void writeXml(DataOutputStream dos) throws IOException {
    	StringBuffer sb = new StringBuffer();
        try {
	        if (sessionCount <= 0) {
	        	return;
	        }
	        sb.append("<day date=\"").append(AlertFactory.formatDate(dayDate)).append("\">");
	        char[] levels = {'A', 'B', 'C', 'D'};
	        for (int i = 0; i < sessionCount; i++) {
	        	int[] a = (int[]) sessions.elementAt(i);
	        	if (a != null) {
		        	sb.append("<sess act=\"").append(a[1]).append("\" ");
		        	sb.append("dur=\"").append(a[3]).append("\" ");
		        	sb.append("kcal=\"").append(a[5]).append("\" ");
		        	
		        	sb.append("points=\"").append(a[0]).append("\" ");
		        	// Levels 0..3 print as A..D. Optional attributes are only written when
		        	// positive.
		        	if (a[6] >= 0 && a[6] <= 3) {
		        		sb.append("level=\"").append(levels[a[6]]).append("\" ");
		        	}
		        	if (a[2] > 0) {
		        		sb.append("step=\"").append(a[2]).append("\" ");
		        	}
		        	if (a[4] > 0) {
		        		sb.append("dist=\"").append(a[4]).append("\" ");
		        	}
		        	if (a[7] > 0) {
		        		sb.append("int=\"").append(a[7]).append("\" ");
		        	}
		        	sb.append("/>");
	        	}
	        }
	        sb.append("</day>");
	        
	        dos.write(sb.toString().getBytes());
        } catch (IOException ex) {
			throw ex;
        } catch (Exception ex) {
			
		}
    }
}
