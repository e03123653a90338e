/*
 * Stand-in for the SMI compiler's manager (com.snmp4j.smi API), which no registry serves; written
 * from its one caller in this repo, MibManager. The MIB parsing is handed on to jsmiparser
 * (org.jsmiparser, Maven Central); this class keeps the compiled modules and answers the lookups.
 */
package com.snmp4j.smi;

import com.snmp4j.smi.util.MemRepositoryDriver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.util.location.Location;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;
import org.jsmiparser.util.token.Token;

/**
 * Compiles MIB files into a repository of modules and looks up the modules and their objects.
 *
 * The repository holds each file that compiled without errors. A file is compiled together with
 * the repository's files that define the modules it imports (and those they import), so its
 * imports resolve against what was loaded before it: files must be compiled after the files
 * whose modules they import.
 */
public class SmiManager
{
  /**
   * Files in the repository, by path, in the order they were loaded.
   */
  private final Map<String, RepositoryFile> repository = new LinkedHashMap<>();

  /**
   * The loaded modules, by module name, in the order they were loaded.
   */
  private final Map<String, org.jsmiparser.smi.SmiModule> modules = new LinkedHashMap<>();

  private boolean storeFilenamesInRepository;

  /**
   * The licence key is the one the caller was given for the compiler; this stand-in does not use
   * it. The repository is kept in memory whatever the driver.
   */
  public SmiManager(String licenseKey, MemRepositoryDriver repositoryDriver)
  {
  }

  /**
   * Whether the repository keeps the name of the file each module came from. This in-memory
   * repository always keeps its files, so the setting changes nothing here.
   */
  public void setStoreFilenamesInRepository(boolean storeFilenamesInRepository)
  {
    this.storeFilenamesInRepository = storeFilenamesInRepository;
  }

  /**
   * Compiles the files and returns one result per file, holding the errors found in it.
   *
   * @param files the MIB files
   * @param compilationMonitor not used by this stand-in; may be null
   * @param loadIntoRepository whether the files that compile without errors are added to the
   *          repository (and so to the lookups)
   * @param updateExistent whether a module that is already loaded is replaced by a file that
   *          defines it again; when false, such a file is not compiled and its result is empty
   * @param compileLeniently whether warnings are let pass; errors always fail a file
   * @throws IOException when a file does not exist or cannot be read
   */
  public List<CompilationResult> compile(File[] files, CompilationMonitor compilationMonitor, boolean loadIntoRepository,
                                         boolean updateExistent, boolean compileLeniently)
    throws IOException
  {
    List<CompilationResult> results = new ArrayList<>();
    List<RepositoryFile> newFiles = new ArrayList<>();
    for (File file : files)
    {
      if (!file.isFile() || !file.canRead())
      {
        throw new FileNotFoundException("Cannot read MIB file " + file.getPath());
      }
      newFiles.add(new RepositoryFile(file));
    }

    // First pass, each new file on its own: which modules it defines and which it imports.
    parse(newFiles, new Problems());

    List<RepositoryFile> compiled = new ArrayList<>();
    Set<String> newModuleNames = new LinkedHashSet<>();
    for (RepositoryFile newFile : newFiles)
    {
      if (!updateExistent && isAnyLoadedElsewhere(newFile))
      {
        results.add(new CompilationResult(newFile.file.getName(), new ArrayList<>(), new ArrayList<>()));
        continue;
      }
      compiled.add(newFile);
      newModuleNames.addAll(newFile.moduleNames);
    }
    if (compiled.isEmpty())
    {
      return results;
    }

    // Second pass, together with the loaded files whose modules they import.
    List<RepositoryFile> parsed = new ArrayList<>(getImportedFiles(compiled, newModuleNames));
    parsed.addAll(compiled);
    Problems problems = new Problems();
    SmiMib mib = parse(parsed, problems);

    boolean allCompiled = true;
    for (RepositoryFile newFile : compiled)
    {
      List<SmiError> errors = problems.getErrors(newFile, compiled.size() == 1, compileLeniently);
      results.add(new CompilationResult(newFile.file.getName(), new ArrayList<>(newFile.moduleNames), errors));
      allCompiled &= errors.isEmpty();
      if (errors.isEmpty() && loadIntoRepository)
      {
        load(newFile, mib);
      }
    }

    // Modules parsed again beside the new files are taken from this parse too, so that their OID
    // tree holds the new files' objects; not when a new file failed, whose objects stay out.
    if (allCompiled && loadIntoRepository)
    {
      for (org.jsmiparser.smi.SmiModule module : mib.getModules())
      {
        if (modules.containsKey(module.getId()) && !newModuleNames.contains(module.getId()))
        {
          modules.put(module.getId(), module);
        }
      }
    }
    return results;
  }

  /**
   * The names of the loaded modules, in the order they were loaded.
   */
  public String[] getLoadedModuleNames()
  {
    return modules.keySet().toArray(new String[0]);
  }

  /**
   * The loaded module of that name, or null.
   */
  public SmiModule findSmiModule(String moduleName)
  {
    org.jsmiparser.smi.SmiModule module = modules.get(moduleName);
    return module == null ? null : new SmiModule(module);
  }

  /**
   * The object of that name in the loaded module of that name, or null when there is none or it
   * has no OID.
   */
  public SmiObject findSmiObject(String moduleName, String objectName)
  {
    org.jsmiparser.smi.SmiModule module = modules.get(moduleName);
    return module == null ? null : SmiObject.make(module.findSymbol(objectName));
  }

