/*
 * Carries out C2A URLs as calls on the Controller: dialling, adding a contact, opening a URL or
 * file, saving a download into the photos directory, or starting a follow-up search. doAction
 * checks the URL with C2AValidator. It then runs the action named by the action id, or, when there
 * is none, maps each parameter key to its action and runs each distinct action once. runAction
 * dispatches on the id, and each helper re-parses the full URL with C2AParser.getParameters to
 * read its own values. The download helper blocks the calling thread during the transfer and while
 * its error alerts are shown.
 */
package com.nokia.mid.appl.search.c2a;

import com.nokia.mid.appl.search.Controller;
import com.nokia.mid.appl.search.SearchMIDlet;
import com.nokia.mid.appl.search.util.FileHandler;
import com.nokia.mid.appl.search.util.MSPIMContact;
import com.nokia.mid.appl.search.util.TextWrapUtil;
import com.nokia.mid.appl.search.util.UiTexts;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

public class C2AHandler {

  // Singleton implementation
  private static C2AHandler instance = null;
  private C2AHandler() {
  }

  // Returns singleton instance of C2AHandler
  public static C2AHandler getInstance() {
    // Created lazily on the first call; the instance holds no state and every helper is static.
    if (instance == null) {
      instance = new C2AHandler();
    }
    return instance;
  }

  /**
   * Returns false for a null URL, a URL rejected by C2AValidator, or a URL with no action id and
   * no parseable parameters. Otherwise it returns true once the actions have been run, whatever
   * runAction reported.
   */
  public boolean doAction(String url, Controller controller) {
    if(url == null){
      return false;
    }

    if(!C2AValidator.validateC2AUrl(url)){
      return false;
    }

    // Get possible C2A action identifier
    // C2A action idenfidier can be null because there is no requirement to have one C2A parameter in a single C2A URL
    String actionId = C2AParser.getActionId(url);
    if(actionId == null){
      // Get possible C2A action parameters
      Hashtable hTable = C2AParser.getParameters(url);
      if(hTable == null){
        return false;
      }

      Enumeration enumeration = hTable.keys();
      if(enumeration == null){
        return false;
      }

      // Loop each parameter of uri and execute belonging action
      Vector actionStack = new Vector(3);
      while (enumeration.hasMoreElements()) {
        boolean alreadyExectuted = false;
        String key = enumeration.nextElement().toString();
        String param = C2AConstants.getActionForParameter(key);

        for(int i=0; i < actionStack.size(); i++){
          String action = actionStack.elementAt(i).toString();
          if(param.equals(action)) {
            alreadyExectuted = true;
          }
        }
        if(!alreadyExectuted){
          runAction(param, url, controller);
          actionStack.addElement(param);
        }
      }
      return true;
    }
   runAction(actionId, url, controller);
   return true;
   }

  /**
   * Maps an action id to its helper. ACTION_NAVIGATE_TO, ACTION_SAVE_AS_BOOKMARK,
   * ACTION_SHOW_ON_MAP and ids with no branch, such as the page-link actions, run nothing and
   * leave success true.
   */
  private boolean runAction(String actionId, String url, Controller controller) {
    boolean success = true;

    if(actionId.equals(C2AConstants.ACTION_ADD_TO_CONTACTS)){
      success = addContact(url, controller);
    }

    else if(actionId.equals(C2AConstants.ACTION_BROWSE)){
      success = openUrl(url, controller);

    }

  else if(actionId.equals(C2AConstants.ACTION_DIAL)){
      success = dialNumber(url, controller);
    }
  else if(actionId.equals(C2AConstants.ACTION_FOLLOW_UP_QUERY)){
      success = followUp(url, controller);
    }

  else if(actionId.equals(C2AConstants.ACTION_NAVIGATE_TO)){
      // Not supported
    }

  else if(actionId.equals(C2AConstants.ACTION_OPEN_IN_GALLERY)){
      success = openFile(url, controller);
    }

 else if(actionId.equals(C2AConstants.ACTION_SAVE_AS_BOOKMARK)){
      // Not supported
    }

  else if(actionId.equals(C2AConstants.ACTION_SAVE_TO_GALLERY)){
      success = downloadFile(url, controller);
    }

  else if(actionId.equals(C2AConstants.ACTION_SHOW_ON_MAP)){
      // Not supported
    }



   return success;
}


