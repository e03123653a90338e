package com.fendenex.environet.snmp.mib;

import com.fendenex.environet.EnvironetLogging;
import com.snmp4j.smi.CompilationMonitor;
import com.snmp4j.smi.CompilationResult;
import com.snmp4j.smi.SmiError;
import com.snmp4j.smi.SmiManager;
import com.snmp4j.smi.SmiModule;
import com.snmp4j.smi.SmiObject;
import com.snmp4j.smi.SmiObjectType;
import com.snmp4j.smi.SmiSyntax;
import com.snmp4j.smi.SmiSyntaxElement;
import com.snmp4j.smi.util.MemRepositoryDriver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Compiles MIB files with the SNMP4J SMI manager and provides lookup of the
 * parsed entries by OID.
 */
public class MibManager
{  


  public MibManager(ArrayList<File> defaultMibs)
  {
    smiManager = createSmiManager();
    loadMibs(defaultMibs);
  }

  /**
   * Keys are OIDs without a leading dot, so ".1.3" and "1.3" find the same entry.
   */
  private final HashMap<String, BSnmpMibEntry> oidMap = new HashMap<>();
    
  private static final String LICENSE_KEY = 
    "YOUR_SNMP4J_LICENSE_KEY";


  private final SmiManager smiManager;

  /**
   * Create the SMI Manager for parsing the MIBs
   */

  private SmiManager createSmiManager()
  {
    // Use the in-memory repository driver
    SmiManager sm = new SmiManager(LICENSE_KEY, new MemRepositoryDriver());
    // File names are kept in the repository so that each entry can record the file it came from.
    sm.setStoreFilenamesInRepository(true);    
    return sm;
  }
  
  /**
   * Loads MIBs from an ArrayList of Files to be loaded
   * @param mibFiles Array of files
   */
  private void loadMibs(ArrayList<File> mibFiles)
  {
    if (mibFiles == null || mibFiles.size() == 0) return;
    for (File file: mibFiles) loadMib(file);
  }

  /**
   * This is the file being compiled at the moment; the entries and the loading log are tagged with
   * it. Because it is shared state, loading is not reentrant.
   */
  private String fileNameLoading = "";

  /**
   * Names of the modules compiled from the file being loaded at the moment.
   */
  private final ArrayList<String> modulesLoading = new ArrayList<>();

  /**
   * Return any parse errors in the MIB file 
   * @param fileName Name of the loaded file
   * @param results Compilation results
   * @return  compilation errors text
   */
  private String getCompError(String fileName, List<CompilationResult> results)
  {
    String errStr = "";
    if (results == null || results.size() == 0)
    {
      // An empty result list is counted as an error, so no OIDs are mapped for that file.
      errStr = String.format("Missing compilation result for file: %s", fileName);
    }
    else
    {
      for (CompilationResult result : results)
      {
        List<SmiError> smiErrors = result.getSmiErrorList();
        if (smiErrors != null) for (int j = 0; j < smiErrors.size(); j++)
        {
          if (errStr.length() > 0) errStr += "\n";
          SmiError error = smiErrors.get(j);
          errStr += error.getMessage();
        }
      }
    }
    return errStr;
    
  }
  
  /**
   * Parse this single MIB file
   * @param mibFile  file to parse
   * @return results of compilation
   * @throws IOException 
   */
  private List<CompilationResult> compileMib(File mibFile) throws IOException
  {
    File[] files = new File[1];
    files[0] = mibFile;

    //Only one mib file is compiled, so no compilation monitor is used
    CompilationMonitor compilationMonitor = null;
    boolean loadIntoRepository = true;  //We want to read things into the MemRepositoryDriver
    // A module compiled again replaces the copy already held in the repository.
    boolean updateExistent = true;
    // Lenient compilation lets slightly malformed vendor MIBs compile without being rejected.
    boolean compileLeniently = true;
    return smiManager.compile(files, compilationMonitor, loadIntoRepository, updateExistent, compileLeniently);
  }
  
  /**
   * Process the  MIB file definition given.
   * 
   * @param file file
   */
  public void loadMib(File file)
  {
    if (file == null)
    {
      EnvironetLogging.coreMessage(this, "loadMib: specified MIB file is null");
      return;
    }

    fileNameLoading = file.getName();
    try
    {
      List<CompilationResult> result = compileMib(file);
      String err = getCompError(fileNameLoading, result);
      if (err.length() > 0 )
      {
        EnvironetLogging.coreError(this, String.format("Error Loading mib %s: %s", fileNameLoading, err));
      }
      else
      {
        // Only the modules compiled from this file are mapped, so earlier entries keep their file.
        modulesLoading.clear();
        for (CompilationResult compiled : result) modulesLoading.addAll(compiled.getModuleNames());
        loadOidsToMap(fileNameLoading);
      }
    }
    catch (Exception e)
    {
      EnvironetLogging.coreError(this, 
                           String.format("Exception encountered while loading mib file %s", file.getPath()), 
                           e);
    }
  }
  

