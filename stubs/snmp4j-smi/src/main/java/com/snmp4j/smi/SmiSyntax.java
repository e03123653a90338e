/*
 * Stand-in for the SMI compiler's syntax (com.snmp4j.smi API), which no registry serves; written
 * from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

import java.util.List;

/**
 * The SYNTAX of an OBJECT-TYPE: the type it names (such as "Integer32", "DisplayString" or
 * "INTEGER") and the elements that restrict it (named numbers and ranges).
 */
public class SmiSyntax
{
  private final String syntaxClause;
  private final List<SmiSyntaxElement> elements;

  SmiSyntax(String syntaxClause, List<SmiSyntaxElement> elements)
  {
    this.syntaxClause = syntaxClause;
    this.elements = elements;
  }

  public String getSyntaxClause()
  {
    return syntaxClause;
  }

  /**
   * The restricting elements in the order the MIB gives them; empty when there are none.
   */
  public List<SmiSyntaxElement> getElements()
  {
    return elements;
  }
}
