package com.fendenex.environet.snmp.traps;

import com.fendenex.environet.EnvironetLogging;

import java.io.IOException;

import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.Action;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The BEnvironetTrapReceiver listens for incoming SNMP trap messages. The 'enabled'
 * slot controls whether or not an instance of this object will be started. Library
 * code instantiates and starts the SnmpTrapReceiver class, but stopping and restarting
 * SnmpTrapReceiver must be done by stopping and restarting an instance of BEnvironetTrapReceiver.
 */
public class BEnvironetTrapReceiver extends BComponent implements BIStatus
{
	public BEnvironetTrapReceiver()
	{
	}

    /**
     * Slot for the {@code status} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#getStatus
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#setStatus
     */
    public static final Property status = newProperty(1, BStatus.disabled, null);

    @Override
    public BStatus getStatus() { return (BStatus)get(status); }

    public void setStatus(BStatus v) { set(status, v, null); }

	/**
	 * Slot for the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#getEnabled
	 * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#setEnabled
	 */
	public static final Property enabled = newProperty(0, BBoolean.FALSE.getBoolean(), null);

	/**
	 * Get the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#enabled
	 */
	public boolean getEnabled() { return getBoolean(enabled); }

	/**
	 * Set the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#enabled
	 */
	public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

    /**
     * Slot for the {@code port} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#getPort
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#setPort
     */
    public static final Property port = newProperty(0, 162, null);

    /**
     * Get the {@code port} property: the port to listen for snmp traps on.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#port
     */
    public int getPort() { return getInt(port); }

    /**
     * Set the {@code port} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#port
     */
    public void setPort(int v) { setInt(port, v, null); }

    /**
     * Slot for the {@code trapsThreads} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#getTrapsThreads
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#setTrapsThreads
     */
    public static final Property trapsThreads = newProperty(0, 2, null);

    /**
     * Get the {@code trapsThreads} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#trapsThreads
     */
    public int getTrapsThreads() { return getInt(trapsThreads); }

    /**
     * Set the {@code trapsThreads} property.
     * @see com.fendenex.environet.snmp.traps.BEnvironetTrapReceiver#trapsThreads
     */
    public void setTrapsThreads(int v) { setInt(trapsThreads, v, null); }

	/**
	 * Slot for the {@code environetV3TrapConfiguration} property.
	 * #getEnvironetV3TrapConfiguration
	 * #setEnvironetV3TrapConfiguration
	 */
	public static final Property environetV3TrapConfiguration = newProperty(0, new BEnvironetV3TrapConfiguration(), null);

	/**
	 * Get the {@code environetV3TrapConfiguration} property.
	 * #environetV3TrapConfiguration
	 */
	public BEnvironetV3TrapConfiguration getEnvironetV3TrapConfiguration() { return (BEnvironetV3TrapConfiguration)get(environetV3TrapConfiguration); }

	/**
	 * Set the {@code environetV3TrapConfiguration} property.
	 * #environetV3TrapConfiguration
	 */
	public void setEnvironetV3TrapConfiguration(BEnvironetV3TrapConfiguration v) { set(environetV3TrapConfiguration, v, null); }

	/**
	 * Slot for the {@code restartTrapReceiver} action.
	 * #restartTrapReceiver()
	 */
	public static final Action restartTrapReceiver = newAction(0, null);

	/**
	 * Invoke the {@code restartTrapReceiver} action.
	 */
	public void restartTrapReceiver() { invoke(restartTrapReceiver, null, null); }

