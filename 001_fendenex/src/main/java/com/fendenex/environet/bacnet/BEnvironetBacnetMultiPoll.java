/*
 * Schedules BACnet polling across three buckets (fast, normal, slow) linked in a ring. Each pass
 * of run polls at most one PollList per bucket that is due, then spaces the bucket's next visit so
 * one full pass of its queue roughly fills the bucket's configured rate. pollStart rebuilds the
 * buckets and replaces the worker threads, each built with this instance. Bucket indexes and the
 * cycle-time maps are shared between threads under lock. The alive flag and several base-class
 * counters are private fields reached through reflection. A generation counter ends loops begun
 * before a restart.
 */
package com.fendenex.environet.bacnet;

import com.fendenex.environet.EnvironetLogging;
import com.tridium.bacnet.stack.BBacnetMultiPoll;
import com.tridium.bacnet.stack.BBacnetPoll;
import com.tridium.bacnet.stack.MultiPollThread;
import com.tridium.bacnet.stack.network.BNetworkPort;

import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

import javax.baja.bacnet.util.PollList;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetBacnetMultiPoll extends BBacnetMultiPoll {

    public static final Type TYPE = Sys.loadType(BEnvironetBacnetMultiPoll.class);
    /**
     * Milliseconds between statistics updates, and the first stats deadline set by pollStart.
     */
    public static final long REFRESH_RATE = 10000L;
    /**
     * Cap, in milliseconds, on the spread of per-item gaps within one pass of a bucket queue; see
     * pollQueue.
     */
    private static final long MAX_POLL_SPAN = 60000L;

    private MultiPollThread[] pollThreads;
    /**
     * Raised on every pollStart. A run loop keeps the value it saw at entry and exits once it
     * changes, even after alive is set true again. volatile, so the loop sees the change without
     * taking the lock.
     */
    private volatile int pollGeneration;

    public Type getType() { return TYPE; }

    /**
     * These maps are keyed by rate property and hold this instance's cycle timings; they are
     * accessed under the lock.
     */
    private final HashMap<Property, Long> pollCycleStop  = new HashMap<>();
    private final HashMap<Property, Long> pollCycleStart = new HashMap<>();

    @Override
    public void pollStart() {
        synchronized (this.lock) {
            initializeBuckets();
            // The base class's private nextBucket field is set through reflection to start the
            // ring at fast.
            this.setNextBucket(fast);
            fast.nextBucket = norm;
            norm.nextBucket = slow;
            slow.nextBucket = fast;
            // Existing threads are stopped and the generation advanced before the alive flag is set
            // again, so old threads leave their loop and new ones see it true.
            pollStop();
            pollGeneration++;
            this.setIsAlive(true);
            // The parent must be a BNetworkPort; each thread name joins its port id, the parent's
            // name and the thread index.
            final int size = getNumberOfThreads();
            pollThreads = new MultiPollThread[size];
            // Each start clears the dibs counter and the statistics, and puts the next stats
            // update REFRESH_RATE ms ahead.
            this.setDibsPolls(0);
            this.doResetStatistics();
            this.setStats(Clock.ticks() + REFRESH_RATE);

            for (int i = 0; i < size; i++)
            {
                pollThreads[i] = new MultiPollThread(this, "BnMP" + ((BNetworkPort)getParent()).getPortId() + ":" + getParent().getName() + ":", i);
                pollThreads[i].start();
            }
        }
    }

    /**
     * Clears alive before stopping the threads; pollStart calls this under the lock.
     */
    public void pollStop() {
        this.setIsAlive(false);
        if (pollThreads != null)
        {
            for (int i = 0; i < pollThreads.length; i++)
            {
                if (pollThreads[i] != null)
                {
                    pollThreads[i].stop();
                    pollThreads[i] = null;
                }
            }
            pollThreads = null;
        }
    }

    @Override
    public void run() {
        long now = Clock.ticks();
        long stats = (now + REFRESH_RATE);
        long sleep;
        final int generation = pollGeneration;
        // An interrupt only ends a sleep; the loop exits when the alive flag is false or polling
        // has been restarted.
        while (getIsAlive() && generation == pollGeneration) {
            try {
                // While polling is disabled the loop only rechecks every 1.5 s and never touches
                // the queues.
                if (!getPollEnabled()) {
                    Thread.sleep(1500);
                    continue;
                }
                pollDibs();
                pollQueues();
                sleep = computeSleep();
                if (sleep > 0) Thread.sleep(sleep);
                now = Clock.ticks();

                // Roughly every REFRESH_RATE ms the bucket configuration is checked and the
                // statistics updated.
                if (Clock.ticks() > stats)
                {
                    checkBucketConfig();
                    this.updateStats(now, false);
                    stats = (now + REFRESH_RATE);
                }
            }
            catch (InterruptedException e) {
            } catch (Throwable e) {
                EnvironetLogging.coreError(this, "Exception polling Bacnet devices");
                e.printStackTrace();
            }
        }
    }

    /////////////////////////////////////////////////////////////////
    // Queues
    /////////////////////////////////////////////////////////////////

    private void pollQueues() {
        // Fixed order on each pass; each call polls at most one list from its bucket.
        pollQueue(fast);
        pollQueue(norm);
        pollQueue(slow);
    }

    private void pollQueue(final BacnetBucket bucket) {
        // A bucket due within the next 5 ms is polled now rather than on a later pass.
        if (bucket.nextTicks > Clock.ticks() + 5) {
            return;
        }

        PollList p = null;
        int size = 0;
        long sleep;
        // Only index selection and cycle bookkeeping are locked; the poll itself runs unlocked, so
        // a slow device does not hold up other threads.
        synchronized (this.lock) {
            int index = bucket.index;
            size = bucket.q.size();
            if (size > 0) {
                // An index past the end, including after the queue shrank, wraps to 0 and counts a
                // finished cycle; an empty queue also counts one.
                if (index >= size) {
                    index = 0;
                    bucket.cycleTotal++;
                }

                if (index == 0) {
                    pollCycleStart.put(bucket.rateProp, Clock.ticks());
                    pollCycleStop.put(bucket.rateProp, 0L);
                }

                p = (PollList) bucket.q.get(index);
                bucket.index = index + 1;
            }
            else {
                bucket.cycleTotal++;
            }

        }

        long lastPollDuration = 0;
        if (p != null) {
            final long pollStartTime = Clock.ticks();
            poll(p);
            lastPollDuration = Clock.ticks() - pollStartTime;
            bucket.pollTotal++;
        }

        final long rate = ((BRelTime)get(bucket.rateProp)).getMillis();
        sleep = 1000;
        if (size > 0) {
            // Items are spread evenly over the rate, less the last poll's time: rate 60000 ms, 4
            // lists, a 150 ms poll gives 14850 ms.
            sleep = ((rate / size) - lastPollDuration);
            // After the last item the rest of the rate is slept: rate 60000 with a 58000 ms pass
            // gives 2000; an overrun gives a negative wait, so the bucket is due at once.
            if (bucket.index == size) {
                synchronized (this.lock) {
                    pollCycleStop.put(bucket.rateProp, Clock.ticks());
                    sleep = rate - (pollCycleStop.get(bucket.rateProp) - pollCycleStart.get(bucket.rateProp));
                }
            }
            else if (size * sleep > MAX_POLL_SPAN) {
                sleep = (size == 1) ? MAX_POLL_SPAN : (MAX_POLL_SPAN / (size-1));
            }
        }

        bucket.nextTicks = Clock.ticks() + (sleep);
    }

    /**
     * If reflection fails the stack trace is printed and false returned, which ends the run loop.
     */
    private boolean getIsAlive() {
        boolean localIsAlive = false;
        try {
            localIsAlive = AccessController.doPrivileged((PrivilegedExceptionAction<Boolean>) () -> {
                final Field isAliveField = BBacnetPoll.class.getDeclaredField("isAlive");
                isAliveField.setAccessible(true);

                return (Boolean) isAliveField.get(this);
            });
        } catch (PrivilegedActionException e) {
            e.printStackTrace();
        }
        return localIsAlive;
    }

    /**
     * Writes the private isAlive field of BBacnetPoll; reflection failures are printed and
     * otherwise ignored.
     */
    private void setIsAlive(final boolean isAliveVal) {
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            try {
                final Field isAliveField = BBacnetPoll.class.getDeclaredField("isAlive");
                isAliveField.setAccessible(true);

                isAliveField.set(this, isAliveVal);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        });
    }

    /**
     * Same reflective pattern for the base class's nextBucket, dibsPolls and stats fields below.
     */
    private void setNextBucket(final BacnetBucket nextBucketVal) {
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            try {
                final Field nextBucketField = BBacnetMultiPoll.class.getDeclaredField("nextBucket");
                nextBucketField.setAccessible(true);

                nextBucketField.set(this, nextBucketVal);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        });
    }

    private void setDibsPolls(final int dibsPollsVal) {
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            try {
                final Field dibsPollsField = BBacnetMultiPoll.class.getDeclaredField("dibsPolls");
                dibsPollsField.setAccessible(true);

                dibsPollsField.set(this, dibsPollsVal);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        });
    }

    private void setStats(final long statsVal) {
        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
            try {
                final Field statsField = BBacnetMultiPoll.class.getDeclaredField("stats");
                statsField.setAccessible(true);

                statsField.set(this, statsVal);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        });
    }
}
