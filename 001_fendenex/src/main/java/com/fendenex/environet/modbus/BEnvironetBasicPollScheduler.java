/*
 * Polls a basic driver network on its own thread. Subscribed pollables sit in three rate buckets
 * (fast, normal, slow), plus a stack of newly subscribed ones that are polled once before the
 * buckets. Each pass of the run loop drains that stack, then polls at most one item from each due
 * bucket, spacing polls so a bucket's items spread across its rate, and then sleeps until the next
 * bucket is due. Bucket and stack changes all go through one lock, but the polls run outside it.
 * After each poll of a poll group that returns without an exception, the device's uuid is stamped
 * with the current time in a distributed map, and every ten seconds the buckets are re-sorted and
 * statistics are published.
 */
package com.fendenex.environet.modbus;

import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.poolScheduler.Bucket;
import com.tridium.basicdriver.point.BBasicProxyExt;
import com.tridium.basicdriver.util.BBasicPollGroup;
import com.tridium.basicdriver.util.BBasicPollScheduler;

import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

import javax.baja.driver.util.BIPollable;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetBasicPollScheduler extends BBasicPollScheduler
{
   public Type getType() { return TYPE; }
   public static final Type TYPE = Sys.loadType(BEnvironetBasicPollScheduler.class);
   
   /**
    * Besides being the thread to interrupt, this identity is checked by run, so a thread replaced
    * by a restart exits even though isAlive is true again.
    */
   private volatile Thread thread;
   private final Object lock = new Object();
   /**
    * Handle to the non-public getProxyExts of BBasicPollGroup, set once by init and used by
    * setLastSuccessfulPoll for every poll group poll.
    */
   private Method getProxyExtsMethod;
   
   /**
    * Cap, in milliseconds, on the spacing between one bucket's items: the gap is limited so that
    * roughly the whole bucket is walked within this span.
    */
   private static final long MAX_POLL_SPAN = 60000;
   
   private static final DecimalFormat timeFormat = new DecimalFormat("0.0#ms");

   private boolean isAlive;
   
   /**
    * Used as a stack through push and pop, so the most recently subscribed pollable gets its first
    * poll first.
    */
   private Deque<BIPollable> dibs = new ArrayDeque<>();

   public BEnvironetBasicPollScheduler()
   {
      init();
      // Each bucket keeps its rate property; pollQueue reads that property's current value on
      // every pass, so rate edits need no rebuild.
      fast = new Bucket<>(fastRate);
      norm = new Bucket<>(normalRate);
      slow = new Bucket<>(slowRate);
   }

   private void init()
   {
      Class<?> pollGroupClass = BBasicPollGroup.class;

      // getProxyExts is not public, so it is looked up and opened reflectively
      AccessController.doPrivileged(
         (PrivilegedAction) () -> {
            try
            {
               getProxyExtsMethod = pollGroupClass.getDeclaredMethod("getProxyExts");
            }
            catch (NoSuchMethodException e)
            {
               EnvironetLogging.coreError(this,"Exception getting getProxyExts method for Modbus Tcp Gateway: " + this.getParent().getParentComponent().getDisplayName(null));
               e.printStackTrace();
            }
            getProxyExtsMethod.setAccessible(true);
            return null;
         }
      );
   }

   @Override
   public void doPoll(BIPollable pollable) throws Exception
   {
      super.doPoll(pollable);

      // This is reached only when super.doPoll returns normally, so a poll that throws never
      // updates the last successful poll time.
      setLastSuccessfulPoll(pollable);
   }

   @Override
   public void changed(Property property, Context context)
   {
      // Making every bucket due now lets a new rate or a re-enabled scheduler take effect on the
      // next loop pass instead of after a stale wait.
      if (isRunning() && (property == slowRate || property == normalRate || property == fastRate || property == pollEnabled))
      {
         slow.nextTicks = Clock.ticks();
         norm.nextTicks = Clock.ticks();
         fast.nextTicks = Clock.ticks();
      }
   }

   private void setLastSuccessfulPoll(BIPollable pollable)
   {
      if (pollable instanceof BBasicPollGroup)
      {
         BBasicPollGroup pollGroup = (BBasicPollGroup)pollable;
         try
         {
            BBasicProxyExt[] proxyExts = (BBasicProxyExt[])getProxyExtsMethod.invoke(pollGroup);
            // Only the first proxy ext is used to find the device, and a group with no proxy exts
            // is skipped.
            if (proxyExts.length > 0)
            {
               BBasicProxyExt proxyExt = proxyExts[0];
               // Walks from the proxy ext four levels up to the device component that may hold the
               // DeviceData slot.
               BComponent deviceComponent = proxyExt.getParent().getParent().getParent().getParentComponent();
               if(deviceComponent.get("DeviceData") != null)
               {
                  BDeviceData deviceData = (BDeviceData)deviceComponent.get("DeviceData");
                  String uuid = deviceData.getUuid();
                  AccessController.doPrivileged(
                     (PrivilegedAction) () ->
                     {
                        ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL,uuid,new Date());
                        return null;
                     }
                  );
               }
            }
         }
         catch (Exception e)
         {
            // Failures are logged and swallowed, so a problem while stamping never turns a
            // finished poll into a failed one.
            EnvironetLogging.coreError(this,"Exception updating last successful poll for Modbus Tcp Gateway: " + this.getParent().getParentComponent().getDisplayName(null));
            e.printStackTrace();
         }
      }
   }

   @Override
   public void startThread()
   {
      doResetStatistics();
      // Stops any earlier thread first; clearing isAlive and then setting it again is harmless,
      // because the old thread also checks that it is still the current thread.
      stopThread();

      isAlive = true;
      thread = new Thread(this, "Poll:" + getParent().getName());
      thread.start();
   }

   @Override
   public void stopThread()
   {
      isAlive = false;
      if (thread != null) thread.interrupt();
   }

   @Override
   public void run()
   {
      long stats = Clock.ticks() + 10000;
      while (isAlive && thread == Thread.currentThread())
      {
         // An interrupt from stopThread only cuts the current sleep short; the loop condition then
         // decides whether to exit.
         try
         {
            if (!getPollEnabled())
            {
               Thread.sleep(1000);
               continue;
            }

            pollDibs();
            pollQueues();

            long sleep = computeSleep();
            if (sleep > 0) Thread.sleep(sleep);

            if (Clock.ticks() > stats)
            {
               checkBucketConfig();
               updateStats();
               stats = Clock.ticks() + 10000;
            }
         }
         catch (InterruptedException ignored) {}
         catch (Throwable e)
         {
            // Other failures are printed and the loop goes on, so one bad poll does not stop
            // scheduling.
            e.printStackTrace();
         }
      }
   }

   private void pollDibs()
   {
      while (true)
      {
         BIPollable p;
         // The lock is held only while taking an item, so polling, which may block on I/O, never
         // holds up subscribe or unsubscribe.
         synchronized (lock)
         {
            if (dibs.isEmpty()) break;
            p = dibs.pop();
            dibsPollTotal++;
         }
         poll(p);
      }
   }

   private void pollQueues()
   {
      pollQueue(fast);
      pollQueue(norm);
      pollQueue(slow);
   }

   private void pollQueue(Bucket<BIPollable> bucket)
   {
      // A bucket counts as due up to 5ms early, so a sleep that wakes slightly before nextTicks
      // still polls.
      if (bucket.nextTicks > Clock.ticks() + 5) return;
      BIPollable p = null;
      int size;
      synchronized (lock)
      {
         size = bucket.size();
         if (size > 0)
         {
            // The index can also be past the end after unsubscribes shrink the bucket; either way
            // the walk wraps and one cycle is counted.
            if (bucket.index >= size)
            {
               bucket.index = 0;
               bucket.cycleTotal++;
            }

            if (bucket.index == 0)
            {
               bucket.pollCycleStart = Clock.ticks();
               bucket.pollCycleStop = 0L;
            }

            p = bucket.get(bucket.index);
            bucket.index++;
         }
         else bucket.cycleTotal++;
      }

      long lastPollTime = 0L;
      if (p != null)
      {
         long rate = Clock.ticks();
         poll(p);
         lastPollTime = Clock.ticks() - rate;
         bucket.pollTotal++;
      }

      long rate = ((BRelTime)get(bucket.rateProp)).getMillis();
      long sleep = 1000L;
      if (size > 0)
      {
         // Spreads the bucket's items evenly across its rate: with a 5000ms rate, 4 items and a
         // 50ms poll, the next poll is due 1250 - 50 = 1200ms later. The value can be negative,
         // which just makes the bucket due at once.
         sleep = rate / size - lastPollTime;

         // After the last item, the wait becomes whatever remains of the rate since the cycle
         // started, so each cycle begins about one rate period after the previous one.
         if (bucket.index == size)
         {
            bucket.pollCycleStop = Clock.ticks();
            sleep = rate - (bucket.pollCycleStop - bucket.pollCycleStart);
         }
         else if (size * sleep > MAX_POLL_SPAN)
         {
            // Here size is at least 2, because a one-item bucket always takes the branch above.
            // Example: a 3600000ms rate over 10 items gives 360000ms gaps, which exceeds the span,
            // so the gap becomes 60000 / 9 = 6666ms.
            sleep = MAX_POLL_SPAN / (size - 1);
         }
      }
      bucket.nextTicks = Clock.ticks() + sleep;
   }

   private long computeSleep()
   {
      long now = Clock.ticks();
      long min = Math.min(fast.nextTicks - now, norm.nextTicks - now);
      min = Math.min(slow.nextTicks - now, min);
      // The cap of 1000ms makes pollEnabled and new dibs be checked at least once a second; an
      // overdue bucket gives a negative value and no sleep.
      return Math.min(min, 1000);
   }


   private void checkBucketConfig()
   {
      // All three reSort calls and appends happen in one lock hold, so subscribe, unsubscribe and
      // pollQueue never see the buckets between steps.
      synchronized (lock)
      {
         List<BIPollable> newFast = new ArrayList<>();
         List<BIPollable> newNorm = new ArrayList<>();
         List<BIPollable> newSlow = new ArrayList<>();

         fast.reSort(newFast, newNorm, newSlow);
         norm.reSort(newFast, newNorm, newSlow);
         slow.reSort(newFast, newNorm, newSlow);

         fast.addAll(newFast);
         norm.addAll(newNorm);
         slow.addAll(newSlow);
      }
   }

   public void doResetStatistics()
   {
      totalPollTime = 0;
      totalPollCount = 0;
      average = 0.0;
      statsCount = 0;

      dibsPollTotal = 0;
      dibsSizeTotal = 0;

      fast.resetStatistics();
      norm.resetStatistics();
      slow.resetStatistics();

      start = Clock.ticks();
      setStatisticsStart(Clock.time());
      updateStats();
   }

   private void updateStats()
   {
      long now = Clock.ticks();
      long uptime = now - start;

      // Incremented before any toCount call, so its divisor is at least 1 even straight after a
      // reset.
      statsCount++;
      setAveragePoll(timeFormat.format(average));

      // The busy line is left unchanged until some poll time has accumulated.
      if (totalPollTime > 0)
      {
         setBusyTime("" + (int)(100.0 * ((double)totalPollTime / uptime)) + "% (" +
            duration(totalPollTime) + '/' + duration(uptime) + ')');
      }

      setTotalPolls(count(totalPollCount) + " over " + duration(totalPollTime));

      setDibsPolls(toPollTotal(dibsPollTotal));
      // The current size is reported before it is added to the running total.
      setDibsCount(toCount(dibs.size(), dibsSizeTotal));
      dibsSizeTotal += dibs.size();

      setFastPolls(toPollTotal(fast.pollTotal));
      setNormalPolls(toPollTotal(norm.pollTotal));
      setSlowPolls(toPollTotal(slow.pollTotal));

      setFastCount(toCount(fast.size(), fast.sizeTotal));
      fast.increaseTotalSize();
      setFastCycleTime(toCycle(fast, uptime));

      setNormalCount(toCount(norm.size(), norm.sizeTotal));
      norm.increaseTotalSize();
      setNormalCycleTime(toCycle(norm, uptime));

      setSlowCount(toCount(slow.size(), slow.sizeTotal));
      slow.increaseTotalSize();
      setSlowCycleTime(toCycle(slow, uptime));
   }

   private String toPollTotal(int bucketTotal)
   {
      int total = totalPollCount;
      StringBuilder s = new StringBuilder();
      // A dash replaces the percentage when there are no polls, which avoids dividing by zero;
      // 2500 out of 10000 prints as "25% (2500/10k)".
      if (total == 0) s.append('-');
      else s.append((int)(100.0 * bucketTotal / total));
      s.append("% (").append(count(bucketTotal)).
         append('/').append(count(total)).append(')');
      return s.toString();
   }

   private String toCount(int current, int total)
   {
      return "current=" + current + " average=" + (total / statsCount);
   }

   private String toCycle(Bucket<BIPollable> bucket, long uptime)
   {
      int cycles = bucket.cycleTotal;
      // For example, 60000ms of uptime over 12 cycles gives "average = 5000ms".
      return cycles == 0 ? "-" : "average = " + (uptime / cycles) + "ms";
   }

   private String count(int count)
   {
      // Values below 10000 print exactly; larger ones truncate to thousands, so 12345 prints as
      // "12k".
      return count < 10000 ? String.valueOf(count) : (count/1000) + "k";
   }

   private String duration(long duration)
   {
      // 9999 prints as "9999ms", while 12345 prints as "12sec", truncated.
      return duration < 10000 ? duration + "ms" : (duration/1000) + "sec";
   }

   public void subscribe(BIPollable p)
   {
      synchronized (lock)
      {
         // Pushing onto dibs gets the pollable an immediate poll, ahead of its place in the bucket
         // rotation.
         dibs.push(p);
         // Ordinals 0, 1 and 2 map to fast, normal and slow; any other ordinal throws.
         switch (p.getPollFrequency().getOrdinal())
         {
            case 0:  fast.add(p); break;
            case 1:  norm.add(p); break;
            case 2:  slow.add(p); break;
            default: throw new IllegalStateException();
         }
      }
   }

   public boolean unsubscribe(BIPollable p)
   {
      synchronized (lock)
      {
         // A pollable still in dibs is removed from there and also from its rate bucket.
         boolean removed = dibs.remove(p);
         // The first bucket that held the pollable ends the search, and true is returned whenever
         // it was found in any bucket or in dibs.
         if (fast.remove(p)) return true;
         if (norm.remove(p)) return true;
         return slow.remove(p) || removed;
      }
   }

   private long totalPollTime;
   private int totalPollCount;
   private double average;
   private int statsCount;
   /**
    * Ticks at the last statistics reset; uptime and cycle averages are measured from here.
    */
   private long start;

   private int dibsPollTotal;
   private int dibsSizeTotal;

   private Bucket<BIPollable> fast;
   private Bucket<BIPollable> norm;
   private Bucket<BIPollable> slow;
}
