/*
 * A unit of work that TaskQueue holds and ThreadPool workers run by calling invoke.
 */
package com.nokia.mid.appl.vira;

abstract class Task
{
  protected abstract void invoke();
}
