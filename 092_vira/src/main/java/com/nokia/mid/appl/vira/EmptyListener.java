/*
 * ValueListener whose four callbacks do nothing. The string and int callbacks are final, but a
 * subclass can override the boolean and index ones.
 */
package com.nokia.mid.appl.vira;

public class EmptyListener
  implements ValueListener
{
  public final void onString(String newValue)
  {
  }

  public final void onIntValue(int newValue)
  {
  }

  public void onBoolean(boolean newValue)
  {
  }

  public void onIndexChanged(int newValue)
  {
  }
}
