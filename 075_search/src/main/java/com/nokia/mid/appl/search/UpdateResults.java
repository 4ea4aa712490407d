/*
 * Callback interface with three notifications: a result updated, a new result, and done.
 */
package com.nokia.mid.appl.search;

import com.nokia.mid.appl.search.plugins.Result;

public interface UpdateResults {
  public void updateResult(Result result);
  public void newResult(Result result);
  public void done();
}
