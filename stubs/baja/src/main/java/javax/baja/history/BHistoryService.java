// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.history.db.BHistoryDatabase;
import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BStation;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Service holding the station's history database. Also resolves "history:/device/name" ords to
 * the history of that id.
 */
public class BHistoryService
  extends BAbstractService
{
  public static final Property database = newProperty(0, new BHistoryDatabase(), null);
  public BHistoryDatabase getDatabase() { return (BHistoryDatabase)get(database); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryService.class);

  /** Creates the station's audit and log histories ("/station/AuditHistory", "/station/LogHistory") if missing. */
  public void started() throws Exception
  {
    super.started();
    String station = Sys.getStation() == null ? "station" : Sys.getStation().getStationName();
    try (HistorySpaceConnection c = getDatabase().getConnection(null))
    {
      for (String[] h : new String[][] { { "AuditHistory", "history:AuditRecord" }, { "LogHistory", "history:LogRecord" } })
      {
        BHistoryId id = BHistoryId.make(station, h[0]);
        if (c.getHistory(id) != null) continue;
        BHistoryConfig cfg = new BHistoryConfig(id, javax.baja.util.BTypeSpec.make(h[1]));
        cfg.setCapacity(BCapacity.makeByRecordCount(10000));
        c.createHistory(cfg);
      }
      logHistory = c.getHistory(BHistoryId.make(station, "LogHistory"));
    }
    java.util.logging.Logger.getLogger("").addHandler(logHandler);
  }

  public void stopped() throws Exception
  {
    super.stopped();
    java.util.logging.Logger.getLogger("").removeHandler(logHandler);
  }

  /** Appends each log message of the station to the log history. */
  private final java.util.logging.Handler logHandler = new java.util.logging.Handler()
  {
    public void publish(java.util.logging.LogRecord r)
    {
      BIHistory h = logHistory;
      if (h == null || !isRunning() || inPublish.get()) return;
      inPublish.set(true);
      try (HistorySpaceConnection c = getDatabase().getConnection(null))
      {
        com.tridium.history.log.BLogRecord rec = new com.tridium.history.log.BLogRecord();
        rec.setTimestamp(javax.baja.sys.BAbsTime.make(r.getMillis()));
        rec.setLogName(r.getLoggerName() == null ? "" : r.getLoggerName());
        java.util.logging.Level l = r.getLevel();
        rec.setSeverity(l.intValue() >= java.util.logging.Level.SEVERE.intValue() ? "error"
          : l.intValue() >= java.util.logging.Level.WARNING.intValue() ? "warning"
          : l.intValue() >= java.util.logging.Level.INFO.intValue() ? "message" : "trace");
        String msg = r.getMessage();
        if (msg != null && r.getParameters() != null && r.getParameters().length > 0)
        {
          try { msg = java.text.MessageFormat.format(msg, r.getParameters()); } catch (IllegalArgumentException e) { /* keep raw */ }
        }
        rec.setMessage(msg == null ? "" : msg);
        if (r.getThrown() != null)
        {
          java.io.StringWriter sw = new java.io.StringWriter();
          r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
          rec.setException(sw.toString());
        }
        if (c.getHistory(h.getId()) != null) c.append(h, rec);
      }
      catch (RuntimeException e) { /* never fail the logger */ }
      finally { inPublish.set(false); }
    }

    public void flush() {}

    public void close() {}
  };

  private final ThreadLocal<Boolean> inPublish = ThreadLocal.withInitial(() -> Boolean.FALSE);
  private volatile BIHistory logHistory;

  static
  {
    BOrd.registerScheme("history", (current, body) ->
    {
      BStation st = Sys.getStation();
      BHistoryService svc = null;
      if (st != null)
      {
        try { svc = (BHistoryService)Sys.getService(TYPE); } catch (RuntimeException e) { svc = null; }
      }
      if (svc == null) throw new UnresolvedException("history:" + body);
      String id = body.startsWith("/") ? body : "/" + body;
      BIHistory h = BHistoryId.isValidName(id) ? svc.getDatabase().getHistory(BHistoryId.make(id)) : null;
      if (h == null) throw new UnresolvedException("history:" + body);
      return (javax.baja.sys.BObject)h;
    });
  }
}
