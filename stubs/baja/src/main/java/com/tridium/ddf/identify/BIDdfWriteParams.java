// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ddf.identify;

import javax.baja.sys.BInterface;
import javax.baja.sys.Type;

/** Parameters of a write. */
public interface BIDdfWriteParams
  extends BInterface
{
  Type getWriteRequestType();
}
