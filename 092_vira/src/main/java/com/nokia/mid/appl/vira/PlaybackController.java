/*
 * Schedules and plays timed content blocks of three kinds, driven by TimedTask events that reach
 * the controller through onEvent. Blocks arrive through handleBlock: kind 111 goes to
 * scheduledBlocks, kind 112 to pendingBlocks, and kind 110 becomes mainBlock, which is rendered
 * through a code 2 event when nothing else is due. The code carried by each event selects the
 * step: checking whether the current block has ended, showing content, aborting, starting a
 * pending, scheduled or main block, or switching the soft-key slot shown on the BaseScreen. After
 * a block ends or is aborted, startNextBlock prefers the earliest due pending block, then the best
 * scheduled one, and otherwise schedules the main block. The controller also relays HTTP form
 * posts, SMS sends and blocking text input requested from another thread.
 */
package com.nokia.mid.appl.vira;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

public final class PlaybackController
    implements BlockListener, Tickable
{

    /**
     * Starts in state 1 with no current block; clearCurrent also cancels any events still
     * scheduled for this controller.
     */
    public PlaybackController(BaseScreen basescreen, ScreenNavigator screennavigator, AppHost apphost)
    {
        savedState = -1;
        state = -1;
        mainBlock = null;
        screen = null;
        currentSlot = null;
        currentBlock = null;
        requestHandler = null;
        smsSender = null;
        input = null;
        listener = null;
        mode = -1;
        timeout = null;
        platform = apphost;
        state = 1;
        screen = basescreen;
        requestHandler = new HttpRequestHandler(apphost.getNavigator(), screennavigator);
        navigator = screennavigator;
        pendingBlocks = new Vector(1, 1);
        scheduledBlocks = new Vector(3, 1);
        clearCurrent();
    }

    /**
     * Returns the controller to an empty, unstarted condition: every queued and current block is
     * dropped and all of its events are cancelled, but the screen, request handler, listener and
     * timeout are kept. State becomes -1, which onEvent does not ignore, so events scheduled later
     * are still handled.
     */
    public final void reset()
    {
        EventScheduler.getInstance().cancelAll(this);
        savedState = -1;
        state = -1;
        // pendingBlocks is locked here because findPendingBlock and tryStartBlock read or edit it
        // under the same lock.
        synchronized(pendingBlocks)
        {
            pendingBlocks.removeAllElements();
        }
        scheduledBlocks.removeAllElements();
        mainBlock = null;
        currentSlot = null;
        currentBlock = null;
        input = null;
        mode = -1;
        clearCurrent();
    }

    private synchronized void clearCurrent()
    {
        currentSlot = null;
        currentBlock = null;
        mainBlock = null;
        EventScheduler.getInstance().cancelAll(this);
    }

    public final void setListener(SessionWorker sessionworker)
    {
        listener = sessionworker;
    }

    /**
     * State 5 makes handleBlock and onEvent ignore everything that follows. Unlike reset, this
     * leaves currentBlock and currentSlot in place.
     */
    public final synchronized void shutdown()
    {
        state = 5;
        scheduledBlocks.removeAllElements();
        synchronized(pendingBlocks)
        {
            pendingBlocks.removeAllElements();
        }
        mainBlock = null;
        EventScheduler.getInstance().cancelAll(this);
    }

    /**
     * Files the block by kind while the controller is not shut down. Kinds other than 110, 111 and
     * 112 are ignored.
     */
    public final synchronized void handleBlock(Sequence block)
    {
        if(state != 5)
            switch(block.getKind())
            {
            case 111: // 'o'
                // The block is kept in scheduledBlocks, where findBestScheduled, findFallbackBlock
                // and pruneExpired look for it. It is then ticked and started at its own start
                // time, with this controller as its listener.
                scheduledBlocks.addElement(block);
                block.onTick(block.getStartTime());
                block.startBlock(this, block.getStartTime());
                break;

            case 112: // 'p'
                synchronized(pendingBlocks)
                {
                    pendingBlocks.addElement(block);
                }
                block.onTick(block.getStartTime());
                block.startBlock(this, block.getStartTime());
                break;

            case 110: // 'n'
                // A new main block first aborts what is playing, but only when nothing is current
                // or the current block is itself a main block. A playing 111 or 112 block is left
                // alone, and the new block waits in mainBlock. Because abortBlock runs before the
                // assignment, any logo task it schedules carries the old mainBlock as owner.
                // startPendingBlock reads the field when that task fires, so it renders the new
                // block.
                if(currentBlock != null && currentBlock.getKind() == 110 || currentBlock == null)
                    abortBlock();
                mainBlock = block;
                break;

            default:
                break;
            }
    }

    /**
     * State is saved only when not already paused, so a second pause cannot overwrite savedState
     * with 4 and resume still restores the state from before the first pause. Slot events, code 2
     * and codes 3 to 6 are cancelled and the current block is dropped, while queued blocks stay.
     */
    public final synchronized void pause()
    {
        if(state != 4)
            savedState = state;
        state = 4;
        registerEventListeners();
        EventScheduler.getInstance().cancel(3, this);
        EventScheduler.getInstance().cancel(4, this);
        EventScheduler.getInstance().cancel(5, this);
        EventScheduler.getInstance().cancel(6, this);
        currentBlock = null;
    }

    /**
     * notifyAll also wakes a thread blocked in requestInput; that thread goes back to waiting
     * unless input has been delivered.
     */
    public final synchronized void resume()
    {
        if(state == 4)
        {
            state = savedState;
            startNextBlock();
            notifyAll();
        }
    }

    public final void onResume()
    {
        resume();
    }

    /**
     * Wakes threads waiting on this controller, clears the screen, then pauses. resume later
     * restarts playback through startNextBlock.
     */
    public final void finish()
    {
        synchronized(this)
        {
            notifyAll();
        }
        screen.showItem(null, null);
        pause();
    }

    /**
     * Picks the pending block with the earliest start time among those starting no later than 500
     * ms from now. Example: at now 10000 with starts 9000, 10400 and 10600, it returns 9000, and
     * 10600 falls outside the window. When start times are equal, the first block in the vector is
     * kept.
     */
    private Sequence findPendingBlock()
    {
        Sequence found = null;
        long now = EventScheduler.getInstance().now();
        synchronized(pendingBlocks)
        {
            for(int index = 0; index < pendingBlocks.size(); index++)
            {
                Sequence candidate;
                if((candidate = (Sequence)pendingBlocks.elementAt(index)).getStartTime() <= now + 500L && (found == null || found.getStartTime() > candidate.getStartTime()))
                    found = candidate;
            }

        }
        return found;
    }

    /**
     * Order of preference: a due pending block, then the best compatible scheduled block, and only
     * when both are missing the main block through a code 2 event.
     */
    private void startNextBlock()
    {
        Sequence block;
        if((block = findPendingBlock()) == null)
            block = findBestScheduled();
        if(block != null)
            block.startBlock(this, EventScheduler.getInstance().now());
        else
            startLogo();
    }

    /**
     * Despite its name, this only cancels this controller's slot events 1010 to 1015 and the code
     * 2 start event. Callers cancel codes 3 to 6 themselves where needed.
     */
    private void registerEventListeners()
    {
        EventScheduler.getInstance().cancel(1010, this);
        EventScheduler.getInstance().cancel(1011, this);
        EventScheduler.getInstance().cancel(2, this);
        EventScheduler.getInstance().cancel(1012, this);
        EventScheduler.getInstance().cancel(1013, this);
        EventScheduler.getInstance().cancel(1014, this);
        EventScheduler.getInstance().cancel(1015, this);
    }

    /**
     * Handles every scheduled TimedTask for this controller. The task's repeat count carries the
     * event code, and its delay carries the time the event was due. A paused (4) or shut-down (5)
     * controller drops events.
     */
    public final synchronized void onEvent(TimedTask task)
    {
        if(state == 4 || state == 5)
            return;
        // Any handled event sets the state to 1, including from -1 after reset.
        state = 1;
        switch(task.getRepeatCount())
        {
        // Codes 3 and 6 both check whether the current block has finished.
        case 3: // '\003'
        case 6: // '\006'
            checkBlockEnd();
            break;

        case 4: // '\004'
            displayContent(task.getDelay());
            break;

        case 5: // '\005'
            abortBlock();
            break;

        // Code 0 tries a scheduled block only when at least one is queued; the task's owner is the
        // block that asked.
        case 0: // '\0'
            if(scheduledBlocks.size() > 0)
                tryStartNext((Sequence)task.getOwner());
            break;

        // Code 1 likewise needs a queued pending block before it tries to start one.
        case 1: // '\001'
            if(pendingBlocks.size() > 0)
                tryStartBlock((Sequence)task.getOwner());
            break;

        case 2: // '\002'
            startPendingBlock();
            break;

        // Slot events act only within 500 ms of their due time, and an active slot of certain
        // types suppresses them. 1015 is never suppressed and 1014 only by 1015. 1013, 1012 and
        // 1010 are suppressed by 1011, 1013 or 1015, and 1011 also by 1012 or 1014. 1013, 1011 and
        // 1015 resolve an element of the current block, 1012 and 1014 resolve a block inside it,
        // and 1010 resolves a block inside mainBlock.
        case 1013: 
            if(isDueNow(task) && !hasBlockingEvent())
                endSlotAt(task.getDelay());
            break;

        case 1011: 
            if(isDueNow(task) && !isSlotActive(1014) && !isSlotActive(1012) && !hasBlockingEvent())
                endSlotAt(task.getDelay());
            break;

        case 1015: 
            if(isDueNow(task))
                endSlotAt(task.getDelay());
            break;

        case 1012: 
            if(isDueNow(task) && !hasBlockingEvent())
                startFromCurrent(task.getDelay());
            break;

        case 1014: 
            if(isDueNow(task) && !isSlotActive(1015))
                startFromCurrent(task.getDelay());
            break;

        case 1010: 
            if(isDueNow(task) && !hasBlockingEvent())
                startSlotAt(task.getDelay());
            break;
        }
    }

    private boolean hasBlockingEvent()
    {
        return isSlotActive(1013) || isSlotActive(1011) || isSlotActive(1015);
    }

    private void startFromCurrent(long time)
    {
        applySlot(currentBlock.findBlockAt(time));
    }

    private void startSlotAt(long time)
    {
        MenuEntry slot = null;
        if(mainBlock != null)
            slot = mainBlock.findBlockAt(time);
        applySlot(slot);
    }

    /**
     * Remembers the slot so isSlotActive can test its type and end time, then posts the slot's
     * parent container and children to the screen through ScreenTask. A null slot posts nulls.
     */
    private void applySlot(MenuEntry slot)
    {
        currentSlot = slot;
        BaseScreen target;
        ItemContainer itemContainer;
        Vector vector;
        if(slot != null)
        {
            target = screen;
            itemContainer = slot.getParent();
            vector = slot.getChildren();
        } else
        {
            target = screen;
            itemContainer = null;
            vector = null;
        }
        ScreenTask.post(target, itemContainer, vector, platform);
    }

    /**
     * Chooses the element to show: the current block's first name when it is non-empty, otherwise
     * the lookup by time through findBlockOrMain. The element's name then goes to onBlockDone,
     * which activates it in the current block.
     */
    private void displayContent(long time)
    {
        if(currentBlock == null)
            return;
        Object slot = null;
        String name;
        MediaSequence element;
        if((name = currentBlock.getFirstName()) != null && name.length() > 0)
            element = currentBlock.findBlockByName(name);
        else
            element = currentBlock.findBlockOrMain(time);
        if(element != null)
            onBlockDone(element.getName(), currentBlock);
    }

    /**
     * Handles codes 3 and 6. A block that still has active elements is kept, and a later check is
     * scheduled at its end time under its endType code. Otherwise the block is closed and the next
     * one is started.
     */
    private void checkBlockEnd()
    {
        if(currentBlock != null && currentBlock.hasActiveElements())
        {
            // Still playing: re-check once the block's end time is reached
            if(currentBlock.getEndTime() > EventScheduler.getInstance().now())
                EventScheduler.getInstance().schedule(new TimedTask(currentBlock, currentBlock.getEndTime(), currentBlock.endType(), this, new StringBuffer().append("BlockEnd:").append(currentBlock.endType()).toString()));
        } else
        {
            // Long.MIN_VALUE marks the block as ended, so the getEndTime() >= now test fails in
            // findBestScheduled and findFallbackBlock, and startNextBlock below cannot pick it
            // again.
            if(currentBlock != null)
                currentBlock.setEndTime(Long.MIN_VALUE);
            currentBlock = null;
            registerEventListeners();
            EventScheduler.getInstance().cancel(4, this);
            EventScheduler.getInstance().cancel(6, this);
            EventScheduler.getInstance().cancel(3, this);
            EventScheduler.getInstance().cancel(5, this);
            startNextBlock();
        }
        // Runs on both branches, so every block-end check also removes scheduled blocks that have
        // ended and have no active elements.
        pruneExpired();
    }

    /**
     * Drops the current block for good by removing it from the collection of its kind (for a main
     * block, mainBlock is cleared), then starts whatever comes next. Only slot events and code 2
     * are cancelled here.
     */
    private void abortBlock()
    {
        registerEventListeners();
        if(currentBlock != null)
            switch(currentBlock.getKind())
            {
            case 110: // 'n'
                mainBlock = null;
                break;

            case 111: // 'o'
                scheduledBlocks.removeElement(currentBlock);
                break;

            case 112: // 'p'
                pendingBlocks.removeElement(currentBlock);
                break;

            default:
                break;
            }
        currentBlock = null;
        startNextBlock();
    }

    /**
     * Handles code 2. It makes mainBlock current and renders it until its end time, or clears the
     * screen when there is no main block. The listener is told only on a change into mode 0, and
     * it receives the value 1.
     */
    private void startPendingBlock()
    {
        if(mainBlock != null)
        {
            EventScheduler.getInstance().cancel(5, this);
            EventScheduler.getInstance().cancel(6, this);
            EventScheduler.getInstance().cancel(3, this);
            currentBlock = mainBlock;
            mainBlock.onTick(EventScheduler.getInstance().now());
            mainBlock.render(this, mainBlock.getEndTime());
        } else
        {
            applySlot(null);
        }
        if(mode != 0)
        {
            mode = 0;
            notifyModeChange((byte)1, false);
        }
    }

    /**
     * Calls the listener's setMode on a pool thread, so the listener runs outside this
     * controller's monitor, which onEvent holds. setListener must have been called first;
     * otherwise the call fails on the worker thread, whose loop swallows the exception.
     */
    private void notifyModeChange(final byte newMode, final boolean flag)
    {
        Runnable runnable;
        ThreadPool.execute(runnable = new Runnable() {
            private final byte modeValue;
            private final boolean flagValue;
            private final PlaybackController owner;

            public final void run()
            {
                PlaybackController.getListener(owner).setMode(modeValue, flagValue);
            }

            
            {
                owner = PlaybackController.this;
                modeValue = newMode;
                flagValue = flag;
            }
        }
, "modeChange");
    }

    private void endSlotAt(long time)
    {
        // Resolves the element of the current block at the given time and shows it as the slot.
        applySlot(currentBlock.findElementAt(time));
    }

    /**
     * Handles code 1. A running 112 block is never interrupted by another one. Without an owner
     * block, the earliest due pending block is used. The chosen block is removed from
     * pendingBlocks before startBlock, so it cannot be picked again.
     */
    private boolean tryStartBlock(Sequence block)
    {
        Sequence candidate = block;
        boolean flag = false;
        if(currentBlock == null || currentBlock.getKind() != 112)
        {
            if(candidate == null)
                candidate = findPendingBlock();
            if(candidate != null)
            {
                synchronized(pendingBlocks)
                {
                    pendingBlocks.removeElement(candidate);
                }
                startBlock(candidate);
                flag = true;
            }
        }
        return flag;
    }

    /**
     * Whatever was current, unless it was the main block, is removed from its queue. An
     * interrupted scheduled or pending block is therefore not resumed later.
     */
    private void startBlock(Sequence block)
    {
        if(currentBlock != null && currentBlock.getKind() != 110)
            if(currentBlock.getKind() == 111)
                scheduledBlocks.removeElement(currentBlock);
            else
            if(currentBlock.getKind() == 112)
                pendingBlocks.removeElement(currentBlock);
        registerEventListeners();
        EventScheduler.getInstance().cancel(4, this);
        EventScheduler.getInstance().cancel(5, this);
        EventScheduler.getInstance().cancel(6, this);
        EventScheduler.getInstance().cancel(3, this);
        if(block.getKind() == 112)
        {
            // Pending blocks keep their length but start now
            long duration = block.getEndTime() - block.getStartTime();
            // Example: a block with start 1000 and end 6000, started at now 3000, gets end 8000
            // and a tick at 3000.
            long now = EventScheduler.getInstance().now();
            block.setEndTime(now + duration);
            block.onTick(now);
        }
        block.render(this, block.getEndTime());
        try
        {
            // Turns the backlight on. Exceptions and a missing DeviceControl class are both
            // ignored, so devices without that API still play.
            DeviceControl.setLights(0, 100);
        }
        catch(Exception e) { }
        catch(NoClassDefFoundError e) { }
        // One Timeout of 60000 ms is created lazily and restarted on every block start. It is
        // given this controller as its Tickable, and tick switches the lights back off.
        if(timeout == null)
            timeout = new Timeout(60000L, this);
        timeout.restart();
        currentBlock = block;
        // The listener is told only on a change into mode 1, and it receives the value 0.
        if(mode != 1)
        {
            notifyModeChange((byte)0, false);
            mode = 1;
        }
    }

    /**
     * Handles code 0. While a 112 block plays, the requesting scheduled block is discarded rather
     * than delayed. Otherwise a due, compatible scheduled block is preferred, with
     * findFallbackBlock as the fallback, which also accepts blocks whose start time is still
     * ahead.
     */
    private boolean tryStartNext(Sequence block)
    {
        boolean flag = false;
        if(currentBlock != null && currentBlock.getKind() == 112)
        {
            if(block != null)
                scheduledBlocks.removeElement(block);
            return false;
        }
        Sequence candidate;
        if((candidate = findBestScheduled()) == null)
            candidate = findFallbackBlock();
        if(candidate != null)
            startBlock(candidate);
        if(candidate != null)
            flag = true;
        return flag;
    }

    private void pruneExpired()
    {
        // Walks backwards so that removeElementAt does not shift an unvisited element into the
        // index just checked.
        for(int index = scheduledBlocks.size() - 1; index >= 0; index--)
        {
            Sequence block;
            if((block = (Sequence)scheduledBlocks.elementAt(index)).getEndTime() < EventScheduler.getInstance().now() && !block.hasActiveElements())
                scheduledBlocks.removeElementAt(index);
        }

    }

    /**
     * Among scheduled blocks that are due within 500 ms, not yet ended and compatible, the highest
     * level wins. The >= comparison lets later entries win ties. Example: levels 2, 3, 3 choose
     * the third block.
     */
    private Sequence findBestScheduled()
    {
        Sequence found = null;
        int level = -1;
        for(int index = 0; index < scheduledBlocks.size(); index++)
        {
            Sequence candidate = (Sequence)scheduledBlocks.elementAt(index);
            long now = EventScheduler.getInstance().now();
            if(candidate.getStartTime() <= now + 500L && candidate.getEndTime() >= now && isCompatible(candidate) && candidate.getLevel() >= level)
            {
                found = candidate;
                level = candidate.getLevel();
            }
        }

        return found;
    }

    /**
     * With nothing current or a main block current, any block fits. A 112 block may replace a 111
     * block, but a 111 block may never replace a 112 block. In every other case the block needs a
     * strictly higher level than the current one, or must be the current block itself.
     */
    private boolean isCompatible(Sequence block)
    {
        if(currentBlock == null || currentBlock.getKind() == 110)
            return true;
        if(block.getKind() == 112 && currentBlock.getKind() == 111)
            return true;
        if(block.getKind() == 111 && currentBlock.getKind() == 112)
            return false;
        return block.getLevel() > currentBlock.getLevel() || currentBlock.equals(block);
    }

    /**
     * Ignores the 500 ms start window. The first block not yet ended is taken even if it is
     * incompatible. A later block replaces it only if it starts no later, has at least the same
     * level and is compatible. Example: A (start 5000, level 1) then B (start 4000, level 2)
     * selects B; a following C (start 3000, level 0) does not replace B.
     */
    private Sequence findFallbackBlock()
    {
        Sequence found = null;
        int level = -1;
        for(int index = 0; index < scheduledBlocks.size(); index++)
        {
            Sequence candidate;
            if((candidate = (Sequence)scheduledBlocks.elementAt(index)).getEndTime() >= EventScheduler.getInstance().now() && (found == null || found != null && candidate.getStartTime() <= found.getStartTime() && candidate.getLevel() >= level && isCompatible(candidate)))
            {
                found = candidate;
                level = candidate.getLevel();
            }
        }

        return found;
    }

    /**
     * True only while the current slot has the given soft-key type and its end time has not
     * passed.
     */
    private boolean isSlotActive(int type)
    {
        boolean active;
        if((active = currentSlot != null) && (active = currentSlot.getSoftKey() == type))
            active = currentSlot.getEndTime() >= EventScheduler.getInstance().now();
        return active;
    }

    /**
     * A task counts as due from 500 ms before its time onward, the same window used for starting
     * blocks.
     */
    private static boolean isDueNow(TimedTask task)
    {
        boolean due = false;
        if(task.getDelay() <= EventScheduler.getInstance().now() + 500L)
            due = true;
        return due;
    }

    /**
     * Schedules code 2 for now. The owner may be null, because startPendingBlock reads mainBlock
     * itself.
     */
    private void startLogo()
    {
        EventScheduler.getInstance().schedule(new TimedTask(mainBlock, EventScheduler.getInstance().now(), 2, this, "LogoBlockStart"));
    }

    /**
     * If the block does not take the named element (activate returns false), a code 3 check is
     * scheduled for now, so checkBlockEnd decides at once whether the block has ended.
     */
    private void finishBlock(Sequence block, String name)
    {
        registerEventListeners();
        currentSlot = null;
        if(block != null)
        {
            if(!block.activate(name, EventScheduler.getInstance().now(), this))
                EventScheduler.getInstance().schedule(new TimedTask(block, EventScheduler.getInstance().now(), 3, this, "BlockEnd"));
        } else
        {
            startLogo();
        }
    }

    /**
     * Sets state 2 and cancels pending code 4 display events. A report for a block that is no
     * longer current activates nothing and moves on to the next block instead.
     */
    public final void onBlockDone(String name, Sequence block)
    {
        state = 2;
        EventScheduler.getInstance().cancel(4, this);
        if(currentBlock != null && currentBlock.equals(block))
        {
            finishBlock(currentBlock, name);
            return;
        } else
        {
            currentSlot = null;
            startNextBlock();
            return;
        }
    }

    /**
     * Sends body as a UTF-8 form post with a Referer built from section; for example, section x
     * gives /VRA/x/. Only a 204 reply counts as success, and no reply or any other status gives
     * false. If encoding fails, the request goes out without a body.
     */
    public final boolean postForm(String url, String body, String section)
    {
        Headers headers;
        (headers = new Headers()).put("Content-Type", "application/x-www-form-urlencoded; charset=\"utf-8\"");
        headers.put("Referer", new StringBuffer().append("/VRA/").append(section).append("/").toString());
        try
        {
            headers.body = body.getBytes("UTF-8");
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        Headers response;
        return (response = requestHandler.sendRequest(new Endpoint(url), headers)) != null && response.statusCode == 204;
    }

    /**
     * Needs setRequestSender first, because smsSender starts out null.
     */
    public final boolean sendData(String address, String message)
    {
        return smsSender.sendSms(address, message);
    }

    public final void setRequestSender(SmsSender sendDataTask)
    {
        smsSender = sendDataTask;
    }

    /**
     * Shows a prompt and blocks the calling thread until deliverInput supplies non-null text; wait
     * releases this monitor so deliverInput can enter. For that reason it must not be called on
     * the thread that delivers input. Interrupts are printed and waiting continues. Afterwards the
     * prompt is closed and input is cleared for the next request.
     */
    public final synchronized String requestInput(String prompt, int id)
    {
        String result = null;
        navigator.showPrompt(prompt, this, id);
        while(result == null) 
            try
            {
                wait();
                result = input;
            }
            catch(InterruptedException interruptedexception)
            {
                interruptedexception.printStackTrace();
            }
        navigator.goBack();
        input = null;
        return result;
    }

    public final synchronized void deliverInput(String text)
    {
        input = text;
        notifyAll();
    }

    /**
     * An empty string, unlike null, ends a waiting requestInput.
     */
    public final void submitEmpty()
    {
        deliverInput("");
    }

    public final void refreshView()
    {
        navigator.showNotice64();
    }

    public final boolean openPlatformUrl(String url)
        throws ConnectionNotFoundException
    {
        return platform.platformRequest(url);
    }

    public final void pollPlatform()
    {
        platform.exit();
    }

    /**
     * Aborts the current block for good, which may start the next block, and then clears the
     * screen.
     */
    public final void finishSession()
    {
        abortBlock();
        screen.showItem(null, null);
    }

    /**
     * Only entries whose state is set and that are either stored or in state 111 are checked.
     * Scheduled blocks are searched first, and pending blocks only when no scheduled block
     * matched.
     */
    public final synchronized boolean containsSlotFor(CacheEntry entry)
    {
        if(entry.isStateSet() && (entry.isStored() || entry.getState() == 111))
        {
            boolean flag = false;
            synchronized(scheduledBlocks)
            {
                flag = containsOverlap(scheduledBlocks, entry);
            }
            if(!flag)
                synchronized(pendingBlocks)
                {
                    flag = containsOverlap(pendingBlocks, entry);
                }
            return flag;
        } else
        {
            return false;
        }
    }

    /**
     * Matches a block of at least the entry's height whose span covers the entry's start time,
     * with the end excluded. Example: a level 2 block from 1000 to 5000 covers an entry of height
     * 1 starting at 4999, but not one starting at 5000.
     */
    private static boolean containsOverlap(Vector vector, CacheEntry entry)
    {
        boolean flag = false;
        Enumeration enumeration = vector.elements();
        while(enumeration.hasMoreElements()) 
        {
            Sequence block;
            if((block = (Sequence)enumeration.nextElement()).getLevel() >= entry.height && block.getStartTime() <= entry.startTime && block.getEndTime() > entry.startTime)
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Switches the backlight off and ignores failures, as startBlock does.
     */
    public final void tick()
    {
        try
        {
            DeviceControl.setLights(0, 0);
        }
        catch(Exception e) { }
        catch(NoClassDefFoundError e) { }
    }

    /**
     * Accessor used by the anonymous Runnable in notifyModeChange.
     */
    static SessionWorker getListener(PlaybackController playbackcontroller)
    {
        return playbackcontroller.listener;
    }

    /**
     * State from before the first pause, restored by resume.
     */
    private int savedState;
    /**
     * -1 after reset, 1 after an event, 2 after onBlockDone, 4 while paused, 5 after shutdown.
     */
    private int state;
    /**
     * Kind 111 blocks, started through code 0 events and kept until they end, are aborted or are
     * replaced.
     */
    private final Vector scheduledBlocks;
    /**
     * Kind 112 blocks, guarded by the vector's own lock in most places.
     */
    private final Vector pendingBlocks;
    /**
     * Kind 110 block, rendered through code 2 when nothing else is due.
     */
    private Sequence mainBlock;
    private BaseScreen screen;
    /**
     * Slot last posted to the screen; its type and end time gate the slot events.
     */
    private MenuEntry currentSlot;
    private Sequence currentBlock;
    private HttpRequestHandler requestHandler;
    private SmsSender smsSender;
    /**
     * Hand-off from deliverInput to requestInput; null means nothing has been delivered yet.
     */
    private String input;
    private SessionWorker listener;
    /**
     * -1 unknown, 0 main block playing, 1 other block playing; it lets the listener be told only
     * on a change.
     */
    private int mode;
    private ScreenNavigator navigator;
    private AppHost platform;
    private Timeout timeout;
}
