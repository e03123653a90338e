// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.email;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.baja.log.Log;
import javax.baja.naming.BOrd;
import javax.baja.security.BPassword;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * An account that sends e-mail. Mails are queued (up to maxQueueSize; beyond it they are
 * discarded) and the queue is sent every pollrate and on each new mail while the account is
 * enabled (a disabled account queues only if allowDisabledQueueing). This stand-in contacts no mail
 * server: a sent mail is kept in the account's sent list and written to the log.
 */
public class BOutgoingAccount
  extends BComponent
{
  public static final Property enabled = newProperty(0, true, null);
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  public static final Property status = newProperty(Flags.READONLY | Flags.TRANSIENT, BStatus.ok, null);
  public BStatus getStatus() { return (BStatus)get(status); }

  public static final Property hostname = newProperty(0, "", null);
  public String getHostname() { return getString(hostname); }
  public void setHostname(String v) { setString(hostname, v, null); }

  public static final Property port = newProperty(0, 25, null);
  public int getPort() { return getInt(port); }
  public void setPort(int v) { setInt(port, v, null); }

  public static final Property account = newProperty(0, "", null);
  public String getAccount() { return getString(account); }
  public void setAccount(String v) { setString(account, v, null); }

  public static final Property password = newProperty(0, BPassword.DEFAULT, null);
  public BPassword getPassword() { return (BPassword)get(password); }
  public void setPassword(BPassword v) { set(password, v, null); }

  public static final Property pollrate = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getPollrate() { return (BRelTime)get(pollrate); }
  public void setPollrate(BRelTime v) { set(pollrate, v, null); }

  public static final Property lastPollSuccess = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastPollSuccess() { return (BAbsTime)get(lastPollSuccess); }
  public static final Property lastPollFailure = newProperty(Flags.READONLY | Flags.TRANSIENT, BAbsTime.NULL, null);
  public BAbsTime getLastPollFailure() { return (BAbsTime)get(lastPollFailure); }
  public static final Property lastPollFailureCause = newProperty(Flags.READONLY | Flags.TRANSIENT, "", null);
  public String getLastPollFailureCause() { return getString(lastPollFailureCause); }

  public static final Property debug = newProperty(0, false, null);
  public boolean getDebug() { return getBoolean(debug); }
  public void setDebug(boolean v) { setBoolean(debug, v, null); }

  public static final Property useSsl = newProperty(0, false, null);
  public boolean getUseSsl() { return getBoolean(useSsl); }
  public void setUseSsl(boolean v) { setBoolean(useSsl, v, null); }

  public static final Property useStartTls = newProperty(0, false, null);
  public boolean getUseStartTls() { return getBoolean(useStartTls); }
  public void setUseStartTls(boolean v) { setBoolean(useStartTls, v, null); }

  public static final Property transport = newProperty(0, BTransport.DEFAULT, null);
  public BTransport getTransport() { return (BTransport)get(transport); }
  public void setTransport(BTransport v) { set(transport, v, null); }

  public static final Property connectionTimeout = newProperty(0, BRelTime.makeSeconds(60), null);
  public BRelTime getConnectionTimeout() { return (BRelTime)get(connectionTimeout); }
  public void setConnectionTimeout(BRelTime v) { set(connectionTimeout, v, null); }

  public static final Property useAuthentication = newProperty(0, false, null);
  public boolean getUseAuthentication() { return getBoolean(useAuthentication); }
  public void setUseAuthentication(boolean v) { setBoolean(useAuthentication, v, null); }

  public static final Property emailAuthenticator = newProperty(0, new BOutgoingAccountClientAuthenticatorTypeConfig(), null);
  public BEmailAuthenticatorTypeConfig getEmailAuthenticator() { return (BEmailAuthenticatorTypeConfig)get(emailAuthenticator); }
  public void setEmailAuthenticator(BEmailAuthenticatorTypeConfig v) { set(emailAuthenticator, v, null); }

  public static final Property replyTo = newProperty(0, BEmailAddress.DEFAULT, null);
  public BEmailAddress getReplyTo() { return (BEmailAddress)get(replyTo); }
  public void setReplyTo(BEmailAddress v) { set(replyTo, v, null); }

  public static final Property persistent = newProperty(0, false, null);
  public boolean getPersistent() { return getBoolean(persistent); }
  public void setPersistent(boolean v) { setBoolean(persistent, v, null); }

  public static final Property persistenceDirectory = newProperty(0, BOrd.make("file:^email"), null);
  public BOrd getPersistenceDirectory() { return (BOrd)get(persistenceDirectory); }
  public void setPersistenceDirectory(BOrd v) { set(persistenceDirectory, v, null); }

  public static final Property allowDisabledQueueing = newProperty(0, false, null);
  public boolean getAllowDisabledQueueing() { return getBoolean(allowDisabledQueueing); }
  public void setAllowDisabledQueueing(boolean v) { setBoolean(allowDisabledQueueing, v, null); }

  public static final Property queueSize = newProperty(Flags.READONLY | Flags.TRANSIENT, 0, null);
  public int getQueueSize() { return getInt(queueSize); }

  public static final Property maxQueueSize = newProperty(0, 100, null);
  public int getMaxQueueSize() { return getInt(maxQueueSize); }
  public void setMaxQueueSize(int v) { setInt(maxQueueSize, v, null); }

  public static final Property numberSent = newProperty(Flags.READONLY, 0, null);
  public int getNumberSent() { return getInt(numberSent); }

  public static final Property maxSendablePerDay = newProperty(0, 1000, null);
  public int getMaxSendablePerDay() { return getInt(maxSendablePerDay); }
  public void setMaxSendablePerDay(int v) { setInt(maxSendablePerDay, v, null); }

  public static final Property numberDiscarded = newProperty(Flags.READONLY, 0, null);
  public int getNumberDiscarded() { return getInt(numberDiscarded); }
  public static final Property lastDiscard = newProperty(Flags.READONLY, BAbsTime.NULL, null);
  public BAbsTime getLastDiscard() { return (BAbsTime)get(lastDiscard); }
  public static final Property lastDiscardCause = newProperty(Flags.READONLY, "", null);
  public String getLastDiscardCause() { return getString(lastDiscardCause); }

  public static final Action clearQueue = newAction(0, null);
  public void clearQueue() { invoke(clearQueue, null, null); }

  public static final Action resetNumberSent = newAction(0, null);
  public void resetNumberSent() { invoke(resetNumberSent, null, null); }

  public static final Action poll = newAction(Flags.HIDDEN, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BOutgoingAccount.class);

  /** Queues the mail (or discards it) and sends the queue if enabled. */
  public void send(BEmail email)
  {
    synchronized (queue)
    {
      if (!getEnabled() && !getAllowDisabledQueueing()) { discard("account disabled"); return; }
      if (queue.size() >= getMaxQueueSize()) { discard("queue full"); return; }
      queue.add((BEmail)email.newCopy());
      setInt(queueSize, queue.size(), null);
    }
    if (getEnabled()) doPoll();
  }

  /** Sends the queued mails (up to the day's limit). */
  public void doPoll()
  {
    if (!getEnabled()) return;
    List<BEmail> batch;
    synchronized (queue) { batch = new ArrayList<>(queue); }
    for (BEmail e : batch)
    {
      long today = System.currentTimeMillis() / 86400000L;
      if (today != day) { day = today; sentToday = 0; }
      if (sentToday >= getMaxSendablePerDay())
      {
        set(lastPollFailure, BAbsTime.make(), null);
        setString(lastPollFailureCause, "daily limit reached", null);
        return;
      }
      deliver(e);
      synchronized (queue) { queue.remove(e); setInt(queueSize, queue.size(), null); }
      sentToday++;
      setInt(numberSent, getNumberSent() + 1, null);
    }
    set(lastPollSuccess, BAbsTime.make(), null);
  }

  /** Keeps the mail in the sent list and logs it (no mail server is contacted). */
  protected void deliver(BEmail e)
  {
    // This stub reads hostname and port only for the log line. The SSL, STARTTLS, authentication,
    // authenticator, transport and connection timeout settings are never read. The framework's
    // account uses them to connect to the mail server.
    synchronized (sent) { sent.add(e); }
    if (!getReplyTo().isNull() && e.getHeaders().getHeader("Reply-To") == null) e.getHeaders().addHeader("Reply-To", getReplyTo().encodeToString());
    LOG.message("mail via " + getName() + " (" + getHostname() + ":" + getPort() + "):\n" + e.toString(null));
  }

  /** The mails sent through this account since start. */
  public List<BEmail> getSentMails() { synchronized (sent) { return Collections.unmodifiableList(new ArrayList<>(sent)); } }

  public void doClearQueue()
  {
    synchronized (queue) { queue.clear(); setInt(queueSize, 0, null); }
  }

  public void doResetNumberSent() { setInt(numberSent, 0, null); }

  public void started() throws Exception
  {
    super.started();
    schedule();
  }

  public void stopped() throws Exception
  {
    super.stopped();
    if (ticket != null) ticket.cancel();
    ticket = null;
  }

  public void changed(Property p, Context cx)
  {
    super.changed(p, cx);
    if (p == pollrate && isRunning()) schedule();
  }

  private void schedule()
  {
    if (ticket != null) ticket.cancel();
    ticket = getPollrate().getMillis() > 0 ? Clock.schedulePeriodically(this, getPollrate(), poll, null) : null;
  }

  private void discard(String cause)
  {
    setInt(numberDiscarded, getNumberDiscarded() + 1, null);
    set(lastDiscard, BAbsTime.make(), null);
    setString(lastDiscardCause, cause, null);
  }

  private static final Log LOG = Log.getLog("email");

  private final List<BEmail> queue = new ArrayList<>();
  private final List<BEmail> sent = new ArrayList<>();
  private Clock.Ticket ticket;
  private long day;
  private int sentToday;
}
