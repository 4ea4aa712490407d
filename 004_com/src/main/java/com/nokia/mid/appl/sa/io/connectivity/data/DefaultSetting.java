/*
 * Builds one fixed sample Settings object in the constructor and hands it out through getSetting.
 * The constructor first creates every component object into fields, then initializeSettings fills
 * them through nested initialize methods and wraps each in a one-element array. The result is an
 * Application with one Resource, a Napdef with one NapAuthInfo and one WLan (which holds one
 * Wepkey), and a PxLogical with one PxAuthInfo, Port and PxPhysical. All values are literal
 * constants, so every instance carries identical data.
 */
package com.nokia.mid.appl.sa.io.connectivity.data;

import com.nokia.mid.appl.sa.tool.Log;

/**
 * DefaultSetting Class 
 */
public class DefaultSetting 
{
    /**
     * Each field is one component object, created in the constructor and filled in place by the
     * initialize methods.
     */
    Settings setting;
    Application app1;
    Napdef napdef;
    NapAuthInfo napauthinfo;
    Resource res1;
    WLan wlan;
    Wepkey wepkey;
    PxLogical pxlogical;
    Port port;
    PxAuthInfo pxauthinfo;
    PxPhysical pxphysical;
 
    /**
     * Constructor
     */
    public DefaultSetting() 
    {
        Log.note("Inside DefaultSetting constructor");
        setting = new Settings();
        app1 = new Application();
        res1 = new Resource();
        wlan = new WLan();
        wepkey = new Wepkey();
        napauthinfo = new NapAuthInfo();
        napdef = new Napdef();
        pxphysical = new PxPhysical();
        port = new Port();
        pxauthinfo = new PxAuthInfo();
        pxlogical = new PxLogical();
        
        // Must run after all the fields above are created. The initialize methods only call
        // setters on the field objects and never create them, so calling this earlier would call
        // setters on null and throw NullPointerException.
        initializeSettings();
    }

    /**
     * Initialize Settings
     */
    private void initializeSettings() 
    {
        // Applications, NAP definitions and logical proxies each go in as a single-entry array; a
        // second entry would need a larger array here.
        Application applications[] = new Application[1];        
        initializeApplication(app1);
        applications[0] = app1;
        setting.setApplications(applications);
        Log.note("=========");
        Log.note("setting.setApplications");
        Napdef napDef [] = new Napdef[1];   // It is possible to have more than one
        initializeNapDef(napdef);
        napDef[0] = napdef;
        setting.setNapdef(napDef);
        Log.note("=========");
        Log.note("setting.setNapdef");
        PxLogical pxlogicalDef [] = new PxLogical[1]; // It is possible to have more than one
        initializePxLogical(pxlogical);
        pxlogicalDef[0] = pxlogical;
        setting.setPxLogical(pxlogicalDef);
        Log.note("=========");
        Log.note("setting.setPxLogical");
    }

    /**
     * Initializes the Application
     */
    private void initializeApplication(Application app1) 
    {
        app1.setConnectionId("1.2");
        app1.setAppid("w2");
        app1.setName("Operator MMS Setting");
        app1.setAddress("http://mms.operator.com/MMS");
        // The sample keeps some strings equal across objects. This NAP id equals the Napdef's NAP
        // id and the PxPhysical's target id, and the proxy name below equals the PxLogical's proxy
        // id.
        app1.setNapId("NAP2");
        app1.setToProxy("Operator MMS proxy");
        // res1 is the field here, so this fills the same Resource object created in the
        // constructor before it is wrapped.
        initializeResource(res1);
        Resource resources[] = new Resource[1];
        resources[0] = res1;
        app1.setResources(resources);
    }

    /**
     * Initialize Resource
     * @param res1
     */
    private void initializeResource(Resource res1) 
    {
        res1.setStartPage(true);
        res1.setAauthName("username");
        res1.setAauthSecret("password");
        res1.setName("Some company homepage");
        res1.setUri("http://www.somecompany.com");
    }

