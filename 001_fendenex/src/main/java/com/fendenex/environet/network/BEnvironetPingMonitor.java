package com.fendenex.environet.network;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.util.DeviceDataUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceExt;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.ping.BIPingable;
import javax.baja.driver.ping.BPingMonitor;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

//@formatter:off
/**
 *         <p>This is a BPingMonitor that assigns a specific amount of pingables to each ping monitor
 *         when there are multiple monitors for a single network.
 *</p>
 *<p>
 *        Algorithm overview:<br>
 *		*Keeps track of all pingables in BEPingMonitor<br>
 *		*Master ping monitor on the network keeps track of unique identifier of devices and monitor assignments<br>
 *		*On monitor update:<br>
 *			*All ping monitors send a list of pingables to master on pingable update<br>
 *			*Master:<br>
 *				*Removes old pingables<br>
 *				*Adds new pingables with the assignment = ""<br>
 *				*When new add/remove/update method is called, assignments are recalculated and assignments are handed out until 0 == numberNotAssigned.<br>
 *	</p>
 */
//@formatter:on
public class BEnvironetPingMonitor extends BPingMonitor {
  @Override
  public Type getType() {
    return TYPE;
  }


  public static final Type TYPE = Sys.loadType(BEnvironetPingMonitor.class);
  /**
   * Only the master's map is used. Other monitors reach it through getAssignmentMap on the master.
   */
  private LinkedHashMap<BIPingable, String> pingableAssignments = new LinkedHashMap<>(); // Pingables mapped to the id of the monitor they are assigned to
  private int numberOfMonitors = 0;
  private BIPingable lastAssigned = null;
  /**
   * This is static, so one index is shared by every instance in the VM, not kept per master.
   */
  private static int lastAssignedIndex = -1;
  /**
   * A static lock guards the per-instance numberOfMonitors. All counters in the VM share one lock.
   */
  private static Object numberOfSync = new Object();
  private static final String SNMP_NETWORK_TYPE = "environetCore:EnvironetSnmpNetwork";
  public boolean enabled = false;
  
  private enum PingResult {
    OK, FAIL;
  }


  @Override
  public void started() throws Exception {
    if (getUseEnvironetPingMonitor()) {
      BEnvironetPingMonitor master = getMasterMonitor();
      if (master != null) {
        // Count this monitor on the master before logRunning, so the logged total includes it.
        master.incrementNumberOfMonitors();
      }

      // Only when the network flag is set does getPingables return anything. Otherwise this
      // monitor pings nothing.
      enabled = true;
      
      // Log the started monitor.
      String mess = String.format("Started ping monitor: %s", getSlotPath() + "");
      EnvironetLogging.coreTrace(BEnvironetPingMonitor.class, mess);
      logRunning(false);
    }

    // Take the master's settings before super.started, so the base monitor starts with the shared
    // frequency and delays.
    setPropertiesFromMaster();

    super.started();
  }

  @Override
  public void stopped() throws Exception {
    BEnvironetPingMonitor master = getMasterMonitor();
    if (master != null) {
      // Decrement before logRunning so the logged total is what remains.
      master.decrementNumberOfMonitors();
    }

    enabled = false;
    
    // Log stopped monitor.
    String mess = String.format("Stopped ping monitor: %s", getSlotPath() + "");
    EnvironetLogging.coreTrace(this, mess);
    logRunning(true);

    super.stopped();
  }

  /**
   * Checks to see if any of the ping monitor slots change on this monitor then it assumes it changes for the rest and backcopies the settings over.
   */
  @Override
  public void changed(Property p, Context cx) {
    // A change on any monitor is pushed to every Environet monitor on the network, including this
    // one.
    BEnvironetPingMonitor[] allMonitors = getAllMonitors();
    for (BEnvironetPingMonitor m : allMonitors) {
      copyPropToMonitor(m, p);
    }
  }

