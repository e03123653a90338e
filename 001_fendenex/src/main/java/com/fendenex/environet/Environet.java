package com.fendenex.environet;

import com.tridium.fox.sys.BFoxService;
import com.tridium.nd.BNiagaraNetwork;
import com.tridium.platform.BSystemPlatformService;
import com.tridium.workbench.shell.BNiagaraWbApplet;

import java.text.SimpleDateFormat;

import javax.baja.collection.BITable;
import javax.baja.collection.Column;
import javax.baja.collection.ColumnList;
import javax.baja.collection.TableCursor;
import javax.baja.email.BEmailService;
import javax.baja.history.BHistoryService;
import javax.baja.naming.BOrd;
import javax.baja.naming.InvalidOrdBaseException;
import javax.baja.naming.NullOrdException;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.SyntaxException;
import javax.baja.naming.UnknownSchemeException;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.ServiceNotFoundException;
import javax.baja.sys.Sys;
import javax.baja.sys.TypeNotFoundException;
import javax.baja.ui.BWidget;
import javax.baja.ui.BWidgetApplication;
import javax.baja.ui.BWidgetShell;
import javax.baja.web.BWebService;
import javax.baja.workbench.BWbShell;

public final class Environet {
	public static final String ENVIRONET_CORE = "environetCore";
	public static final String ENVIRONET_STATEXT = ENVIRONET_CORE + ":StatExt";
	public static final String ENVIRONET_ALARMSUM = ENVIRONET_CORE + ":AlarmSum";
	public static final String HISTORY_SERVICE = "history:HistoryService";
	public static final String DEVICE_DATA_KEY = "DeviceData";
	public static final String ALARM_EXT_KEY = "AlarmExt";
	public static final String WARNING_EXT_KEY = "WarningExt";
	public static final String IS_WARNING_KEY = "isWarning";
	public static final String HISTORY_EXT_KEY = "HistoryExt";
	public static final String STAT_EXT_KEY = "StatExt";
	public static final String ALARMSUM_KEY = "AlarmSum";
	public static final String POINTS_LOWER = "points";
	public static final String LICENSE_DASHBOARD_KEY = "LicenseDashboard";
	public static final String USE_ENVIRONET_PING_MONITOR = "useEnvironetPingMonitor";
	public static final String PRECISION_KEY = "precision";
	public static final String ENVIRONET_SNMP_NETWORK = "EnvironetSnmpNetwork";
	public static final String ENVIRONET_SERVICE_NAME = "EnvironetService";
	public static final String DRIVERS_ORD = "station:|slot:/Drivers";
	public static final String BACNET_NETWORK_NAME = "BacnetNetwork";
	public static final int BACNET_DEFAULT_OBJECT_ID = 9999;
	public static final String LDAP_SCHEME_NAME = "LDAP";
	public static final String FAHRENHEIT = "fahrenheit";
	public static final String CELSIUS = "celsius";
	public static final double EPSILON = 1.0e-22d;
	public static final SimpleDateFormat formatYMDS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
	/**
	 * Used only for module validation, so it stays private, unlike the other type specs.
	 */
	private static final String ENVIRONET_DEVICEDATA = ENVIRONET_CORE + ":DeviceData";
	private static final String EMAIL_SERVICE = "email:EmailService";
	private static final String ENVIRONET_SERVICE = ENVIRONET_CORE + ":EnvironetService";
	private static final String SYSTEM_SERVICE_ORD = "station:|slot:/Services/PlatformServices/SystemService";
	private static final String FOX_SERVICE_ORD = "station:|slot:/Services/FoxService";
	private static final String WEB_SERVICE_ORD = "station:|slot:/Services/WebService";
	private static final String NIAGARA_NETWORK_ORD = "station:|slot:/Drivers/NiagaraNetwork";
	private static final String NIAGARA_VERSION_ORD = "station:|slot:/Services/PlatformServices/SystemService/niagaraVersion";
	private static final String HOST_ID_ORD = "station:|slot:/Services/PlatformServices/SystemService/hostId";

	/**
	 * Traverse up from a <code>ptr</code> until a matching class can be found.
	 * <p>
	 * Will stop when we encounter a <code>BStation</code>, if no matching is found.
	 *
	 * @param baseComponent The base component for starting traversal.
	 * @param parentClass   The class to find.
	 */
	public static BComponent findParent(BComplex baseComponent, Class<?> parentClass) {
		if (baseComponent == null) {
			return null;
		}
		BComplex ptr = baseComponent;
		// The walk ends at the first ancestor that is an instance of parentClass, at a BStation,
		// or when the parent chain runs out. A station is never returned, even if it matches
		// parentClass.
		while (ptr != null && !parentClass.isInstance(ptr) && !(ptr instanceof BStation)) {
			ptr = ptr.getParent();
		}
		if (ptr instanceof BStation) {
			return null;
		}
		// A null ptr here means the chain ended without a match, so the method returns null. A
		// match that is not a BComponent fails this cast.
		return (BComponent) ptr;
	}

