// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.util;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Polls the subscribed pollables on its own thread: each pollable once every fastRate,
 * normalRate or slowRate as its poll frequency says, newly subscribed ones first ("dibs").
 * A poll is doPoll(pollable). The thread runs from started() to stopped() (startThread/stopThread);
 * subclasses may replace the loop (run) and the subscription lists (subscribe/unsubscribe).
 */
public abstract class BPollScheduler
  extends BComponent
  implements Runnable
{
  public static final Property pollEnabled = newProperty(0, true, null);
  public boolean getPollEnabled() { return getBoolean(pollEnabled); }
  public void setPollEnabled(boolean v) { setBoolean(pollEnabled, v, null); }

  public static final Property fastRate = newProperty(0, BRelTime.makeSeconds(1), null);
  public BRelTime getFastRate() { return (BRelTime)get(fastRate); }
  public void setFastRate(BRelTime v) { set(fastRate, v, null); }

  public static final Property normalRate = newProperty(0, BRelTime.makeSeconds(5), null);
  public BRelTime getNormalRate() { return (BRelTime)get(normalRate); }
  public void setNormalRate(BRelTime v) { set(normalRate, v, null); }

  public static final Property slowRate = newProperty(0, BRelTime.makeSeconds(30), null);
  public BRelTime getSlowRate() { return (BRelTime)get(slowRate); }
  public void setSlowRate(BRelTime v) { set(slowRate, v, null); }

  public static final Property statisticsStart = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getStatisticsStart() { return (BAbsTime)get(statisticsStart); }
  public void setStatisticsStart(BAbsTime v) { set(statisticsStart, v, null); }

  public static final Property averagePoll = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getAveragePoll() { return getString(averagePoll); }
  public void setAveragePoll(String v) { setString(averagePoll, v, null); }

  public static final Property busyTime = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getBusyTime() { return getString(busyTime); }
  public void setBusyTime(String v) { setString(busyTime, v, null); }

  public static final Property totalPolls = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getTotalPolls() { return getString(totalPolls); }
  public void setTotalPolls(String v) { setString(totalPolls, v, null); }

  public static final Property dibsPolls = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getDibsPolls() { return getString(dibsPolls); }
  public void setDibsPolls(String v) { setString(dibsPolls, v, null); }

  public static final Property fastPolls = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFastPolls() { return getString(fastPolls); }
  public void setFastPolls(String v) { setString(fastPolls, v, null); }

  public static final Property normalPolls = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getNormalPolls() { return getString(normalPolls); }
  public void setNormalPolls(String v) { setString(normalPolls, v, null); }

  public static final Property slowPolls = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getSlowPolls() { return getString(slowPolls); }
  public void setSlowPolls(String v) { setString(slowPolls, v, null); }

  public static final Property dibsCount = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getDibsCount() { return getString(dibsCount); }
  public void setDibsCount(String v) { setString(dibsCount, v, null); }

  public static final Property fastCount = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFastCount() { return getString(fastCount); }
  public void setFastCount(String v) { setString(fastCount, v, null); }

  public static final Property normalCount = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getNormalCount() { return getString(normalCount); }
  public void setNormalCount(String v) { setString(normalCount, v, null); }

  public static final Property slowCount = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getSlowCount() { return getString(slowCount); }
  public void setSlowCount(String v) { setString(slowCount, v, null); }

  public static final Property fastCycleTime = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFastCycleTime() { return getString(fastCycleTime); }
  public void setFastCycleTime(String v) { setString(fastCycleTime, v, null); }

  public static final Property normalCycleTime = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getNormalCycleTime() { return getString(normalCycleTime); }
  public void setNormalCycleTime(String v) { setString(normalCycleTime, v, null); }

  public static final Property slowCycleTime = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getSlowCycleTime() { return getString(slowCycleTime); }
  public void setSlowCycleTime(String v) { setString(slowCycleTime, v, null); }

  public static final Action enable = newAction(0, null);
  public void enable() { invoke(enable, null, null); }

  public static final Action disable = newAction(0, null);
  public void disable() { invoke(disable, null, null); }

  public static final Action resetStatistics = newAction(0, null);
  public void resetStatistics() { invoke(resetStatistics, null, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BPollScheduler.class);

  public void doEnable() { setPollEnabled(true); }

  public void doDisable() { setPollEnabled(false); }

  /**
   * This stub's reset clears only the poll count, statisticsStart and totalPolls. Nothing here
   * ever writes averagePoll, busyTime, the per-rate poll counts, the per-rate counts or the cycle
   * times, so they stay empty strings. The framework's scheduler keeps those statistics up to date
   * and resets them too.
   */
  public void doResetStatistics()
  {
    polls = 0;
    setStatisticsStart(Clock.time());
    setTotalPolls("0");
  }

  /** Polls the pollable once. */
  public abstract void doPoll(BIPollable pollable) throws Exception;

  /** Polls the pollable once, logging (not throwing) a failure. */
  public void poll(BIPollable pollable)
  {
    try { doPoll(pollable); }
    catch (Exception e) { java.util.logging.Logger.getLogger("driver.poll").log(java.util.logging.Level.WARNING, "poll failed: " + pollable, e); }
    polls++;
    setTotalPolls(String.valueOf(polls));
  }

  public void subscribe(BIPollable pollable)
  {
    synchronized (lock)
    {
      if (!subscribed.contains(pollable)) subscribed.add(pollable);
      dibs.add(pollable);
      lock.notifyAll();
    }
  }

  public boolean unsubscribe(BIPollable pollable)
  {
    synchronized (lock)
    {
      dibs.remove(pollable);
      boolean had = subscribed.remove(pollable);
      lastPolled.remove(pollable);
      return had;
    }
  }

  public void started() throws Exception
  {
    startThread();
  }

  public void stopped() throws Exception
  {
    stopThread();
  }

  public void startThread()
  {
    stopThread();
    alive = true;
    thread = new Thread(this, "Poll:" + getName());
    thread.setDaemon(true);
    thread.start();
  }

  public void stopThread()
  {
    alive = false;
    Thread t = thread;
    thread = null;
    if (t != null) t.interrupt();
  }

  /** Polls the dibs first, then each subscribed pollable whose rate has passed since its last poll. */
  public void run()
  {
    while (alive)
    {
      try
      {
        if (!getPollEnabled()) { Thread.sleep(500); continue; }
        List<BIPollable> due = new ArrayList<>();
        long now = Clock.ticks();
        synchronized (lock)
        {
          due.addAll(dibs);
          dibs.clear();
          for (BIPollable p : subscribed)
          {
            if (due.contains(p)) continue;
            Long last = lastPolled.get(p);
            if (last == null || now - last >= rateOf(p)) due.add(p);
          }
        }
        for (BIPollable p : due)
        {
          if (!alive) break;
          lastPolled.put(p, Clock.ticks());
          poll(p);
        }
        synchronized (lock) { if (dibs.isEmpty()) lock.wait(100); }
      }
      catch (InterruptedException e) { /* stop or wake */ }
      catch (Throwable e) { java.util.logging.Logger.getLogger("driver.poll").log(java.util.logging.Level.WARNING, "poll loop", e); }
    }
  }

  private long rateOf(BIPollable p)
  {
    BPollFrequency f = p.getPollFrequency();
    int o = f == null ? BPollFrequency.NORMAL : f.getOrdinal();
    BRelTime r = o == BPollFrequency.FAST ? getFastRate() : o == BPollFrequency.SLOW ? getSlowRate() : getNormalRate();
    return r.getMillis();
  }

  private final Object lock = new Object();
  private final List<BIPollable> subscribed = new ArrayList<>();
  private final List<BIPollable> dibs = new ArrayList<>();
  private final java.util.Map<BIPollable, Long> lastPolled = new java.util.concurrent.ConcurrentHashMap<>();
  private volatile boolean alive;
  private volatile Thread thread;
  private int polls;
}