  /**
   * Parses the files together, noting in each which modules it defines and imports.
   */
  private SmiMib parse(List<RepositoryFile> files, Problems problems)
  {
    SmiDefaultParser parser = new SmiDefaultParser(problems);
    parser.setFailOnError(false);
    List<URL> urls = new ArrayList<>();
    for (RepositoryFile file : files) urls.add(file.url);
    parser.getFileParserPhase().setInputUrls(urls);
    SmiMib mib = parser.parse();

    for (org.jsmiparser.smi.SmiModule module : mib.getModules())
    {
      RepositoryFile file = findFile(files, module.getIdToken() == null ? null : module.getIdToken().getLocation());
      if (file == null) continue;
      file.moduleNames.add(module.getId());
      for (SmiImports imports : module.getImports())
      {
        file.importedModuleNames.add(imports.getModuleToken().getId());
      }
    }
    return mib;
  }

  private static RepositoryFile findFile(List<RepositoryFile> files, Location location)
  {
    if (location == null || location.getSource() == null) return null;
    for (RepositoryFile file : files)
    {
      if (file.isSource(location.getSource())) return file;
    }
    return null;
  }

  /**
   * The repository's files that the given files need: those defining the modules they import,
   * and so on, leaving out modules the given files define themselves.
   */
  private List<RepositoryFile> getImportedFiles(List<RepositoryFile> files, Set<String> newModuleNames)
  {
    Set<RepositoryFile> needed = new LinkedHashSet<>();
    Deque<String> moduleNames = new ArrayDeque<>();
    for (RepositoryFile file : files) moduleNames.addAll(file.importedModuleNames);
    while (!moduleNames.isEmpty())
    {
      String moduleName = moduleNames.pop();
      if (newModuleNames.contains(moduleName)) continue;
      RepositoryFile file = findLoadedFile(moduleName);
      if (file != null && needed.add(file))
      {
        moduleNames.addAll(file.importedModuleNames);
      }
    }
    // Kept in load order, so a module comes after those it imports.
    List<RepositoryFile> ordered = new ArrayList<>();
    for (RepositoryFile file : repository.values())
    {
      if (needed.contains(file)) ordered.add(file);
    }
    return ordered;
  }

  private RepositoryFile findLoadedFile(String moduleName)
  {
    RepositoryFile found = null;
    for (RepositoryFile file : repository.values())
    {
      // The file loaded last wins, as it replaced any earlier definition.
      if (file.moduleNames.contains(moduleName)) found = file;
    }
    return found;
  }

  private boolean isAnyLoadedElsewhere(RepositoryFile newFile)
  {
    for (String moduleName : newFile.moduleNames)
    {
      RepositoryFile loaded = findLoadedFile(moduleName);
      if (loaded != null && !loaded.path.equals(newFile.path)) return true;
    }
    return false;
  }

  /**
   * Adds a compiled file to the repository, in place of the file it was loaded from before and of
   * files that defined the same modules.
   */
  private void load(RepositoryFile newFile, SmiMib mib)
  {
    repository.remove(newFile.path);
    repository.values().removeIf(file -> !java.util.Collections.disjoint(file.moduleNames, newFile.moduleNames));
    repository.put(newFile.path, newFile);
    for (String moduleName : newFile.moduleNames)
    {
      modules.remove(moduleName);
      modules.put(moduleName, mib.findModule(moduleName));
    }
  }

  /**
   * A MIB file, and the modules it defines and imports once parsed.
   */
  private static class RepositoryFile
  {
    final File file;
    final String path;
    final URL url;
    final Set<String> moduleNames = new LinkedHashSet<>();
    final Set<String> importedModuleNames = new LinkedHashSet<>();

    RepositoryFile(File file) throws IOException
    {
      this.file = file;
      this.path = file.getCanonicalPath();
      this.url = new File(path).toURI().toURL();
    }

    /**
     * Whether a parse location's source names this file.
     */
    boolean isSource(String source)
    {
      return source.equals(url.toString()) || source.equals(url.toExternalForm()) || source.equals(new File(path).toURI().toString())
          || source.equals("file://" + path);
    }
  }

  /**
   * Collects the problems of a parse.
   */
  private static class Problems extends AbstractProblemEventHandler
  {
    private final List<ProblemEvent> events = new ArrayList<>();

    @Override
    public void handle(ProblemEvent event)
    {
      super.handle(event);
      events.add(event);
    }

    /**
     * The errors found in the file: problems located in it, and, when it is the only new file,
     * problems with no location. Warnings and milder problems count only when not lenient.
     */
    List<SmiError> getErrors(RepositoryFile file, boolean onlyFile, boolean lenient)
    {
      List<SmiError> errors = new ArrayList<>();
      for (ProblemEvent event : events)
      {
        ProblemSeverity severity = event.getSeverity();
        boolean isError = severity == ProblemSeverity.ERROR || severity == ProblemSeverity.FATAL;
        if (!isError && (lenient || severity != ProblemSeverity.WARNING)) continue;
        Location location = getLocation(event);
        boolean inFile = location == null ? onlyFile : file.isSource(location.getSource());
        if (!inFile) continue;
        String where = location == null ? file.file.getName() : file.file.getName() + ":" + location.getLine() + ":" + location.getColumn();
        errors.add(new SmiError(where + ": " + event.getLocalizedMessage()));
      }
      return errors;
    }

    /**
     * The event's own location or, for problems that carry none, that of the first token the
     * problem names.
     */
    private static Location getLocation(ProblemEvent event)
    {
      if (event.getLocation() != null && event.getLocation().getSource() != null) return event.getLocation();
      if (event.getArguments() != null)
      {
        for (Object argument : event.getArguments())
        {
          if (argument instanceof Token && ((Token)argument).getLocation() != null
              && ((Token)argument).getLocation().getSource() != null)
          {
            return ((Token)argument).getLocation();
          }
        }
      }
      return null;
    }
  }
}