  /**
   * Logs this ping monitor at 'started' time or 'stopped' time, logs both the ping monitor slot path and the number of running ping monitor left. Including the ping monitor that is stopping it's self.
   *
   * @param removed (boolean)
   *                <p>
   *                SET TO TRUE: if the ping monitor is stopping.
   *                </p>
   *                <p>
   *                SET TO FALSE: if the ping monitor is starting.
   */
  private void logRunning(boolean removed) {
    String clause = "Total running";

    if (removed) {
      clause = "Total left running";
    }

    String number = "[Unknown]";

    BEnvironetPingMonitor master = getMasterMonitor();
    if (master != null) {
      number = String.format("%d", master.getNumberOfMonitors());
    }

    String name = getNetworkName();
    String mess = String.format("   %s on '%s' network: %s", clause, name, number);
    EnvironetLogging.coreTrace(this, mess);
  }

  /**
   * This method gets the identifying name of a component. It defaults to the slot path of the component as the identifying name. If there is not one it will use the component's name.
   *
   * @param comp
   *             (BComponent)
   * @return Slot path (String), or component name (String).
   */
  private static String getIdentifyingName(BComponent comp) {
    SlotPath path = comp.getSlotPath();
    // An unmounted component has no slot path, so its name is used instead.
    return (path == null) ? comp.getName() : path.toString();
  }

  /**
   * This method gets the identifying name of a BIPingable. It defaults to the slot path of the BIPingable as the identifying name. If there is not one it will use the BIPingable's
   * 'toString()'
   *
   * @param pingable
   *                 (BIPingable)
   * @return Slot path (String), component name (String), or the BIPingable's string.
   */
  private static String getIdentifyingName(BIPingable pingable) {
    // toString(null) is the fallback for pingables that are not components.
    String name = pingable.toString(null);
    if (pingable instanceof BComponent) {
      name = getIdentifyingName((BComponent) pingable);
    }
    return name;
  }

  /**
   * Method checks the network for the 'useEnvironetPingMonitor' flag.
   *
   * @return {@code true} if the flag is set.
   */
  private boolean getUseEnvironetPingMonitor() {
    boolean use = false;
    BDeviceNetwork deviceNetwork = getNetwork();
    if (deviceNetwork == null) {
      EnvironetLogging.coreMessage(this, "Can not find device network for: " + getIdentifyingName(this));
      return use;
    }

    BValue slotObj = deviceNetwork.get("useEnvironetPingMonitor");
    if (slotObj == null) {
      return use;
    }

    if (!(slotObj instanceof BBoolean)) {
      String cName = slotObj.getClass().getName();
      String mess = String.format("%s slot in %s network is unexpected type: %s", "useEnvironetPingMonitor", deviceNetwork.getName(), cName);
      EnvironetLogging.coreError(this, mess);
      return use;
    }

    use = ((BBoolean) slotObj).getBoolean();
    return use;
  }

  /**
   * Converts from enum to string.
   *
   * @param result
   *               (PingResult) the status of the ping monitor
   * @return a string status.
   */
  private String getResultText(PingResult result) {
    String resultText = "Unknown";
    switch (result) {
      case FAIL:
        resultText = "FAIL";
        break;

      case OK:
        resultText = "OK";
        break;

      default:
        break;
    }

    return resultText;
  }

