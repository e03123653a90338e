/*
 * Stand-in for the SMI compiler's compilation result (com.snmp4j.smi API), which no registry
 * serves; written from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

import java.util.List;

/**
 * The outcome of compiling one MIB file: the errors found in it, none when it compiled.
 */
public class CompilationResult
{
  private final String fileName;
  private final List<SmiError> smiErrorList;

  CompilationResult(String fileName, List<SmiError> smiErrorList)
  {
    this.fileName = fileName;
    this.smiErrorList = smiErrorList;
  }

  public List<SmiError> getSmiErrorList()
  {
    return smiErrorList;
  }

  @Override
  public String toString()
  {
    return fileName + ": " + smiErrorList.size() + " error(s)";
  }
}
