package com.nokia.mid.appl.kqq4;

import com.nokia.mid.appl.kqq4.qq.util.AppLifecycle;
import com.nokia.mid.appl.kqq4.qq.util.RmsFacade;
import com.nokia.mid.appl.messenger.ui.im.ChatScreen;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application's main class.
 */
public class MainMIDlet extends MIDlet implements CommandListener
{
    boolean              firstStart         = true;                 // true, if it is the first start of the application.
    private Timer        timer              = new Timer();

    ChatScreen           imPanel;
    /**
     * Assigned once when the class loads. The RMS flag under this index is set only when the enter
     * command is chosen.
     */
    public final static int appId = RmsFacade.nextIndex();
    private Form         infoForm;                                  // splash screen
    private boolean         loggedIn          = false;
    private Command         enterCommand      = new Command(StringTable.get(58), Command.OK, 1);
    private Command      exitCommand       = new Command(StringTable.get(294), Command.EXIT, 2);

    public MainMIDlet()
    {
        infoForm = new Form( StringTable.get(104) );
       infoForm.append( StringTable.get(273) );
        infoForm.addCommand( enterCommand );
       infoForm.addCommand( exitCommand );
        infoForm.setCommandListener( this );
    }

    /**
     * This method is called every time the midlet is started into foreground.
     *
     * @throws MIDletStateChangeException
     */
    protected void startApp() throws MIDletStateChangeException
    {
        // startApp() is called again after every pause, so this block runs only on the first
        // start.
        if ( firstStart )
        {
            // fail safe exit mechanism
            timer.schedule( new TimerTask()
            {
                public final void run()
                {
                    this.cancel();
                    midlet.notifyDestroyed();
                }

               private final MainMIDlet midlet = MainMIDlet.this;
            }, 120000L );

            AppLifecycle.initialize();
            // Cancelling the timer drops the pending fail-safe task once initialize() returns. If
            // initialization takes longer than 120000 ms (two minutes), the task ends the MIDlet
            // instead. This Timer cannot schedule anything after this call.
            timer.cancel();

            loggedIn   = RmsFacade.isTrue( appId );
            if ( !loggedIn )
            {
                Display.getDisplay( this ).setCurrent( infoForm );
            }
            else
            {
                imPanel = new ChatScreen( this );
                ChatScreen.resumeLibrary();
            }
            firstStart = false;
        }
    }

    /**
     * This method is called each time when the midlet is 'paused'.
     */
    protected void pauseApp()
    {
        ChatScreen.pauseLibrary();
    }

    /**
     * This method is called only once: When the application shall be unloaded.
     *
     * @param unconditional If 'false', the application can prohibit unloading. If 'true', unloading cannot be prohibited.
     * @throws MIDletStateChangeException
     */
    protected void destroyApp( boolean unconditional ) throws MIDletStateChangeException
    {
        // imPanel is null if the user exited from the splash form without entering.
        if ( imPanel != null )  imPanel.shutdown();
    }

    public void commandAction( Command command, Displayable displayable )
    {
        if ( command.equals( enterCommand) )
        {
           // Removing the command stops a second press from creating another ChatScreen.
           infoForm.removeCommand( enterCommand );
            loggedIn = true;
            // Persisting the flag makes later launches skip the splash form and create the chat
            // screen directly.
            RmsFacade.setFlag( appId, loggedIn );
            imPanel = new ChatScreen( this );
            ChatScreen.resumeLibrary();
        }
        else
        {
            // notifyDestroyed() does not call destroyApp(), so cleanup has to run here first.
            AppLifecycle.cleanup();
            this.notifyDestroyed();
        }
    }


}