  /**
   *
   * This method determines if the network has a method to determine behaviour of the ping monitor. So if useEnvironetPingMonitor = true, then BEnvironetPingMonitor is used.
   *
   * @param network
   *                (BDeviceNetwork) device network.
   */
  public static void addToNetwork(BDeviceNetwork network) {
    String mess = "";
    BBoolean useEnvironetPingMonitor = (BBoolean) network.get("useEnvironetPingMonitor");
    BPingMonitor monitorToAdd;

    // A missing or false flag falls back to the plain BPingMonitor.
    if (useEnvironetPingMonitor != null && useEnvironetPingMonitor.getBoolean()) {
      monitorToAdd = new BEnvironetPingMonitor();
    } else {
      monitorToAdd = new BPingMonitor();
    }

    BPingMonitor currentMonitor = network.getMonitor();
    boolean update = false;

    // The monitor is replaced only when its class differs, so an existing monitor of the right
    // type keeps its settings.
    if (!currentMonitor.getClass().equals(monitorToAdd.getClass())) {
      update = true;
    }

    if (update) {
      mess = String.format("Updating '%s' network Ping Monitoring to module: %s", network.getDisplayName(null), monitorToAdd.getClass().getName());
      network.setMonitor(monitorToAdd);
    } else {
      mess = String.format("'%s' network Ping Monitoring uses module: %s", network.getDisplayName(null), currentMonitor.getClass().getName());
    }

    EnvironetLogging.coreTrace(BEnvironetPingMonitor.class, mess);
  }

  /**
   * Adds the "useEnvironetPingMonitor" slot (true for SNMP networks) to every network of the first driver container that lacks it, then sets the network's monitor.
   */
  public static void addToStation() {
    BStation station = Sys.getStation();
    BDriverContainer[] containers = station.getChildren(BDriverContainer.class);
    if (containers.length > 0) {
      // Only the first driver container's networks are handled.
      BDeviceNetwork[] networks = containers[0].getChildren(BDeviceNetwork.class);
      for (BDeviceNetwork network : networks) {
        // Checks to see if flag exists
        if (network.get("useEnvironetPingMonitor") == null) {
          // Flag is true only for networks of type "environetCore:EnvironetSnmpNetwork"
          BBoolean exist = BBoolean.make(SNMP_NETWORK_TYPE.equals(network.getType().toString()));
          network.add("useEnvironetPingMonitor", exist);
        }
        addToNetwork(network);
      }
    }
  }

  /**
   * Returns true if the device is in maintenance mode per the Device Alarm Summary.
   */
  private boolean deviceIsInMaintenance(BDevice device) {
    boolean inMaintenance = false;
    BAlarmSum alarmSum;
    BValue points = device.get("points");
    // Look for AlarmSum under the points extension first, then on the device, then as any
    // BAlarmSum child. A device with none is treated as not in maintenance.
    if (points != null && points instanceof BDeviceExt) {
      alarmSum = (BAlarmSum) ((BDeviceExt) points).get("AlarmSum");
    } else {
      alarmSum = (BAlarmSum) device.get("AlarmSum");
    }

    if (alarmSum == null) {
      BAlarmSum[] alarmSums = (BAlarmSum[]) device.getChildren(BAlarmSum.class);
      if (alarmSums.length > 0) {
        alarmSum = alarmSums[0];
      } else {
        return inMaintenance;
      }
    }
    inMaintenance = alarmSum.getOut().equals(BAlarmSummaryValue.maintenance);
    return inMaintenance;
  }

  /**
   * Checks the device snmp for a non-null, non-blank IP Address.
   *
   * @param device
   *               An SNMP device
   * @return true if it has an ip address that is both not null and not blank.
   */
  private boolean deviceHasIp(BEnvironetSnmpDevice device) {
    BEnvironetSnmpDeviceId deviceId = (BEnvironetSnmpDeviceId) device.getDeviceId();
    return !StringUtils.isNullOrBlank(deviceId.getIpAddress());
  }

