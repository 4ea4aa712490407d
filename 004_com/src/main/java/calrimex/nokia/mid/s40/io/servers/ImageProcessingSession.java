package calrimex.nokia.mid.s40.io.servers;

import com.nokia.mid.appl.sa.io.common.ClientSession;
import com.nokia.mid.appl.sa.io.common.MethodNotRecognizedException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBException;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBReader;
import com.nokia.mid.appl.sa.io.convbeb.ConvBEBWriter;
import com.nokia.mid.appl.sa.io.convbeb.Element;
import com.nokia.mid.appl.sa.tool.Log;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;
import java.util.Vector;

/**
 * Requests are never answered in the response. Every result, including validation failures,
 * reaches the client as an asynchronous notification.
 */
public class ImageProcessingSession extends ClientSession {

    // Tests can be done by asking for an image of size
    // >= MIN_OUT_OF_MEM_DIMENSIONS, will return "OutOfMemory".
    private static final int[] MIN_OUT_OF_MEM_DIMENSIONS = { 65535, 65535 };
    // Tests can be done by asking for an image with the file
    // extension ".tif" - "ImageTypeNotSupported" will be returned.
    private static final String UNSUPPORTED_EXTENSION = ".tif";
    // Tests can be done by asking for an image called
    // "this_file_does_not_exist.png" - "FileNotFound" will be returned.
    private static final String FILE_NOT_FOUND_NAME = "this_file_does_not_exist.png";
    // All possible "aspect" string values
    private static final String ASPECT_STRINGS[] =
    {
        "Unlocked",
        "LockToX",
        "LockToY",
        "FullImage",
        "LockToPartialView"
    };

    // The session is quite simple, it forwards its API calls onwards to the
    // JobHandler which looks after the jobs. The JobHandler is a singleton,
    // shared by all instances of the ImageProcessingSession.
    private JobHandler jobHandler = JobHandler.getJobHandler();

    public ImageProcessingSession(LocalMessageProtocolConnection lmpConnection, ImageProcessingServer server)
    {
        super(lmpConnection, server);
    }
    
    protected void close()
    {
        // Each session close takes one user off the shared handler. The last close stops the
        // worker thread.
        jobHandler.close();
        super.close();
    }
    
    /**
     * Synchronized on this session only, so messages of one session are handled one at a time
     * while other sessions run in parallel.
     */
    protected synchronized byte[] handleMessage(LocalMessageProtocolMessage message) throws IOException, ConvBEBException, MethodNotRecognizedException
    {
        Job job;

        ConvBEBReader reader = new ConvBEBReader(message.getData(), 0, message.getLength());
        // Start event struct
        reader.readElement("event", 14);
        // Read the method name
        String methodName = reader.readElement("name").getMethodValue();

        // read the common parts into this object
        job = new Job();
        job.session = this;
        // Read for both Scale and Cancel. A job is found by txId together with its session, so IDs
        // only need to differ within one session.
        job.txId = reader.readElement("trans_id").getByteValue();

        if("Scale".equalsIgnoreCase(methodName)){
            // assume we're processing a "Scale" method

            // read the filename
            job.filename = reader.readElement("filename").getWStringValue();

            // Remainder of struct is "limits", "aspect", "quality", read each in order
            // limits - read each part
            reader.readElement("limits", 15);
            // Limits are either a max_vres/max_hres pair in either order or a single max_kb.
            // Values not sent stay -1, which isValid relies on.
            Element limitsListElement = reader.readElement();
            // limits list should start with either max_vres, max_hres, or max_kb
            if("max_vres".equalsIgnoreCase(limitsListElement.getName())){
                job.maxVres = limitsListElement.getUShortValue();
                job.maxHres = reader.readElement("max_hres").getUShortValue();
            }
            else if("max_hres".equalsIgnoreCase(limitsListElement.getName())){
                job.maxHres = limitsListElement.getUShortValue();
                job.maxVres = reader.readElement("max_vres").getUShortValue();
            }
            else if("max_kb".equalsIgnoreCase(limitsListElement.getName())){
                job.maxKb = limitsListElement.getUShortValue();
            }
            else{
                // this is an invalid list element!!!
                throw new ConvBEBException("Invalid limit list contents");
            }
            // close off the "limits" list. 
            reader.readElement("limits",
                    -2);
            // now just pick out aspect and quality.
            job.aspect = reader.readElement("aspect").getStringValue();
            job.quality = reader.readElement("quality").getByteValue();

            // At this point we just send an invalid parameters notification if it fails validation. 
            if(!job.isValid()){
                // An invalid job is never queued. The client receives only "InvalidParameters" and
                // no "Queued".
                sendNotification(
                        "Scale",
                        job.txId,
                        "InvalidParameters",
                        null);
            }
            else{
                //lucky, we got a valid job!
                jobHandler.addJob(job);
            }
        }
        else if("Cancel".equalsIgnoreCase(methodName)){
            // assume we're processing a "Cancel" method

            // call cancel methods in jobHandler, passing the txID and session to identify the job.
            jobHandler.cancelJob(job.txId, this);
        }
        else{
            // This is neither a "Scale" nor a "Cancel" method
            throw new MethodNotRecognizedException();
        }
        // Ensure we are at the end of the event struct
        reader.readElement("event", -2);
        
        //We always do notifications a-synchronously, we always return a null response.
        return null;

    }

