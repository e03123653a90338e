// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.sys;

/** An icon: an image path, optionally with a badge icon over it. */
public final class BIcon
  extends BSimple
{
  public static final BIcon NULL = new BIcon("", null);
  public static final BIcon DEFAULT = NULL;
  public static final Type TYPE = Sys.loadType(BIcon.class);

  /** A standard icon of the host, by path relative to its icon folder. */
  public static BIcon std(String path) { return new BIcon("module://icons/x16/" + path, null); }

  /** Icon from an ord string. */
  public static BIcon make(String ord) { return new BIcon(ord, null); }

  /** Base icon with a badge. */
  public static BIcon make(BIcon base, BIcon badge) { return new BIcon(base.path, badge); }

  private BIcon(String path, BIcon badge)
  {
    this.path = path;
    this.badge = badge;
  }

  public String getPath() { return path; }
  public BIcon getBadge() { return badge; }

  public String encodeToString() { return badge == null ? path : path + "\n" + badge.encodeToString(); }

  public BObject decodeFromString(String s)
  {
    int nl = s.indexOf('\n');
    return nl < 0 ? make(s) : make(make(s.substring(0, nl)), (BIcon)decodeFromString(s.substring(nl + 1)));
  }

  private final String path;
  private final BIcon badge;
}