  /**
   * Verifies if the device is acceptable and returns false in that case to not ignore the ping.
   *
   * The currently acceptable scenarios are:
   * <ul>
   * <li>We are not handed a device</li>
   * <li>The device is enabled, is not in maintenance, and has an IP address.</li>
   * </ul>
   *
   * Unacceptable scenarios are:
   * <ul>
   * <li>Ping is disabled in the device's maintenance mode.</li>
   * <li>Device is not enabled.</li>
   * <li>Device has no IP address</li>
   * </ul>
   *
   * @param p
   *                   pingable
   * @param result
   *                   OK or Fail
   * @return False if there is a pingable to check, device is enabled, has an IP address, and is not in maintenance.
   *         True otherwise.
   */
  private boolean ignorePing(BIPingable p, PingResult result) {
    String mess = "";
    // A null pingable is logged but not ignored, so it still reaches the base monitor.
    if (p == null) {
      mess = "pingMonitor: BIPingable is null";
      EnvironetLogging.coreError(this, mess);
      return false;
    }

    // Pingables that are not devices are never filtered here.
    if (!(p instanceof BDevice)) {
      return false; // Valid
    }

    String resultStr = getResultText(result);
    BDevice device = (BDevice) p;
    // Disabled devices are dropped without logging.
    if (!device.getEnabled()) {
      return true;
    }
    
    if (deviceIsInMaintenance(device) ) {
      mess = String.format("Ignoring ping %s on device '%s' due to maintenace.", resultStr, device.getDisplayName(null));
      EnvironetLogging.coreTrace(this, mess);
      mess = String.format("  device slot: %s", device.getSlotPath().toString());
      EnvironetLogging.coreTrace(this, mess);
      return true; // Ignoring devices in maintenance mode
    }

    // Only SNMP devices are checked for an IP address. Other device types pass.
    if (device instanceof BEnvironetSnmpDevice && !deviceHasIp((BEnvironetSnmpDevice) device)) {
      EnvironetLogging.coreTrace(this, String.format("Ignoring ping %s on device '%s' due to missing IP address.", resultStr, device.getDisplayName(null)));
      return true;
    }

    return false; // Valid
  }
  
  public void pingFail( BIPingable p )
  {
    if ( ignorePing( p, PingResult.FAIL )) {
      return;     
    }
    
    super.pingFail(p);
  }
  
  public void pingOk( BIPingable p )
  {
    if ( ignorePing( p, PingResult.OK )) {
      return;     
    }
    
    super.pingOk(p);
    
    // Record last successful poll time
    BDevice device = (BDevice) p;
    // The value is written only when the device has a UUID.
    String deviceUuid = DeviceDataUtils.getDeviceUuid(device);
    if ( deviceUuid != null )
    {
      ImdgService.getInstance().setMapValue( ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, deviceUuid, new Date() );
    }
  }

  private BEnvironetPingMonitor master = null;

  /**
   * Get the master ping monitor (the monitor of the device network) for the current monitor
   *
   * @return the master ping monitor if there is one, else null.
   */
  private BEnvironetPingMonitor getMasterMonitor() {
    // The master is looked up once and cached, then leased so its slots are loaded before use.
    if (master != null) {
      return master;
    }

    BDeviceNetwork deviceNetwork = getNetwork();
    if (deviceNetwork == null) {
      EnvironetLogging.coreError(BEnvironetPingMonitor.class, "Device network not found");
    } else {
      BPingMonitor monitor = deviceNetwork.getMonitor();
      if (monitor instanceof BEnvironetPingMonitor) {
        master = (BEnvironetPingMonitor) monitor;
        master.lease();
      }
    }

    // A missing master is only an error when the network flag asks for Environet monitoring.
    if (master == null && getUseEnvironetPingMonitor()) {
      EnvironetLogging.coreError(BEnvironetPingMonitor.class, "Master Monitor (on device network) not found");
    }

    return master;
  }

  /**
   * Checks to see if current monitor equals the monitor passed as an argument.
   *
   * @param monitor
   *                (BPingMonitor) a Ping Monitor
   * @return TRUE if they are the same, else FALSE, also returns false if monitor is null, monitor's slot path is null, this monitor's slot path is null.
   */
  public boolean monitorIsTheSameAs(BPingMonitor monitor) {
    boolean same = false;

    if (monitor == null) {
      return same;
    }

    // Monitors are compared by slot path. An unmounted monitor with no path never matches.
    if (monitor.getSlotPath() == null || this.getSlotPath() == null) {
      return same;
    }

    String mPath = monitor.getSlotPath().toString();
    String thisPath = this.getSlotPath().toString();

    if (thisPath.equals(mPath)) {
      same = true;
    }

    return same;
  }

