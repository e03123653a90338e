/*
 * Runs its own poll thread in place of the default DDF loop. A newly subscribed pollable is pushed
 * onto the dibs queue for a prompt first poll. It is also placed in a fast, normal or slow bucket,
 * and each bucket is walked round-robin, one item per pass, paced so that a full pass takes about
 * that bucket's rate. A single lock guards the dibs queue, the bucket contents and the bucket
 * indexes, which subscribe, unsubscribe and the poll thread all touch. The thread must be started
 * with startThread. Every ten seconds it re-sorts the buckets and publishes timing statistics to
 * properties. At the end of each bucket cycle, once the owning device's UUID is known, it writes
 * the current date to the distributed LAST_SUCCESSFUL_POLL map.
 */
package com.fendenex.environet.snmp.comm;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.poolScheduler.Bucket;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.util.DeviceDataUtils;
import com.tridium.ddf.poll.BDdfPollScheduler;
import com.tridium.ddf.poll.BIDdfPollable;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BComplex;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Performs the scheduling of SNMP polling, for device & point.
 */
public class BEnvironetSnmpPollScheduler extends BDdfPollScheduler {
    /* ----------------------------------------------------------------------------------- */
    /* Serialization */
    /* ----------------------------------------------------------------------------------- */

    public Type getType() {
        return TYPE;
    }

    public static final Type TYPE = Sys.loadType(BEnvironetSnmpPollScheduler.class);

    /* ----------------------------------------------------------------------------------- */
    /* Class Variables */
    /* ----------------------------------------------------------------------------------- */

    private String deviceUuid;

    /**
     * Cleared by stopThread. Together with the thread identity check in run, this lets a replaced
     * thread exit its loop.
     */
    private boolean isAlive;
    /**
     * Volatile because run compares the current thread against this field on every iteration.
     */
    private volatile Thread thread;

    /**
     * Guards dibs and all three buckets' contents and indexes against concurrent subscribe,
     * unsubscribe and checkBucketConfig.
     */
    private final Object lock = new Object();

    /**
     * Each bucket keeps its rate property, which pollQueue reads back through bucket.rateProp to
     * compute the pacing.
     */
    private final Bucket<BIDdfPollable> fast = new Bucket<BIDdfPollable>(fastRate);
    private final Bucket<BIDdfPollable> norm = new Bucket<BIDdfPollable>(normalRate);
    private final Bucket<BIDdfPollable> slow = new Bucket<BIDdfPollable>(slowRate);
    /**
     * Used as a stack: push and pop both work on the head, so the most recently subscribed
     * pollable is polled first.
     */
    private final Deque<BIDdfPollable> dibs = new ArrayDeque<BIDdfPollable>();

    /**
     * The size totals add up the sizes sampled at each stats update, so dividing by statsCount
     * yields an average size.
     */
    private int dibsPollTotal;
    private int dibsSizeTotal;

    /**
     * Set at each statistics reset; every uptime figure is measured from this tick.
     */
    private long start;
    private long totalPollTime;
    private int totalPollCount;
    private int statsCount;
    private static final DecimalFormat timeFormat = new DecimalFormat("0.0#ms");

    // The average time for doing a poll, from the poll scheduler.
    private double average;

    /**
     * Caps how far apart polls within a bucket cycle may be spread.
     */
    private static final long MAX_POLL_SPAN = 60000L;  // one minute

    /**
     * Set after one lazy UUID lookup in doPoll, so a device without device data is not queried on
     * every poll.
     */
    private boolean skipDeviceUuidChecks = false;

    /* ----------------------------------------------------------------------------------- */
    /* Start/Stop */
    /* ----------------------------------------------------------------------------------- */

    @Override
    public void stationStarted() throws Exception {
        super.stationStarted();
        // The UUID is needed before pollQueue can record last-poll dates.
        updateDeviceUuid();
    }

    public void updateDeviceUuid() {
        // The scheduler's grandparent is expected to be the SNMP device. Any other owner leaves
        // deviceUuid unchanged, and that disables last-poll recording.
        BComplex deviceComp = getParent().getParent();

        if (deviceComp instanceof BEnvironetSnmpDevice) {
            // Get Device's Info so that we will have a reference to the UUID
            BEnvironetSnmpDevice device = (BEnvironetSnmpDevice) getParent().getParent();
            BDeviceData dd = DeviceDataUtils.getDeviceData(device);
            deviceUuid = dd.getUuid();
        }
    }

