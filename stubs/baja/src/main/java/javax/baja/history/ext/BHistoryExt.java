// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history.ext;

import java.io.IOException;

import javax.baja.control.BControlPoint;
import javax.baja.control.BPointExtension;
import javax.baja.history.BHistoryConfig;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.log.Log;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;
import javax.baja.util.BTypeSpec;

/**
 * Point extension that records the parent point's value into a history of the station's
 * history database. While enabled and running it is active: on activation it creates (or finds)
 * the history "/station/historyName" and calls activated(); subclasses decide when to write
 * (writeRecord) and append records.
 * <p>
 * historyName and historyConfig are read by name, so subclasses may declare their own.
 */
public abstract class BHistoryExt
  extends BPointExtension
{
  public static final Property enabled = newProperty(0, false, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }

  public static final Property faultCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getFaultCause() { return getString(faultCause); }

  public static final Property active = newProperty(Flags.READONLY | Flags.TRANSIENT, false, null);
  public boolean getActive() { return getBoolean(active); }

  public static final Property activePeriod = newProperty(0, new BActivePeriod(), null);
  public BActivePeriod getActivePeriod() { return (BActivePeriod)get(activePeriod); }

  public static final Property historyName = newProperty(0, BFormat.make("%parent.name%"), null);
  public BFormat getHistoryName() { return (BFormat)get("historyName"); }
  public void setHistoryName(BFormat v) { set("historyName", v, null); }

  public static final Property historyConfig = newProperty(0, new BHistoryConfig(), null);
  public BHistoryConfig getHistoryConfig() { return (BHistoryConfig)get("historyConfig"); }
  public void setHistoryConfig(BHistoryConfig v) { set("historyConfig", v, null); }

  public static final Action activate = newAction(Flags.HIDDEN, null);
  public void activate() { invoke(activate, null, null); }

  private static final Log LOG = Log.getLog("history");

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryExt.class);

  /** Type of the records written by this extension. */
  public abstract Type getRecordType();

////////////////////////////////////////////////////////////////
// Activation
////////////////////////////////////////////////////////////////

  /** Becomes active (creating the history) when enabled and running. */
  public void doActivate()
  {
    if (!isRunning() || !getEnabled() || getActive()) return;
    try
    {
      history = openHistory();
      setBoolean(active, true, null);
      setFault(null);
      BAbsTime now = BAbsTime.make();
      activated(now, now, currentValue());
    }
    catch (Exception e)
    {
      setFault(e.getMessage() == null ? e.toString() : e.getMessage());
      LOG.error(toString() + ": " + e, e);
    }
  }

  /** Stops collecting. */
  public void deactivate()
  {
    if (!getActive()) return;
    setBoolean(active, false, null);
    try { deactivated(BAbsTime.make(), currentValue()); }
    catch (Exception e) { LOG.error(toString() + ": " + e, e); }
  }

  /** Called when the extension became active. */
  public void activated(BAbsTime startTime, BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
  }

  /** Called when the extension stopped being active. */
  public void deactivated(BAbsTime currentTime, BStatusValue value)
    throws IOException
  {
  }

  /** Activates (if enabled) once this extension and its subclass have started. */
  public void descendantsStarted() throws Exception
  {
    super.descendantsStarted();
    if (getEnabled()) activate();
  }

  public void stopped() throws Exception
  {
    super.stopped();
    deactivate();
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (cx == Context.decoding || !isRunning()) return;
    if (p == enabled)
    {
      if (getEnabled()) activate(); else deactivate();
    }
  }

////////////////////////////////////////////////////////////////
// Records
////////////////////////////////////////////////////////////////

  /** Writes a record of the value at the time (subclasses build the record and append it). */
  protected void writeRecord(BAbsTime timestamp, BStatusValue value)
    throws IOException
  {
  }

  /** Appends the record to this extension's history (only while active). */
  public void append(BHistoryRecord record)
    throws IOException
  {
    BIHistory h = history;
    if (h == null || !getActive()) return;
    try (HistorySpaceConnection conn = database().getConnection(null))
    {
      if (conn.getHistory(h.getId()) == null) h = history = conn.createHistory(h.getConfig());
      conn.append(h, record);
    }
  }

  /** The history written to while active, or null. */
  public BIHistory getHistory() { return history; }

  /** The id of the history: "/station/" + historyName formatted against this extension. */
  public BHistoryId makeHistoryId()
  {
    String station = Sys.getStation() == null ? "station" : Sys.getStation().getStationName();
    String name = getHistoryName().format(this, null);
    return BHistoryId.make(station, name);
  }

  private BIHistory openHistory()
  {
    BHistoryConfig cfg = getHistoryConfig();
    cfg.setId(makeHistoryId());
    cfg.setRecordType(BTypeSpec.make(getRecordType()));
    BOrd src = getNavOrd();
    if (src != null) cfg.setSource(BOrdList.make(new BOrd[] { src }));
    BHistoryConfig copy = (BHistoryConfig)cfg.newCopy();
    BControlPoint point = getParentPoint();
    if (point != null) copy.setValueFacets(point.getFacets());
    try (HistorySpaceConnection conn = database().getConnection(null))
    {
      BIHistory h = conn.getHistory(copy.getId());
      return h != null ? h : conn.createHistory(copy);
    }
  }

  private BHistoryDatabase database()
  {
    return ((BHistoryService)Sys.getService(BHistoryService.TYPE)).getDatabase();
  }

  private BStatusValue currentValue()
  {
    BControlPoint p = getParentPoint();
    return p == null ? null : p.getStatusValue();
  }

  private void setFault(String cause)
  {
    setString(faultCause, cause == null ? "" : cause, null);
    set(status, cause == null ? BStatus.ok : BStatus.fault, null);
  }

  private volatile BIHistory history;
}
