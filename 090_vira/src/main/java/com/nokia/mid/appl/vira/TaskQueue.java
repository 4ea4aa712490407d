/*
 * An ObjectQueue for Tasks that shares ThreadPool's static lock. A push wakes one waiting worker,
 * and shutdown's notifyAll wakes all of them.
 */
package com.nokia.mid.appl.vira;

class TaskQueue
  extends ObjectQueue
{
  TaskQueue(int initialSize, int growBy)
  {
    super(initialSize, growBy);
  }
  
  public void push(Task task)
  {
    synchronized (ThreadPool.getLock())
    {
      super.push(task);
      ThreadPool.getLock().notify();
    }
  }
  
  public Task take()
  {
    synchronized (ThreadPool.getLock())
    {
      try
      {
        // Block until a task arrives or the pool is shut down
        while ((isEmpty()) && (ThreadPool.isRunning())) {
          ThreadPool.getLock().wait();
        }
        // After shutdown the wait ends and pop's result is returned even if the queue is empty.
        // Workers therefore check for null, which is also returned on interrupt.
        return (Task)super.pop();
      }
      catch (InterruptedException interrupted)
      {
        return null;
      }
    }
  }
}
