package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.serviceregistry.ServiceData;

import java.util.Vector;

public class ServiceRegistry {
    private static ServiceRegistry instance;

    /** The registrations in the format { ServiceData, String vers } */
    private Vector registrations = new Vector();
    private Vector sessions = new Vector();

    static synchronized ServiceRegistry getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry();
        }
        return instance;
    }

    private ServiceRegistry() {
    }

    public void addSession(ServiceRegistrySession session) {
        if (sessions.indexOf(session) == -1) {
            sessions.addElement(session);
        }
    }

    public void removeSession(ServiceRegistrySession session) {
        sessions.removeElement(session);
    }

    public ServiceData[] findServices(ServiceData query, String vers) {
        Vector matches = new Vector();
        Object[] reg = null;

        if (vers == null) {
            vers = "*";
        }
    
        synchronized (registrations) {
            for (int i = 0; i < registrations.size(); i++) {
                reg = (Object[]) registrations.elementAt(i);

                if (isMatch(query, vers, (ServiceData) reg[0], (String) reg[1])) {
                    matches.addElement(reg[0]);
                }
            }
        }

        if (matches.size() == 0) {
            return null;
        }

        ServiceData[] m = new ServiceData[matches.size()];
        matches.copyInto(m);
        return m;
    }

    /**
     * Tests if the <code>str</code> matches the
     * <code>regex</code> used to specify strings that may
     * contain one or more occurrences of the character *
     * wildcard expression.
     *
     * @param str a string to be tested for match.
     * @param regex a pattern that uses the wildcard.
     *
     * @return true if the <code>str</code> is a wildcard match to
     *         <code>regex</code>.
     **/
    public static boolean wildcardEquals(String str, String regex) {
	Vector elements = new Vector();
	int start = 0;
	int end   = -1;

	// Get the wildcard separated elements from the regex
	while((end = regex.indexOf('*',start)) != -1) {
	    elements.addElement(regex.substring(start,end));
	    start = end+1;
	}
	
	// Get the last element
	if(start < regex.length()) {
	    elements.addElement(regex.substring(start));
	}

	// An empty regex only matches an empty string
	if(regex.length() == 0) {
	    return str.length() == 0;
	}

	// Test this is a string + wildcard regex
	if(regex.charAt(0) != '*') {
	    if(!str.startsWith((String)elements.elementAt(0)))
		return false;
	}

	// Test this is a wildcard + string regex
	if(regex.charAt(regex.length()-1) != '*') {
	    if(!str.endsWith((String)elements.elementAt(elements.size()-1)))
		return false;
	}

	// Test the elements against the "str"
	String element = null;
	int offset = -1;
	start  = 0;

	for(int i = 0; i < elements.size(); i++) {
	    element = (String)elements.elementAt(i);

	    if((offset = str.indexOf(element,start)) == -1) 
		return false;

	    start = offset + element.length();
	}

	// The wildcard regex matches the "str"
	return true;
    }

    public static boolean isMatch(ServiceData l, String la, ServiceData r, String ra) {
        // r = registration = service
        // l = query = discovery

        // protocol version matching
        if (!la.equals("*")
            && CommonMessages.compareVersions(la, ra) == null) {
            return false;
        }

        String sl = l.service;
        String sr = r.service;

        sl = sl.toLowerCase();
        sr = sr.toLowerCase();

        if (!wildcardEquals(sr, sl)) {
            return false;
        }

        return true;
    }

    private void notifySessions(final ServiceData data, final String info, final boolean mode) {
        // Create and start a new Thread to send Discovery notifications
        new Thread(new Runnable() {
            public void run() {
                ServiceRegistrySession[] current;
                synchronized (sessions) {
                    current = new ServiceRegistrySession[sessions.size()];
                    sessions.copyInto(current);
                }
                for (int i = 0; i < current.length; i++) {
                    current[i].notifyUpdate(data, info, mode);
                }
            }
        }).start();
    }

    public void register(ServiceData data, String vers) {
        synchronized (registrations) {
            Object[] reg = new Object[] { data, vers };
            int index = findRegistration(data.service, data.uri);
            if (index == -1) {
                registrations.addElement(reg);
            } else {
                registrations.setElementAt(reg, index);
            }
        }

        notifySessions(data, vers, true);
    }
    
    public boolean deregister(String service, String uri) {
        Object[] reg = null;
        
        synchronized (registrations) {
            int index = findRegistration(service, uri);
            if (index == -1) {
                return false;
            } else {
                reg = (Object[]) registrations.elementAt(index);
                registrations.removeElementAt(index);
            }
        }

        notifySessions((ServiceData) reg[0], (String) reg[1], false);
        return true;
    }
    
    private int findRegistration(String service, String uri) {
        Object[] reg = null;
        ServiceData sd = null;
        for (int i = 0; i < registrations.size(); i++) {
            reg = (Object[]) registrations.elementAt(i);
            sd = (ServiceData) reg[0];
            if (sd.service.equalsIgnoreCase(service) && sd.uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }
}
