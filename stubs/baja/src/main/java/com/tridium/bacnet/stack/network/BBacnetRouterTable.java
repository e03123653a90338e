// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.bacnet.stack.network;

import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** The routes to other networks (BBacnetRouterEntry children, one per dnet). */
public class BBacnetRouterTable
  extends BComponent
{
  public static final Action addRouter = newAction(0, new BBacnetRouterEntry(), null);

  public static final Action removeRouter = newAction(0, BInteger.make(0), null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBacnetRouterTable.class);

  /** Adds the route, replacing one to the same dnet. */
  public void doAddRouter(BBacnetRouterEntry entry)
  {
    doRemoveRouter(BInteger.make(entry.getDnet()));
    add("dnet" + entry.getDnet(), entry);
  }

  public void doRemoveRouter(BInteger dnet)
  {
    for (BBacnetRouterEntry e : getChildren(BBacnetRouterEntry.class)) if (e.getDnet() == dnet.getInt()) remove(e);
  }
}