  /**
   * Gets all Environet Monitors on the network.
   *
   * @return a list of all Environet Ping Monitors.
   */
  private BEnvironetPingMonitor[] getAllMonitors() {
    BDeviceNetwork deviceNetwork = getNetwork();

    if (deviceNetwork == null) {
      EnvironetLogging.coreError(BEnvironetPingMonitor.class, "Device network not found");
      return new BEnvironetPingMonitor[0];
    }

    // An empty result is logged as an error and returns an empty array, so changed then copies to
    // nobody.
    Object[] kids = deviceNetwork.getChildren(BEnvironetPingMonitor.class);
    if (kids == null || kids.length == 0) {
      String nName = deviceNetwork.getName();
      String nPath = deviceNetwork.getSlotPath() + "";
      String mess = String.format("No Environet Ping Monitors found in '%s' network (%s)", nName, nPath);
      EnvironetLogging.coreError(this, mess);
      return new BEnvironetPingMonitor[0];
    }

    return (BEnvironetPingMonitor[]) kids;

  }

  /**
   * Copies properties such as startup alarm delay, alarm on failure, ping frequency, and enabled from the master monitor
   */
  private void setPropertiesFromMaster() {
    BPingMonitor master = getMasterMonitor();
    if (master == null) {
      return;
    }
    master.lease();

    setAlarmOnFailure(master.getAlarmOnFailure());
    setPingEnabled(master.getPingEnabled());
    setPingFrequency(master.getPingFrequency());
    setStartupAlarmDelay(master.getStartupAlarmDelay());
  }

  /**
   * Getter for the HashMap that contains assignment details
   *
   * @return The HashMap that contains the pingable assignment for this monitor
   */
  public LinkedHashMap<BIPingable, String> getAssignmentMap() {
    return pingableAssignments;
  }

  /**
   * A synchronized getter for the number of monitors running
   *
   * @return (int)
   */
  public int getNumberOfMonitors() {
    synchronized (numberOfSync) {
      return numberOfMonitors;
    }
  }

  /**
   * A synchronized increment method for the number of monitors currently running
   */
  public void incrementNumberOfMonitors() {
    synchronized (numberOfSync) {
      numberOfMonitors++;
    }
  }

  /**
   * A synchronized decrement method for the number of monitors currently running
   */
  public void decrementNumberOfMonitors() {
    synchronized (numberOfSync) {
      numberOfMonitors--;
    }
  }

  /**
   * Getter for the Device Network for the current ping monitor.
   *
   * @return BDeviceNetwork the parent device network of the current ping monitor
   */
  public BDeviceNetwork getNetwork() {
    BComplex parent = this.getParent();
    BDeviceNetwork network = null;

    while (parent != null) {
      if (parent instanceof BDeviceNetwork) {
        network = (BDeviceNetwork) parent;
        break;
      }
      parent = parent.getParent();
    }

    return network;
  }

  /**
   * A method for a getting the name of the device netowrk that the current ping monitor is a part of.
   *
   * @return '[Unknown]' is returned if the master monitor could not be found, or it's Network Can not be found. Otherwise the display name (String) of the master's network is returned.
   */
  public String getNetworkName() {
    String name = "[Unknown]";

    BEnvironetPingMonitor master = getMasterMonitor();
    if (master == null) {
      return name;
    }

    BDeviceNetwork network = master.getNetwork();
    if (network == null) {
      return name;
    }

    name = network.getDisplayName(null);
    return name;
  }

