// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A file of the station's file system, backed by a local file. */
public abstract class BAbstractFile
  extends BComponent
  implements BIFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BAbstractFile.class);

  protected BAbstractFile() { this(null, null); }

  protected BAbstractFile(FilePath path, File file)
  {
    this.path = path;
    this.file = file;
  }

  public String getFileName() { return file == null ? "" : file.getName(); }

  public FilePath getFilePath() { return path; }

  public File getLocalFile() { return file; }

  public boolean exists() { return file != null && file.exists(); }

  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }

  public String toString(javax.baja.sys.Context cx) { return "file:" + path; }

  private final FilePath path;
  private final File file;
}
