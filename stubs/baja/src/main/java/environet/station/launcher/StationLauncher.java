// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package environet.station.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.baja.email.BEmailService;
import javax.baja.email.BOutgoingAccount;
import javax.baja.naming.SlotPath;
import javax.baja.role.BRole;
import javax.baja.role.BRoleService;
import javax.baja.security.BPassword;
import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.Action;
import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Slot;
import javax.baja.user.BUser;
import javax.baja.user.BUserService;
import javax.baja.util.BFolder;

/**
 * Does the host's part of starting a station, and no more: lays out the station home (with
 * {@code modules/environetCore.jar}), builds the station tree, starts it, and serves the station's
 * web side on 127.0.0.1.
 * <p>
 * Settings (system properties for {@link #main}):
 * <ul>
 * <li>{@code environet.station.home}: station home directory (default {@value #DEFAULT_HOME}).</li>
 * <li>{@code environet.station.module}: the environetCore module, a jar or a directory of classes
 * that is packed into the jar (default {@value #DEFAULT_MODULE}). Its classes must also be on the
 * class path.</li>
 * <li>{@code environet.station.port}: port of the web side on 127.0.0.1 (default {@value #DEFAULT_PORT};
 * 0 takes a free port).</li>
 * <li>{@code environet.station.adminUser}: name of the admin user (default {@value #DEFAULT_ADMIN_USER}).</li>
 * <li>{@code environet.station.adminPassword}: password of the admin user (required).</li>
 * </ul>
 * Web side:
 * <ul>
 * <li>{@code GET /}: 200 once the station has started.</li>
 * <li>{@code POST /login}, form {@code username} and {@code password}: 200 with the session id as
 * text, 401 for a wrong user or password.</li>
 * <li>{@code POST /logout}, header {@code Session-Id}: 204.</li>
 * <li>{@code POST /invoke?slot=/a/b&action=name}, header {@code Session-Id}, body the string
 * argument: 200 with the action's result as text; 401 without a session, 404 for an unknown slot
 * or action.</li>
 * </ul>
 * The station module is built after this stand-in, so its components are made by class name.
 */
public final class StationLauncher
{
  public static final String DEFAULT_HOME = "target/station-home";
  public static final String DEFAULT_MODULE = "001_fendenex/target/environetCore.jar";
  public static final int DEFAULT_PORT = 8081;
  public static final String DEFAULT_ADMIN_USER = "admin";

  static final String SESSION_ID_HEADER = "Session-Id";

  /** Services: slot name and class; those whose class is not on the class path are left out. */
  private static final String[][] SERVICES = {
    {"UserService", "javax.baja.user.BUserService"},
    {"RoleService", "javax.baja.role.BRoleService"},
    {"AuthenticationService", "com.tridium.authn.BAuthenticationService"},
    {"CategoryService", "javax.baja.category.BCategoryService"},
    {"AlarmService", "javax.baja.alarm.BAlarmService"},
    {"HistoryService", "javax.baja.history.BHistoryService"},
    {"EmailService", "javax.baja.email.BEmailService"},
    {"WebService", "javax.baja.web.BWebService"},
    {"FoxService", "com.tridium.fox.sys.BFoxService"},
    {"EnvironetService", "com.fendenex.environet.BEnvironetService"},
    {"DataHelper", "com.fendenex.environet.BDataHelper"},
  };

  /** Networks under Drivers. */
  private static final String[][] NETWORKS = {
    {"NiagaraNetwork", "com.tridium.nd.BNiagaraNetwork"},
    {"EnvironetSnmpNetwork", "com.fendenex.environet.snmp.BEnvironetSnmpNetwork"},
    {"BacnetNetwork", "javax.baja.bacnet.BBacnetNetwork"},
  };

  private static final Logger LOG = Logger.getLogger("environet.station");

  private final BStation station;
  private final HttpServer server;
  private final ExecutorService executor;
  private final Set<String> sessions = ConcurrentHashMap.newKeySet();

  public static void main(String[] args) throws Exception
  {
    StationLauncher launcher = start(System.getProperties());
    Runtime.getRuntime().addShutdownHook(new Thread(launcher::stop));
    LOG.info("Station web side on http://127.0.0.1:" + launcher.getPort());
  }

