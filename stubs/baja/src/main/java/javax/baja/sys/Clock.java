// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Time and timers. A timer invokes an action of a component (with the given argument) on a
 * background thread, once after a delay or periodically.
 */
public final class Clock
{
  /** Current time in millis. */
  public static long millis() { return System.currentTimeMillis(); }

  /** Current time (same as BAbsTime.now()). */
  public static BAbsTime time() { return BAbsTime.now(); }

  /** Monotonic millis. */
  public static long ticks() { return System.nanoTime() / 1000000L; }

  public static Ticket schedule(BComponent c, BRelTime delay, Action action, BValue arg)
  {
    Ticket t = new Ticket(c, action, arg, false);
    t.future = executor.schedule(t::fire, Math.max(0, delay.getMillis()), TimeUnit.MILLISECONDS);
    return t;
  }

  /** Invokes the action at the absolute time. */
  public static Ticket schedule(BComponent c, BAbsTime time, Action action, BValue arg)
  {
    return schedule(c, BRelTime.make(Math.max(0, time.getMillis() - millis())), action, arg);
  }

  public static Ticket schedulePeriodically(BComponent c, BRelTime period, Action action, BValue arg)
  {
    return schedulePeriodically(c, period, period, action, arg);
  }

  /** First invocation after initialDelay, then every period. */
  public static Ticket schedulePeriodically(BComponent c, BRelTime initialDelay, BRelTime period, Action action, BValue arg)
  {
    Ticket t = new Ticket(c, action, arg, true);
    long p = Math.max(1, period.getMillis());
    t.future = executor.scheduleAtFixedRate(t::fire, Math.max(0, initialDelay.getMillis()), p, TimeUnit.MILLISECONDS);
    return t;
  }

  /** First invocation at the absolute time start (or at once if it has passed), then every period. */
  public static Ticket schedulePeriodically(BComponent c, BAbsTime start, BRelTime period, Action action, BValue arg)
  {
    return schedulePeriodically(c, BRelTime.make(Math.max(0, start.getMillis() - millis())), period, action, arg);
  }

  /** A scheduled timer. */
  public static class Ticket
  {
    Ticket(BComponent c, Action a, BValue arg, boolean periodic)
    {
      this.component = c;
      this.action = a;
      this.arg = arg;
      this.periodic = periodic;
    }

    public Ticket() { this(null, null, null, false); expired = true; }

    public void cancel()
    {
      expired = true;
      ScheduledFuture<?> f = future;
      if (f != null) f.cancel(false);
    }

    public boolean isExpired() { return expired; }

    void fire()
    {
      if (expired) return;
      if (!periodic) expired = true;
      try { component.invoke(action, arg, null); }
      catch (Throwable e) { SysLog.error(component, e); }
    }

    final BComponent component;
    final Action action;
    final BValue arg;
    final boolean periodic;
    volatile boolean expired;
    volatile ScheduledFuture<?> future;
  }

  private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, r ->
  {
    Thread t = new Thread(r, "Clock");
    t.setDaemon(true);
    return t;
  });

  private Clock() {}
}
