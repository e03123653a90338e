/*
 * Stand-in for the SMI compiler's error (com.snmp4j.smi API), which no registry serves; written
 * from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

/**
 * One problem found while compiling a MIB file.
 */
public class SmiError
{
  private final String message;

  SmiError(String message)
  {
    this.message = message;
  }

  /**
   * The problem's text, with the file, line and column where it was found.
   */
  public String getMessage()
  {
    return message;
  }

  @Override
  public String toString()
  {
    return message;
  }
}
