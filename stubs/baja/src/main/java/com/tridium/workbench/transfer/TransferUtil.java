// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.workbench.transfer;

import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.ui.BWidget;

/** Pastes marked components into a target component (as a cut and paste does). */
public final class TransferUtil
{
  private TransferUtil() {}

  /** Copy the marked components (the originals stay). */
  public static final int COPY = 16;
  /** Move the marked components (removed from their parents). */
  public static final int MOVE = 32;

  /**
   * Inserts the marked components into the target under their own names (made unique if taken):
   * with MOVE each is removed from its parent and added to the target, otherwise a copy is added.
   * Returns the properties added to the target.
   */
  public static Property[] insert(BWidget owner, int action, Mark mark, BComponent target, BComponent before, Context cx)
    throws Exception
  {
    BComponent[] values = mark.getValues();
    Property[] added = new Property[values.length];
    for (int i = 0; i < values.length; i++)
    {
      BComponent c = values[i];
      String name = c.getName();
      BComponent value = c;
      if ((action & MOVE) != 0 && c.getParent() != null) c.getParent().remove(c.getPropertyInParent(), cx);
      else if ((action & MOVE) == 0) value = (BComponent)c.newCopy();
      if (name == null || target.getSlot(name) != null) name = unique(target, name == null ? c.getType().getTypeName() : name);
      added[i] = target.add(name, value, 0, null, cx);
    }
    return added;
  }

  private static String unique(BComponent target, String base)
  {
    for (int i = 1; ; i++) if (target.getSlot(base + i) == null) return base + i;
  }
}
