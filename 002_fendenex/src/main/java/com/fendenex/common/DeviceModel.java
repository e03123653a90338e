/*
 * Device models paired with display labels, and lookup resolves a string given in either form.
 */
package com.fendenex.common;

public enum DeviceModel {

	UNKNOWN("Unknown"),
	OTHER("Other"),
	GEIST_UPGRADEABLE_SERIES_V2("Upgradeable v2"),
	GEIST_UPGRADEABLE_SERIES_V1("Upgradeable v1"),
	GEIST_R_SERIES_V5("R-Series v5"),
	GEIST_R_SERIES_V4("R-Series v4"),
	GEIST_R_SERIES_V3("R-Series v3"),
	GEIST_WATCHDOG_15("Watchdog 15"),
	GEIST_WATCHDOG_100("Watchdog 100"),
	GEIST_WATCHDOG_1000("Watchdog 1000"),
	GEIST_WATCHDOG_1200("Watchdog 1200"),
	GEIST_WATCHDOG_1250("Watchdog 1250"),
	GEIST_WATCHDOG_1400("Watchdog 1400");

	private final String displayName;

	DeviceModel(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	/**
	 * Null or blank input gives null. The upper-cased input is first tried as a constant name,
	 * with valueOf's IllegalArgumentException caught, and then as an exact, case-sensitive display
	 * name. Input is never trimmed, so "other" finds OTHER but " Other" finds nothing.
	 */
	public static DeviceModel lookup(String name) {
		DeviceModel model = null;
		if (name != null && name.trim().length() > 0) {
			try {
				model = Enum.valueOf(DeviceModel.class, name.toUpperCase());
			} catch (Exception ex) {
				model = null;
			}
			if (model == null) {
				for (DeviceModel deviceModel : DeviceModel.values()) {
					if (deviceModel.getDisplayName().equals(name)) {
						model = deviceModel;
						break;
					}
				}
			}
		}
		return model;
	}
}
