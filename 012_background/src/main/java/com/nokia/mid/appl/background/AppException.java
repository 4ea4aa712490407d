package com.nokia.mid.appl.background;

/**
 * A base class for exceptions, which allows to wrap another exception into
 * a new one.
 */
final class AppException
  extends Exception
{
  // Creates a new empty exception with neither a cause nor a method name.
  public AppException()
  {
    // With neither cause nor method, toString returns an empty string.
    this( null, null );
  }
  
  // Creates a new exception with the given method description.
  public AppException( String method )
  {
    this( null, method );
  }
  
  // Creates a new exception with the given cause, which is
  // `null` if no reason is given.
  public AppException( Exception cause, String method )
  {
    this.cause  = cause;
    this.method = method;
  }

  // Overrides the default to return `toString()`
  public final String getMessage()
  {
    // getMessage and toString give the same text, so logs show the method and cause either way.
    return toString();
  }

  // The reason for the failure.
  private Exception cause;
  
  // The method that failed.
  private String    method;

  // Returns a description of the error.
  public final String toString()
  {
    // Examples: method only gives "m"; cause only gives "java.io.IOException: x"; both give "m
    // (java.io.IOException: x)". A null cause message leaves out ": x".
    StringBuffer b = new StringBuffer();
    if( method != null ) {
      b.append( method );
    }
    if( cause != null ) {
      if( method != null ) {
        b.append( " (" );
      }
      b.append( cause.getClass().getName() );
      String m = cause.getMessage();
      if( m != null ) {
        b.append( ": " );
        b.append( m );
      }
      if( method != null ) {
        b.append( ')' );
      }
    }
    return b.toString();
  }
}
