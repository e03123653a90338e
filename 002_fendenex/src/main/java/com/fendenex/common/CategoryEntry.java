/*
 * Catalogs the named entries each data-set query category offers, and tags each entry with an
 * EntryType and a SystemFeature. Each category is a nested enum that implements Entry.
 * getCategoryEntries maps a DataSetQuery.Category to that enum's constants, and categoryHasEntry
 * and normalizeEntryName search that array. They match a caller's string against constant names
 * after trimming it and ignoring case, so " kw " resolves to CIRCUIT's KW. All state is immutable
 * enum constants, so no call order is required.
 */
package com.fendenex.common;

import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.svc.SystemFeature;

public class CategoryEntry {
	/**
	 * Value kinds tagged on every category constant below. This class only stores and returns them
	 * and never branches on them.
	 */
	public enum EntryType {
		NUMERIC_HISTORICAL,
		NUMERIC_COLLECTION,
		HISTORICAL,
		COLLECTION,
		NUMERIC,
		NON_NUMERIC
	}

	/**
	 * Common view of every category constant. It lets getCategoryEntries return a single Entry[]
	 * type whichever enum backs the category.
	 */
	public interface Entry {
		EntryType getType();
		SystemFeature getFeature();
		/**
		 * Enum implementers inherit Enum.name(), which takes precedence over this default. The
		 * default runs only for a non-enum implementer, and there the cast throws
		 * ClassCastException, so implementers must be enums.
		 */
		default String name() {
			return ((Enum)this).name();
		}
		/**
		 * A null argument never matches. Only the argument is trimmed, and case is ignored, so "
		 * Tenant_Id " matches TENANT_ID, but "TENANT ID" does not because the underscore is
		 * required.
		 */
		default boolean equalsName(String name) {
			return name != null && (name().equalsIgnoreCase(name.trim()));
		}
	}

