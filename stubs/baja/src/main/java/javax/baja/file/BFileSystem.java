// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * The station's file system over the local disk. Resolves "file:" ords: "file:" alone is the file
 * system, "file:^a/b" a file under the station home, "file:/a/b" an absolute file.
 */
public class BFileSystem
  extends BComponent
{
  public static final BFileSystem INSTANCE = new BFileSystem();

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BFileSystem.class);

  static
  {
    BOrd.registerScheme("file", (current, body) -> INSTANCE.resolve(body));
  }

  /** Makes sure the "file" ord scheme is registered. */
  public static void init() {}

  /** The local file of the path. */
  public File pathToLocalFile(FilePath path)
  {
    String b = path.getBody();
    if (b.startsWith("^")) return new File(Sys.getStationHome(), b.substring(1));
    if (b.startsWith("!")) return new File(Sys.getBajaHome(), b.substring(1));
    return new File(b);
  }

  /** Creates the directory (and its parents) and returns it. */
  public BDirectory makeDir(FilePath path)
  {
    File f = pathToLocalFile(path);
    f.mkdirs();
    return new BDirectory(path, f);
  }

  /** The file or directory of the path, or null if there is none. */
  public BIFile getFile(FilePath path)
  {
    File f = pathToLocalFile(path);
    if (!f.exists()) return null;
    return f.isDirectory() ? new BDirectory(path, f) : new BDataFile(path, f);
  }

  private BObject resolve(String body)
  {
    if (body == null || body.isEmpty()) return this;
    BIFile f = getFile(new FilePath(body));
    if (f == null) throw new UnresolvedException("file:" + body);
    return (BObject)f;
  }
}