    // Utility method to send a notification to our client. 
    private void sendNotification(String method, int txId, String status, String filename){
        byte[] msgData = null;
        try{
            ConvBEBWriter writer = new ConvBEBWriter();

            // Start event struct
            writer.startStruct("event");
            writer.writeMethod("name", method);
            writer.writeByte("trans_id", txId);
            writer.writeString("status", status);
            writer.writeWString("filename", filename);
            // Close event struct
            writer.endStruct();

            msgData = writer.getData();
            this.getConnection().send(msgData, 0, msgData.length);
        }catch(Exception e){
            Log.error("[ImageProcessingSession.sendNotification] send failed", e);
        }
    }

    // A singleton job handler, that manages the state of all the jobs.
    static class JobHandler implements Runnable{

        // Just pick a number for how long a job should last
        private static final long JOB_DURATION = 3000;

        private static JobHandler instance = null;
        /**
         * Counts getJobHandler calls minus close calls. At zero the instance is dropped, so the
         * next getJobHandler creates a new handler with a new thread.
         */
        private static int users = 0;

        // Queue of jobs, oldest is at the beginning, they are removed from beginning, and added onto the end.
        Vector jobs;
        // If the queue is empty, we wait on this object, which gets notified when a new job is added.
        Object waitMutex;
        // Object to wait on while processing a Scale job, just to eat up some time 
        Object processingMutex;
        
        // flag to ensure run method exits.
        private boolean stopped;

        // Singleton methods
        public static final synchronized JobHandler getJobHandler(){
            if(instance==null){
                instance = new JobHandler();
            }
            // Every call counts as a user, so each caller must call close exactly once.
            users++;
            return instance;
        }

        private JobHandler(){
            this.jobs = new Vector();
            this.waitMutex = new Object();
            this.processingMutex = new Object();
            this.stopped = false;

            // start the run thread when we have only one instance of us
            Thread t = new Thread(this);
            // The worker thread starts in the constructor, so each handler instance has exactly
            // one worker.
            t.start();
        }

        public void addJob(Job job){
            // "Queued" is sent before the job enters the queue, so the client always sees it
            // before any later status for that txId.
            job.session.sendNotification( "Scale", job.txId, "Queued", null );
            jobs.addElement(job);
            // If anything is currently waiting, then notify them.
            synchronized(waitMutex){
                // notifyAll must be called while holding the monitor, which is why it sits inside
                // the synchronized block.
                waitMutex.notifyAll();
            }
        }

        public void cancelJob(int txId, ImageProcessingSession session){
            // This method can be called to cancel a job (based on txId and its session).
            // The job is flagged as cancelled and the processing mutex is woken up, so
            // a job currently being processed finishes early and reports "Cancelled".

            Job j=null;
            // Only the oldest matching job is found. If a txId is reused while an earlier job of
            // the same session is still queued, the earlier job is the one cancelled.
            synchronized(jobs){
            for(int i=0;i<jobs.size();i++){
                Job tmpJob = (Job)jobs.elementAt(i);
                if(tmpJob.txId==txId && tmpJob.session==session){
                    j=tmpJob;
                    break;
                }
            }
            }

            // An unknown txId, or a job already removed from the queue, gets no notification at
            // all.
            if(j!=null){
                j.setCancelled();
                if(j.isProcessing()){
                    // We can't remove a job if it's being processed - so return "Processing"
                    j.session.sendNotification("Cancel", j.txId, "Processing", null);
                } 
                else{
                    // The job is just in the queue; it will be skipped by the processing thread,
                    // so send a Cancelled notification from here to the client
                    j.session.sendNotification("Cancel", j.txId, "Cancelled", null);
                }
                // wake up any pending invocation of processing mutex
                if(j.isProcessing()) synchronized(processingMutex){
                    // Cuts short the worker's timed wait, so a job being processed ends at once
                    // and reports "Cancelled".
                    processingMutex.notifyAll();
                }
            }
        }

        public void close(){
            synchronized(JobHandler.class){
            users--;
            if(users==0){
                // If this is the last user of this class, close the active thread,
                // ensure this is freed up for garbage collection later
                stopped = true;
                // wake up any pending invocation of processing mutex
                synchronized(processingMutex){
                    processingMutex.notifyAll();
                }
                // wake up any pending invocation of waitMutex (this will cause immediate shutdown)
                synchronized(waitMutex){
                    waitMutex.notifyAll();
                }
                // Queued jobs are not discarded. The old worker still drains them, and any that
                // reach the timed wait report "Cancelled".
                instance = null;
            }
            }
        }

