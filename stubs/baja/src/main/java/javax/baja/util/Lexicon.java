// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.util;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.baja.sys.BModule;
import javax.baja.sys.Context;

/**
 * Texts of a module by key, read from the class path resource "/{module}/{module}.lexicon"
 * (java properties). A missing key gives the key itself.
 */
public class Lexicon
{
  public static Lexicon make(BModule module, Context cx) { return make(module.getModuleName(), cx); }

  public static Lexicon make(String moduleName, Context cx) { return new Lexicon(moduleName); }

  private Lexicon(String module)
  {
    this.module = module;
    try (InputStream in = Lexicon.class.getResourceAsStream("/" + module + "/" + module + ".lexicon"))
    {
      if (in != null) props.load(in);
    }
    catch (Exception e) { /* no texts */ }
  }

  public String getModuleName() { return module; }

  public String get(String key) { return props.getProperty(key); }

  public String getText(String key) { String t = props.getProperty(key); return t == null ? key : t; }

  /** The text with {0}, {1}... filled from the arguments. */
  public String getText(String key, Object[] args) { return MessageFormat.format(getText(key), args); }

  private final String module;
  private final Properties props = new Properties();
}