	/**
	 * Get the station component space of the active ORD of the Workbench shell.
	 * <p>
	 * If a widget is provided, then it is used as the source.
	 *
	 * @param source The original source for looking up the component space.
	 */
	public static BComponentSpace getSysComponentSpace(BWidget source) {
		BWbShell shell = null;
		if (source != null) {
			shell = BWbShell.getWbShell(source);
		}
		if (shell == null) {
			BWidgetShell appShell = null;
			// The shell from the widget takes precedence. Otherwise the last application shell is
			// used, and the widget's own shell only when the application has none.
			BWidgetShell[] shells = getApplicationShells();
			if (shells != null && shells.length > 0) {
				appShell = shells[shells.length - 1];
			} else if (source != null) {
				appShell = source.getShell();
			}
			shell = (appShell != null) ? BWbShell.getWbShell(appShell) : null;
		}
		BOrd activeOrd = (shell != null) ? shell.getActiveOrd() : null;
		if (activeOrd == null) {
			return null;
		}
		try {
			// The "station:" ORD is resolved relative to the active ORD, so the space comes from
			// whatever station that ORD points at. Any resolution failure, including a wrong type,
			// yields null instead of an exception.
			return (BComponentSpace) BOrd.make(activeOrd, BOrd.make("station:")).get();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get a remote service using the ORD "slot:/Services" and a BQL filter on
	 * <code>originalServiceModuleString</code>.
	 * <p>
	 * The <code>spaceToSearchIn</code> will be used to search for the remote
	 * service, rather than
	 * using the local service.
	 * <p>
	 * A <code>ComponentSpace</code> can be obtained by the method
	 * <code>getSysComponentSpace</code>.
	 * <p>
	 * If the space is null, then the local Environet service is returned instead.
	 *
	 * @param spaceToSearchIn             The space to search within.
	 * @param originalServiceModuleString to search for, i.e. "bacnetudp:BacnetUdpNetwork"
	 * @return If the component is not found, this method returns the local Environet service.
	 */
	public static BComponent getRemoteService(BComponentSpace spaceToSearchIn, String originalServiceModuleString) {
		String ordString = "station:|slot:/Services|bql:SELECT ordInSpace FROM "
						+ originalServiceModuleString;
		BOrd ord = BOrd.make(ordString);
		// A null space returns the local service without resolving the BQL query. The local
		// Environet service is returned whatever service was asked for.
		if (spaceToSearchIn == null) {
			return Sys.getService(BEnvironetService.TYPE);
		}
		BITable table = (BITable) ord.resolve(spaceToSearchIn).get();
		ColumnList columnList = table.getColumns();
		Column column = columnList.get(0);
		TableCursor cursor = table.cursor();
		// Only the first row of the query result is used, so with several matches the choice
		// follows the table's order. An empty result falls back to the local Environet service,
		// not null.
		if (cursor.next()) {
			BOrd ois = BOrd.make(cursor.cell(column).toString());
			return (BComponent) ois.resolve(spaceToSearchIn).get();
		}
		return Sys.getService(BEnvironetService.TYPE);
	}

	/**
	 * Get the remote Environet service, using this method. If no component space
	 * can be found for the widget, then this
	 * returns the local instance of Environet Service.
	 *
	 * @param fromWidget A copy of the <code>BWidget</code> that owns this instance.
	 * @return The <code>EnvironetService</code> instance.
	 */
	public static BEnvironetService getRemoteService(BWidget fromWidget) {
		return (BEnvironetService) getRemoteService(getSysComponentSpace(fromWidget),
						ENVIRONET_SERVICE);
	}

	/**
	 * Get the remote Environet service, using this method. If the <code>fromSpace</code>
	 * is null, then this
	 * returns the local instance of Environet Service.
	 *
	 * @param fromSpace A copy of the <code>BComponentSpace</code>
	 * @return The <code>EnvironetService</code> instance.
	 */
	public static BEnvironetService getRemoteService(BComponentSpace fromSpace) {
		return (BEnvironetService) getRemoteService(fromSpace, ENVIRONET_SERVICE);
	}

	/**
	 * Get the remote HistoryService, if any.
	 *
	 * @param fromWidget A copy of the <code>BWidget</code> that owns this instance.
	 * @return The <code>HistoryService</code> instance.
	 */
	public static BHistoryService getRemoteHistoryService(BWidget fromWidget) {
		BComponent service = getRemoteService(getSysComponentSpace(fromWidget),
						HISTORY_SERVICE);
		return (service instanceof BHistoryService) ? (BHistoryService) service : null;
	}

	/**
	 * Get an Environet Service
	 */
	public static BEnvironetService getService()
					throws ServiceNotFoundException {
		return (BEnvironetService) Sys.getService(BEnvironetService.TYPE);
	}

	/**
	 * Get a service, Returns null if we couldn't get the service.
	 */
	public static <T extends BComponent> T getService(String componentName, Class<T> type) {
		T result = null;
		// This searches the local station's own space. Outside a station the space is null and the
		// result is null.
		BComponentSpace space = (Sys.getStation() == null) ? null : Sys.getStation()
						.getComponentSpace();
		if (space != null) {
			BComponent comp = getRemoteService(space, componentName);
			// If the lookup falls back to the Environet service and that does not match the
			// requested type, the result is null, not a wrong-typed service.
			if (comp != null && type.isAssignableFrom(comp.getClass())) {
				result = type.cast(comp);
			}
		}
		return result;
	}

	/**
	 * Get an Email Service.
	 */
	public static BEmailService getEmailService() {
		return getService(EMAIL_SERVICE, BEmailService.class);
	}

	/**
	 * Get the HostName if we're in the station.  Or return a blank string otherwise.
	 */
	public static String getHostname() {
		String hostName = "";
		BComponentSpace space = (Sys.getStation() == null) ? null
						: Sys.getStation().getComponentSpace();
		if (space != null) {
			if (space.getHost() != null) {
				hostName = space.getHost().getNavDisplayName(null);
			}
		}
		return hostName;
	}

	/**
	 * Get the system services.  Returns null if we couldn't find them.
	 */
	public static BSystemPlatformService getSystemService() {
		BOrd systemServiceOrd = BOrd.make(SYSTEM_SERVICE_ORD);
		BSystemPlatformService systemService = null;
		try {
			systemService = (BSystemPlatformService) systemServiceOrd.resolve().get();
		} catch (UnresolvedException e) {
			EnvironetLogging.coreMessage(null, "Could not find system services.");
		}
		return systemService;
	}

	/**
	 * Get the fox service.  Returns <code>null</code> if we couldn't find it.
	 */
	public static BFoxService getFoxService() {
		BOrd foxServiceOrd = BOrd.make(FOX_SERVICE_ORD);
		BFoxService foxService = null;
		try {
			foxService = (BFoxService) foxServiceOrd.resolve().get();
		} catch (UnresolvedException e) {
			EnvironetLogging.coreMessage(
							null,
							"Could not find the fox service under the Niagara Network."
			);
		}
		return foxService;
	}

	/**
	 * Get the WEB service.  Returns null if we couldn't find it.
	 */
	public static BWebService getWebService() {
		BOrd webServiceOrd = BOrd.make(WEB_SERVICE_ORD);
		BWebService webService = null;
		try {
			webService = (BWebService) webServiceOrd.resolve().get();
		} catch (UnresolvedException e) {
			EnvironetLogging.coreMessage(
							null,
							"Could not find the WEB service under the Niagara Network."
			);
		}
		return webService;
	}

	/**
	 * Get the host ID.
	 */
	public static String getHostId(BWidget widget) {
		BComponentSpace space = Environet.getSysComponentSpace(widget);
		BOrd hostIdOrd = BOrd.make(HOST_ID_ORD);
		String hostId = "";
		try {
			hostId = hostIdOrd.resolve(space).get().toString();
		} catch (UnresolvedException e) {
			EnvironetLogging.coreMessage(widget, "Could not find host id from Environet.getHostId.");
		}
		return hostId;
	}

	/**
	 * Get the Niagara version.
	 */
	public static String getNiagaraVersion(BWidget widget) {
		BComponentSpace space = Environet.getSysComponentSpace(widget);
		BOrd version = BOrd.make(NIAGARA_VERSION_ORD);
		// Unlike the neighbouring getters, a resolution failure propagates to the caller.
		return version.resolve(space).get().toString();
	}

	/**
	 * Get the Niagara Network
	 */
	public static BNiagaraNetwork getNiagaraNetwork(BWidget widget) {
		BComponentSpace space = Environet.getSysComponentSpace(widget);
		BOrd hostIdOrd = BOrd.make(NIAGARA_NETWORK_ORD);
		BNiagaraNetwork niagaraNetwork = null;
		try {
			niagaraNetwork = (BNiagaraNetwork) hostIdOrd.resolve(space).get();
		} catch (UnresolvedException e) {
			EnvironetLogging.coreMessage(widget, "Could not get Niagara Network from Environet.getNiagaraNetwork().");
		}
		return niagaraNetwork;
	}

	/**
	 * The millisecond field of the time is rounded to whole seconds, as done by
	 * getMillisecondsRoundedToSeconds.
	 */
	public static BAbsTime roundAbsTime(BAbsTime toRound) {
		return BAbsTime.make(getMillisecondsRoundedToSeconds(toRound.getMillis()));
	}

	public static double interpolate(double x1, double y1, double x2, double y2, double x) {
		double result;
		// When x1 equals x2 the slope is undefined, so y1 is returned for any x. For example, (0,
		// 0) and (10, 100) at x = 5 give slope 10, intercept 0 and result 50.
		if (x1 != x2) {
			double slope = (y1 - y2) / (x1 - x2);
			double intercept = y1 - (x1 * slope);
			result = (slope * x) + intercept;
		} else {
			result = y1;
		}
		return result;
	}

	/**
	 * Resolve an ORD.
	 */
	public static BComponent resolveOrd(String ordString, BWidget widget) {
		if (ordString == null || ordString.length() == 0) {
			return null;
		}
		BOrd ord = BOrd.make(ordString);
		OrdTarget target = null;
		// With no widget the ORD resolves against the local station. Otherwise it resolves against
		// the station behind the Workbench's active ORD.
		BObject base = (widget == null) ? Sys.getStation() : Environet.getSysComponentSpace(
							widget
		);
		try {
			target = ord.resolve(base);
		} catch (NullOrdException | UnknownSchemeException | SyntaxException | UnresolvedException e) {
			// nothing to do
		} catch (InvalidOrdBaseException e) {
			target = ord.resolve(Sys.getStation());
		}
		BObject obj = (target != null) ? target.get() : null;
		// Targets that are not components, such as property values, also give null.
		if (obj instanceof BComponent) {
			return (BComponent) obj;
		} else {
			return null;
		}
	}

	/**
	 * Lease a component with depth 0 when running inside the BNiagaraWbApplet.
	 *
	 * @param c The component to lease.
	 */
	public static void lease(BComponent c) {
		lease(c, 0);
	}

	/**
	 * Lease a component when running inside the BNiagaraWbApplet.
	 *
	 * @param c     The component.
	 * @param depth The depth to lease.
	 */
	public static void lease(BComponent c, int depth) {
		BWidgetShell shell = getTopLevelShell();
		// Leasing is done only when the first application shell is the applet. In other shells
		// this call does nothing.
		if (shell instanceof BNiagaraWbApplet) {
			c.lease(depth);
		}
	}

	public static BWidgetShell getTopLevelShell() {
		BWidgetShell shell = null;
		BWidgetShell[] appShells = getApplicationShells();
		if (appShells != null && appShells.length > 0) {
			// This takes the first application shell, while getSysComponentSpace prefers the last
			// one.
			shell = appShells[0];
		}
		return shell;
	}

	/**
	 * A missing type is only logged as an error against the station. Startup continues either way.
	 */
	private static void validateModule(String name) {
		try {
			Sys.getRegistry().getType(name);
		} catch (TypeNotFoundException e) {
			EnvironetLogging.coreError(Sys.getStation(), "Module '" + name + "' is MISSING!!!!");
		}
	}

	static void validateModules() {
		validateModule(Environet.ENVIRONET_STATEXT);
		validateModule(Environet.ENVIRONET_ALARMSUM);
		validateModule(Environet.ENVIRONET_DEVICEDATA);
		validateModule(Environet.HISTORY_SERVICE);
	}

	/**
	 * Rounds to the nearest whole second, with halves going up. For example, 1499 gives 1000, 1500
	 * gives 2000, and -1500 gives -1000 because Math.round rounds toward positive infinity.
	 */
	private static long getMillisecondsRoundedToSeconds(long millisecondsToRound) {
		double longTime = millisecondsToRound / 1000.0d;
		return (long) (Math.round(longTime) * 1000.0d);
	}

	private static BWidgetShell[] getApplicationShells() {
		BWidgetApplication appShell = BWidget.getApplication();
		if (appShell == null) {
			return null;
		}
		return appShell.getShells();
	}

}