  /**
   * This method is used to generate a unique identifier for a BEnvironetPingMonitor from its handle.
   *
   * @param monitor
   *                (BEnvironetPingMonitor) environet ping monitor to generate the identifier for.
   * @return the id (String) should be unique for each ping monitor, empty string is returned if something goes wrong.
   */
  private static String getMonitorId(BEnvironetPingMonitor monitor) {
    String id = "";
    Object handle = monitor.getHandle();
    if (handle == null) {
      // This name is used only for the log message. The id stays "" when the handle is null.
      String name = (monitor.getSlotPath() == null) ? monitor.getName() : monitor.getSlotPath() + "";
      EnvironetLogging.coreError(BEnvironetPingMonitor.class, "Handle is null for monitor: " + name);
    } else {
      id = handle.toString();
    }
    return id;
  }

  /**
   * A method for getting pingables that does not assign pingables to specific monitors. It returns pingables that are running components or not components at all.
   *
   * @return the running pingables
   */
  public BIPingable[] getAllPingables() {
    ArrayList<BIPingable> allPingables = new ArrayList<BIPingable>();
    for (BIPingable p : super.getPingables()) {

      boolean isNotComponent = !(p instanceof BComponent);
      // Components that are not running are left out. Pingables that are not components are always
      // kept.
      boolean isRunning = (p instanceof BComponent) ? ((BComponent) p).isRunning() : false;

      if (isNotComponent || isRunning) {
        allPingables.add(p);
      }
    }

    return allPingables.toArray(new BIPingable[allPingables.size()]);
  }

  /**
   * QOL method for quickly checking if two times (BRelTime) are not the same time.
   *
   * @param a
   * @param b
   * @return true if time a has a different time than time b.
   */
  private boolean timesAreNotTheSame(BRelTime a, BRelTime b) {
    // Used by copyPropToMonitor() to check relative times
    return !a.equals(b);
  }

  /**
   * Updates the single particular monitor's property that is passed in, if the property is different then the current monitor's property.
   *
   * @param monitor
   *                The monitor to be updated
   * @param p
   *                The property to be updated
   */
  private void copyPropToMonitor(BEnvironetPingMonitor monitor, Property p) {
    if (monitor == null) {
      return;
    }

    monitor.lease();

    // Each setter fires only when the value differs. The setter triggers changed on the target,
    // which copies back. Equal values end that exchange instead of repeating it.
    if (p.getName().equals("alarmOnFailure") && getAlarmOnFailure() != monitor.getAlarmOnFailure()) {
      monitor.setAlarmOnFailure(getAlarmOnFailure());
    }

    else if (p.getName().equals("pingEnabled") && getPingEnabled() != monitor.getPingEnabled()) {
      monitor.setPingEnabled(getPingEnabled());
    }

    else if (p.getName().equals("pingFrequency") && timesAreNotTheSame(getPingFrequency(), monitor.getPingFrequency())) {
      monitor.setPingFrequency(getPingFrequency());
    }

    else if (p.getName().equals("startupAlarmDelay") && timesAreNotTheSame(getStartupAlarmDelay(), monitor.getStartupAlarmDelay())) {
      monitor.setStartupAlarmDelay(getStartupAlarmDelay());
    }

  }

