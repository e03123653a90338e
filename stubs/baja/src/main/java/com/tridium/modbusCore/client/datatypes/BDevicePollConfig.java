// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.modbusCore.client.datatypes;

import com.tridium.modbusCore.client.enums.BReplaceExistingEnum;
import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.point.BModbusProxyExt;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.baja.control.BControlPoint;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The block reads of a device (BDevicePollConfigEntry children). Learning makes one entry per run
 * of consecutive numeric data addresses of the device's Modbus proxy points.
 */
public class BDevicePollConfig
  extends BComponent
{
  public static final Action clear = newAction(0, null);

  public static final Action learnOptimumDevicePollConfig = newAction(0, BReplaceExistingEnum.replaceExistingEntries, null);

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDevicePollConfig.class);

  public void doClear()
  {
    for (BDevicePollConfigEntry e : getChildren(BDevicePollConfigEntry.class)) remove(e);
  }

  public void doLearnOptimumDevicePollConfig(BReplaceExistingEnum mode)
  {
    if (mode == null || mode.getOrdinal() == BReplaceExistingEnum.replaceExistingEntries.getOrdinal()) doClear();
    TreeMap<Integer, BFlexAddress> addresses = new TreeMap<>();
    BComplex device = getParent();
    if (device instanceof BComponent) collect((BComponent)device, addresses);
    List<List<Integer>> runs = new ArrayList<>();
    for (Integer a : addresses.keySet())
    {
      List<Integer> last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
      if (last != null && last.get(last.size() - 1) + 1 == a) last.add(a);
      else { List<Integer> r = new ArrayList<>(); r.add(a); runs.add(r); }
    }
    for (List<Integer> run : runs)
    {
      BDevicePollConfigEntry e = new BDevicePollConfigEntry();
      e.setStartAddress((BFlexAddress)addresses.get(run.get(0)).newCopy());
      e.setConsecutivePointsToPoll(run.size());
      e.setReadGroupSize(run.size());
      add(null, e);
    }
  }

  private static void collect(BComponent c, TreeMap<Integer, BFlexAddress> out)
  {
    for (BComponent child : c.getChildComponents())
    {
      if (child instanceof BControlPoint && ((BControlPoint)child).getProxyExt() instanceof BModbusProxyExt)
      {
        BFlexAddress a = ((BModbusProxyExt)((BControlPoint)child).getProxyExt()).getDataAddress();
        try { out.put(Integer.parseInt(a.getAddress().trim()), a); }
        catch (NumberFormatException e) { /* not a plain number: no block */ }
      }
      else if (!(child instanceof BControlPoint)) collect(child, out);
    }
  }
}
