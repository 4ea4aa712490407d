package com.nokia.mid.appl.search.util;

/**
 * Container class which hold the country info in an easy to access way
 */
public class CountryContainer {
  public String countryName;
  
  public String countryISOCode;
  
  public String countryCode;

  public String countryMCC;
  
  
  /**
   * The constructor collects the data available to
   * this container.
   */
  public CountryContainer(String mcc, String name, String code, String isoCode){
    // Arguments arrive as MCC, name, code, ISO code, which is not the field order.
    this.countryMCC = mcc;
    this.countryName = name;
    this.countryCode = code;
    this.countryISOCode = isoCode;
  }
}
