package com.fendenex.environet.snmp.point;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.svc.SnmpService;
import com.fendenex.common.protocol.snmp.svc.SnmpServiceManager;
import com.fendenex.common.protocol.snmp.svc.SnmpVarBindList;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.Environet;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpPointDeviceExt;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.util.DeviceDataUtils;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.baja.driver.util.BPollFrequency;
import javax.baja.driver.util.BPollScheduler;
import javax.baja.sys.Action;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.Type;

/*
This class represents a table in SNMP space.
 */
public class BSnmpGetTable extends BComponent
{
	/* ----------------------------------------------------------------
	 * Property "enabled"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getEnabled
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setEnabled
	 */
	public static final Property enabled = newProperty(0, true, null);

	/**
	 * Get the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#enabled
	 */
	public boolean getEnabled() { return getBoolean(enabled); }

	/**
	 * Set the {@code enabled} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#enabled
	 */
	public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

	/* ----------------------------------------------------------------
	 * Property "baseOid"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code baseOid} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getBaseOid
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setBaseOid
	 */
	public static final Property baseOid = newProperty(1, "", null);

	/**
	 * Get the {@code baseOid} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#baseOid
	 */
	public String getBaseOid() { return getString(baseOid); }

	/**
	 * Set the {@code baseOid} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#baseOid
	 */
	public void setBaseOid(String v) { setString(baseOid, v, null); }

	/* ----------------------------------------------------------------
	 * Property "numOidsFound"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code numOidsFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getNumOidsFound
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setNumOidsFound
	 */
	public static final Property numOidsFound = newProperty(9, -1, null);

	/**
	 * Get the {@code numOidsFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#numOidsFound
	 */
	public int getNumOidsFound() { return getInt(numOidsFound); }

	/**
	 * Set the {@code numOidsFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#numOidsFound
	 */
	public void setNumOidsFound(int v) { setInt(numOidsFound, v, null); }

	/* ----------------------------------------------------------------
	 * Property "valuesFound"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code valuesFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getValuesFound
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setValuesFound
	 */
	public static final Property valuesFound = newProperty(9, "", null);

	/**
	 * Get the {@code valuesFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#valuesFound
	 */
	public String getValuesFound() { return getString(valuesFound); }

	/**
	 * Set the {@code valuesFound} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#valuesFound
	 */
	public void setValuesFound(String v) { setString(valuesFound, v, null); }

	/* ----------------------------------------------------------------
	 * Property "lastPollOk"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code lastPollOk} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getLastPollOk
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setLastPollOk
	 */
	public static final Property lastPollOk = newProperty(1, BAbsTime.DEFAULT, null);

	/**
	 * Get the {@code lastPollOk} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollOk
	 */
	public BAbsTime getLastPollOk() { return (BAbsTime)get(lastPollOk); }

	/**
	 * Set the {@code lastPollOk} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollOk
	 */
	public void setLastPollOk(BAbsTime v) { set(lastPollOk, v, null); }

	/* ----------------------------------------------------------------
	 * Property "lastPollFail"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code lastPollFail} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getLastPollFail
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setLastPollFail
	 */
	public static final Property lastPollFail = newProperty(1, BAbsTime.DEFAULT, null);

	/**
	 * Get the {@code lastPollFail} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollFail
	 */
	public BAbsTime getLastPollFail() { return (BAbsTime)get(lastPollFail); }

	/**
	 * Set the {@code lastPollFail} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollFail
	 */
	public void setLastPollFail(BAbsTime v) { set(lastPollFail, v, null); }

	/* ----------------------------------------------------------------
	 * Property "lastPollFailCause"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code lastPollFailCause} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#getLastPollFailCause
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#setLastPollFailCause
	 */
	public static final Property lastPollFailCause = newProperty(1, "", null);

	/**
	 * Get the {@code lastPollFailCause} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollFailCause
	 */
	public String getLastPollFailCause() { return getString(lastPollFailCause); }

	/**
	 * Set the {@code lastPollFailCause} property.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#lastPollFailCause
	 */
	public void setLastPollFailCause(String v) { setString(lastPollFailCause, v, null); }

	/* ----------------------------------------------------------------
	 * Action "poll"
	 * ---------------------------------------------------------------- */
	/**
	 * Slot for the {@code poll} action.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#poll()
	 */
	public static final Action poll = newAction(0, null);