  /**
   * Updates the master's HashMap that contains the pingables and what ping bucket (monitor) they are assigned to.
   *
   * @param monitor
   *                The monitor whose pingables are synced into the master's map
   */
  private static void updateAssignments(BEnvironetPingMonitor monitor) {

    BIPingable[] allPingables = monitor.getAllPingables();

    if (allPingables == null || allPingables.length == 0) {
      EnvironetLogging.coreWarning(BEnvironetPingMonitor.class, "No pingables found.");
      return;
    }

    BEnvironetPingMonitor master = monitor.getMasterMonitor();
    LinkedHashMap<BIPingable, String> pingableAssignments = master.getAssignmentMap();
    ArrayList<BIPingable> pingablesToRemove = new ArrayList<BIPingable>(pingableAssignments.keySet());
    String id = getMonitorId(monitor);

    // Set all unset assignments
    // Remove all seen pingables from the pingablesToRemove list
    for (BIPingable pingable : allPingables) {

      if (pingable == null) {
        continue;
      }

      String assignedId = pingableAssignments.get(pingable);

      if (assignedId == null) {
        pingableAssignments.put(pingable, "");
      } else {
        // A pingable already held by this monitor is released back to "". Each call therefore
        // hands out a fresh batch instead of keeping the same set forever.
        if (id.equals(assignedId)) {
          pingableAssignments.put(pingable, "");
        }
        // Any pingable seen in this monitor's list is kept. Whatever is left in pingablesToRemove
        // was not seen and is dropped below.
        pingablesToRemove.remove(pingable);
      }
    }

    // Remove all pingables that are no longer present
    for (BIPingable pingable : pingablesToRemove) {
      // Clear lastAssigned first when it points at a removed pingable. getNextIndex then resumes
      // at the same index, because the following entry shifts down into it.
      master.unSetIfLastAssigned(pingable);
      if (pingable != null) {
        String mess = String.format("Removing pingable %s from assignment Hashmap", getIdentifyingName(pingable));
        EnvironetLogging.coreTrace(monitor.getClass(), mess);

        pingableAssignments.remove(pingable);
      }
    }
  }

  /**
   * Calculates how many pingables each monitor should be assigned, rounding up.
   *
   * @return number of pingables per monitor
   */
  private int getNumberToAssign(int total) {
    int numberOfBuckets = getNumberOfMonitors();
    // This is division rounded up, so every pingable fits in the buckets. Example: 10 pingables
    // over 3 monitors gives 10/3 = 3, remainder 1, so 4 each.
    int num = total / numberOfBuckets;
    if ((total % numberOfBuckets) != 0) {
      num++;
    }
    return num;

  }

  /**
   * QOL method for getting the next index that should be assigned to.
   */
  private int getNextIndex() {
    int index = -1;
    // lastAssigned is null when it was removed from the map. The entry after it now sits at
    // lastAssignedIndex, so don't step past it. Example: the entries are A,B,C and the last index
    // is 1 (B). If B is removed, C is now at 1 and is next.
    if (lastAssigned == null) {
      index = lastAssignedIndex;
    } else {
      index = lastAssignedIndex + 1;
    }
    return index;
  }

  /**
   * QOL method to set the lastAssigned for assigning a pingable
   */
  public void setLastAssigned(BIPingable pingable) {
    lastAssigned = pingable;
  }

  /**
   * QOL method to set the lastAssigned index for assigning a pingable
   */
  public void setLastAssignedIndex(int index) {
    lastAssignedIndex = index;
  }

  /**
   * This will assign given pingable to the given monitor
   *
   * @param pingable
   *                 (BIPingable)
   * @param monitor
   *                 (BEnvironetPingMonitor)
   */
  public void assignPingable(BIPingable pingable, BEnvironetPingMonitor monitor) {
    // The stored value is the monitor's handle string, which is what updateAssignments compares
    // against its id.
    pingableAssignments.put(pingable, getMonitorId(monitor));
  }

  public void unSetIfLastAssigned(BIPingable pingable) {
    if (lastAssigned != null && lastAssigned.equals(pingable)) {
      lastAssigned = null;
    }
  }

