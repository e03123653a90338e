// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A file holding data. */
public class BDataFile
  extends BAbstractFile
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BDataFile.class);

  public BDataFile() {}

  public BDataFile(FilePath path, File file) { super(path, file); }

  /** The whole content. */
  public byte[] read() throws IOException { return Files.readAllBytes(getLocalFile().toPath()); }

  public void write(byte[] content) throws IOException { Files.write(getLocalFile().toPath(), content); }

  /** Stream appending to the file (created if missing). */
  public OutputStream getOutputStream(boolean append) throws IOException { return new FileOutputStream(getLocalFile(), append); }

  public long getSize() { return getLocalFile().length(); }
}
