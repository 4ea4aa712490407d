package calrimex.nokia.mid.s40.io.servers.serviceregistry2;

import com.nokia.mid.appl.sa.io.common.CommonMessages;
import com.nokia.mid.appl.sa.io.serviceregistry2.ServiceData2;

import java.util.Vector;

public class ServiceRegistry2 {

    // Singleton reference.
    private static ServiceRegistry2 instance = null;


    // The registrations vector contains entries of type 
    // Object[] { ServiceData2 data, String versionsStr }
    private Vector registrations = new Vector();


    // The sessions vector contains instance of type 
    // ServiceRegistry2Session. Only sessions that have set up a 
    // listener (DiscoveyNotify) are added/removed 
    // (addSession/removeSession).
    private Vector sessions = new Vector();


    static synchronized ServiceRegistry2 getInstance() {
        if (instance == null) {
            instance = new ServiceRegistry2();
        }
        return instance;
    }

    private ServiceRegistry2() {
    }

    public void addSession(ServiceRegistry2Session session) {
        if (sessions.indexOf(session) == -1) sessions.addElement(session);
    }

    public void removeSession(ServiceRegistry2Session session) {
        sessions.removeElement(session);
    }

    // Finds all (registered) members that match specified service data 
    // and version string.
    public ServiceData2[] findServices(ServiceData2 data, String versions) {
        Vector result = new Vector();

        if (versions == null) versions = "*";

        synchronized(registrations) {
            Object[] registered = null;
            for (int i = 0; i < registrations.size(); i++) {
                registered = (Object[])registrations.elementAt(i);            
                if (isMatch(data, versions, (ServiceData2)registered[0], (String)registered[1])) {            
                    result.addElement(registered[0]);
                }
            }
        }

        if (result.size() == 0) return null;

        ServiceData2[] resultArray = new ServiceData2[result.size()];
        result.copyInto(resultArray);    
        return resultArray;
    }


    // Checks if string 'theString' matches pattern 'thePattern'. '*' 
    // in pattern (true asterisk) will match any sequence of characters.  
    public static boolean wildcardEquals(String theString, 
                                         String thePattern) {
        // count actual patterns and store them in a vector
        int index1 = 0, index2;
        Vector patterns = new Vector();
        while ((index2 = thePattern.indexOf('*', index1)) != -1) {
            patterns.addElement(thePattern.substring(index1, index2));
            index1 = index2 + 1;
        }

        if (index1 < thePattern.length()) {
            patterns.addElement(thePattern.substring(index1));
        }

        // If patterns didn't start or end with wildcard(*), match
        // beginning and end of the string. This is done as escial 
        // case because in that case, the pattern will not have empty
        // strings in the vector's beginning and end (* at beginning or 
        // end of pattern produces empty strings into the vector).
        // An empty pattern only matches an empty string
        if (thePattern.length() == 0) return theString.length() == 0;
        if (thePattern.charAt(0) != '*') {
            if (!theString.startsWith((String)patterns.elementAt(0)))
                return false;
        }
        if (thePattern.charAt(thePattern.length() - 1) != '*') {
            if (!theString.endsWith
                ((String)patterns.elementAt(patterns.size() - 1)))
                return false;
        }

        // Check that other patterns exist, in the specified order.
        String sp = null;
        int start = -1;
        index1 = 0;
        for (int i = 0; i < patterns.size(); i++) {
            sp = (String)patterns.elementAt(i);
            
            start = theString.indexOf(sp, index1);
            if (start == -1) return false;
            index1 = start + sp.length();
        }

        return true;
    }


    // Checks service data an version string with compatible against 
    // properties of another service data and version string.
    public static boolean isMatch(ServiceData2 data1, 
                                  String versions1, 
                                  ServiceData2 data2,
                                  String versions2) {
        if (!versions1.equals("*")) {
            if (CommonMessages.compareVersions(versions1, versions2) == null)
                return false;
        }       

        // Service comparison is case insensitive.
        String str1 = data1.getService();
        String str2 = data2.getService();

        str1 = str1.toLowerCase();

        return wildcardEquals(str2.toLowerCase(), str1);
    }


