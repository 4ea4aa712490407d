/*
 * Prints tagged debug lines to standard output, each instance prefixing messages with its own tag,
 * while the static flag switches output for every instance at once.
 */
package com.nokia.mid.appl.search.util;

public class Debug {
  public static boolean enabled = true;
  
  private final String tag;
  
  public Debug(String tag) {
    this.tag = tag;
  }
  
  public void println(String message) {
    if (enabled) {
      System.out.println(tag + ": " + message);
    }
  }  
  
  public void printStackTrace(Throwable t) {
    if (enabled) {
      System.out.println(tag + ": ");
      t.printStackTrace();
    }
  }
}
