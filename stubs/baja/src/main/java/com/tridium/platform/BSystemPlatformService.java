// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.platform;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Locale;

import javax.baja.log.Log;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BAbstractService;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.timezone.BTimeZone;

/**
 * Facts about the host the station runs on (read from the running JVM) and its platform
 * settings. restartStation only logs the request in this stand-in.
 */
public class BSystemPlatformService
  extends BAbstractService
{
  /**
   * This is a fixed value in this stub, whereas the real platform service reports the model of the
   * host it runs on.
   */
  public static final Property model = newProperty(0, "Workstation", null);
  public String getModel() { return getString(model); }

  public static final Property engineWatchdogPolicy = newProperty(0, BString.make("restart"), null);
  public BString getEngineWatchdogPolicy() { return (BString)get(engineWatchdogPolicy); }

  public static final Property engineWatchdogTimeout = newProperty(0, BRelTime.makeMinutes(1), null);
  public BRelTime getEngineWatchdogTimeout() { return (BRelTime)get(engineWatchdogTimeout); }

  public static final Property isStationAutoSaveEnabled = newProperty(0, true, null);
  public boolean getIsStationAutoSaveEnabled() { return getBoolean(isStationAutoSaveEnabled); }

  public static final Property stationAutoSaveFrequency = newProperty(0, BRelTime.makeHours(1), null);
  public BRelTime getStationAutoSaveFrequency() { return (BRelTime)get(stationAutoSaveFrequency); }

  public static final Property stationSaveBackupCount = newProperty(0, 3, null);
  public int getStationSaveBackupCount() { return getInt(stationSaveBackupCount); }

  public static final Property timezoneDayModeSupport = newProperty(0, BString.make("none"), null);
  public BString getTimezoneDayModeSupport() { return (BString)get(timezoneDayModeSupport); }

  public static final Property localDaemonAccess = newProperty(0, BString.make("none"), null);
  public BString getLocalDaemonAccess() { return (BString)get(localDaemonAccess); }

  public static final Property localDaemonPort = newProperty(0, 3011, null);
  public int getLocalDaemonPort() { return getInt(localDaemonPort); }

  /** Version of the host software (the stand-in's own). */
  public static final Property niagaraVersion = newProperty(0, BString.make(System.getProperty("baja.version", "4.0.0")), null);
  /**
   * When the baja.version system property is not set, this stub gives the fixed "4.0.0" rather
   * than the version of the installed host software.
   */
  public BString getNiagaraVersion() { return (BString)get(niagaraVersion); }

  /** Id of the host machine (made from its host name). */
  public static final Property hostId = newProperty(0, BString.make("Host-" + Sys.getLocalHost().getHostName()), null);
  public BString getHostId() { return (BString)get(hostId); }

  public static final Property allowStationRestart = newProperty(0, true, null);
  public boolean getAllowStationRestart() { return getBoolean(allowStationRestart); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);

  public String getJavaVmName() { return System.getProperty("java.vm.name", ""); }
  public String getJavaVmVendor() { return System.getProperty("java.vm.vendor", ""); }
  public String getJavaVmVersion() { return System.getProperty("java.vm.version", ""); }
  public String getOsArch() { return System.getProperty("os.arch", ""); }
  public String getOsName() { return System.getProperty("os.name", ""); }
  public String getOsVersion() { return System.getProperty("os.version", ""); }
  public String getLocale() { return Locale.getDefault().toString(); }
  public BAbsTime getSystemTime() { return BAbsTime.now(); }
  public BTimeZone getTimeZone() { return BTimeZone.getLocal(); }
  public int getNumCpus() { return Runtime.getRuntime().availableProcessors(); }

  /** CPU use of this process in percent (0 if unknown). */
  public int getCurrentCpuUsage()
  {
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    if (os instanceof com.sun.management.OperatingSystemMXBean)
      return (int)Math.max(0, Math.round(((com.sun.management.OperatingSystemMXBean)os).getProcessCpuLoad() * 100));
    return 0;
  }

  /** CPU use of the machine in percent (0 if unknown). */
  public int getOverallCpuUsage()
  {
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    if (os instanceof com.sun.management.OperatingSystemMXBean)
      return (int)Math.max(0, Math.round(((com.sun.management.OperatingSystemMXBean)os).getCpuLoad() * 100));
    return 0;
  }

  /** Physical memory in KB. */
  public long getTotalPhysicalMemory()
  {
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    return os instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean)os).getTotalMemorySize() / 1024 : 0;
  }

  /** Free physical memory in KB. */
  public long getFreePhysicalMemory()
  {
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    return os instanceof com.sun.management.OperatingSystemMXBean ? ((com.sun.management.OperatingSystemMXBean)os).getFreeMemorySize() / 1024 : 0;
  }

  /** Asks for a station restart (logged only here). */
  public void restartStation() { Log.getLog("platform").message("station restart requested"); }
}
