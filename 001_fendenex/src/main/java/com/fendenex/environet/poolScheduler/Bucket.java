/*
 * Holds the queue of items that one poll rate serves, tagged with the scheduler rate property
 * (fast, normal or slow) it belongs to. It also keeps public counters and tick fields that a poll
 * scheduler updates as it cycles through the queue. reSort takes out each item whose own poll
 * frequency no longer matches this bucket and appends it to the list for its new rate, so the
 * caller can re-add it to the right bucket.
 */
package com.fendenex.environet.poolScheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.baja.driver.util.BIPollable;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Property;

public class Bucket<T>
{
    public Property rateProp;
    private List<T> q;
    public int index;
    public long nextTicks;
    public int pollTotal;
    public int sizeTotal;
    public int cycleTotal;
    public long pollCycleStart;
    public long pollCycleStop;

    public Bucket(Property rateProp)
    {
        this.rateProp = rateProp;
        this.q = new ArrayList<T>();
    }

    public boolean remove(T p) { return q.remove(p); }
    public int size() { return q.size(); }
    public boolean add(T p) { return q.add(p); }
    public boolean addAll(List<T> p) { return q.addAll(p); }
    public T get(int i) { return q.get(i); }

    /**
     * Clears the index, tick and counters but keeps the queued items and the poll-cycle start and
     * stop times.
     */
    public void resetStatistics()
    {
        index = 0;
        nextTicks = 0;
        pollTotal = 0;
        sizeTotal = 0;
        cycleTotal = 0;
    }

    public int increaseTotalSize() {
        // Adds the current queue length to the running total, e.g. a total of 5 with 3 queued
        // items becomes 8.
        sizeTotal += q.size();
        return sizeTotal;
    }

    // 0 = fast, 1 = normal, 2 = slow, -1 = unknown rate
    public int getBucketFrequency() {
        // Stays -1 when rateProp is none of the three scheduler rates.
        int bucketFrequency = -1;
        if (BPollScheduler.fastRate.equals(rateProp)) bucketFrequency = 0;
        else if (BPollScheduler.normalRate.equals(rateProp)) bucketFrequency = 1;
        else if (BPollScheduler.slowRate.equals(rateProp)) bucketFrequency = 2;

        return bucketFrequency;
    }

    public void reSort(List<T> newFast, List<T> newNorm, List<T> newSlow) {
        // An empty queue leaves all three output lists untouched.
        if (q.isEmpty()) return;

        ListIterator<T> iter = q.listIterator();
        int bucketFrequency = getBucketFrequency();

        while (iter.hasNext()) {
            T p = iter.next();

            // only BIPollables are expected here
            if (p instanceof BIPollable) {
            } else {
                // Any item that is not a BIPollable ends the sort with an exception, leaving
                // earlier moves already made.
                throw new IllegalStateException();
            }

            // get the pollFrequency of the point and add it to whichever list it should be in
            int freqOrdinal = ((BIPollable) p).getPollFrequency().getOrdinal();

            // Items whose frequency matches this bucket stay. The others are removed through the
            // iterator, which lets the queue shrink while it is being walked.
            if (freqOrdinal != bucketFrequency) {
                if (2 == freqOrdinal) {
                    newSlow.add(p);
                } else if (1 == freqOrdinal) {
                    newNorm.add(p);
                } else if (0 == freqOrdinal) {
                    newFast.add(p);
                }

                // remove the point from this queue
                iter.remove();
            }
        }
    }
}
