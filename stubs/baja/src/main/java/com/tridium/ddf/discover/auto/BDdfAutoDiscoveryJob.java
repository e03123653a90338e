// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.discover.auto;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfDiscoverRequest;
import com.tridium.ddf.discover.BDdfDiscoveryPreferences;
import com.tridium.ddf.discover.BIDdfDiscoveryHost;
import com.tridium.ddf.discover.BIDdfDiscoveryObject;
import com.tridium.ddf.discover.IDdfDiscoverer;
import com.tridium.ddf.identify.BDdfIdParams;
import com.tridium.ddf.identify.BIDdfDiscoverParams;

import javax.baja.job.BJobState;
import javax.baja.job.JobCancelException;
import javax.baja.naming.BOrd;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Discovers devices or points for its host: for each discover request type of the preferences'
 * min parameters, learnFromRequestType steps the parameters from min to max and learns each
 * (learn sends one discover request through the host's communicator and waits for its answer).
 * What is found is added to the job as children. submit() mounts the job under its host and runs
 * it on its own thread.
 */
public class BDdfAutoDiscoveryJob
  extends BComponent
  implements IDdfDiscoverer
{
  public static final Property jobState = newProperty(Flags.READONLY | Flags.TRANSIENT, BJobState.unknown, null);
  public BJobState getJobState() { return (BJobState)get(jobState); }
  public void setJobState(BJobState v) { set(jobState, v, null); }

  public static final Property progress = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getProgress() { return getInt(progress); }

  public static final Property discoveryPreferences = newProperty(0, new BDdfAutoDiscoveryPreferences(), null);
  public BDdfAutoDiscoveryPreferences getDiscoveryPreferences() { return (BDdfAutoDiscoveryPreferences)get(discoveryPreferences); }
  public void setDiscoveryPreferences(BDdfAutoDiscoveryPreferences v) { set(discoveryPreferences, v, null); }

  public static final Action cancel = newAction(0, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDdfAutoDiscoveryJob.class);

  public BDdfAutoDiscoveryJob() {}

  public BDdfAutoDiscoveryJob(BIDdfDiscoveryHost host)
  {
    this.host = host;
    BDdfDiscoveryPreferences p = host == null ? null : host.getDiscoveryPreferences();
    if (p instanceof BDdfAutoDiscoveryPreferences) setDiscoveryPreferences((BDdfAutoDiscoveryPreferences)p.newCopy());
  }

  public BIDdfDiscoveryHost getHost() { return host; }

  public void progress(int percent) { setInt(progress, Math.max(0, Math.min(100, percent)), null); }

  public void doCancel()
  {
    if (!getJobState().isComplete()) setJobState(BJobState.canceling);
  }

  /** Mounts the job under its host and starts it; returns the job's ord. */
  public BOrd submit(Context cx)
  {
    // In this stub, submit mounts the job under its host as a transient child and runs it on a
    // daemon thread of its own. Niagara's BJob.submit hands the job to the station's job service,
    // which holds and runs it instead.
    if (getParent() == null && host instanceof BComponent) ((BComponent)host).add(null, this, Flags.TRANSIENT);
    setJobState(BJobState.running);
    Thread t = new Thread(this::runJob, "DdfDiscovery");
    t.setDaemon(true);
    t.start();
    return getParent() == null ? null : getSlotPathOrd();
  }

  private void runJob()
  {
    try
    {
      run(null);
      if (getJobState() == BJobState.canceling) setJobState(BJobState.canceled);
      else { progress(100); setJobState(BJobState.success); }
    }
    catch (JobCancelException e) { setJobState(BJobState.canceled); }
    catch (Exception e)
    {
      java.util.logging.Logger.getLogger("ddf.discover").log(java.util.logging.Level.WARNING, "discovery failed", e);
      setJobState(BJobState.failed);
    }
  }

  /** Learns with each discover request type of the min parameters. */
  public void run(Context cx) throws Exception
  {
    BDdfIdParams min = getDiscoveryPreferences().getMin();
    if (!(min instanceof BIDdfDiscoverParams)) return;
    Type[] types = ((BIDdfDiscoverParams)min).getDiscoverRequestTypes();
    if (types == null) return;
    for (Type t : types) learnFromRequestType(t, types.length == 0 ? 100 : 100 / types.length);
  }

  /** Steps the parameters from the preferences' min to max, learning each. */
  protected void learnFromRequestType(Type requestType, int extraProgress)
  {
    BIDdfDiscoverParams min = (BIDdfDiscoverParams)getDiscoveryPreferences().getMin().newCopy();
    BIDdfDiscoverParams max = (BIDdfDiscoverParams)getDiscoveryPreferences().getMax().newCopy();
    int total = Math.max(1, min.countTo(max));
    int n = 0;
    BIDdfDiscoverParams current = min;
    while (current != null && !current.isAfter(max) && n <= total)
    {
      if (getJobState() == BJobState.canceling) throw new JobCancelException();
      learn((BIDdfDiscoverRequest)requestType.getInstance(), current);
      n++;
      progress(n * 100 / total);
      BIDdfDiscoverParams next = current.getNext();
      if (next == null || !next.isAfter(current)) break;
      current = next;
    }
  }

  /**
   * Sends the request with the given discover parameters (also its device id when they identify a
   * device, and its read parameters when it is a read) and waits for the answer (the preferences'
   * timeout for each try). The wait also ends when the request is notified on its own monitor (a
   * transaction manager that gave it up).
   */
  public void learn(BIDdfDiscoverRequest req, BIDdfDiscoverParams params)
  {
    BDdfCommunicator comm = host == null ? null : host.getDdfCommunicator();
    if (comm == null) return;
    BDdfIdParams p = (BDdfIdParams)((BValue)params).newCopy();
    req.setDiscoverParameters(p);
    if (p instanceof com.tridium.ddf.identify.BDdfDeviceId) req.setDeviceId((BDdfIdParams)p.newCopy());
    else if (host instanceof com.tridium.ddf.BDdfPointDeviceExt && ((BComponent)host).getParent() instanceof com.tridium.ddf.BDdfDevice)
    {
      BDdfIdParams id = ((com.tridium.ddf.BDdfDevice)((BComponent)host).getParent()).getDeviceId();
      if (id != null) req.setDeviceId((BDdfIdParams)id.newCopy());
    }
    if (req instanceof com.tridium.ddf.comm.req.BDdfReadRequest) ((com.tridium.ddf.comm.req.BDdfReadRequest)req).setReadParameters((BDdfIdParams)p.newCopy());
    BRelTime timeout = getDiscoveryPreferences().getTimeout();
    int retries = getDiscoveryPreferences().getRetryCount();
    req.setResponseTimeout(timeout);
    req.setRemainingRetryCount(retries);
    Waiter w = new Waiter(req);
    req.setDiscoverer(w);
    comm.communicate(req);
    w.await(timeout.getMillis() * (retries + 1) + 1000L);
    if (w.found != null) discoverOk(w.found);
  }

  /** Keeps what was found as children of the job. */
  public void discoverOk(BIDdfDiscoveryObject[] found)
  {
    if (found == null) return;
    for (BIDdfDiscoveryObject o : found)
      if (o instanceof BValue) add(null, ((BValue)o).newCopy(), Flags.TRANSIENT);
  }

  public void discoverFail(String cause) {}

  private static final class Waiter
    implements IDdfDiscoverer
  {
    Waiter(Object lock) { this.lock = lock; }

    public void discoverOk(BIDdfDiscoveryObject[] f) { synchronized (lock) { found = f; done = true; lock.notifyAll(); } }

    public void discoverFail(String cause) { synchronized (lock) { done = true; lock.notifyAll(); } }

    void await(long ms)
    {
      long end = System.currentTimeMillis() + ms;
      synchronized (lock)
      {
        try
        {
          while (!done && System.currentTimeMillis() < end)
          {
            lock.wait(Math.max(1, end - System.currentTimeMillis()));
            // notified without an answer: the request was given up
            if (!done && System.currentTimeMillis() < end) return;
          }
        }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      }
    }

    private final Object lock;
    private BIDdfDiscoveryObject[] found;
    private boolean done;
  }

  private BIDdfDiscoveryHost host;
}