  /** Lays out the home, builds and starts the station, and serves its web side. */
  public static StationLauncher start(Properties settings) throws IOException
  {
    String password = settings.getProperty("environet.station.adminPassword", "");
    if (password.isEmpty()) throw new IllegalArgumentException("Setting environet.station.adminPassword is required.");
    File home = new File(settings.getProperty("environet.station.home", DEFAULT_HOME)).getAbsoluteFile();
    layOutHome(home, new File(settings.getProperty("environet.station.module", DEFAULT_MODULE)));
    BStation station = buildStation(settings.getProperty("environet.station.adminUser", DEFAULT_ADMIN_USER), password);
    // A component whose start fails (EnvironetService's licence check refuses here) is logged by the
    // component model, and the station goes on.
    station.startStation();
    // The module's update scripts run against the started station, in version order.
    try { Class.forName("com.fendenex.environet.updater.StationUpdater").getMethod("runUpdates").invoke(null); }
    catch (ReflectiveOperationException e) { LOG.log(Level.WARNING, "The module's station updates did not run", e); }
    return new StationLauncher(station, Integer.parseInt(settings.getProperty("environet.station.port", String.valueOf(DEFAULT_PORT))));
  }

  /** Makes the home directory and puts the module into modules/environetCore.jar. */
  static void layOutHome(File home, File module) throws IOException
  {
    File modules = new File(home, "modules");
    modules.mkdirs();
    // the station's own files ("file:^") sit where the module and the web app look for them:
    // daemonhome/stations/{station name}/shared under the host's home; the station keeps its MIB files in Mibs
    File stationHome = new File(home, "daemonhome/stations/station/shared");
    new File(stationHome, "Mibs").mkdirs();
    // the host's home keeps licence and certificate files in security/licenses and security/certificates
    new File(home, "security/licenses").mkdirs();
    new File(home, "security/certificates").mkdirs();
    System.setProperty("baja.home", home.getPath());
    System.setProperty("baja.stationHome", stationHome.getPath());
    Path jar = new File(modules, "environetCore.jar").toPath();
    if (module.isFile())
    {
      Files.copy(module.toPath(), jar, StandardCopyOption.REPLACE_EXISTING);
    }
    else if (module.isDirectory())
    {
      Path root = module.toPath().toRealPath();
      try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(root))
      {
        for (Path p : (Iterable<Path>)files.filter(Files::isRegularFile).sorted()::iterator)
        {
          out.putNextEntry(new JarEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
          Files.copy(p, out);
          out.closeEntry();
        }
      }
    }
    else
    {
      LOG.warning("No environetCore module at " + module.getAbsolutePath() + ": no REST resources will be registered.");
    }
  }

  /** Station with Services (users: the one admin) and Drivers. */
  static BStation buildStation(String adminUser, String adminPassword)
  {
    BStation station = new BStation();
    BFolder services = new BFolder();
    station.add("Services", services);
    for (String[] s : SERVICES) addIfPresent(services, s[0], s[1]);
    BComponent platform = new BFolder();
    services.add("PlatformServices", platform);
    addIfPresent(platform, "SystemService", "com.tridium.platform.BSystemPlatformService");

    ((BRoleService)services.get("RoleService")).add("admin", new BRole());
    // a station's e-mail service holds its outgoing account
    ((BEmailService)services.get("EmailService")).add("OutgoingAccount", new BOutgoingAccount());
    BUser admin = new BUser();
    admin.setRoles("admin");
    admin.setAuthenticator(new BPasswordAuthenticator(BPassword.make(adminPassword)));
    // the admin signs in with the station's password (digest) scheme
    if (services.get("AuthenticationService") != null) admin.setAuthenticationSchemeName("DigestScheme");
    // the web profile every user of the host has
    addIfPresent(admin, "web_WebProfileConfig", "javax.baja.web.BWebProfileConfig");
    ((BUserService)services.get("UserService")).add(SlotPath.escape(adminUser), admin);

    BComponent drivers = (BComponent)make("javax.baja.driver.BDriverContainer");
    if (drivers == null) drivers = new BFolder();
    station.add("Drivers", drivers);
    for (String[] n : NETWORKS) addIfPresent(drivers, n[0], n[1]);
    return station;
  }

