/*
 * Stand-in for the SMI compiler's syntax element (com.snmp4j.smi API), which no registry serves;
 * written from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

/**
 * One element of a SYNTAX clause: a named number such as "up(1)", a value range such as
 * "1..100", or a size range such as "SIZE (0..255)". toString() gives that text.
 */
public class SmiSyntaxElement
{
  private final String text;

  SmiSyntaxElement(String text)
  {
    this.text = text;
  }

  @Override
  public String toString()
  {
    return text;
  }
}