	/**
	 * Alarm entries are tagged CORE by default. Only TENANT_NAME and TENANT_ID are tagged TENANTS.
	 */
	public enum ALARM implements Entry {
		DATE_TIME(EntryType.NON_NUMERIC),
		SOURCE(EntryType.NON_NUMERIC),
		ACK_DATE_TIME(EntryType.NON_NUMERIC),
		RETURN_DATE_TIME(EntryType.NON_NUMERIC),
		DURATION(EntryType.NUMERIC),
		TIME_TO_ACK(EntryType.NUMERIC),
		DEVICE(EntryType.NON_NUMERIC),
		RACK(EntryType.NON_NUMERIC),
		GROUP(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		CIRCUIT(EntryType.NON_NUMERIC),
		TENANT_NAME(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		TENANT_ID(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		POINT(EntryType.NON_NUMERIC),
		ALARM_TYPE(EntryType.NON_NUMERIC),
		ALARM_VALUE(EntryType.NON_NUMERIC),
		ACKED_USER(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		/**
		 * The one-argument constructor fixes the feature for the whole enum, and the two-argument
		 * one takes it from the constant. A new constant declared without a feature therefore
		 * picks up this enum's default.
		 */
		ALARM(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		ALARM(EntryType type, SystemFeature systemFeature) {
			this.type = type;
			this.feature = systemFeature;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * This enum has only a one-argument constructor, so every asset entry is tagged ASSETS. A
	 * constant that passes its own feature will not compile until a two-argument constructor is
	 * added.
	 */
	public enum ASSET implements Entry {
		NAME(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		RACK(EntryType.NON_NUMERIC),
		POSITION(EntryType.NUMERIC),
		ENCLOSURE(EntryType.NON_NUMERIC),
		ENCLOSURE_SLOT(EntryType.NUMERIC),
		ENCLOSURE_ASSETS(EntryType.COLLECTION),
		TOTAL_SLOTS(EntryType.NUMERIC),
		AVAILABLE_SLOTS(EntryType.NUMERIC),
		MAKE(EntryType.NON_NUMERIC),
		MODEL(EntryType.NON_NUMERIC),
		SERIAL_NUMBER(EntryType.NON_NUMERIC),
		ASSET_TAG(EntryType.NON_NUMERIC),
		INSTALL_DATE(EntryType.NON_NUMERIC),
		WARRANTY_EXPIRATION(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		ASSET(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.ASSETS;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * All three entries get CORE through the single constructor.
	 */
	public enum CIRCUIT_ENCLOSURE implements Entry {
		CIRCUIT_NUMBERING(EntryType.NON_NUMERIC),
		PANEL_SIDES(EntryType.NUMERIC),
		TERMINALS_PER_SIDE(EntryType.NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		CIRCUIT_ENCLOSURE(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Circuit entries default to CORE. The tenant pair passes TENANTS through the two-argument
	 * constructor.
	 */
	public enum CIRCUIT implements Entry {
		NAME(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		DEVICE(EntryType.NON_NUMERIC),
		RACK(EntryType.NON_NUMERIC),
		FEED(EntryType.NON_NUMERIC),
		TENANT_NAME(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		TENANT_ID(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		CIRCUIT_TYPE(EntryType.NON_NUMERIC),
		PHASE(EntryType.NON_NUMERIC),
		DIRECTION(EntryType.NON_NUMERIC),
		CHANNEL(EntryType.NON_NUMERIC),
		POLES(EntryType.NUMERIC),
		AMPS(EntryType.NUMERIC_HISTORICAL),
		VOLTS_LN(EntryType.NUMERIC_HISTORICAL),
		VOLTS_LL(EntryType.NUMERIC_HISTORICAL),
		BREAKER_SIZE(EntryType.NUMERIC_HISTORICAL),
		KW(EntryType.NUMERIC_HISTORICAL),
		KWH(EntryType.NUMERIC_HISTORICAL),
		KVA(EntryType.NUMERIC_HISTORICAL),
		POWER_FACTOR(EntryType.NUMERIC_HISTORICAL),
		LOAD(EntryType.NUMERIC_HISTORICAL);

		private final EntryType type;
		private final SystemFeature feature;
		CIRCUIT(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		CIRCUIT(EntryType type, SystemFeature systemFeature) {
			this.type = type;
			this.feature = systemFeature;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Every device entry is tagged CORE by the single constructor.
	 */
	public enum DEVICE implements Entry {
		NAME(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		DEVICE_TYPE(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		RACKS(EntryType.COLLECTION),
		RACK_COUNT(EntryType.NUMERIC),
		ALARM_COUNT(EntryType.NUMERIC),
		IP_ADDRESS(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		DEVICE(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	public enum GROUP implements Entry {
		NAME(EntryType.NON_NUMERIC),
		PATH(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		GROUP(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Entries are CORE except TENANTS and TENANT_COUNT, which are tagged TENANTS. This enum shares
	 * its name with LOCATION constants in several other categories. Which one applies depends on
	 * the enclosing type or on the category passed to the static helpers, not on the bare name.
	 */
	public enum LOCATION implements Entry {
		NAME(EntryType.NON_NUMERIC),
		RACKS(EntryType.COLLECTION),
		DEVICES(EntryType.COLLECTION),
		TENANTS(EntryType.COLLECTION, SystemFeature.TENANTS),
		RACK_COUNT(EntryType.NUMERIC),
		DEVICE_COUNT(EntryType.NUMERIC),
		TENANT_COUNT(EntryType.NUMERIC, SystemFeature.TENANTS);

		private final EntryType type;
		private final SystemFeature feature;
		LOCATION(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		LOCATION(EntryType type, SystemFeature systemFeature) {
			this.type = type;
			this.feature = systemFeature;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	public enum MAINTENANCE implements Entry {
		NAME(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		DEVICES(EntryType.COLLECTION),
		SCHEDULED_START(EntryType.NON_NUMERIC),
		ACTUAL_START(EntryType.NON_NUMERIC),
		SCHEDULED_END(EntryType.NON_NUMERIC),
		ACTUAL_END(EntryType.NON_NUMERIC),
		SCHEDULED_DURATION(EntryType.NUMERIC),
		ACTUAL_DURATION(EntryType.NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		MAINTENANCE(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Every server entry is tagged MULTISERVER by the only constructor.
	 */
	public enum SERVER implements Entry {
		NAME(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		IP_ADDRESS(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		SERVER(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.MULTISERVER;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Point entries are CORE except the tenant pair. VALUE is the only NUMERIC_HISTORICAL entry in
	 * this enum.
	 */
	public enum POINT implements Entry {
		NAME(EntryType.NON_NUMERIC),
		TYPE(EntryType.NON_NUMERIC),
		VALUE(EntryType.NUMERIC_HISTORICAL),
		UNITS(EntryType.NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		DEVICE(EntryType.NON_NUMERIC),
		RACK(EntryType.NON_NUMERIC),
		GROUP(EntryType.NON_NUMERIC),
		TENANT_NAME(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		TENANT_ID(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		CIRCUIT(EntryType.NON_NUMERIC),
		BOOLEAN_STATUS(EntryType.NON_NUMERIC),
		ALARM_ENABLED(EntryType.NON_NUMERIC),
		ALARM_VALUES(EntryType.COLLECTION),
		WARNING_LOW_LIMIT_ENABLED(EntryType.NON_NUMERIC),
		WARNING_HIGH_LIMIT_ENABLED(EntryType.NON_NUMERIC),
		ALARM_LOW_LIMIT_ENABLED(EntryType.NON_NUMERIC),
		ALARM_HIGH_LIMIT_ENABLED(EntryType.NON_NUMERIC),
		WARNING_LOW_LIMIT(EntryType.NUMERIC),
		WARNING_HIGH_LIMIT(EntryType.NUMERIC),
		ALARM_LOW_LIMIT(EntryType.NUMERIC),
		ALARM_HIGH_LIMIT(EntryType.NUMERIC),
		WARNING_ALARM_CLASS(EntryType.NON_NUMERIC),
		ALARM_CLASS(EntryType.NON_NUMERIC),
		WARNING_TIME_DELAY(EntryType.NUMERIC),
		ALARM_TIME_DELAY(EntryType.NUMERIC),
		WARNING_DEADBAND(EntryType.NUMERIC),
		ALARM_DEADBAND(EntryType.NUMERIC),
		WARNING_MESSAGE(EntryType.NON_NUMERIC),
		ALARM_MESSAGE(EntryType.NON_NUMERIC),
		WARNING_NORMAL_MESSAGE(EntryType.NON_NUMERIC),
		ALARM_NORMAL_MESSAGE(EntryType.NON_NUMERIC),
		WARNING_INSTRUCTIONS(EntryType.COLLECTION),
		ALARM_INSTRUCTIONS(EntryType.COLLECTION),
		HISTORY_ENABLED(EntryType.NON_NUMERIC),
		HISTORY_FORCE_INTERVAL(EntryType.NUMERIC),
		HISTORY_CHANGE_TOLERANCE(EntryType.NUMERIC),
		HISTORY_RECORD_CAPACITY(EntryType.NUMERIC),
		HISTORY_STATE(EntryType.NON_NUMERIC),
		HISTORY_FAULT_CAUSE(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		POINT(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		POINT(EntryType type, SystemFeature systemFeature) {
			this.type = type;
			this.feature = systemFeature;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * This is the only category that mixes three features. It uses CORE by default, TENANTS for
	 * the tenant pair, and ASSETS for asset counts, free and contiguous rack-unit figures and
	 * faceplate power.
	 */
	public enum RACK implements Entry {
		NAME(EntryType.NON_NUMERIC),
		STATUS(EntryType.NON_NUMERIC),
		LOCATION(EntryType.NON_NUMERIC),
		DEVICES(EntryType.COLLECTION),
		CIRCUITS(EntryType.COLLECTION),
		TENANT_ID(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		TENANT_NAME(EntryType.NON_NUMERIC, SystemFeature.TENANTS),
		ASSETS(EntryType.COLLECTION, SystemFeature.ASSETS),
		ASSET_COUNT(EntryType.NUMERIC, SystemFeature.ASSETS),
		RACK_U_FRONT(EntryType.NUMERIC_HISTORICAL),
		RACK_U_REAR(EntryType.NUMERIC_HISTORICAL),
		RU_FREE_FRONT(EntryType.NUMERIC_HISTORICAL, SystemFeature.ASSETS),
		RU_FREE_REAR(EntryType.NUMERIC_HISTORICAL, SystemFeature.ASSETS),
		MAX_CONT_FREE_RU_FRONT(EntryType.NUMERIC_HISTORICAL, SystemFeature.ASSETS),
		MAX_CONT_FREE_RU_REAR(EntryType.NUMERIC_HISTORICAL, SystemFeature.ASSETS),
		TOTAL_KW(EntryType.NUMERIC_HISTORICAL),
		TOTAL_KW_CAPACITY(EntryType.NUMERIC),
		KW_CAPACITY_PERCENT(EntryType.NUMERIC_HISTORICAL),
		TOTAL_FACEPLATE_POWER(EntryType.NUMERIC_HISTORICAL, SystemFeature.ASSETS),
		TEMPERATURE_MAX(EntryType.NUMERIC_HISTORICAL),
		TEMPERATURE_TOP(EntryType.NUMERIC_HISTORICAL),
		TEMPERATURE_MIDDLE(EntryType.NUMERIC_HISTORICAL),
		TEMPERATURE_BOTTOM(EntryType.NUMERIC_HISTORICAL),
		TEMPERATURE_AVG(EntryType.NUMERIC_HISTORICAL);

		private final EntryType type;
		private final SystemFeature feature;
		RACK(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.CORE;
		}
		RACK(EntryType type, SystemFeature systemFeature) {
			this.type = type;
			this.feature = systemFeature;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Every tenant entry, including the contact and address ones, is tagged TENANTS by the single
	 * constructor.
	 */
	public enum TENANT implements Entry {
		NAME(EntryType.NON_NUMERIC),
		TENANT_ID(EntryType.NON_NUMERIC),
		LOCATIONS(EntryType.COLLECTION),
		CIRCUITS(EntryType.COLLECTION),
		CIRCUIT_COUNT(EntryType.NUMERIC),
		RACKS(EntryType.COLLECTION),
		RACK_COUNT(EntryType.NUMERIC),
		AMPS_SUM(EntryType.NUMERIC_HISTORICAL),
		AMPS_ALLOCATED(EntryType.NUMERIC),
		AMPS_USAGE(EntryType.NUMERIC_HISTORICAL),
		KVA_SUM(EntryType.NUMERIC_HISTORICAL),
		KVA_ALLOCATED(EntryType.NUMERIC),
		KVA_USAGE(EntryType.NUMERIC_HISTORICAL),
		KW_SUM(EntryType.NUMERIC_HISTORICAL),
		KW_ALLOCATED(EntryType.NUMERIC),
		KW_USAGE(EntryType.NUMERIC_HISTORICAL),
		LOAD_MAX(EntryType.NUMERIC_HISTORICAL),
		LOAD_AVG(EntryType.NUMERIC_HISTORICAL),
		LOAD_MIN(EntryType.NUMERIC_HISTORICAL),
		CONTACT_NAME(EntryType.NON_NUMERIC),
		CONTACT_PHONE(EntryType.NON_NUMERIC),
		CONTACT_EMAIL(EntryType.NON_NUMERIC),
		ADDRESS_LINE_1(EntryType.NON_NUMERIC),
		ADDRESS_LINE_2(EntryType.NON_NUMERIC),
		ADDRESS_LINE_3(EntryType.NON_NUMERIC);

		private final EntryType type;
		private final SystemFeature feature;
		TENANT(EntryType type) {
			this.type = type;
			this.feature = SystemFeature.TENANTS;
		}
		@Override
		public EntryType getType() {
			return this.type;
		}
		@Override
		public SystemFeature getFeature() {
			return this.feature;
		}
	}

	/**
	 * Each Category constant calls equals on the incoming value, so a null category falls through
	 * every branch. A null category, or one with no branch here, yields null rather than an empty
	 * array, and callers must check for that. values() builds a new array on each call, in
	 * declaration order, so a caller that changes it affects no one else.
	 */
	public static Entry[] getCategoryEntries(DataSetQuery.Category category) {
		Entry[] values = null;
		if (DataSetQuery.Category.ALARM.equals(category)) {
			values = ALARM.values();
		} else if (DataSetQuery.Category.ASSET.equals(category)) {
			values = ASSET.values();
		} else if (DataSetQuery.Category.CIRCUIT.equals(category)) {
			values = CIRCUIT.values();
		} else if (DataSetQuery.Category.DEVICE.equals(category)) {
			values = DEVICE.values();
		} else if (DataSetQuery.Category.GROUP.equals(category)) {
			values = GROUP.values();
		} else if (DataSetQuery.Category.LOCATION.equals(category)) {
			values = LOCATION.values();
		} else if (DataSetQuery.Category.MAINTENANCE.equals(category)) {
			values = MAINTENANCE.values();
		} else if (DataSetQuery.Category.RACK.equals(category)) {
			values = RACK.values();
		} else if (DataSetQuery.Category.TENANT.equals(category)) {
			values = TENANT.values();
		} else if (DataSetQuery.Category.POINT.equals(category)) {
			values = POINT.values();
		} else if (DataSetQuery.Category.SERVER.equals(category)) {
			values = SERVER.values();
		}
		return values;
	}

	/**
	 * Returns false when the category maps to no array or the name is null. Otherwise it returns
	 * true as soon as any entry matches under equalsName's trimmed, case-insensitive rule. For
	 * example, "load" is true for CIRCUIT and false for RACK.
	 */
	public static boolean categoryHasEntry(String entryName, DataSetQuery.Category category) {
		Entry[] categoryEntries = getCategoryEntries(category);
		if (categoryEntries == null) {
			return false;
		}
		for (Entry ce : categoryEntries) {
			if (ce.equalsName(entryName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the matching constant's upper-case name, or else the input exactly as given,
	 * untrimmed and possibly null. For example, " kwh " with CIRCUIT becomes "KWH", while "foo",
	 * or any name with an unmapped category, comes back unchanged.
	 */
	public static String normalizeEntryName(String entryName, DataSetQuery.Category category) {
		String name = entryName;
		Entry[] categoryEntries = getCategoryEntries(category);
		if (categoryEntries != null) {
			for (Entry ce : categoryEntries) {
				if (ce.equalsName(name)) {
					// Constant names are distinct upper-case strings within one enum, so at most
					// one can match ignoring case. Stopping at the first match loses nothing.
					name = ce.name();
					break;
				}
			}
		}
		return name;
	}
}