    @Override
	//region Type
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BEnvironetTrapReceiver.class);
	//endregion Type

	private boolean upAndRunning = false;

	/**
	 * Non-null means a listener thread was started and has not been stopped here; it does not
	 * prove the listener is still running.
	 */
	Thread snmpTrapReceiverThread = null;

	private void logStarted()
	{
		// Logs only after a thread has been created, so a failed start produces no "started"
		// message.
		if (this.snmpTrapReceiverThread == null) { return; }
		int port = getPort();
		String mess = String.format("Started SNMP trap reciver on port: %d", port);
		EnvironetLogging.coreMessage(this, mess);
	}

	public synchronized void startReceiver()
	{
		try
		{
			// stopReceiver in case SnmpTrapReceiverThread was already running
			stopReceiver();

			// starts the SnmpTrapReceiver service listen loop in its own thread
			snmpTrapReceiverThread = new Thread(new SnmpTrapReceiverRunnable(BEnvironetTrapReceiver.this));
			// The thread is not a daemon, so a listener that ignores interruption would keep
			// running after stop.
			snmpTrapReceiverThread.start();
			logStarted();
			// Set as soon as the thread is launched, before listen has bound the port; a later
			// listen failure changes it to fault from the worker thread.
			setStatus(BStatus.ok);
		}
		catch(Exception e)
		{
			String mess = "SNMP trap receiver not started:";
			EnvironetLogging.coreError(this, mess);
			mess = String.format("Exception '%s' encountered while starting SNMP trap receiver: %s", e.getClass().getName(), e.getMessage());
			EnvironetLogging.coreError(this, mess);
			// Interrupts a thread that may have been started before the failure and sets status to
			// disabled, which the next line replaces with fault.
			stopReceiver();
			setStatus(BStatus.fault);
			snmpTrapReceiverThread = null;
		}
	}

	public synchronized void stopReceiver()
	{
		if (snmpTrapReceiverThread != null)
		{
			// Only requests interruption; listen must respond to it for the receiver to actually
			// stop. It closes its port as it ends, so a restart waits for that before binding it
			// (the listener itself, stopping after a failed listen, does not wait for itself).
			snmpTrapReceiverThread.interrupt();
			try
			{
				if (snmpTrapReceiverThread != Thread.currentThread()) snmpTrapReceiverThread.join(5000);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			String mess = "Stopped Snmp trap receiver.";
			EnvironetLogging.coreMessage(this, mess);
			setStatus(BStatus.disabled);
		}
		snmpTrapReceiverThread = null;
	}

	/* (non-Javadoc)
	 * @see javax.baja.sys.BComponent#started()
	 */
	@Override
	public void started()
	{
		if (getEnabled())
		{
			startReceiver();
		}

		// Set after starting so that changed() ignores property changes made during startup.
		upAndRunning = true;
	}

	@Override
	public void stopped()
	{
		stopReceiver();
		upAndRunning = false;
	}

	@Override
	public void changed(Property property, Context context)
	{
		// if we haven't been started yet, don't do anything
		if (upAndRunning == false) { return; }

		if (property == enabled)
		{
			// Always stops first so toggling enabled never leaves two listener threads.
			stopReceiver();
			if (getEnabled())
			{
				startReceiver();
			}
		}
	}

	public void doRestartTrapReceiver()
	{
		String mess = "";

		if (getEnabled() == false)
		{
			mess = "Restart snmp trap receiver Action failed: trap receiver is not enabled";
			EnvironetLogging.coreError(this, mess);
			return;
		}

		// A restart is only allowed while a receiver is running; to start a stopped one, toggle
		// enabled instead.
		if (snmpTrapReceiverThread == null)
		{
			mess = "Restart snmp trap receiver Action failed: trap receiver is not running";
			EnvironetLogging.coreError(this, mess);
			return;
		}

		// startReceiver stops any running thread again, so this call only adds a second "stopped"
		// log entry.
		stopReceiver();
		startReceiver();
	}

	/**
	 * SnmpTrapReceiverRunnable is a Runnable that runs SnmpTrapReceiver,
	 * which waits for and handles SNMP trap messages.
	 */
	private class SnmpTrapReceiverRunnable implements Runnable
	{
		private SnmpTrapReceiver snmpTrapReceiver = null;

		public SnmpTrapReceiverRunnable(BEnvironetTrapReceiver snmpTrapConfig)
		{
			// The receiver is built on the caller's thread, so a constructor failure is caught by
			// startReceiver rather than by run.
			this.snmpTrapReceiver = new SnmpTrapReceiver(snmpTrapConfig);
		}

		@Override
		public void run()
		{
			try
			{
				snmpTrapReceiver.listen();
			}
			catch (IOException e)
			{
				String mess = "SNMP trap receiver listen error:";
				EnvironetLogging.coreError(this, mess);
				mess = String.format("Exception '%s' encountered while starting SNMP trap receiver: %s", e.getClass().getName(), e.getMessage());
				EnvironetLogging.coreError(this, mess);
				// Runs on the listener thread itself; only while this thread is still the current
				// receiver does stopReceiver interrupt it and clear the reference, then status is forced to fault.
				synchronized (BEnvironetTrapReceiver.this)
				{
					if (snmpTrapReceiverThread == Thread.currentThread())
					{
						stopReceiver();
						setStatus(BStatus.fault);
					}
				}
				e.printStackTrace();
			}
		}
	}
}
