/*
 * Runs a game loop on an MIDP Canvas that subclasses extend by overriding the empty hooks.
 * startGame starts a thread running run. While not stopped and not paused, run records the elapsed
 * frame time into a five-slot ring and calls onUpdate with the smoothed frame time and running
 * total, then repaints and waits for the paint to finish. paint calls render, drawing into an
 * off-screen image when the platform does not double buffer. Key events are forwarded to
 * onKeyDown, onKeyUp and onKeyRepeat along with their game action. The default shouldStop returns
 * true, so without an override the loop ends after one frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable,CommandListener {
    protected GameMIDlet midlet;    // the MIDlet, can be used to access resource 
    private boolean running = false;    
    private Thread gameThread; 
    /**
     * volatile because stopGame writes it from another thread while run polls it on every pass; it
     * stays true until startGame runs.
     */
    private volatile boolean stopped = true; 
    /**
     * Created only when the platform does not double buffer; when it is null, paint draws straight
     * to the screen.
     */
    private Image buffer;   
    /**
     * Starts true with no thread, so the first resumeGame call starts the game.
     */
    private boolean paused = true; 
    private int defaultFrameTime;   
    /**
     * Cap in milliseconds on one measured frame, so a long stall or pause counts as at most 500 in
     * the average and the total.
     */
    private int maxFrameTime = 500; 
      
    /**
     * Ring of running sums: each recordFrame adds the frame time to every slot, so the slot at
     * frameIndex holds the last five frame times when it is read.
     */
    private int[] frameTimes = new int[5];
    private int frameIndex; 
    private int averageTime = 20; 
    /**
     * Sum of clamped frame times in milliseconds since the last startGame, passed to onUpdate.
     */
    private int totalTime;
    public GameCanvas()     
    {       
        defaultFrameTime = 20;      
        if (super.isDoubleBuffered() == false)          
            buffer = Image.createImage(super.getWidth(),super.getHeight());
    }
    public void setMidlet(GameMIDlet midlet)
    {
        this.midlet = midlet;
    }
  
    //**************************************************************************
    // overide these
    public void loadData(Object object) throws Exception {}
    
    public void render(Graphics g) {}
    
    public void onKeyDown(int keyCode,int gameCode){}
    
    public void onKeyUp(int keyCode,int gameCode){}
    
    public void onKeyRepeat(int keyCode,int gameCode){}
    
    public void onUpdate(int elapsed,int totalTime){}
    
    public boolean shouldStop()
    {
        return true; 
    }
    public void onFinish(){}
    public void onTick(){}
    public void onPause(){}
    
    public boolean isPaused()
    {
        return paused;
    }
    public void commandAction(Command command, Displayable displayable) {}
    //**************************************************************************
    //**************************************************************************
    //**************************************************************************
    
    public synchronized void startGame()
    {
        running = true;      
        stopped = false;  
        paused = false;    
        resetTiming();
        gameThread = new Thread(this);
        gameThread.start();
    }
    private void resetTiming()
    {
        frameIndex = 0;
        totalTime = 0;
        // Slot i gets defaultFrameTime added i+1 times, e.g. 20,40,60,80,100, so each slot looks
        // partly filled as the ring starts. Slots are cleared first, so repeated starts begin
        // from the same values.
        for (int i=0;i < frameTimes.length;i++)
            frameTimes[i] = 0;
        for (int i=frameTimes.length -1;i >= 0;i--)
        {
            for (int j=i;j >= 0;j--) 
                frameTimes[j] += defaultFrameTime;
        }
        averageTime = defaultFrameTime;
    }
    /**
     * Gives a moving average over five frames. After resetTiming the slots are 100,80,60,40,20. A
     * first frame of 30 makes them 130,110,90,70,50, slot 0 gives 130/5 = 26 and is cleared. A
     * second 30 gives 140/5 = 28 from slot 1, so the average drifts from the default toward real
     * times.
     */
    private void recordFrame(int time)     
    {       
        if (time > maxFrameTime)            
            time = maxFrameTime;        
        int avg = 0;  
        totalTime += time;
        for (int i=frameTimes.length -1;i >= 0;i--)       
        {           
            frameTimes[i] += time;          
        }      
        avg = frameTimes[frameIndex]/frameTimes.length; 
        // Clearing the slot just read lets it start a new five-frame sum, which is read again five
        // calls later.
        frameTimes[frameIndex] = 0;     
        frameIndex++;      
        frameIndex %= frameTimes.length;    
        averageTime = avg;
    }
    public synchronized void pauseGame()
    {
        if (paused == false)
        {
            paused = true;
        }
    }
    /**
     * stopGame leaves paused false, so after a stop this restarts the game only if pauseGame was
     * called in between.
     */
    public synchronized void resumeGame()
    {
        if (paused == true)
        {
            paused = false;
            if (gameThread == null)
                startGame();
        }
    }
    /**
     * Blocks until run has returned, including its onFinish call; once running is false, paint
     * only clears the screen to white.
     */
    public synchronized void stopGame()
    {
        running = false;       
        stopped = true; 
        try
        {
            if (gameThread != null)
            {
                gameThread.join();
            }
            gameThread = null;
        }catch (InterruptedException ex)
        {
        }
        paused = false;
    }
    public void paint(Graphics g) 
    {
        // running stays true when shouldStop ends the loop, so the last frame keeps being rendered
        // until stopGame.
        if (running)
        {
            if (buffer != null)
            {
                render(buffer.getGraphics());
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                render(g);
            }
        }
        else
        {
            g.setColor(0xffffff);   
            g.fillRect(0,0,super.getWidth(),super.getHeight()); 
        }
    }
    
    protected void keyPressed(int keyCode)
    {
        // getGameAction maps the device key code to a portable action such as UP or FIRE, passed
        // as the second argument.
        onKeyDown(keyCode,super.getGameAction(keyCode));
    }
    
    protected void keyReleased(int keyCode)
    {
        onKeyUp(keyCode,super.getGameAction(keyCode));
    }
    
    protected void keyRepeated(int keyCode)
    {
        onKeyRepeat(keyCode,super.getGameAction(keyCode));
    }
    
    public synchronized void hideNotify()
    {
    }
  
    public synchronized void showNotify()
    {
    }
  
    public void run() 
    { 
        try     
        {       
            // start is not reset while paused, so the first frame after a resume measures the
            // whole pause, which recordFrame clamps to maxFrameTime.
            long start = System.currentTimeMillis();        
            long end;   
            while (!stopped)    
            {         
                if (this.isPaused() == false)     
                {       
                    end = System.currentTimeMillis();       
                    recordFrame((int)(end - start));        
                    start = end;        
                    onUpdate(averageTime,totalTime);    
                    if (shouldStop())
                    {
                        stopped = true;
                    }
                    super.repaint();        
                    // serviceRepaints blocks until the pending paint has run, so each update is
                    // drawn before the next one starts.
                    super.serviceRepaints();      
                }       
                // The loop keeps spinning while paused, yielding on each pass instead of sleeping.
                Thread.yield();       
            }      
        }  
        catch (Exception e) 
        {
            e.printStackTrace();
        }  
        // Runs on the game thread whether the loop ended through shouldStop, stopGame or a caught
        // exception.
        onFinish();
    }      
}
