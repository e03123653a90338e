/*
 * Stand-in for the SMI compiler's compilation result (com.snmp4j.smi API), which no registry
 * serves; written from its one caller in this repo, MibManager.
 */
package com.snmp4j.smi;

import java.util.List;

/**
 * The outcome of compiling one MIB file: the modules compiled from it and the errors found in it,
 * none when it compiled.
 */
public class CompilationResult
{
  private final String fileName;
  private final List<String> moduleNames;
  private final List<SmiError> smiErrorList;

  CompilationResult(String fileName, List<String> moduleNames, List<SmiError> smiErrorList)
  {
    this.fileName = fileName;
    this.moduleNames = moduleNames;
    this.smiErrorList = smiErrorList;
  }

  /**
   * The names of the modules compiled from the file, none when it was not compiled.
   */
  public List<String> getModuleNames()
  {
    return moduleNames;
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