    @Override
    public void changed(Property property, Context cx) {

        // The unbraced if governs the nested if, so rate and enable changes are ignored unless the
        // scheduler is running.
        if (isRunning())

            if (property == slowRate || property == normalRate || property == fastRate || property == pollEnabled) {

                BComplex deviceComp = getParent().getParent();
                if (deviceComp instanceof BEnvironetSnmpDevice) {
                    ((BEnvironetSnmpDevice) deviceComp).updateSnmpGetTablePolling();
                }

                // Making every bucket due now lets a new rate take effect at once instead of after
                // the old, possibly long, delay.
                slow.nextTicks = Clock.ticks();
                norm.nextTicks = Clock.ticks();
                fast.nextTicks = Clock.ticks();

            }
    }

    /* ----------------------------------------------------------------------------------- */
    /* doPoll */
    /* ----------------------------------------------------------------------------------- */

    protected void doPoll(BIDdfPollable pollable) {
        super.doPoll(pollable);

        // Gives one more chance to find the UUID if it was not available at station start.
        if (deviceUuid == null && !skipDeviceUuidChecks) {
            updateDeviceUuid();
            skipDeviceUuidChecks = true;
        }

    }

    /* ----------------------------------------------------------------------------------- */
    /* Thread / Lifecycle */
    /* ----------------------------------------------------------------------------------- */

    public void startThread() {
        // Resets statistics, stops any earlier thread, then launches a new one named after the
        // parent. The old thread notices it has been replaced through the identity check in run.
        doResetStatistics();
        stopThread();
        isAlive = true;
        thread = new Thread(this, "Poll:" + getParent().getName());
        thread.start();
    }

    public void stopThread() {
        isAlive = false;
        // The interrupt cuts short any sleep in run so the old thread can exit quickly.
        if (thread != null)
            thread.interrupt();
    }

    public void run() {
        // Deadline for the next bucket re-sort and statistics refresh, ten seconds away.
        long stats = Clock.ticks() + 10000L;
        while (isAlive && Thread.currentThread() == thread) {
            try {
                // Check our global polling switch
                if (!getPollEnabled()) {
                    // While polling is disabled globally, the loop checks the switch again once a
                    // second.
                    Thread.sleep(1000L);
                    continue;
                }

                // Do our poll cycle
                pollDibs();
                pollQueues();
                // The result can be zero or negative when a bucket is already overdue, and in that
                // case the next cycle starts at once.
                long sleep = computeSleep();
                if (sleep > 0L) Thread.sleep(sleep);

                // Re-sort the buckets and update our stats
                if (Clock.ticks() > stats) {
                    checkBucketConfig();
                    updateStats();
                    stats = Clock.ticks() + 10000L;
                }
            } catch (InterruptedException e) {
                // ignore interruption
            } catch (Throwable e) {
                // Any other failure is printed and the loop carries on, so one bad poll cannot
                // kill the thread.
                e.printStackTrace();
            }
        }
    }

    private void pollDibs() {
        for (; ; ) {
            BIPollable next;
            // Only the pop is done under the lock. The poll itself runs outside it so that
            // subscribe and unsubscribe are not blocked during device I/O.
            synchronized (lock) {
                if (dibs.isEmpty()) return;
                next = (BIPollable) dibs.pop();
                dibsPollTotal++;
            }
            envPoll(next);
        }
    }

    /**
     * Times each poll, including failed ones and pollables that are not DDF pollables and so are
     * skipped, and feeds the duration into the statistics. Exceptions are logged rather than
     * allowed to stop the poll cycle.
     */
    private void envPoll(BIPollable pollable) {
        long startTicks, endTicks;
        startTicks = Clock.ticks();

        try {
            if (pollable instanceof BIDdfPollable) {
                doPoll((BIDdfPollable) pollable);
            }
        } catch (Throwable e) {
            EnvironetLogging.coreMessage(this, "Error polling snmp device: " + e.getMessage());
        }

        endTicks = Clock.ticks();
        updateStatsForPoll(endTicks - startTicks);
    }

    /**
     * Handles the stats for a poll request, specifically.
     *
     * @param duration - How long the poll took, in Milliseconds.
     */
    public void updateStatsForPoll(long duration) {
        totalPollTime += duration;
        // For example, 300 ms in total after three polls gives an average of 100.0 ms.
        average = ((double) totalPollTime / (double) ++totalPollCount);

        // Update the stats now.
        updateStats();
    }