  /**
   * Return the HashMap lookup key for this OID item
   * @return key
   */
  private String getOidMapKey(String oid)
  {
    //This method removes the first character if it is a '.' to
    //normalize oid references
    String key = oid;
    // A lone "." is kept as it is rather than turned into an empty key.
    if (key.startsWith(".") && key.length() > 1)
    {
      key = key.substring(1);
    }
    return key;
  }

  /**
   * Return the index value for the specified table instance OID
   * @param oid  The OID of the object
   * @return the index of the object if a table instance, else -1
   */
  private int getOidIndex(String oid)
  {
    int oidIndex = -1;
    int index = oid.lastIndexOf(".");
    // This requires at least one character after the last dot; "1.3." gives -1.
    if (index > -1 && oid.substring(index).length() > 1)
    {
      String oidIndexStr = oid.substring(index + 1);
      try
      {
        oidIndex = Integer.parseInt(oidIndexStr);
      }
      catch(Exception ex)
      {
        String mess = String.format("Error parsing index from oid '%s'", oid);
        EnvironetLogging.coreError(this, mess);
        oidIndex = -1;
      }        

    }
    return oidIndex;
  }
  
  /**
   * Return the parsed MibEntry Struct or null if not found
   * @param oid the OID of the Mib Entry to return
   * @return MIB Entry Struct for the provided OID
   */
  public BSnmpMibEntry getMibEntry(String oid)
  {
    oid = oid.trim();
    String key = getOidMapKey(oid);
    BSnmpMibEntry entry =  oidMap.get(key);
    if (entry == null)
    {
      //Try to lookup by stripping trailing index, for MIB table oids.
      //Remove the trailing dot and numeric
      String tableOid = key.replaceAll("\\.[0-9]+$", "");
      entry = oidMap.get(tableOid);
      if (entry != null)
      {
        //Work on a copy so the mapped table entry is not altered by each lookup
        entry = (BSnmpMibEntry)entry.newCopy();
        int index = getOidIndex(oid);
        entry.setIndex(index);
        // A failed parse leaves the index at -1 and the name unchanged.
        if (index > -1) entry.setOidName(entry.getOidName() + "." + index);
      }
    }
    return entry;
  }

  private final HashMap<String, ArrayList<String>> loadingLog = new HashMap<>();

  /**
   * Add a log entry for status of loading this MIB file
   * @param messText 
   */
  private void addLoadingLogEntry(String messText)
  {

    // Messages logged while no file name is set are dropped.
    if (fileNameLoading == null || fileNameLoading.trim().length() == 0) return;
    ArrayList<String> list = loadingLog.get(fileNameLoading);
    if (list == null)
    {
      list = new ArrayList<>();
      loadingLog.put(fileNameLoading, list);
    }
    list.add(messText);

  }

  /**
   * Return the array of loaded module names
   * @return  module name array
   */
  private String[] getLoadedModulesNames()
  {
    String[] moduleNames;
    try
    {
      moduleNames = smiManager.getLoadedModuleNames();
    }
    catch(Exception e)
    {
      String eName = e.getClass().getName();
      String mess = String.format("Exception %s encountered while getting Module Names: %s", eName, e.getMessage());
      EnvironetLogging.coreError(this, mess);
      moduleNames = null;
    }
    return moduleNames;
  }

  /**
   * Scan the parsed objects in this MIB and map required data elements to
   * an entry in the oidMap.
   */
  private void loadOidsToMap(String mibFileName)
  {
    SmiModule module;
    String[] moduleNames = getLoadedModulesNames();
    // Null means the module names could not be read, and that error has already been logged.
    if (moduleNames == null) return;
    if (moduleNames.length == 0)
    {
      EnvironetLogging.coreWarning(this, "loadOidsToMap: no MIB modules have been loaded for: " + mibFileName);
      return;
    }
    
    for (String moduleName : moduleNames)
    {
        if (!modulesLoading.contains(moduleName)) continue;
        module = smiManager.findSmiModule(moduleName);
        List<String> tcNames = module.getObjectNames();
        for (String tcName : tcNames)
        {
          SmiObject mibObj = smiManager.findSmiObject(moduleName, tcName);
          if (mibObj != null)
          {
            mapOid(moduleName, mibObj);
          }
        }
    }
  }

