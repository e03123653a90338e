/*
 * Stand-in for the SMI compiler's in-memory repository driver (com.snmp4j.smi API), which no
 * registry serves; written from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi.util;

/**
 * Selects an in-memory repository: the modules an SmiManager compiles are kept only in memory,
 * for the life of that manager. The SmiManager given this driver holds them itself.
 */
public class MemRepositoryDriver
{
  public MemRepositoryDriver()
  {
  }
}
