/*
 * Stand-in for the SMI compiler's module (com.snmp4j.smi API), which no registry serves; written
 * from its one caller in this repo, MibManager. The parsed module comes from jsmiparser.
 */
package com.snmp4j.smi;

import java.util.ArrayList;
import java.util.List;

import org.jsmiparser.smi.SmiSymbol;

/**
 * A compiled MIB module.
 */
public class SmiModule
{
  final org.jsmiparser.smi.SmiModule module;

  SmiModule(org.jsmiparser.smi.SmiModule module)
  {
    this.module = module;
  }

  /**
   * The names of the module's definitions that have an OID, in the order the module gives them;
   * SmiManager.findSmiObject finds each of them.
   */
  public List<String> getObjectNames()
  {
    List<String> names = new ArrayList<>();
    for (SmiSymbol symbol : module.getSymbols())
    {
      if (SmiObject.make(symbol) != null) names.add(symbol.getId());
    }
    return names;
  }

  @Override
  public String toString()
  {
    return module.getId();
  }
}
