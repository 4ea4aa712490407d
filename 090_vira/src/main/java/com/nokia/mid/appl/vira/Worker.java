/*
 * A named Thread. ThreadPool creates its workers as anonymous subclasses that override run.
 */
package com.nokia.mid.appl.vira;

class Worker
  extends Thread
{
  Worker(String name)
  {
    super(name);
  }
}
