// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package com.tridium.ldap.v3;

import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** How an LDAP v3 connection binds: none, simple or digestMd5. */
public final class BAuthenticationMechanism
  extends BFrozenEnum
{
  public static final BAuthenticationMechanism none = new BAuthenticationMechanism(0);
  public static final BAuthenticationMechanism simple = new BAuthenticationMechanism(1);
  public static final BAuthenticationMechanism digestMd5 = new BAuthenticationMechanism(2);

  public static final BAuthenticationMechanism DEFAULT = simple;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAuthenticationMechanism.class);

  /** The value of the tag. */
  public static BAuthenticationMechanism make(String tag) { return (BAuthenticationMechanism)none.getRange().get(tag); }

  public static BAuthenticationMechanism make(int ordinal) { return (BAuthenticationMechanism)none.getRange().get(ordinal); }

  private BAuthenticationMechanism(int ordinal) { super(ordinal); }
}