  /**
   * Copies each recognised contact parameter into a new MSPIMContact and passes it to
   * controller.addToContacts; keys of other actions in the same URL are skipped. Returns true even
   * if no field was set.
   */
  private static boolean addContact(String url, Controller controller){
    MSPIMContact contact = new MSPIMContact();
    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }

    Enumeration enumeration = params.keys();
    if(enumeration == null){
      return false;
    }
    while(enumeration.hasMoreElements()){
      String paramKey = enumeration.nextElement().toString();
      String value = params.get(paramKey).toString();

      // General, home and work numbers all go through setTel; the mobile number has its own
      // setter.
      if(C2AConstants.PARAM_PHONE_GENERAL.equals(paramKey)){
        contact.setTel(value);
      }
      if(C2AConstants.PARAM_PHONE_HOME.equals(paramKey)){
          contact.setTel(value);
      }
      if(C2AConstants.PARAM_PHONE_WORK.equals(paramKey)){
          contact.setTel(value);
      }
      if(C2AConstants.PARAM_PHONE_MOBILE.equals(paramKey)){
         contact.setMobilePhone(value);
      }
      if(C2AConstants.PARAM_FAX.equals(paramKey)){
          contact.setFax(value);
      }
      if(C2AConstants.PARAM_PAGER.equals(paramKey)){
      }
      if(C2AConstants.PARAM_LAST_NAME.equals(paramKey)){
         contact.setLastName(value);
      }
      if(C2AConstants.PARAM_FIRST_NAME.equals(paramKey)){
         contact.setFirstName(value);
      }
      if(C2AConstants.PARAM_EMAIL_ADDRESS.equals(paramKey)){
          contact.setEmail(value);
      }
      if(C2AConstants.PARAM_STREET_ADDRESS.equals(paramKey)){
          contact.setAddressStreet(value);
      }
      if(C2AConstants.PARAM_CITY.equals(paramKey)){
         contact.setAddressLocality(value);
      }
      if(C2AConstants.PARAM_SECOND_NAME.equals(paramKey)){
      }
      if(C2AConstants.PARAM_POSTAL.equals(paramKey)){
          contact.setAddressPostalCode(value);
      }
      if(C2AConstants.PARAM_ADD_TO_CONTACTS_URL.equals(paramKey)){
         contact.setHomepage(value);
      }
      if(C2AConstants.PARAM_JOB_TITLE.equals(paramKey)){
          contact.setTitle(value);
      }
      if(C2AConstants.PARAM_COMAPANY_NAME.equals(paramKey)){
         contact.setCompanyName(value);
      }
      if(C2AConstants.PARAM_NOTE.equals(paramKey)){
      }
      if(C2AConstants.PARAM_PO_BOX.equals(paramKey)){
          contact.setAddressPOBOX(value);
      }
      if(C2AConstants.PARAM_EXTENDED_ADDRESS.equals(paramKey)){
      }
      if(C2AConstants.PARAM_STATE.equals(paramKey)){
          contact.setAddressRegion(value);
      }
      if(C2AConstants.PARAM_COUNTRY.equals(paramKey)){
          contact.setAddressCountry(value);
      }
      if(C2AConstants.PARAM_PHONE_VIDEO_NUMBER.equals(paramKey)){
      }
    }
    controller.addToContacts(contact);

