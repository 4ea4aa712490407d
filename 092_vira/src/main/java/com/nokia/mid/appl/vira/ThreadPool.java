/*
 * Fixed set of worker threads that run queued Runnables, shared through one static instance.
 * execute creates a pool of 5 workers on first use and pushes a Task onto a TaskQueue. Pushes and
 * takes synchronize on the static lock array, and each push notifies one waiting worker. Workers
 * keep taking tasks until shutdown clears the running flag and wakes all of them. The name passed
 * to execute is not used; threads are named by worker index.
 */
package com.nokia.mid.appl.vira;

public final class ThreadPool
{
    /**
     * Wraps a Runnable with the time it was queued; that time is overwritten when the task starts
     * running.
     */
    private static final class Task
    {

        protected final void runTask()
        {
            System.currentTimeMillis();
            startTime = System.currentTimeMillis();
            action.run();
        }

        private Runnable action;
        private long startTime;

        Task(Runnable runnable)
        {
            action = runnable;
            startTime = System.currentTimeMillis();
        }
    }

    private static final class TaskQueue extends ObjectQueue
    {

        TaskQueue(int size)
        {
            super(size, 2);
        }

        /**
         * Pushing and notifying while holding the pool lock keeps a worker from missing the wakeup
         * between its isEmpty check and its wait.
         */
        public final void push(Task task)
        {
            synchronized(ThreadPool.getLock())
            {
                super.push(task);
                ThreadPool.getLock().notify();
            }
        }

        // Blocks until a task is queued or the pool stops running
        public final Task take()
        {
            Task task;
            synchronized(ThreadPool.getLock())
            {
                try
                {
                    // After shutdown the loop stops waiting even when the queue is empty. An
                    // interrupt yields null, which the worker skips.
                    while(isEmpty() && ThreadPool.isRunning())
                        ThreadPool.getLock().wait();
                    task = (Task)super.pop();
                }
                catch(InterruptedException e)
                {
                    task = null;
                }
            }
            return task;
        }
    }

    private final class Worker extends Thread
    {

        Worker(String name)
        {
            super(name);
            owner = ThreadPool.this;
        }

        /**
         * Checks the running flag before each take. Exceptions from a task are caught so the
         * worker keeps going, but an Error ends the thread.
         */
        public final void run()
        {
            Task task = null;
            do
            {
                if(!ThreadPool.isRunning())
                    break;
                try
                {
                    if((task = ThreadPool.getQueue(owner).take()) != null)
                        task.runTask();
                }
                catch(Exception e) { }
            } while(true);
        }

        private final ThreadPool owner;
    }


    /**
     * Creates a queue sized by i, marks the pool running, and starts i workers named ThreadPool-0
     * onward.
     */
    private ThreadPool(int i)
    {
        taskQueue = new TaskQueue(i);
        synchronized(lock)
        {
            running = true;
        }
        threads = new Thread[i];
        for(i = 0; i < threads.length; i++)
        {
            threads[i] = new Worker(new StringBuffer().append("ThreadPool-").append(i).toString());
            threads[i].start();
        }

    }

    /**
     * Only the first call creates a pool; later sizes are ignored until shutdown clears instance.
     */
    public static void initPool(int size)
    {
        synchronized(lock)
        {
            if(instance == null)
                instance = new ThreadPool(size);
        }
    }

    static boolean isRunning()
    {
        boolean flag = false;
        synchronized(lock)
        {
            flag = running;
        }
        return flag;
    }

    /**
     * Wakes every waiting worker so it sees that running is false and can leave its loop.
     */
    public static void shutdown()
    {
        synchronized(lock)
        {
            running = false;
            lock.notifyAll();
        }
        instance = null;
    }

    /**
     * Creates a default pool of 5 workers if none exists.
     */
    public static void execute(Runnable runnable, String name)
    {
        if(instance == null)
            initPool(5);
        instance.submit(runnable, name);
    }

    private void submit(Runnable runnable, String name)
    {
        taskQueue.push(new Task(runnable));
    }

    static TaskQueue getQueue(ThreadPool threadpool)
    {
        return threadpool.taskQueue;
    }

    /**
     * The static int array serves only as the monitor for running and for the queue.
     */
    static int[] getLock()
    {
        return lock;
    }

    private final Thread[] threads;
    private final TaskQueue taskQueue;
    /**
     * Static, so shutdown stops the workers of any pool created before it.
     */
    private static boolean running = false;
    private static ThreadPool instance = null;
    private static final int[] lock = new int[0];



}
