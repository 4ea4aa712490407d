/*
 * Runs a background thread that, once resumed, calls listener.tick every duration milliseconds
 * until disposed; it starts paused. resume and dispose notify the waiting thread, while pause
 * takes effect only on the next loop pass.
 */
package com.nokia.mid.appl.bckg;

class Ticker implements Runnable
{
    private TickListener listener;
    private long duration;
    private boolean paused;
    private boolean disposed;
    
    public Ticker(TickListener listener, long duration)
    {
        this.listener = listener;
        this.duration = duration;
        paused = true;
        new Thread(this).start();
    }
    
    public synchronized void pause()
    {
        this.paused = true;
    }
    
    public synchronized void resume()
    {
        this.paused = false;
        notify();
    }
    
    public synchronized void dispose()
    {
        disposed = true;
        notify();
    }
    
    public void run()
    {
        try
        {
            while (!disposed)
            {
                try
                {
                    synchronized (this)
                    {
                        // A single wait suffices: dispose's notify also wakes it, and the disposed
                        // check after sleeping stops a disposed ticker from ticking.
                        if (paused)
                        {
                            wait();
                        }
                    }
                    Thread.sleep(duration);
                    
                    if (!disposed)
                    {
                        listener.tick(this);
                    }
                }
                catch (InterruptedException e)
                {
                }
            }
        }
        catch (Throwable t)
        {
            Main.debug("Ticker.run()_root", t);
        }
    }  
}