    private void pollQueues() {
        pollQueue(fast);
        pollQueue(norm);
        pollQueue(slow);
    }

    private void pollQueue(Bucket<BIDdfPollable> bucket) {
        // A bucket is skipped unless it is due within the next 5 ms. At most one of its items is
        // polled per call.
        if (bucket.nextTicks > Clock.ticks() + 5L) return;

        BIPollable pollable = null;
        int size = 0;

        synchronized (lock) {
            size = bucket.size();
            if (size > 0) {
                // When the index has run past the end, a cycle has finished: the last-poll date is
                // recorded, the index wraps to 0 and the cycle is counted.
                if (bucket.index >= size) {
                    /* Persist the last successful poll date for this device at the end of each cycle */
                    if (deviceUuid != null) {
                        AccessController.doPrivileged((PrivilegedAction<Object>) () -> {
                            ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL,
                                    deviceUuid, new Date());
                            return null;
                        });

                    }

                    bucket.index = 0;
                    bucket.cycleTotal++;
                }

                // The cycle's start time is taken when its first item is chosen, so the last item
                // can measure how long the whole cycle took.
                if (bucket.index == 0) {
                    bucket.pollCycleStart = Clock.ticks();
                    bucket.pollCycleStop = 0L;
                }
                pollable = (BIPollable) bucket.get(bucket.index);
                bucket.index++;
            } else {
                // An empty bucket still counts a cycle on every call, which keeps its average
                // cycle time meaningful.
                bucket.cycleTotal++;
            }
        }

        long pollTime = 0L;
        if (pollable != null) {
            long startTime = Clock.ticks();
            envPoll(pollable);
            pollTime = Clock.ticks() - startTime;
            bucket.pollTotal++;
        }

        // Spreads the polls evenly across the rate. For example, rate 5000 ms, 10 items and a 100
        // ms poll give a sleep of 5000/10 − 100 = 400 ms.
        long rate = ((BRelTime) get(bucket.rateProp)).getMillis();
        // An empty bucket is checked again in five seconds.
        long sleep = 5000L;
        if (size > 0) {
            sleep = (rate / size) - pollTime;
            // After the last item, the wait is the rest of the rate, so the next cycle starts one
            // rate after this one started. With rate 5000 ms and a cycle that took 4200 ms, the
            // wait is 800 ms.
            if (bucket.index == size) {
                bucket.pollCycleStop = Clock.ticks();
                sleep = rate - (bucket.pollCycleStop - bucket.pollCycleStart);
            } else if (size * sleep > MAX_POLL_SPAN) {
                sleep = MAX_POLL_SPAN / (size - 1);
            }
        }

