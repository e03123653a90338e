// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.driver.util;

import javax.baja.sys.BInterface;

/** Something a poll scheduler polls, at its poll frequency. */
public interface BIPollable
  extends BInterface
{
  BPollFrequency getPollFrequency();
}
