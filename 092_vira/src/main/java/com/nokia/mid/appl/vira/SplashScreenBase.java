/*
 * Application lifecycle base. start sets up memory monitoring and the thread pool, creates the
 * navigator through a subclass hook, and shows the splash slide on a pool thread with this object
 * as its callback. The radio view is created lazily by navigate, and pause, resume and destroy act
 * on it. Subclasses supply the navigator, the view and the hooks run at start and at destroy.
 */
package com.nokia.mid.appl.vira;

public abstract class SplashScreenBase
    implements AppLifecycle, ObjectCallback, KeyListener
{

    protected SplashScreenBase(VRMIDlet vrmidlet, AppHost applicationhost)
    {
        connectedOnPause = false;
        midlet = vrmidlet;
        host = applicationhost;
    }

    protected abstract void initViews();

    protected abstract ScreenNavigator createController();

    protected abstract void onStarted();

    protected abstract RadioVisualService createView();

    /**
     * navigator is assigned before the task that reads it is queued, and onStarted runs without
     * waiting for the slide to show.
     */
    public final void start()
    {
        MemoryMonitor.initialize(70, 90, 500L, -1L);
        MemoryMonitor.getInstance().startThread();
        ThreadPool.initPool(5);
        navigator = createController();
        Runnable runnable;
        ThreadPool.execute(runnable = new Runnable() {
            private final ObjectCallback callback;
            private final SplashScreenBase owner;

            public final void run()
            {
                owner.navigator.showSlide(callback);
            }

            
            {
                owner = SplashScreenBase.this;
                callback = (ObjectCallback)SplashScreenBase.this;
            }
        }
, "SplashScreen");
        onStarted();
    }

    /**
     * The first call creates the view and registers this object as its listener; every call then
     * passes the string to changeOperator.
     */
    public final void navigate(String s)
    {
        if(view == null)
        {
            view = createView();
            view.addListener(this);
        }
        view.changeOperator(s);
    }

    /**
     * A connected view is left playing and that fact is remembered, so resume will not restart it;
     * otherwise playback is paused.
     */
    public final void pause()
    {
        if(view != null)
            if(view.isConnected())
            {
                connectedOnPause = true;
            } else
            {
                connectedOnPause = false;
                view.pausePlayback(true);
            }
    }

    public final void resume()
    {
        if(!connectedOnPause && view != null)
            view.resumePlayback(false);
    }

    protected final void releaseView()
    {
        if(view != null)
        {
            view.stopPlayback();
            view.shutdown();
            view = null;
        }
    }

    /**
     * Runs the initViews hook first, then releases the view and stops the monitor, the settings
     * and the pool, in that order.
     */
    public final void destroy()
    {
        initViews();
        releaseView();
        MemoryMonitor.shutdown();
        RecordSettings.reset();
        ThreadPool.shutdown();
    }

    protected ScreenNavigator navigator;
    protected RadioVisualService view;
    protected VRMIDlet midlet;
    protected AppHost host;
    protected boolean connectedOnPause;
}
