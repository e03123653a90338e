// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.baja.bacnet.util.PollList;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A poll service with numberOfThreads threads: subscribed poll lists go into the fast, normal or
 * slow bucket by their poll frequency (and first into the dibs, polled at once); each bucket polls
 * its lists one by one, spread over its rate.
 */
public class BBacnetMultiPoll
  extends BBacnetPoll
{
  public static final Property numberOfThreads = newProperty(0, 1, null);
  public int getNumberOfThreads() { return getInt(numberOfThreads); }
  public void setNumberOfThreads(int v) { setInt(numberOfThreads, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetMultiPoll.class);

  /** The poll lists of one rate. */
  public static class BacnetBucket
  {
    public BacnetBucket(Property rateProp) { this.rateProp = rateProp; }

    public final Property rateProp;
    public final List<PollList> q = new ArrayList<>();
    public int index;
    public long nextTicks;
    public int cycleTotal;
    public int pollTotal;
    public BacnetBucket nextBucket;
  }

  protected final Object lock = new Object();
  protected BacnetBucket fast = new BacnetBucket(fastRate);
  protected BacnetBucket norm = new BacnetBucket(normalRate);
  protected BacnetBucket slow = new BacnetBucket(slowRate);

  private final Deque<PollList> dibs = new ArrayDeque<>();
  private BacnetBucket nextBucket;
  private int dibsPolls;
  private long stats;
  private MultiPollThread[] threads;

  /** Empties the buckets' positions and timers. */
  public void initializeBuckets()
  {
    synchronized (lock)
    {
      for (BacnetBucket b : new BacnetBucket[] { fast, norm, slow })
      {
        b.index = 0;
        b.nextTicks = 0;
      }
    }
  }

  public void subscribe(PollList list)
  {
    synchronized (lock)
    {
      dibs.add(list);
      BacnetBucket b = bucketOf(list.getPollFrequency());
      if (!b.q.contains(list)) b.q.add(list);
    }
  }

  public void unsubscribe(PollList list)
  {
    synchronized (lock)
    {
      dibs.remove(list);
      fast.q.remove(list);
      norm.q.remove(list);
      slow.q.remove(list);
    }
  }

  private BacnetBucket bucketOf(BPollFrequency f)
  {
    int o = f == null ? BPollFrequency.NORMAL : f.getOrdinal();
    return o == BPollFrequency.FAST ? fast : o == BPollFrequency.SLOW ? slow : norm;
  }

  public void pollStart()
  {
    synchronized (lock)
    {
      initializeBuckets();
      nextBucket = fast;
      pollStop();
      setAlive(true);
      doResetStatistics();
      stats = Clock.ticks() + 10000L;
      int n = Math.max(1, getNumberOfThreads());
      threads = new MultiPollThread[n];
      for (int i = 0; i < n; i++)
      {
        threads[i] = new MultiPollThread(this, "BacnetPoll:" + getName() + ":", i);
        threads[i].start();
      }
    }
  }

  public void pollStop()
  {
    setAlive(false);
    if (threads != null) for (MultiPollThread t : threads) if (t != null) t.stop();
    threads = null;
  }

  public void run()
  {
    while (isAlive())
    {
      try
      {
        if (!getPollEnabled()) { Thread.sleep(1000); continue; }
        pollDibs();
        for (BacnetBucket b : new BacnetBucket[] { fast, norm, slow }) pollBucket(b);
        long sleep = computeSleep();
        if (sleep > 0) Thread.sleep(sleep);
        long now = Clock.ticks();
        if (now > stats)
        {
          checkBucketConfig();
          updateStats(now, false);
          stats = now + 10000L;
        }
      }
      catch (InterruptedException e) { /* stop or wake */ }
      catch (Throwable e) { java.util.logging.Logger.getLogger("bacnet.poll").log(java.util.logging.Level.WARNING, "poll loop", e); }
    }
  }

  /** Polls every list waiting in the dibs. */
  public void pollDibs()
  {
    while (true)
    {
      PollList p;
      synchronized (lock)
      {
        p = dibs.poll();
        if (p == null) return;
        dibsPolls++;
      }
      poll(p);
    }
  }

  private void pollBucket(BacnetBucket b)
  {
    if (b.nextTicks > Clock.ticks()) return;
    PollList p = null;
    int size;
    synchronized (lock)
    {
      size = b.q.size();
      if (size > 0)
      {
        if (b.index >= size) { b.index = 0; b.cycleTotal++; }
        p = b.q.get(b.index++);
      }
    }
    if (p != null) { poll(p); b.pollTotal++; }
    long rate = ((BRelTime)get(b.rateProp)).getMillis();
    b.nextTicks = Clock.ticks() + (size > 0 ? Math.max(1, rate / size) : 1000L);
  }

  /** Millis until the next bucket is due. */
  public long computeSleep()
  {
    long now = Clock.ticks();
    long min = 1000L;
    for (BacnetBucket b : new BacnetBucket[] { fast, norm, slow }) if (!b.q.isEmpty()) min = Math.min(min, b.nextTicks - now);
    return min;
  }

  /** Moves lists whose poll frequency changed to their bucket. */
  public void checkBucketConfig()
  {
    synchronized (lock)
    {
      for (BacnetBucket b : new BacnetBucket[] { fast, norm, slow })
      {
        for (PollList p : new ArrayList<>(b.q))
        {
          BacnetBucket want = bucketOf(p.getPollFrequency());
          if (want != b) { b.q.remove(p); if (!want.q.contains(p)) want.q.add(p); }
        }
      }
    }
  }

  /** Writes the counters into the statistics properties. */
  public void updateStats(long now, boolean reset)
  {
    setDibsPolls(String.valueOf(dibsPolls));
    setFastPolls(String.valueOf(fast.pollTotal));
    setNormalPolls(String.valueOf(norm.pollTotal));
    setSlowPolls(String.valueOf(slow.pollTotal));
    setFastCount(String.valueOf(fast.q.size()));
    setNormalCount(String.valueOf(norm.q.size()));
    setSlowCount(String.valueOf(slow.q.size()));
  }

  public void doResetStatistics()
  {
    super.doResetStatistics();
    dibsPolls = 0;
    for (BacnetBucket b : new BacnetBucket[] { fast, norm, slow }) { b.cycleTotal = 0; b.pollTotal = 0; }
  }
}