  /**
   * <p>Used to get the pingables that should be pinged at the current time.</p>
   *
   * @param monitor
   *                (BEnvironetPingMonitor)
   * @return a list of pingables
   */
  private static BIPingable[] getPingableAssignments(BEnvironetPingMonitor monitor) {
    BEnvironetPingMonitor master = monitor.getMasterMonitor();
    ArrayList<BIPingable> assignments = new ArrayList<BIPingable>();

    LinkedHashMap<BIPingable, String> pingableAssignments = master.getAssignmentMap();
    if (pingableAssignments.size() == 0) {
      return new BIPingable[0];
    }

    // Start assigning pingables at the last assigned index.
    int index = master.getNextIndex();

    // If the last assigned index is at the end, then start from the beginning
    if (index < 0 || index > pingableAssignments.size() - 1) {
      index = 0;
    }

    int numAssigned = 0;
    int numToAssign = master.getNumberToAssign(pingableAssignments.size());
    // The walk uses a copy of the keys, so assignPingable can rewrite values in the map while the
    // copy is iterated.
    LinkedList<BIPingable> li = new LinkedList<BIPingable>(pingableAssignments.keySet());

    // The walk runs from index to the end of the list only and does not wrap round. Entries before
    // index wait for a later call.
    ListIterator<BIPingable> it = li.listIterator(index);
    while (it.hasNext()) {
      int indx = it.nextIndex();
      BIPingable pingable = it.next();
      String id = pingableAssignments.get(pingable);

      // Only unassigned ("") entries are taken. Entries held by another monitor's id are skipped,
      // but they still count toward the list position.
      if (id != null && id.equals("")) {
        assignments.add(pingable);
        numAssigned++;
        master.assignPingable(pingable, monitor);
        master.setLastAssigned(pingable);
        master.setLastAssignedIndex(indx);
      }

      // Stop once this monitor has its share from getNumberToAssign. Example: with a share of 4,
      // the fifth free entry stays "" for the next monitor.
      if (numAssigned >= numToAssign) {
        break;
      }
    }

    return assignments.toArray(new BIPingable[assignments.size()]);
  }

  /**
   * <p>This method spreads the load of pingables between the ping monitors of a network. It does this by keeping track of the pingables assigned and assigning
   * pings that are unassigned. This allows for the ping monitor to add new pingables as points are added.</p>
   *
   * <ul>The way the method works:
   * <li>1) Updates the pingable assignment list (master)</li>
   * <li>2) Gets all assignments that are unassigned, and assigns it to this current monitor</li>
   * <li>3) Sets current assignments to monitor's list of pingables to ping.</li>
   * </ul>
   *
   * @param monitor
   * @return A list of Pingables of the correct size
   */
  public static BIPingable[] getPingables(BEnvironetPingMonitor monitor) {
    BEnvironetPingMonitor master = monitor.getMasterMonitor();

    if (master == null) {
      return monitor.getAllPingables();
    }

    synchronized (master) {
      // This must run before getPingableAssignments. It is what resets this monitor's old entries
      // to "" so they can be handed out again in the pass below.
      updateAssignments(monitor);
      return getPingableAssignments(monitor);
    }
  }


  /**
   * Gets a string representation of a pingable object for printing
   *
   * @param pingable
   *                 (BIPingable)
   * @return the pingable string representation
   */
  public static String getPingableIdentifyingName(BIPingable pingable) {
    String name = pingable.toString(null);
    if (pingable instanceof BComponent) {
      BComponent comp = (BComponent) pingable;
      // Lease so the component is loaded before its path is read.
      comp.lease();
      name = getIdentifyingName(comp);
    }
    return name;

  }

  /**
   * This is a method to be used for development, will print out the devices assigned to the ping bucket
   *
   * @param monitor
   *                  a BEnvironetPing Monitor
   * @param pingables
   *                  An array of BIPingable
   */
  public static synchronized void printPingables(BEnvironetPingMonitor monitor, BIPingable[] pingables) {
    // Logging to help developers debug the devices assigned to each bucket
    String mess = String.format("Pingables assigned (%d total) to %s", pingables.length, getIdentifyingName(monitor));
    EnvironetLogging.coreMessage(BEnvironetPingMonitor.class, mess);
    for (int i = 0; i < pingables.length; i++) {
      mess = String.format("   %d) %s", i, getPingableIdentifyingName(pingables[i]));
      EnvironetLogging.coreMessage(BEnvironetPingMonitor.class, mess);
    }
  }

  @Override
  public BIPingable[] getPingables() {
    
    // Until started sets enabled, this monitor pings nothing and its share goes to the others.
    if ( !enabled ) {
      return new BIPingable[0];
    }
    
    return getPingables(this);
  }

}