	/**
	 * Invoke the {@code poll} action.
	 * @see com.fendenex.environet.snmp.point.BSnmpGetTable#poll
	 */
	public void poll() { invoke(poll, null, null); }

/**
	 * Topic that fires when a table poll is completed successfully
	 */
	public static final Topic tablePolled = newTopic(0, null);
	/**
	 * Fires the same topic that doPoll fires, but with a caller-supplied event instead of the base
	 * OID string.
	 */
	public void fireTablePolled(BValue event) { fire(tablePolled, event, null); }

	//region Type
	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BSnmpGetTable.class);
	//endregion Type

	// A handle to the device this point engine belongs to.
	private BEnvironetSnmpDevice device = null;
	/**
	 * Set only by getDevice, and only when the device has device data; while null, doPoll skips
	 * recording the last successful poll time.
	 */
	private String deviceUuid = null;

	// Poll rate used when the scheduler's rate is not positive: every 30 seconds.
	private static final BRelTime DEFAULT_POLL = BRelTime.make(30 * 1000);


	/**
	 * We schedule polling on start and on property change to enabled.
	 */
	@Override
	public void started()
	{
		// Also schedules when disabled is false at startup; schedulePolling returns early in that
		// case after cancelling any previous task.
		schedulePolling();
	}

	/**
	 * Polling stops with the component; started() schedules it again.
	 */
	@Override
	public void stopped()
	{
		if (timerTask != null)
		{
			timerTask.cancel();
			timer.cancel();
		}
	}

	public boolean isParentLegal(BComponent parent)
	{
		// Tables may only be placed under the SNMP point device extension, which is where
		// getDevice expects to find a device above them.
		return parent instanceof BEnvironetSnmpPointDeviceExt;
	}

	@Override
	public void changed(Property property, Context context)
	{
		// If the station hasn't been started, don't do anything.
		if (!BEnvironetService.isStationStarted())
		{
			// Before the station is up, started() does the scheduling, so reacting here as well
			// would schedule twice.
			return;
		}

		if (property == enabled)
		{
			// Re-runs scheduling both when enabling and disabling: the cancel at the top stops the
			// old task, and the enabled check keeps a disabled table from restarting.
			schedulePolling();
		}
	}


	/*----------------------------------------------------------------
	 * Polling
	 *----------------------------------------------------------------*/
	/**
	 * Schedule point polling for this point.
	 */
	public void schedulePolling()
	{
		// Cancelling the task stops its future runs, and cancelling its Timer ends that Timer's
		// thread before a reschedule creates another.
		if (timerTask != null)
		{
			timerTask.cancel();
			timer.cancel();
		}

		// If this point is disabled, then skip polling.
		if (!getEnabled())
		{
			return;
		}

		// Kept if the device's poll frequency is none of slow, normal or fast.
		BRelTime pollFrequency = DEFAULT_POLL;

		// If our device has a poll scheduler, then use it.
		device = getDevice();
		// With no device, or no enabled scheduler, no task is created at all, so the table is only
		// polled through the poll action.
		if (device != null)
		{
			BPollScheduler scheduler = device.getPollScheduler();
			if (scheduler != null && scheduler.getPollEnabled())
			{
				// Determine the poll rate based on the device's poll frequency.
				if (device.getPollFrequency().equals(BPollFrequency.slow))
				{
					pollFrequency = scheduler.getSlowRate();
				}
				else
				{
					if (device.getPollFrequency().equals(BPollFrequency.normal))
					{
						pollFrequency = scheduler.getNormalRate();
					}
					else
					{
						if (device.getPollFrequency().equals(BPollFrequency.fast))
						{
							pollFrequency = scheduler.getFastRate();
						}
					}
				}

				timerTask = new GetTableTimer();
				timer = new Timer(true);
				// Initial delay 0 polls immediately; a non-positive configured rate falls back to
				// 30000 ms, since scheduleAtFixedRate rejects periods of zero or less.
				timer.scheduleAtFixedRate(timerTask, 0, pollFrequency.getMillis() > 0 ? pollFrequency.getMillis() : DEFAULT_POLL.getMillis());
			}
		}
	}

	/**
	 * Perform the poll.
	 * Note that this method is public in order to support it being called by the "poll" action.
	 */
	public void doPoll()
	{
		// If this point is disabled, then skip polling.
		if (!getEnabled())
		{
			return;
		}

		// Make sure that a baseOid is set.
		String baseOid = getBaseOid();
		if (StringUtils.isNullOrBlank(baseOid))
		{
			setLastPollFailCause("baseOid property is not set.");
			setLastPollFail(BAbsTime.now());
			return;
		}

		// Make sure a device was found.
		if (device == null)
		{
			setLastPollFailCause("Device not found");
			setLastPollFail(BAbsTime.now());
			return;
		}

		// Poll the point and store the result.
		List<String> valuesFoundList;
		try
		{
			// The raw list is kept for getValuesFoundList even though the later ImdgService call
			// or property updates may still fail.
			valuesFoundList = getOidValues();
			setValuesFoundList(valuesFoundList);
		}
		catch (SnmpGetException | IOException e)
		{
			setLastPollFailCause(e.getMessage());
			setLastPollFail(BAbsTime.now());
			return;
		}

		// The last successful poll time is shared through the distributed map keyed by device
		// uuid, inside a privileged block so the call runs with this code's own permissions.
		if (deviceUuid != null)
		{
			AccessController.doPrivileged((PrivilegedAction<Object>) () ->
			{
				ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, deviceUuid, new Date());
				return null;
			});
		}

		// An empty table yields an empty string rather than leaving the previous value in place.
		String valuesStr = "";

		if (!valuesFoundList.isEmpty())
		{
			// Values keep SNMP walk order, for example ["a","b"] becomes "a;b".
			valuesStr = StringUtils.join(valuesFoundList, ";", false);
		}
		
		// A successful poll does not clear lastPollFailCause; compare lastPollOk with lastPollFail
		// to tell which happened last.
		setValuesFound(valuesStr);

		// Mark that the point poll was successful.
		setLastPollOk(BAbsTime.now());

		// Fire topic so listeners can act on it.
		fire(tablePolled, BString.make(this.getBaseOid()));
	}

	private void setValuesFoundList(List<String> valuesFound)
	{
		valuesFoundList = valuesFound;
	}

	List<String> getValuesFoundList()
	{
		return valuesFoundList;
	}

	/**
	 * Walks the table under baseOid and returns one string value per distinct OID, keeping the
	 * first value when an OID repeats. Also updates numOidsFound as a side effect.
	 */
	private List<String> getOidValues() throws IOException, SnmpGetException
	{
		List<String> values = new ArrayList<>();
		HashSet<String> oids = new HashSet<>();

		// Assumes the device id is an SNMP device id; any other type throws ClassCastException out
		// of doPoll, which only catches SNMP and IO errors.
		BEnvironetSnmpDeviceId deviceId = (BEnvironetSnmpDeviceId) device.getDeviceId();
		SnmpService comInterface = SnmpServiceManager.make(deviceId.getIpAddress(), deviceId.getSnmpConfig());
		try
		{
			SnmpVarBindList snmpList = comInterface.retrieveMIBTable(getBaseOid());
			if (snmpList != null)
			{
				for (int i = 0; i < snmpList.size(); i++)
				{
					String oid = snmpList.getOidAt(i);

					// HashSet.add returns false for a repeated OID, so duplicates from the agent
					// are dropped and values stays aligned with the distinct OIDs.
					if (oids.add(oid))
					{
						values.add(snmpList.getStringValueAt(i));
					}

				}
			}
		}
		finally
		{
			// Close the connection to the snmp agent.
			if (comInterface != null)
			{
				// Runs on both success and failure so a failed walk does not leave the connection
				// open.
				comInterface.closeConnection();
			}
		}

		// Only reached when the walk succeeded; on an exception the previous count, or the initial
		// -1, remains.
		setNumOidsFound(oids.size());

		return values;
	}

	/*----------------------------------------------------------------
	 * Private
	 *----------------------------------------------------------------*/

	/**
	 * Locates the parent device for this table and caches it along with its uuid.
	 *
	 * @return The parent device, or null if none was found.
	 */
	private BEnvironetSnmpDevice getDevice()
	{
		// The cached device is never rechecked, so moving the table under another device keeps the
		// old one until restart.
		if (device != null)
		{
			return device;
		}

		device = (BEnvironetSnmpDevice) Environet.findParent(this, BEnvironetSnmpDevice.class);

		if (device == null)
		{
			// This failure is recorded when scheduling, before any poll is attempted.
			setLastPollFailCause("Could not locate device");
			setLastPollFail(BAbsTime.now());
		}
		else
		{
			BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
			if (deviceData != null)
			{
				deviceUuid = deviceData.getUuid();
			}
		}

		return device;
	}

	/**
	 * Runs the polling code
	 */
	class GetTableTimer extends TimerTask
	{
		@Override
		public void run()
		{
			// Invokes the action instead of calling doPoll directly, so the poll runs through the
			// component's action dispatch rather than raw on the timer thread.
			poll();
		}
	}
	/**
	 * Package-private access to the inner class; null until the first schedule with an enabled
	 * scheduler.
	 */
	private BSnmpGetTable.GetTableTimer timerTask;
	private Timer timer;
	private List<String> valuesFoundList;


}
