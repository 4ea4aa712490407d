package com.nokia.mid.appl.search.util;

import com.nokia.mid.appl.search.cm.Phone;
import com.nokia.mid.appl.search.cm.Settings;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class handles the country data and contains 
 * most of the country specific business rules.
 * 
 */
public class CountryHandler{
  
  static CountryHandler instance = null;
  
  private Vector countryContainers;
  
  
  /**
   * This method is to use the singleton pattern
   */
  public static CountryHandler getInstance(){
    if (instance ==null){
      instance = new CountryHandler();
    }
    return instance;
  }
  
  /**
   * Constructor
   */
  private CountryHandler(){
    // The list is loaded and ordered once per handler, and every later call shares it.
    countryContainers = loadCountryContainers();
    countryContainers = orderCountriesForLocale(countryContainers);
  }
  
  /**
   * Method to save the country to the user settings model
   */
  public void saveCountry(String country){
    Settings.saveUserSelectedCountry(country);
  }
  
  /**
   * Get the country name when MCC is given
   */
  public String getCountryName(String mcc){
    
    // Each lookup scans linearly and the first match wins. It returns null when the country data
    // could not be loaded or nothing matches.
    if(countryContainers == null){
      return null;
    }
    
    String result = null;
    CountryContainer container = null;
    Enumeration collector = countryContainers.elements();
    while (collector.hasMoreElements()){
      container = (CountryContainer) collector.nextElement();
      // A null mcc matches no entry, so the result is null.
      if(container.countryMCC.equals(mcc)){
        result = container.countryName;
        break;
      }
    }
    return result;
  }
  
  
  /**
   * Get the country MCC when countryName is given
   */
  public String getCountryMCC(String countryName){
    
    if(countryContainers == null){
      return null;
    }
    
    String result = null;
    CountryContainer container = null;
    Enumeration collector = countryContainers.elements();
    while (collector.hasMoreElements()){
      container = (CountryContainer)collector.nextElement();
      if(container.countryName.equals(countryName)){
        result = container.countryMCC;
        break;
      }
    }
    return result;
  }
  
  
  /**
   * Get the country code when mcc is given
   */
 
  public String getCountryCode(String mcc){
    
    if(countryContainers == null){
      return null;
    }
    
    String result = null;
    CountryContainer container = null;
    Enumeration collector = countryContainers.elements();
    while(collector.hasMoreElements()){
      container = (CountryContainer) collector.nextElement();
      if(container.countryMCC.equals(mcc)){
        result = container.countryCode;
        break;
      }
    }
    return result;
  }
  
  /**
   * Get the ISO Code when mcc is given
   */
  
  public String getCountryISOCode(String mcc){
    if(countryContainers == null){
      return null;
    }
    String result = null;
    CountryContainer container = null;
    Enumeration collector = countryContainers.elements();
    while(collector.hasMoreElements()){
      container = (CountryContainer) collector.nextElement();
      if(container.countryMCC.equals(mcc)){
        result = container.countryISOCode;
        break;
      }
    }
    return result;
  }
  
  
  /**
   * Return the country codes vector
   */
  public Vector getSortedCountryContainers(){
    // Callers get the handler's own Vector, which is null when no country file was found.
    return countryContainers;
  }
  
  
  /**
   * This method loads the available country containers
   */
  private Vector loadCountryContainers(){
    // The language-specific file, suffixed with Phone.language(), is tried first, then
    // "/countryCodes.xx".
    String code = new StringBuffer().append("/countryCodes.").append(Phone.language()).toString();
    
    InputStream inputStream = null;
    try{
      inputStream = getClass().getResourceAsStream(code);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    if(inputStream == null){
      inputStream = getClass().getResourceAsStream("/countryCodes.xx");
      if(inputStream == null){
        return null;
      }
    }
    
    DataInputStream dis = null;
    String line = null;
    Vector countryContainers = new Vector(300);
    String countryMCC;
    String countryName;
    String countryCode;
    String countryISOCode;
    
    try{
      dis = new DataInputStream(inputStream);
      
      // each entry has fixed columns: MCC, country code, ISO code, name
      while (dis.available() > 0) {
        line = dis.readUTF();
        // Columns are 0-2 MCC, 4-5 country code, 7-9 ISO code and 11 onward name, e.g. "262 49 DEU
        // Germany".
        countryMCC = line.substring(0,3).trim();
        countryCode = line.substring(4,6).trim();
        countryISOCode = line.substring(7,10).trim();
        countryName = line.substring(11).trim();
        countryContainers.addElement(
            new CountryContainer(countryMCC, countryName, countryCode, countryISOCode));
      }
    } catch(IOException e){
      // A read failure keeps the entries parsed so far.
      e.printStackTrace();
    } finally {
      try {
        if (dis != null){
          dis.close();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    return countryContainers;
  }
  
  /**
   * This method orders the loaded country containers
   * based on locale
   */
  private Vector orderCountriesForLocale(Vector loadedCountries){
    InputStream inputStream = null;
    try{
      inputStream = getClass().getResourceAsStream("/countryOrder");
    }
    catch(Exception e){
      e.printStackTrace();
    }
    
    DataInputStream dis = null;
    
    // Create a StringBuffer which acts as a temp buffer and read data to it
    StringBuffer sb = new StringBuffer();
    try{
      dis = new DataInputStream(inputStream);
      byte[] b = new byte[128];
      int read = -1;
      while ((read = dis.read(b)) != -1){
        sb.append(new String(b, 0, read));
      }
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      try{
        dis.close();
      }
      catch(Exception e){
        e.printStackTrace();
      }
      
    }
    
    String order = sb.toString();
    String lang = System.getProperty("microedition.locale");
    
    // Variables to loop over the contents of the file
    int index0 = 0;
    int index1 = 0;
    String line = null;
    // Lines are split on CRLF, and text after the last CRLF is never examined. The first line
    // starting with the device locale decides the order.
    Vector orderedCountries = null;
    
    // loop over the lines read
    while ((index1 = order.indexOf("\r\n", index0) ) > 0){
      line = order.substring(index0, index1).trim();
      // Check if the line is the one we are looking for
      
      if (line.startsWith(lang)){
        // Only countries listed on the matching line are kept; unlisted ones are dropped from the
        // result.
        orderedCountries = new Vector(loadedCountries.size());
        
        if (line.endsWith(";")){
          line = line.substring(0, line.length() -1);
        }
        // the first piece is the locale, the rest are 1-based country indexes
        String[] models = TextWrapUtil.getPieces(line, ';');
        int currentModelInt;
        for (int i = 1; i < models.length; i++){
          try{
            // resolve and check if we have such a country in the vector
            currentModelInt = Integer.parseInt(models[i]) -1;
            // Indexes past the end are skipped. An index of 0 or below throws and is skipped
            // through the catch.
            if (currentModelInt < loadedCountries.size()){
              orderedCountries.addElement(loadedCountries.elementAt(currentModelInt));
            }
          }
          catch(Exception e){
            e.printStackTrace();
          }
        }
        
        return orderedCountries;
      }
      
      index0 = index1 + "\r\n".length();
      line = null;
    }
    // With no matching line, or an unreadable order file, the loaded order is returned unchanged.
    return loadedCountries;
  }
  
}