    /**
     * Initialize NapDef
     */
    private void initializeNapDef(Napdef napdef) 
    {
        napdef.setConnectionId("2.1");
        napdef.setNapId("NAP2");
        napdef.setBearer("GSM-GPRS");
        napdef.setName("Operator WAP GPRS");
        napdef.setNapaddress("internet.operator.net");
        napdef.setNapAddrType("APN");
        napdef.setInternet(true);
        napdef.setCallType("ANALOG-MODEM");
        napdef.setLinkSpeed("9600");
        napdef.setLocalAddress("203.0.113.2");
        napdef.setdnsAddress("203.0.113.232");
        // Fills the napauthinfo and wlan fields first, then wraps each in a one-element array for
        // this Napdef.
        initializeNapAuthInfo(napauthinfo);
        NapAuthInfo napauthinfos[] = new NapAuthInfo[1];
        napauthinfos[0] = napauthinfo;
        napdef.setnapAuthInfos(napauthinfos);
        intializeWLan(wlan);
        WLan wlans[] = new WLan[1];
        wlans[0] = wlan;
        napdef.setWLans(wlans);
    }

    /**
     * Initializes Napauthinfo
     * @param napauthinfo
     */
    private void initializeNapAuthInfo(NapAuthInfo napauthinfo) 
    {
        napauthinfo.setAuthName("Zimba");
        napauthinfo.setAuthSecret("Scar");
        napauthinfo.setAuthType("PAP");
    }

    /**
     * Initializes WiFi settings 
     * @param wlan
     */
    private void intializeWLan(WLan wlan) 
    {
        wlan.setSsid("My WLAN");
        wlan.setUsedssid("My used WLAN");
        wlan.setNetmode("INFRA");
        wlan.setSecmode("WEP");
        wlan.setWpapsk_ascii("My passphrase");
        wlan.setWpapsk_hex("04EA3B");
        wlan.setWepSecurityKey((byte)0x00);
        wlan.setWepAuthMode("OPEN");        
        // The WLan gets one Wepkey: the wepkey field, filled just before it is wrapped.
        intializeWepkey(wepkey);
        Wepkey wepkeys[] = new Wepkey[1];
        wepkeys[0] = wepkey;
        wlan.setWepkeys(wepkeys);
        wlan.setHandoverAllowed(true);
    }

    /**
     * Initializes Wepkey variables
     */
    private void intializeWepkey(Wepkey wepkey) 
    {
        wepkey.setWepKeyIndex((byte)0x00);
        wepkey.setWepKeyData("cHFQ54");  
        wepkey.setWepKeyLength((byte)0x40);
    }

    /**
     * Initializes PxLogical parameters
     * @param pxlogical
     */
    private void initializePxLogical(PxLogical pxlogical) 
    {
        pxlogical.setConnectionId("1.1");
        pxlogical.setProxyId("Operator MMS proxy");
        pxlogical.setName("Operator proxy");
        pxlogical.setStartPage(true);
        PxAuthInfo pxauthinfos[] = new PxAuthInfo[1];
        intializePxAuthInfo(pxauthinfo);        
        pxauthinfos[0] = pxauthinfo;
        pxlogical.setPxAuthInfos(pxauthinfos);
        Port ports[] = new Port[1];
        intializePort(port);
        ports[0] = port;
        pxlogical.setPorts(ports);
        PxPhysical pxphysicals[] = new PxPhysical[1];
        intializePxPhysical(pxphysical);
        pxphysicals[0] = pxphysical;
        pxlogical.setPxPhysical(pxphysicals);
    }

    /**
     * Initializes PxAuthInfo parameters
     * @param pxauthinfo
     */
    private void intializePxAuthInfo(PxAuthInfo pxauthinfo) 
    {
        pxauthinfo.setPxAuthType("HTTP-BASIC");
        pxauthinfo.setPxAuthId("pxusername");
        pxauthinfo.setPxAuthPw("pxuserpassw");
     }

    /**
     * Initializes PxPhysical parameters
     * @param pxphysical
     */
    private void intializePxPhysical(PxPhysical pxphysical) 
    {
        pxphysical.setProxyId("My proxy");
        pxphysical.setPxAddr("172.28.23.131");
        pxphysical.setPxAddrType("IPV4");
        // Target NAP ids are a plain String array; here it has one entry, equal to the Napdef's
        // NAP id.
        String[] toNapIds = new String[1];
        toNapIds[0] = "NAP2";
        pxphysical.setToNapIds(toNapIds);
    }

    /**
     * Initializes Port parameters
     * @param port
     */
    private void intializePort(Port port) 
    {
        port.setPortNumber(1234);
        port.setService("CL-WSP");
    }

    /**
     * Gets Setting parameters
     * @return
     */
    public Settings getSetting() 
    {
        // Returns the one instance built in the constructor, so changes a caller makes persist for
        // later calls.
        return this.setting;
    }
}