        bucket.nextTicks = Clock.ticks() + sleep;
    }

    /**
     * Returns the time until the earliest due bucket. The slow bucket always counts; the fast and
     * normal buckets count only when either has items, and otherwise a 500 ms ceiling applies. For
     * example, at now = 1000 with fast due at 1200 and the others due later, the result is 200.
     */
    private long computeSleep() {
        long now = Clock.ticks();

        long min = 500L;
        if (fast.size() > 0 || norm.size() > 0)
            min = Math.min(fast.nextTicks - now, norm.nextTicks - now);

        return Math.min(slow.nextTicks - now, min);
    }


    private void checkBucketConfig() {
        // Every bucket's reSort fills the three collector lists, and each list is then appended to
        // its matching bucket. All of this runs under the lock so that a poll never sees a
        // half-moved bucket.
        synchronized (lock) {
            List<BIDdfPollable> newFast = new ArrayList<BIDdfPollable>();
            List<BIDdfPollable> newNorm = new ArrayList<BIDdfPollable>();
            List<BIDdfPollable> newSlow = new ArrayList<BIDdfPollable>();
            fast.reSort(newFast, newNorm, newSlow);
            norm.reSort(newFast, newNorm, newSlow);
            slow.reSort(newFast, newNorm, newSlow);
            fast.addAll(newFast);
            norm.addAll(newNorm);
            slow.addAll(newSlow);
        }
    }

    /* ----------------------------------------------------------------------------------- */
    /* Statistics */
    /* ----------------------------------------------------------------------------------- */

    public void doResetStatistics() {
        totalPollTime = 0L;
        totalPollCount = 0;
        average = 0.0D;
        statsCount = 0;
        dibsPollTotal = 0;
        dibsSizeTotal = 0;
        fast.resetStatistics();
        norm.resetStatistics();
        slow.resetStatistics();
        start = Clock.ticks();
        // The statistics start time is published as wall-clock time, while the uptime measurements
        // use ticks.
        setStatisticsStart(Clock.time());
        updateStats();
    }

    private void updateStats() {
        long now = Clock.ticks();
        long uptime = now - start;

        statsCount++;
        setAveragePoll(timeFormat.format(average));

        if (totalPollTime > 0L)
            setBusyTime((int) (100.0D * ((double) totalPollTime / (double) uptime)) + "% (" + duration(totalPollTime) + "/" + duration(uptime) + ")");

        setTotalPolls(count(totalPollCount) + " over " + duration(totalPollTime));
        setDibsPolls(toPollTotal(dibsPollTotal));
        setFastPolls(toPollTotal(fast.pollTotal));
        setNormalPolls(toPollTotal(norm.pollTotal));
        setSlowPolls(toPollTotal(slow.pollTotal));

        // The size totals are added only after each count is reported, so each average uses the
        // samples taken before this one.
        setDibsCount(toCount(dibs.size(), dibsSizeTotal));
        dibsSizeTotal += dibs.size();
        setFastCount(toCount(fast.size(), fast.sizeTotal));
        fast.increaseTotalSize();
        setNormalCount(toCount(norm.size(), norm.sizeTotal));
        norm.increaseTotalSize();
        setSlowCount(toCount(slow.size(), slow.sizeTotal));
        slow.increaseTotalSize();

        setFastCycleTime(toCycle(fast, uptime));
        setNormalCycleTime(toCycle(norm, uptime));
        setSlowCycleTime(toCycle(slow, uptime));
    }

    /**
     * Shows a bucket's share of all polls, for example 25 of 100 gives "25% (25/100)". A dash
     * stands in for the percentage until the first poll.
     */
    private String toPollTotal(int bucketTotal) {
        StringBuilder s = new StringBuilder();
        if (totalPollCount == 0)
            s.append('-');
        else s.append((int) (100.0D * (double) bucketTotal / (double) totalPollCount));
        s.append("% (").append(count(bucketTotal)).append('/').append(count(totalPollCount)).append(')');
        return s.toString();
    }

    private String toCount(int current, int total) {
        return "current=" + current + " average=" + (total / statsCount);
    }

    private String toCycle(Bucket<BIDdfPollable> bucket, long uptime) {
        // For example, 60000 ms of uptime over 12 cycles gives "average = 5000ms".
        return bucket.cycleTotal == 0 ? "-" : "average = " + (uptime / (long) bucket.cycleTotal) + "ms";
    }

    private String count(int count) {
        // For example, 12345 becomes "12k".
        return count < 10000 ? String.valueOf(count) : (count / 1000) + "k";
    }

    private String duration(long duration) {
        // For example, 9999 shows as "9999ms" and 10000 as "10sec".
        return duration < 10000L ? (duration + "ms") : (duration / 1000L + "sec");
    }

    /* ----------------------------------------------------------------------------------- */
    /* Subscription */
    /* ----------------------------------------------------------------------------------- */

    public void subscribe(BIDdfPollable pollable) {
        // A pollable that is not a BIPollable defaults to the slow bucket. An unknown frequency
        // ordinal throws, after the pollable has already been pushed onto dibs.
        synchronized (lock) {
            dibs.push(pollable);
            BPollFrequency pollFrequency = pollable instanceof BIPollable ? ((BIPollable) pollable).getPollFrequency()
                    : BPollFrequency.slow;
            switch (pollFrequency.getOrdinal()) {
                case BPollFrequency.FAST:
                    fast.add(pollable);
                    break;
                case BPollFrequency.NORMAL:
                    norm.add(pollable);
                    break;
                case BPollFrequency.SLOW:
                    slow.add(pollable);
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
    }

    public void unsubscribe(BIDdfPollable pollable) {
        // The pollable is removed from dibs and from the first bucket found to contain it,
        // searching slow, then normal, then fast.
        synchronized (lock) {
            dibs.remove(pollable);
            if (!slow.remove(pollable))
                if (!norm.remove(pollable))
                    fast.remove(pollable);
        }
    }


}