        public void run(){

            while(!stopped){
                // We are now the iterator through the list of jobs, processing one job to completion
                // before taking on the next.  The oldest job on the list is the current job

                while(jobs.size()>0){
                    // Process the oldest job on the list
                    Job job = (Job)jobs.elementAt(0);
                    // A cancelled job that is still waiting in the queue is skipped without a
                    // Scale notification; cancelJob has already reported "Cancelled".
                    if(!job.isCancelled()){
                        job.setProcessing(true);

                        // At this point we're simulating various different kinds of failure message that 
                        // might be returned, and making a success message come true.
                        if(job.filename.endsWith(UNSUPPORTED_EXTENSION)){
                            job.session.sendNotification( "Scale", job.txId, "ImageTypeNotSupported", null );
                        }
                        else if(job.filename.endsWith(FILE_NOT_FOUND_NAME)){
                            job.session.sendNotification( "Scale", job.txId, "FileNotFound", null );
                        }
                        else if(job.maxVres>=MIN_OUT_OF_MEM_DIMENSIONS[0] && job.maxHres>=MIN_OUT_OF_MEM_DIMENSIONS[1]){
                            job.session.sendNotification( "Scale", job.txId, "OutOfMemory", null );
                        }
                        else{
                            // wait on the object - timeout triggered via the constant JOB_DURATION (defined above)
                            synchronized(processingMutex){
                                try{
                                    // The timed wait stands in for the work. cancelJob or close
                                    // wake it early through processingMutex.
                                    processingMutex.wait(JOB_DURATION);
                                }catch(InterruptedException e){
                                    // ignored, carry on
                                }
                            }

                            // A close by the last user turns an in-flight job into "Cancelled" as
                            // well.
                            if(job.isCancelled()||stopped){
                                // Job has been cancelled (or the handler stopped) while it was processed.
                                job.session.sendNotification( "Scale", job.txId, "Cancelled", null );

                            }
                            else{
                                // Job was not cancelled: report "Complete" with a temporary file name
                                // derived from the input. The file itself is not created.
                                job.tmpFilename = job.filename + ".tmp";
                                // For example, "photo.jpg" is reported as "photo.jpg.tmp".
                                job.session.sendNotification( "Scale", job.txId, "Complete", job.tmpFilename );
                            }
                        }
                    }

                    // job has now succeeded, been cancelled, or failed - remove from the queue and update its status.
                    jobs.removeElementAt(0);
                    job.setProcessing(false);
                    
                }

                // when we go here, the job queue is empty. Waiting for the next job to come in, if we haven't been stopped.
                if(!stopped){
                    synchronized(waitMutex){
                        try{
                            // There is no timeout, so only addJob or close wakes the worker.
                            if(!stopped && jobs.size()==0) waitMutex.wait();
                        }catch(InterruptedException e){
                            // ignored, carry on
                        }
                    }
                }

            }

        }

    }

    /**
     * Fields start at -1 or null so isValid can tell which values the client never sent.
     */
    static class Job{
        int txId;
        String filename;
        int maxVres;
        int maxHres;
        int maxKb;
        String aspect;
        int quality;

        private boolean processing;
        private boolean cancelled;

        String tmpFilename;

        ImageProcessingSession session;

        public Job(){
            processing = false;
            cancelled = false;
            // initialise everything to "invalid" conditions, such that we can detect invalid data.
            txId = -1;
            filename = null;
            maxVres = -1;
            maxHres = -1;
            maxKb = -1;
            aspect = null;
            quality = -1;
            tmpFilename = null;

            session = null;
        }

        /**
         * The flags are written by one thread and read by another, so access is synchronized on
         * the job.
         */
        public synchronized void setProcessing(boolean p){
            processing = p;
        }

        public synchronized boolean isProcessing(){
            return processing;
        }

        public synchronized void setCancelled(){
            cancelled = true;
        }

        public synchronized boolean isCancelled(){
            return cancelled;
        }

        /**
         * A job is valid only if it has a session and a non-blank filename. It also needs either a
         * positive max_kb or positive values for both resolutions, an aspect from ASPECT_STRINGS
         * (case ignored), and a quality from 0 to 100.
         */
        public boolean isValid(){
            // A job without a session cannot report back, so it is invalid.
            if(session==null) return false;

            // filename must have a value
            if(filename==null || filename.trim().length()==0) return false;

            // When max_kb is set, the resolution limits are not checked. A max_kb of 0 is
            // rejected.
            if(maxKb!=-1){
                // we have a kb limit
                if(maxKb<=0) return false;
            }
            else{
                // we won't accept the initial values - we want valid values from client
                if(maxVres==-1 || maxHres==-1) return false;
                // no negative or 0 values either
                if(maxVres<=0 || maxHres<=0) return false;
            }
            
            //We need to have some aspect
            if(aspect==null) return false;
            // must be one of a list of "values"
            boolean match = false;
            for(int i=0;i<ASPECT_STRINGS.length;i++){
                if(ASPECT_STRINGS[i].equalsIgnoreCase(aspect)) match=true;
            }
            if(!match) return false;

            // quality must lie between 0 and 100.
            if(quality<0 || quality>100) return false;

            // everything passed, return true, otherwise we return false as soon as any 
            // checks fail.
            return true;
        }
    }

}