  private static void addIfPresent(BComponent parent, String name, String className)
  {
    BValue v = make(className);
    if (v != null) parent.add(name, v);
  }

  private static BValue make(String className)
  {
    try
    {
      return (BValue)Class.forName(className).getDeclaredConstructor().newInstance();
    }
    catch (ReflectiveOperationException | LinkageError e)
    {
      LOG.warning("Left out of the station: " + className + " (" + e + ")");
      return null;
    }
  }

  private StationLauncher(BStation station, int port) throws IOException
  {
    this.station = station;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    executor = Executors.newFixedThreadPool(8);
    server.setExecutor(executor);
    server.start();
  }

  public int getPort() { return server.getAddress().getPort(); }

  public BStation getStation() { return station; }

  public void stop()
  {
    server.stop(0);
    executor.shutdownNow();
    station.stopStation();
  }

////////////////////////////////////////////////////////////////
// Web side
////////////////////////////////////////////////////////////////

  private void handle(HttpExchange ex) throws IOException
  {
    try
    {
      String path = ex.getRequestURI().getPath();
      boolean post = "POST".equals(ex.getRequestMethod());
      if (path.equals("/") && "GET".equals(ex.getRequestMethod())) reply(ex, 200, "Station running.");
      else if (path.equals("/login") && post) login(ex);
      else if (path.equals("/logout") && post)
      {
        String id = ex.getRequestHeaders().getFirst(SESSION_ID_HEADER);
        if (id != null) sessions.remove(id);
        reply(ex, 204, null);
      }
      else if (path.equals("/invoke") && post) invoke(ex);
      else reply(ex, 404, "Not found.");
    }
    catch (RuntimeException e)
    {
      LOG.log(Level.WARNING, "Request " + ex.getRequestURI() + " failed", e);
      reply(ex, 500, String.valueOf(e));
    }
    finally
    {
      ex.close();
    }
  }

  private void login(HttpExchange ex) throws IOException
  {
    Map<String, String> form = parse(body(ex));
    String username = form.getOrDefault("username", "");
    BUser user = ((BUserService)station.getComponentSpace().findBySlotPath("/Services/UserService")).getUser(username);
    BValue auth = user == null ? null : user.getAuthenticator();
    String password = form.getOrDefault("password", "");
    if (user == null || !user.getEnabled() || !(auth instanceof BPasswordAuthenticator) || password.isEmpty()
      || !MessageDigest.isEqual(((BPasswordAuthenticator)auth).getPassword().getValue().getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8)))
    {
      reply(ex, 401, "Wrong user or password.");
      return;
    }
    String id = UUID.randomUUID().toString();
    sessions.add(id);
    reply(ex, 200, id);
  }

  private void invoke(HttpExchange ex) throws IOException
  {
    String id = ex.getRequestHeaders().getFirst(SESSION_ID_HEADER);
    if (id == null || !sessions.contains(id))
    {
      reply(ex, 401, "No session.");
      return;
    }
    Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
    String slot = query.get("slot");
    BComponent comp = slot == null ? null : station.getComponentSpace().findBySlotPath(slot);
    Slot action = comp == null ? null : comp.getSlot(query.getOrDefault("action", ""));
    if (!(action instanceof Action))
    {
      reply(ex, 404, "No action " + query.get("action") + " at " + slot + ".");
      return;
    }
    BValue result = comp.invoke((Action)action, BString.make(body(ex)), null);
    reply(ex, 200, result == null ? "" : result.toString());
  }

  private static String body(HttpExchange ex) throws IOException
  {
    try (InputStream in = ex.getRequestBody()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
  }

  private static Map<String, String> parse(String form)
  {
    Map<String, String> map = new HashMap<>();
    if (form == null || form.isEmpty()) return map;
    for (String pair : form.split("&"))
    {
      int i = pair.indexOf('=');
      if (i < 0) continue;
      map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
    }
    return map;
  }

  private static void reply(HttpExchange ex, int status, String text) throws IOException
  {
    if (text == null)
    {
      ex.sendResponseHeaders(status, -1);
      return;
    }
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
  }
}
