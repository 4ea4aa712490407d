/*
 * Runs Tasks on a fixed set of worker threads that all take from one TaskQueue. The singleton is
 * created on the first execute with 5 workers unless init ran earlier. shutdown clears running and
 * notifies the shared lock so waiting workers leave take and their loops end. It also drops the
 * instance, so a later execute builds a new pool.
 */
package com.nokia.mid.appl.vira;

public class ThreadPool
{
  private final Worker[] workers;
  private final TaskQueue queue;
  private static boolean running;
  private static ThreadPool instance;
  /**
   * Shared with TaskQueue through getLock. It guards running and serves as the monitor that
   * workers wait on.
   */
  private static final int[] lock = new int[0];
  
  private ThreadPool(int size)
  {
    this.queue = new TaskQueue(size, 2);
    synchronized (lock)
    {
      running = true;
    }
    this.workers = new Worker[size];
    for (int i = 0; i < this.workers.length; i++)
    {
      this.workers[i] = new Worker("ThreadPool-" + i)
      {
        public void run()
        {
          Task task = null;
          while (ThreadPool.isRunning()) {
            try
            {
              task = ThreadPool.this.queue.take();
              if (task != null) {
                task.invoke();
              }
              task = null;
            }
            catch (Exception ignored) {}
          }
        }
      };
      this.workers[i].start();
    }
  }
  
  public static void init(int size)
  {
    // When a pool already exists, size is ignored.
    if (instance == null) {
      instance = new ThreadPool(size);
    }
  }
  
  static boolean isRunning()
  {
    synchronized (lock)
    {
      return running;
    }
  }
  
  public static void shutdown()
  {
    synchronized (lock)
    {
      running = false;
      lock.notifyAll();
    }
    instance = null;
  }
  
  public static void execute(Runnable runnable, String name)
  {
    if (instance == null) {
      init(5);
    }
    instance.submit(runnable, name);
  }
  
  private void submit(final Runnable runnable, final String name)
  {
    this.queue.push(new Task()
    {
      private String taskName = name;
      private Runnable task = runnable;
      // Records when the task was submitted. invoke resets it when the task starts.
      private long time = System.currentTimeMillis();
      
      protected void invoke()
      {
        long waited = System.currentTimeMillis() - this.time;
        this.time = System.currentTimeMillis();
        this.task.run();
      }
    });
  }
  
  static int[] getLock()
  {
    return lock;
  }
}
