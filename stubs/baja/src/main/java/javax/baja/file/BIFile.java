// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

import javax.baja.sys.BInterface;

/** A file or directory of the station's file system. */
public interface BIFile
  extends BInterface
{
  String getFileName();

  FilePath getFilePath();

  java.io.File getLocalFile();
}
