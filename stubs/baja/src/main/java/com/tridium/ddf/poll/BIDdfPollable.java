// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.poll;

import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.ddf.comm.req.BIDdfReadRequest;

import javax.baja.driver.util.BIPollable;

/** Something a ddf poll scheduler polls: a poll sends its poll request through its communicator. */
public interface BIDdfPollable
  extends BIPollable
{
  /** The read request of one poll, or null. */
  BIDdfReadRequest makePollRequest();

  BDdfCommunicator getDdfCommunicator();
}
