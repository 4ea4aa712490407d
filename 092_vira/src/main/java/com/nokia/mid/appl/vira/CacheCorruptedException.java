/*
 * Exception for a damaged cache. Its message joins the cache id, the origin class name, the
 * cause's class and message, and a caller reason, with "\n\r" between them. Both cause and origin
 * are dereferenced, so neither may be null.
 */
package com.nokia.mid.appl.vira;

final class CacheCorruptedException extends Exception
{
  public CacheCorruptedException(int cacheId, Throwable cause, String reason, Class origin)
  {
    super("Cache with id: " + cacheId + " is corrupted " + "\n\r" + new StringBuffer().append("Originated from: ").append(origin.getName()).append("\n\r").toString() + new StringBuffer().append("Reason: ").append(cause.getClass()).append("\n\r").toString() + new StringBuffer().append("original msg: ").append(cause.getMessage()).append("\n\r").toString() + new StringBuffer().append("user message: ").append(reason).toString());
  }
}
