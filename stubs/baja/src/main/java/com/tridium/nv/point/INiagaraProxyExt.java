// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.nv.point;

/** Proxy extension of a point that mirrors a point of another station. */
public interface INiagaraProxyExt
{
  /** Id of the remote point. */
  String getPointId();
}
