// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.file;

/** Path of a file: "^a/b" is relative to the station home, "/a/b" absolute, "a/b" relative. */
public class FilePath
{
  public FilePath(String body) { this.body = body == null ? "" : body; }

  public String getBody() { return body; }

  /** Last name of the path. */
  public String getName()
  {
    String s = body.endsWith("/") ? body.substring(0, body.length() - 1) : body;
    return s.substring(s.lastIndexOf('/') + 1);
  }

  public String toString() { return body; }

  private final String body;
}
