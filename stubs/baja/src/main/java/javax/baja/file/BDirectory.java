// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

import java.io.File;
import java.util.Arrays;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A directory of the station's file system. */
public class BDirectory
  extends BAbstractFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDirectory.class);

  public BDirectory() {}

  public BDirectory(FilePath path, File file) { super(path, file); }

  /** The files and directories in it, by name. */
  public BIFile[] listFiles()
  {
    File[] list = getLocalFile() == null ? null : getLocalFile().listFiles();
    if (list == null) return new BIFile[0];
    Arrays.sort(list);
    BIFile[] r = new BIFile[list.length];
    String base = getFilePath() == null ? "" : getFilePath().getBody();
    if (!base.isEmpty() && !base.endsWith("/")) base += "/";
    for (int i = 0; i < list.length; i++)
    {
      FilePath p = new FilePath(base + list[i].getName());
      r[i] = list[i].isDirectory() ? new BDirectory(p, list[i]) : new BDataFile(p, list[i]);
    }
    return r;
  }
}
