package com.nokia.mid.appl.sensor.xml;

public final class XmlParseException extends Exception
{
  private int line = 0;
  private int column = 0;

  public XmlParseException(
      final String fullXML,
      final int line,
      final int column)
  {
    // The collection handler passes -1 for both, so its messages end "@line -1, column -1".
    this(fullXML, (byte) 0, line, column);
  }

  public XmlParseException(
      final String fullXML,
      final byte code,
      final int line,
      final int column)
  {
    super(fullXML);
    this.column = column;
    this.line = line;
  }

  public final String toString()
  {
    return super.getMessage() + "@line " + line + ", column " + column;
  }
}