  /**
   * Log a warning for multiple definitions in the MIB files
   */
  private void logMultipleOidDefsWarning(BSnmpMibEntry entry)
  {
    // A file that redefines its own OIDs, as it does when reloaded, gives no warning.
    if (entry.getMibFile().equals(fileNameLoading)) return;
    String format = "Overriding previous definition of '%s' (%s) from '%s' MIB, with definition in %s";
    String mess = String.format(format, 
                                entry.getOidName(),
                                entry.getOid(),
                                entry.getMibFile(),
                                fileNameLoading);
    addLoadingLogEntry("Warning: " + mess);
  }

  private static final int MAX_TEXT_LEN = 140;

  /**
   * Extract the Syntax Text from the SNMP Clause
   * Limited to MAX_TEXT_LEN per line of Syntax Text
   * @param syntax SnmpSyntax object
   * @return Cleaned up and formatted syntax text summary
   */
  private String getSyntaxText(SmiSyntax syntax)
  {

    //The syntax clause, followed by the syntax elements in parentheses if any
    String syntaxText = syntax.getSyntaxClause();

    List<SmiSyntaxElement> elements = syntax.getElements();
    if (elements != null && elements.size() > 0)
    {
      String elementStr = "";
      int lineSize = 0;
      for (SmiSyntaxElement e : elements)
      {
        String separator =  ", ";
        lineSize += separator.length() + e.toString().length();
        // When an element would push the line past 140 characters, the separator before it becomes
        // a line break and the count starts again at that element.
        if (lineSize > MAX_TEXT_LEN)
        {
          separator = ",\n";
          lineSize = e.toString().length();          
        }
        if (elementStr.length() > 0 ) elementStr += separator;
        String addedText = e.toString();
        elementStr += addedText;
      }
      syntaxText = String.format("%s (%s)", syntaxText, elementStr);
    }
    
    return syntaxText;
  }

  /**
   * Populate the MIB Entry with the provided Smi Object
   * @param entry  The MibEntry Struct to populate with data
   * @param oid SmiObject holding the MIB data
   */
  private void  setMibEntry(BSnmpMibEntry entry, SmiObject oid)
  {
    entry.setOidName(oid.getObjectName());
    entry.setOid(oid.getOID().toString());
    // An entry keeps its previous file when no file name is set.
    if (fileNameLoading != null && fileNameLoading.trim().length() > 0) entry.setMibFile(fileNameLoading);

    if (oid instanceof SmiObjectType)
    {
      SmiObjectType objType = (SmiObjectType)oid;
      String access = objType.getMaxAccess().getSmiValue();
      entry.setAccess(access);
      //The data type is the class name of a new variable of this object type
      String dType = objType.createNewVariable().getClass().getSimpleName();
      entry.setDataType(dType);
      entry.setSyntax(getSyntaxText(objType.getSyntax()));

    }  
    entry.setDescription(oid.getDescription());
    
  }


  /**
   * Get an existing or add an OidItem to the oidMap
   * @param oid
   * @return the mapped entry, or a new unmapped entry if oid or its OID is null
   */
  private BSnmpMibEntry getOrAddOidMap(SmiObject oid)
  {
    //Find or create the map entry for this oid, then update it.
    if (oid == null || oid.getOID() == null) return new BSnmpMibEntry();
    String key = getOidMapKey(oid.getOID().toString());
    BSnmpMibEntry entry = oidMap.get(key);
    if (entry == null)
    {
      //New definition
      entry = new BSnmpMibEntry();
      setMibEntry(entry, oid);
      oidMap.put(key, entry);
    }
    else
    {
      //The last definition loaded overwrites any previous one, with a warning.
      logMultipleOidDefsWarning(entry);
      setMibEntry(entry, oid);
    }
    
    return entry;
    
    
  }
  
  
  /**
   * Add this Smi Object and its children to the MIB map
   * @param oid SMI Object to add to mapping
   */
  private void mapOid(String moduleName, SmiObject oid)
  {
    BSnmpMibEntry entry = getOrAddOidMap(oid);
    entry.setMibName(moduleName);
    // Child objects are mapped recursively under the same module name.
    if (oid != null && oid.getChildren() != null)
      for (SmiObject child : oid.getChildren())  mapOid(moduleName, child);
  }
 

  
}