    return true;
  }

  private static boolean openUrl(String url, Controller controller){
    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }
    // For this key the parser returns everything after "&257=" to the end of the URL, so the
    // target may contain its own '&' and '=' characters.
    Object openUrl = params.get(C2AConstants.PARAM_URL);
    if(openUrl == null){
      return false;
    }
    String urlAddress = openUrl.toString();
    // Invoke the browser through CHAPI if available, otherwise open in browser
    String ver=null;
    // The CHAPI handoff is tried only when this property is set and the controller is the
    // SearchMIDlet, whose "BrowserID" app property names the browser handler.
    ver = System.getProperty("microedition.chapi.version");
    if(ver != null && controller instanceof SearchMIDlet) {
      try {
        String browserId = ((SearchMIDlet)controller).getAppProperty("BrowserID");
        if(browserId != null) {
          Invocation invocation = new Invocation();
          invocation.setID(browserId);
          invocation.setURL(urlAddress);
          boolean result;
          String midlet = controller.getClass().getName();
          // Registry.invoke returns true when this MIDlet must exit before the handler can run,
          // hence saveStateAndExit. The URL counts as opened either way.
          result = Registry.getRegistry(midlet).invoke(invocation);
          if(result) {
            controller.saveStateAndExit();
          }
          return true;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Reached without CHAPI, without a BrowserID, or after the handoff threw.
    controller.openInBrowser(urlAddress);
    return true;
  }


  private static boolean openFile(String url, Controller controller){

    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }
    Object openFileUrl = params.get(C2AConstants.PARAM_FILE_URL);
    if(openFileUrl == null){
      return false;
    }
    controller.openInBrowser(openFileUrl.toString());

    return true;
  }


  /**
   * Streams PARAM_FILE_URL over HTTP into the fileconn.dir.photos directory, keeping the name
   * after the last '/'. It returns false after showing an alert when space is short or any step
   * throws, and those alerts block this thread until they close.
   */
  private static boolean downloadFile(String url, Controller controller){

    FileHandler fileHandler = new FileHandler();
    fileHandler.setInProgress(true);

    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }
    Object downloadURL = params.get(C2AConstants.PARAM_FILE_URL);
    if(downloadURL == null){
      return false;
    }

    FileConnection fconn = null;
    HttpConnection hconn = null;
    DataOutputStream dos = null;
    InputStream is = null;
    boolean fileWritten = false;
    String downloadUrl = downloadURL.toString();
    try {
      // A URL ending in '/' yields an empty name, which isPlainFileName rejects. The thrown
      // exception is caught below and reported as a save failure.
      String downloadFileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
      if(!isPlainFileName(downloadFileName)) {
        throw new IllegalArgumentException(downloadFileName);
      }
      // A non-HTTP URL makes this cast throw, which is also reported as a save failure. getLength
      // gives -1 when no length is sent.
      hconn = (HttpConnection)Connector.open(downloadUrl);
      long fileSize = hconn.getLength();


      String photosDir = System.getProperty("fileconn.dir.photos");
      // Relies on the property value ending in a separator, since the name is appended directly.
      String fileToDownload = photosDir +  downloadFileName;
      fconn = (FileConnection)Connector.open(fileToDownload);
      // Both sizes may be -1 when unknown; the low-space check below fires only when both are
      // known and free space is smaller.
      long freeDiskSpaceLeft = fconn.availableSize();

      // If free space left is less than file we are trying to download print some info
      if((freeDiskSpaceLeft != -1) && (fileSize != -1) && (freeDiskSpaceLeft < fileSize)) {
        // Show "Not enough memory" info banner to user
        Alert alert = new Alert(null, UiTexts.getInstance().getLocalized(144, null), null, AlertType.ERROR);
        alert.setTimeout(2000);
        controller.showAlert(alert, null, false);
        // Sleep as long as info notification is shown
        try {
          // Polls every 20 ms until the alert appears and then until it closes, so the method
          // returns only after it has been shown. The finally block still closes the connections.
          while(!alert.isShown()) {
            Thread.sleep(20);
          }
          while(alert.isShown()) {
            Thread.sleep(20);
          }
        }
        catch(Exception e) {
          e.printStackTrace();
        }
        return false;
      }

      // Get input stream to download file
      is = hconn.openDataInputStream();
      // Set before the file is created or truncated, so any later exception deletes the target
      // file, whether it holds partial data or is an existing file just emptied.
      fileWritten = true;
      if(!fconn.exists()) {
        fconn.create();
      } else {
        fconn.truncate(0);
      }

      dos = fconn.openDataOutputStream();
      byte[] tempbuf = new byte[1024];
      int count;
      long savedbytes = 0;
      Alert waitNotification = null;
      String notificationTexts = null;
      Gauge gauge = null;
      // If file size is known then show progress bar
      if(fileSize > 0 && controller instanceof MIDlet) {
        // The progress bar is attached only when the length is known and the current screen is an
        // Alert, which is taken as the wait notification. Its text is saved so each update appends
        // the percentage to the original text.
        Displayable dis = Display.getDisplay((MIDlet)controller).getCurrent();
        if(dis instanceof Alert) {
          gauge = new Gauge(null, false, 100, 0);
          waitNotification = (Alert)dis;
          waitNotification.setIndicator(gauge);
          notificationTexts = waitNotification.getString();
        }
      }
      while ( (count = is.read(tempbuf)) != -1) {
        dos.write(tempbuf, 0, count);
        dos.flush();
        if(gauge != null) {
          savedbytes += count;
          // Long arithmetic keeps savedbytes*100 from overflowing; for example, 1536 of 4096 bytes
          // gives 153600 / 4096 = 37 after integer division.
          int progress = (int)((savedbytes * 100) / fileSize);
          gauge.setValue(progress);
          waitNotification.setString(notificationTexts + "\n" + progress + "%");
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      // fileWritten is still false for failures before the stream opens, such as a rejected name
      // or an unreachable server, so an existing file is then left alone.
      if(fconn != null && fileWritten) {
        if(fconn.exists()) {
          try {
            fconn.delete();
          } catch (Exception fileex) {
            fileex.printStackTrace();
          }
        }
      }
      // Show "Can't save..." info banner to user
      Alert alert = new Alert(null, UiTexts.getInstance().getLocalized(24, null), null, AlertType.ERROR);
      alert.setTimeout(2000);
      controller.showAlert(alert, null, false);
      // Sleep as long as info notification is shown
      try {
        while(!alert.isShown()) {
          Thread.sleep(20);
        }
        while(alert.isShown()) {
          Thread.sleep(20);
        }
      }
      catch(Exception ex) {
        ex.printStackTrace();
      }
      return false;
    }
    finally {
      try {
        // Also runs on the early low-space return.
        if(dos != null) dos.close();
        if(is != null) is.close();
        if(hconn != null) hconn.close();
        if(fconn != null) fconn.close();
      } catch (Exception e1) {
        e1.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Decodes %XX escapes before checking, so encoded forms such as "%2E%2E" or "a%2Fb" are rejected
   * like ".." and "a/b". A '%' not followed by two hex digits is kept as a literal character.
   */
  private static boolean isPlainFileName(String name) {
    StringBuffer decoded = new StringBuffer();
    for(int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      // Needs two characters after the '%'; in "a%2" the '%' stays literal.
      if(c == '%' && i + 2 < name.length()) {
        try {
          c = (char)Integer.parseInt(name.substring(i + 1, i + 3), 16);
          i += 2;
        } catch (NumberFormatException e) {
          c = '%';
        }
      }
      decoded.append(c);
    }
    String plain = decoded.toString();
    return plain.length() > 0 && !plain.equals(".") && !plain.equals("..")
        && plain.indexOf('/') == -1 && plain.indexOf('\\') == -1;
  }

  /**
   * Removes dashes and spaces before dialling, so "555-12 34" reaches controller.call as
   * "5551234".
   */
  private static boolean dialNumber(String url, Controller controller) {

    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }
    Object dialNumberUrl = params.get(C2AConstants.PARAM_PHONENUMBER);
    if(dialNumberUrl == null){
      return false;
    }

    String telNumber = dialNumberUrl.toString();
    if(telNumber == null) {
      return false;
    }
    // Remove dashes
    telNumber = TextWrapUtil.removeText(telNumber, "-", true);

    // Remove spaces
    telNumber = TextWrapUtil.removeChar(telNumber, ' ');
    controller.call(telNumber);
    return true;
  }

  /**
   * Like PARAM_URL, the follow-up value is everything after "&3150=" to the end of the URL. The
   * active plugin's result parser turns it into the query passed to controller.followUpSearch.
   */
  private static boolean followUp(String url, Controller controller) {

    Hashtable params = C2AParser.getParameters(url);
    if(params == null){
      return false;
    }
    Object uri = params.get(C2AConstants.PARAM_FOLLOW_UP_URL);
    if(uri == null){
      return false;
    }
    String query = uri.toString();
    controller.followUpSearch(controller.getPlugin().resultParser.makeFollowupQueryStr(query, controller.getPlugin()));

    return true;
  }
}
