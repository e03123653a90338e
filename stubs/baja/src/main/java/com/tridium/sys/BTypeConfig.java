// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.sys;

import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * A setting whose slots follow a chosen type: setTypeSpec makes an instance of the type, whose
 * properties are then read and written by name through get(name) / set(name, value); syncFrom
 * copies the property values of another object of the type.
 */
public class BTypeConfig
  extends BStruct
{
  public static final Property typeSpec = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getTypeSpec() { return (BTypeSpec)get(typeSpec); }

  /** Sets the type and makes a fresh instance of it holding the slots. */
  public void setTypeSpec(BTypeSpec v)
  {
    set(typeSpec, v, null);
    instance = null;
    if (v != null && !v.isNull())
    {
      try
      {
        BObject o = v.getInstance();
        if (o instanceof BComplex) instance = (BComplex)o;
      }
      catch (RuntimeException e) { instance = null; }
    }
  }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BTypeConfig.class);

  /** The object holding the slots of the type, or null. */
  public BComplex getConfigInstance() { return instance; }

  /** Copies the property values of the object (taking its type if none is set). */
  public void syncFrom(BObject from)
  {
    if (!(from instanceof BComplex)) return;
    BComplex src = (BComplex)from;
    if (getTypeSpec().isNull()) set(typeSpec, src.getType().getTypeSpec(), null);
    if (instance == null || instance.getClass() != src.getClass()) instance = (BComplex)src.newCopy();
    else
    {
      for (Property p : src.getPropertiesArray())
      {
        Property mine = instance.getProperty(p.getName());
        if (mine != null) instance.set(mine, src.get(p).newCopy(), null);
      }
    }
  }

  /** A property of this config, else of the type's instance; null if neither has it. */
  public BValue get(String name)
  {
    Property p = getProperty(name);
    if (p != null) return get(p);
    return instance == null ? null : instance.get(name);
  }

  public void set(String name, BValue value, Context cx)
  {
    Property p = getProperty(name);
    if (p != null) { set(p, value, cx); return; }
    if (instance == null || instance.getProperty(name) == null) throw new javax.baja.sys.NoSuchSlotException(name);
    instance.set(name, value, cx);
  }

  public BValue newCopy()
  {
    BTypeConfig copy = (BTypeConfig)super.newCopy();
    copy.instance = instance == null ? null : (BComplex)instance.newCopy();
    return copy;
  }

  private BComplex instance;
}