    // Pending notifications, delivered in order by a single thread.
    private final Vector pendingNotifications = new Vector();
    private boolean notifierRunning = false;

    private void notifySessions(final ServiceData2 data, 
                                final String serviceVersions, 
                                final boolean mode) {
        synchronized(pendingNotifications) {
            pendingNotifications.addElement(new Object[] { data, serviceVersions, mode ? Boolean.TRUE : Boolean.FALSE });
            if (notifierRunning) return;
            notifierRunning = true;
        }
        new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        Object[] n;
                        synchronized(pendingNotifications) {
                            if (pendingNotifications.size() == 0) {
                                notifierRunning = false;
                                return;
                            }
                            n = (Object[])pendingNotifications.elementAt(0);
                            pendingNotifications.removeElementAt(0);
                        }
                        ServiceRegistry2Session[] current;
                        synchronized(sessions) {
                            current = new ServiceRegistry2Session[sessions.size()];
                            sessions.copyInto(current);
                        }
                        for (int i = 0; i < current.length; i++) {
                            current[i].notifyUpdate((ServiceData2)n[0], (String)n[1], ((Boolean)n[2]).booleanValue());
                        }
                    }
                }
            }).start();
    }

    // Register new service. 
    public void register(ServiceData2 data, String versions) {
        synchronized(registrations) {
            Object[] newReg = new Object[] { data, versions };
            
            // check if updating
            int index = 
                findRegistration(data.getService(), data.getUri());

            if (index == -1) registrations.addElement(newReg);
            else registrations.setElementAt(newReg, index);
        }
        notifySessions(data, versions, true);
    }

    // Update existing service(data/versions).
    public boolean update(ServiceData2 data, String versions) {
        synchronized(registrations) {
            Object[] newReg = new Object[] { data, versions };

            // Existing member is identified by its URI.
            int index = findRegistration(data.getUri()); 

            // It is an error to update a non existing service.
            if (index == -1) return false;
            ServiceData2 old = (ServiceData2) ((Object[]) registrations.elementAt(index))[0];
            data = new ServiceData2(old.getService(), data.getUri(), data.getServiceState(), data.getVendorId(),
                    data.getMetadataEncoding(), data.getMetadata());
            newReg[0] = data;
            registrations.setElementAt(newReg, index);            
        }
        notifySessions(data, versions, true);
        return true;
    }       

    // The registration of the provider uri, {ServiceData2, versions}, or null if there is none.
    public Object[] getRegistration(String uri) {
        synchronized(registrations) {
            int index = findRegistration(uri);
            return index == -1 ? null : (Object[])registrations.elementAt(index);
        }
    }

    // Deregister existing service.
    public boolean deregister(String service, String uri) {
        Object[] registered = null;
        synchronized(registrations) {
            int index = findRegistration(service, uri);
            if (index == -1) return false;

            // Copy is needed to obtain registered data/versions later.
            // Remove from 'registrations' must occur in synch block.
            registered = (Object[])registrations.elementAt(index);
            registrations.removeElementAt(index);
        }

        // Notification outside the synch block.
        notifySessions((ServiceData2)registered[0], (String)registered[1], false);
        return true;
    }


    // This method finds and returns the index of the first registration
    // whose service name (case insensitive) and URI match the specified
    // parameters. If there are no matches, it returns -1
    //
    // Note: not identical to findservices()
    private int findRegistration(String name, String uri) {
        Object[] registered = null;
        ServiceData2 data = null;
        for (int i = 0; i < registrations.size(); i++) {
            registered = (Object[])registrations.elementAt(i);
            data = (ServiceData2)registered[0];
            if (data.getService().equalsIgnoreCase(name)) {
                if (data.getUri().equals(uri)) return i;
            }
        }

        return -1;
    }


    // This method finds and returns the index of the first registration
    // with its provider (URI) matching specified parameter. If there are
    // no matches, it returns -1.
    private int findRegistration(String uri) {
        Object[] registered = null;
        for (int i = 0; i < registrations.size(); i++) {
            registered = (Object[])registrations.elementAt(i);
            if (((ServiceData2)registered[0]).getUri().equals(uri)) return i;
        }
        return -1;
    }
}
