// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.platform.daemon;

/** Access to the local platform daemon; this stand-in has none. */
public final class LocalSessionUtil
{
  private LocalSessionUtil() {}

  public static boolean localDaemonIsAvailable() { return false; }

  /** The session with the local daemon; none here. */
  public static Object getLocalSession() { throw new IllegalStateException("no local platform daemon"); }
}
