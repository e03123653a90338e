/*
 * Catalogues the system's measurement units as constants of one enum, each carrying a display
 * symbol, a SystemUnitType category and a Niagara lookup key. Constants sit in blocks by category,
 * and each passes its data to one of two private constructors when the enum class initializes. The
 * two-argument constructor builds the Niagara key from the constant's own name, while the
 * three-argument form stores a key given verbatim. Three getters return the stored values; nothing
 * is computed after construction, so every field stays fixed for the life of the program.
 */
package com.fendenex.environet.evo.metadata.svc;

/**
 * Defines all units used in the system.
 * When adding units to this file, keep the names in ALL CAPS to match the style of the others.
 */
public enum SystemUnits {	
	
	/**
	 * MISC collects units that have no category of their own; PERCENT here is a separate constant
	 * from PERCENT_RELATIVE_HUMIDITY below, and the two share no symbol. Declaration order fixes
	 * ordinal() and the order of values(), so inserting a constant anywhere but the end shifts the
	 * ordinals of everything after it.
	 */
	PERCENT("%", SystemUnitType.MISC),
	DECIBEL("db", SystemUnitType.MISC),
	POWER_FACTOR("pf", SystemUnitType.MISC),
	/**
	 * Uses the three-argument constructor because the derived key would be "ph", all lower case,
	 * whereas this constant stores "pH" as given.
	 */
	PH("pH", SystemUnitType.MISC, "pH"),
	/**
	 * Takes the derived key: PERCENT_RELATIVE_HUMIDITY becomes "percent relative humidity" after
	 * underscores turn into spaces and the result is lowercased.
	 */
	PERCENT_RELATIVE_HUMIDITY("%RH",SystemUnitType.MISC),
	GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR("gH20/kgAir",SystemUnitType.MISC),
	VOLTS_PER_DEGREE_KELVIN("V/K",SystemUnitType.MISC),
	DEGREE_DAYS_CELSIUS("°daysC",SystemUnitType.MISC),
	DEGREE_DAYS_FAHRENHEIT("°daysF",SystemUnitType.MISC),
	PERCENT_OBSCURATION_PER_FOOT("%obsc/ft",SystemUnitType.MISC),
	PERCENT_OBSCURATION_PER_METER("%obsc/m",SystemUnitType.MISC),
	PSI_PER_DEGREE_FAHRENHEIT("psi/°F",SystemUnitType.MISC),
	SQUARE_METERS_PER_NEWTON("m²/N",SystemUnitType.MISC),
	WATTS_PER_SQUARE_METER_DEGREE_KELVIN("W/m²K",SystemUnitType.MISC),
	AMPERE_SQUARE_METER("Am²",SystemUnitType.MISC),
	/**
	 * The explicit key keeps a capital V; the two-argument constructor would have produced "db
	 * millivolt" from the name instead.
	 */
	DB_MILLIVOLT("dBmV",SystemUnitType.MISC, "db milliVolt"),
	/**
	 * Same pattern as DB_MILLIVOLT: the stored key is "db microVolt", not the derived "db
	 * microvolt". These two lines and PH are the only constants that call the three-argument
	 * constructor.
	 */
	DB_MICROVOLT("dBuV",SystemUnitType.MISC, "db microVolt"),

	METERS_PER_SECOND_SQUARED("m/s²",SystemUnitType.ACCELERATION),
	
	RADIANS_PER_SECOND_SQUARED("rad/s²",SystemUnitType.ANGULAR_ACCELERATION),
	
	JOULE_SECOND("J-s",SystemUnitType.ANGULAR_MOMENTUM),
	
	RADIANS_PER_SECOND("rad/s",SystemUnitType.ANGULAR_VELOCITY),
	REVOLUTIONS_PER_MINUTE("rpm",SystemUnitType.ANGULAR_VELOCITY),
	
	SQUARE_METER("m²",SystemUnitType.AREA),
	SQUARE_MILLIMETER("mm²",SystemUnitType.AREA),
	SQUARE_CENTIMETER("cm²",SystemUnitType.AREA),
	SQUARE_KILOMETER("km²",SystemUnitType.AREA),
	SQUARE_INCH("in²",SystemUnitType.AREA),
	SQUARE_FOOT("ft²",SystemUnitType.AREA),
	SQUARE_YARD("yd²",SystemUnitType.AREA),
	SQUARE_MILE("mile²",SystemUnitType.AREA),
	ACRE("acre",SystemUnitType.AREA),
	
	FARAD("F",SystemUnitType.CAPACITANCE),
	
	PARTS_PER_UNIT("ppu",SystemUnitType.CONCENTRATION),
	PARTS_PER_MILLION("ppm",SystemUnitType.CONCENTRATION),
	PARTS_PER_BILLION("ppb",SystemUnitType.CONCENTRATION),
	GRAMS_PER_KILOGRAM("g/kg",SystemUnitType.CONCENTRATION),
	
	/**
	 * Currency constants use single-character symbols; the key still comes from the constant name,
	 * so DOLLAR looks up as "dollar" regardless of its symbol.
	 */
	DOLLAR("$",SystemUnitType.CURRENCY),
	EURO("€",SystemUnitType.CURRENCY),
	FRANC("₣",SystemUnitType.CURRENCY),
	LIRA("₤",SystemUnitType.CURRENCY),
	PESETA("₧",SystemUnitType.CURRENCY),
	POUNDS("£",SystemUnitType.CURRENCY),
	RUPEE("₨",SystemUnitType.CURRENCY),
	WON("₩",SystemUnitType.CURRENCY),
	YEN("¥",SystemUnitType.CURRENCY),
	
	KILOGRAMS_PER_CUBIC_METER("kg/m³",SystemUnitType.DENSITY),
	GRAMS_PER_CUBIC_METER("g/m³",SystemUnitType.DENSITY),
	MILLIGRAMS_PER_CUBIC_METER("mg/m³",SystemUnitType.DENSITY),
	MICROGRAMS_PER_CUBIC_METER("ug/m³",SystemUnitType.DENSITY),

	COULOMB("C",SystemUnitType.ELECTRIC_CHARGE),
	AMPERE_HOUR("Ah",SystemUnitType.ELECTRIC_CHARGE),
	MILLIAMPERE_HOUR("mAh",SystemUnitType.ELECTRIC_CHARGE),
	
	SIEMENS("S",SystemUnitType.ELECTRIC_CONDUCTANCE),
	
	AMPERE("A",SystemUnitType.ELECTRIC_CURRENT),
	MILLIAMPERE("mA",SystemUnitType.ELECTRIC_CURRENT),
	
	AMPERES_PER_SQUARE_METER("A/m²",SystemUnitType.ELECTRIC_CURRENT_DENSITY),
	
	VOLTS_PER_METER("V/m",SystemUnitType.ELECTRIC_FIELD_STRENGTH),
	
	VOLT("V",SystemUnitType.ELECTRIC_POTENTIAL),
	MILLIVOLT("mV",SystemUnitType.ELECTRIC_POTENTIAL),
	KILOVOLT("kV",SystemUnitType.ELECTRIC_POTENTIAL),
	MEGAVOLT("MV",SystemUnitType.ELECTRIC_POTENTIAL),
	
	OHM("Ω",SystemUnitType.ELECTRIC_RESISTANCE),
	KILOHM("kΩ",SystemUnitType.ELECTRIC_RESISTANCE),
	MEGOHM("MΩ",SystemUnitType.ELECTRIC_RESISTANCE),
	MILLIOHM("mΩ", SystemUnitType.ELECTRIC_RESISTANCE),

	SIEMENS_PER_METER("S/m",SystemUnitType.ELECTRICAL_CONDUCTIVITY),
	
	OHM_METER("Ω-m",SystemUnitType.ELECTRICAL_RESISTIVITY),
	
	JOULE("J",SystemUnitType.ENERGY),
	KILOJOULE("kJ",SystemUnitType.ENERGY),
	GIGAJOULE("GJ", SystemUnitType.ENERGY),
  /**
   * Starts the ENERGY block; symbols for hour-based units join the quantity and "hr" with a
   * hyphen, as in "W-hr" and "kW-hr".
   */
  WATT_HOUR("W-hr",SystemUnitType.ENERGY),
	KILOWATT_HOUR("kW-hr",SystemUnitType.ENERGY),
	MEGAWATT_HOUR("MW-hr",SystemUnitType.ENERGY),
	BTU("BTU",SystemUnitType.ENERGY),
	KILOBTU("kBTU",SystemUnitType.ENERGY),
	MEGABTU("MBTU",SystemUnitType.ENERGY),
	HORSEPOWER_HOUR("hp-hr",SystemUnitType.ENERGY),
	CALORIE("cal",SystemUnitType.ENERGY),
	THERM("therm",SystemUnitType.ENERGY), 
	DECATHERMS("Dth",SystemUnitType.ENERGY),
	TONS_REFRIGERATION_HOUR("tR-hr",SystemUnitType.ENERGY),
	MEGAJOULE("MJ",SystemUnitType.ENERGY),
	NEWTON_METER("N-m",SystemUnitType.ENERGY),
	
  VOLT_AMPERE_HOUR("VA-hr",SystemUnitType.APPARENT_ENERGY),
	KILOVOLT_AMPERE_HOUR("kVA-hr",SystemUnitType.APPARENT_ENERGY),
	MEGAVOLT_AMPERE_HOUR("MVA-hr",SystemUnitType.APPARENT_ENERGY),

	VOLT_AMPERE_REACTIVE_HOUR("var-hr",SystemUnitType.REACTIVE_ENERGY),
	KILOVOLT_AMPERE_REACTIVE_HOUR("kvar-hr",SystemUnitType.REACTIVE_ENERGY),
	MEGAVOLT_AMPERE_REACTIVE_HOUR("Mvar-hr",SystemUnitType.REACTIVE_ENERGY),
	
	JOULES_PER_SQUARE_METER("J/m²",SystemUnitType.ENERGY_CONSUMPTION),
	WATT_HOURS_PER_SQUARE_METER("W-hr/m²",SystemUnitType.ENERGY_CONSUMPTION),
	WATT_HOURS_PER_SQUARE_FOOT("W-hr/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	KILOWATT_HOURS_PER_SQUARE_METER("kW-hr/m²",SystemUnitType.ENERGY_CONSUMPTION),
	KILOWATT_HOURS_PER_SQUARE_FOOT("kW-hr/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	MEGAWATT_HOURS_PER_SQUARE_METER("MW-hr/m²",SystemUnitType.ENERGY_CONSUMPTION),
	MEGAWATT_HOURS_PER_SQUARE_FOOT("MW-hr/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	MEGAJOULES_PER_SQUARE_METER("MJ/m²",SystemUnitType.ENERGY_CONSUMPTION),
	MEGAJOULES_PER_SQUARE_FOOT("MJ/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	/**
	 * Shares the symbol "N/m" with NEWTONS_PER_METER_ST in the SURFACE_TENSION block, but the two
	 * differ in group, so symbol and group together tell them apart.
	 */
	NEWTONS_PER_METER("N/m",SystemUnitType.ENERGY_CONSUMPTION),
	BTUS_PER_SQUARE_FOOT("BTU/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	KILOBTUS_PER_SQUARE_FOOT("kBTU/ft²",SystemUnitType.ENERGY_CONSUMPTION),
	
	/**
	 * Shares "J/kg" with JOULES_PER_KILOGRAM_SE and JOULES_PER_KILOGRAM_DRY_AIR further down; this
	 * one belongs to ENTHALPY while those two are SPECIFIC_ENERGY.
	 */
	JOULES_PER_KILOGRAM("J/kg",SystemUnitType.ENTHALPY),
	JOULES_PER_GRAM("J/g",SystemUnitType.ENTHALPY),
	/**
	 * Its symbol "BTU/lb" differs only in letter case from the "btu/lb" used by BTUS_PER_POUND, so
	 * any comparison of symbols must be case-sensitive to keep them apart.
	 */
	BTU_PER_POUND("BTU/lb",SystemUnitType.ENTHALPY),
	CALORIE_PER_GRAM("cal/g",SystemUnitType.ENTHALPY),
	/**
	 * Singular KILOJOULE in the name gives the key "kilojoule per kilogram", which is distinct
	 * from the "kilojoules per kilogram" that KILOJOULES_PER_KILOGRAM derives, even though both
	 * symbols read "kJ/kg".
	 */
	KILOJOULE_PER_KILOGRAM("kJ/kg",SystemUnitType.ENTHALPY),
	
	/**
	 * The Δ prefix marks a difference between two readings rather than an absolute value; these
	 * sit in their own ENTHALPY_DIFFERENTIAL group next to the absolute ENTHALPY units.
	 */
	DELTA_KILOJOULES_PER_KILOGRAM("ΔkJ/kg",SystemUnitType.ENTHALPY_DIFFERENTIAL),
	DELTA_BTUS_PER_POUND("ΔBTU/lb",SystemUnitType.ENTHALPY_DIFFERENTIAL),
	
	JOULES_PER_DEGREE_KELVIN("J/°K",SystemUnitType.ENTROPY),
	KILOJOULES_PER_DEGREE_KELVIN("kJ/°K",SystemUnitType.ENTROPY),
	MEGAJOULES_PER_DEGREE_KELVIN("MJ/°K",SystemUnitType.ENTROPY),
	
	NEWTON("N",SystemUnitType.FORCE),
	/**
	 * Same symbol "lb" as POUND in the MASS block; only the group, FORCE here, separates the two
	 * by data.
	 */
	POUND_FORCE("lb",SystemUnitType.FORCE),
	
	HERTZ("Hz",SystemUnitType.FREQUENCY),
	KILOHERTZ("kHz",SystemUnitType.FREQUENCY),
	CYCLES_PER_HOUR("cph",SystemUnitType.FREQUENCY),
	CYCLES_PER_MINUTE("cpm",SystemUnitType.FREQUENCY),
	MEGAHERTZ("MHz",SystemUnitType.FREQUENCY),	
	PER_MINUTE("/min",SystemUnitType.FREQUENCY),
	PER_SECOND("/s",SystemUnitType.FREQUENCY),
	PER_HOUR("/hr",SystemUnitType.FREQUENCY),
	PERCENT_PER_SECOND("%/s",SystemUnitType.FREQUENCY),
	
	KILOGRAMS_PER_SQUARE_METER("kg/m²",SystemUnitType.GRAMMAGE),
	GRAMS_PER_SQUARE_METER("g/m²",SystemUnitType.GRAMMAGE),
	
	DEGREES_KELVIN_PER_SECOND("K/s",SystemUnitType.HEATING_RATE),
	DEGREES_CELSIUS_PER_HOUR("°C/hr",SystemUnitType.HEATING_RATE), 
	DEGREES_CELSIUS_PER_MINUTE("°C/min",SystemUnitType.HEATING_RATE),
	DEGREES_FAHRENHEIT_PER_HOUR("°F/hr",SystemUnitType.HEATING_RATE),
	DEGREES_FAHRENHEIT_PER_MINUTE("°F/min",SystemUnitType.HEATING_RATE),
	DEGREES_KELVIN_PER_HOUR("K/hr",SystemUnitType.HEATING_RATE),
	DEGREES_KELVIN_PER_MINUTE("K/min",SystemUnitType.HEATING_RATE),
	
	LUX("lx",SystemUnitType.ILLUMINANCE),
	KILOLUX("klx",SystemUnitType.ILLUMINANCE),
	CANDELAS_PER_SQUARE_METER("cd/m²",SystemUnitType.ILLUMINANCE),	
	FOOTCANDLES("fc",SystemUnitType.ILLUMINANCE),
	
	HENRY("H",SystemUnitType.INDUCTANCE),
	
	/**
	 * Lower-case b marks bits and upper-case B bytes throughout this block and the speed block
	 * below, so symbols are case-sensitive here too.
	 */
	BIT("b",SystemUnitType.INFORMATION),
	BYTE("B",SystemUnitType.INFORMATION),
	KILOBIT("Kb",SystemUnitType.INFORMATION),	
	KILOBYTE("KB",SystemUnitType.INFORMATION),	
	MEGABIT("Mb",SystemUnitType.INFORMATION),	
	MEGABYTE("MB",SystemUnitType.INFORMATION),	
	GIGABIT("Gb",SystemUnitType.INFORMATION),	
	GIGABYTE("GB",SystemUnitType.INFORMATION),	
	TERABIT("Tb",SystemUnitType.INFORMATION),	
	TERABYTE("TB",SystemUnitType.INFORMATION),	
	
	BITS_PER_SECOND("b/s",SystemUnitType.INFORMATION_SPEED),
	BYTES_PER_SECOND("B/s",SystemUnitType.INFORMATION_SPEED),
	KILOBITS_PER_SECOND("Kb/s",SystemUnitType.INFORMATION_SPEED),	
	KILOBYTES_PER_SECOND("KB/s",SystemUnitType.INFORMATION_SPEED),	
	MEGABITS_PER_SECOND("Mb/s",SystemUnitType.INFORMATION_SPEED),	
	MEGABYTES_PER_SECOND("MB/s",SystemUnitType.INFORMATION_SPEED),	
	GIGABITS_PER_SECOND("Gb/s",SystemUnitType.INFORMATION_SPEED),	
	GIGABYTES_PER_SECOND("GB/s",SystemUnitType.INFORMATION_SPEED),	
	TERABITS_PER_SECOND("Tb/s",SystemUnitType.INFORMATION_SPEED),	
	TERABYTES_PER_SECOND("TB/s",SystemUnitType.INFORMATION_SPEED),	
	
	WATTS_PER_SQUARE_METER("W/m²",SystemUnitType.IRRADIANCE),
	KILOWATTS_PER_SQUARE_METER("kW/m²",SystemUnitType.IRRADIANCE),
	MEGAWATTS_PER_SQUARE_METER("MW/m²",SystemUnitType.IRRADIANCE),
	WATTS_PER_SQUARE_FOOT("W/ft²",SystemUnitType.IRRADIANCE),
	KILOWATTS_PER_SQUARE_FOOT("kW/ft²",SystemUnitType.IRRADIANCE),
	MEGAWATTS_PER_SQUARE_FOOT("MW/ft²",SystemUnitType.IRRADIANCE),
	BTUS_PER_HOUR_PER_SQUARE_FOOT("BTU/hr/ft²",SystemUnitType.IRRADIANCE),
	KILOBTUS_PER_HOUR_PER_SQUARE_FOOT("kBTU/hr/ft²",SystemUnitType.IRRADIANCE),

	METER("m",SystemUnitType.LENGTH),
	MICROMETER("um",SystemUnitType.LENGTH),
	MILLIMETER("mm",SystemUnitType.LENGTH),
	CENTIMETER("cm",SystemUnitType.LENGTH),
	KILOMETER("km",SystemUnitType.LENGTH),
	INCH("in",SystemUnitType.LENGTH),
	FOOT("ft",SystemUnitType.LENGTH),
	YARD("yd",SystemUnitType.LENGTH),
	MILE("mile", SystemUnitType.LENGTH),
	
	CANDELA("cd",SystemUnitType.LUMINESCENCE),
	FOOTCANDLE("ftcd",SystemUnitType.LUMINESCENCE),
	
	LUMEN("lm",SystemUnitType.LUMINOUS_FLUX),
	
	AMPERES_PER_METER("A/m",SystemUnitType.MAGNETIC_FIELD_STRENGTH),
	
	WEBER("Wb",SystemUnitType.MAGNETIC_FLUX),
	
	TESLA("T",SystemUnitType.MAGNETIC_FLUX_DENSITY),
	
	KILOGRAM("kg",SystemUnitType.MASS),
	MILLIGRAM("mg",SystemUnitType.MASS),
	GRAM("g",SystemUnitType.MASS),
	OUNCE("oz",SystemUnitType.MASS),
	POUND("lb",SystemUnitType.MASS),
	/**
	 * METRIC_TON shows as "ton" and SHORT_TON as "t"; METRIC_TONS_PER_HOUR below reuses the "ton"
	 * spelling for its rate.
	 */
	METRIC_TON("ton",SystemUnitType.MASS),
	SHORT_TON("t",SystemUnitType.MASS),
	
	KILOGRAMS_PER_SECOND("kg/s",SystemUnitType.MASS_FLOW),
	KILOGRAMS_PER_MINUTE("kg/min",SystemUnitType.MASS_FLOW),
	KILOGRAMS_PER_HOUR("kg/hr",SystemUnitType.MASS_FLOW),
	POUNDS_PER_MINUTE("lb/min",SystemUnitType.MASS_FLOW),
	POUNDS_PER_HOUR("lb/hr",SystemUnitType.MASS_FLOW),
	POUNDS_PER_SECOND("lb/s",SystemUnitType.MASS_FLOW),
	GRAMS_PER_SECOND("g/s",SystemUnitType.MASS_FLOW),	
	GRAMS_PER_MINUTE("g/min",SystemUnitType.MASS_FLOW),
	METRIC_TONS_PER_HOUR("ton/hr",SystemUnitType.MASS_FLOW),
	
	NEWTON_SECOND("N-s",SystemUnitType.MOMENTUM),
	
	RADIAN("rad",SystemUnitType.PLANE_ANGLE),
	DEGREES_ANGULAR("deg",SystemUnitType.PLANE_ANGLE),
	/**
	 * Separate from DEGREES_ANGULAR although both are plane angles; the symbol and the derived key
	 * "degrees phase" keep it distinct.
	 */
	DEGREES_PHASE("degPh",SystemUnitType.PLANE_ANGLE),
	
	WATT("W",SystemUnitType.POWER),
	MILLIWATT("mW",SystemUnitType.POWER),
	KILOWATT("kW",SystemUnitType.POWER),
	MEGAWATT("MW",SystemUnitType.POWER),
	GIGAWATT("GW",SystemUnitType.POWER),
	BTUS_PER_HOUR("BTU/hr",SystemUnitType.POWER),
	HORSEPOWER("hp",SystemUnitType.POWER),
	FOOT_POUNDS_PER_SECOND("ft-lbs/sec",SystemUnitType.POWER),
	TONS_REFRIGERATION("tR",SystemUnitType.POWER),
	KILOBTUS_PER_HOUR("kBTU/hr",SystemUnitType.POWER),

	VOLT_AMPERE("VA",SystemUnitType.APPARENT_POWER),
	KILOVOLT_AMPERE("kVA",SystemUnitType.APPARENT_POWER),
	MEGAVOLT_AMPERE("MVA",SystemUnitType.APPARENT_POWER),

	VOLT_AMPERE_REACTIVE("var",SystemUnitType.REACTIVE_POWER),
	KILOVOLT_AMPERE_REACTIVE("kvar",SystemUnitType.REACTIVE_POWER),
	MEGAVOLT_AMPERE_REACTIVE("Mvar",SystemUnitType.REACTIVE_POWER),
	
	PASCAL("Pa",SystemUnitType.PRESSURE),
	KILOPASCAL("kPa",SystemUnitType.PRESSURE),
	BAR("bar",SystemUnitType.PRESSURE),
	ATMOSPHERE("atm",SystemUnitType.PRESSURE),
	POUNDS_PER_SQUARE_INCH("psi",SystemUnitType.PRESSURE),
	/**
	 * Gauge pressure appears only here: the PRESSURE_DIFFERENTIAL block below mirrors every other
	 * unit of this block with a Δ symbol but has no psig counterpart.
	 */
	POUNDS_PER_SQUARE_INCH_GAUGE("psig",SystemUnitType.PRESSURE),
	CENTIMETERS_OF_WATER("cm/wc",SystemUnitType.PRESSURE),
	INCHES_OF_WATER("in/wc",SystemUnitType.PRESSURE),
	MILLIMETERS_OF_MERCURY("mm Hg",SystemUnitType.PRESSURE), //millimeters of mercury
	CENTIMETERS_OF_MERCURY("cm Hg",SystemUnitType.PRESSURE),
	INCHES_OF_MERCURY("in Hg",SystemUnitType.PRESSURE),
	HECTOPASCAL("hPa",SystemUnitType.PRESSURE),
	MILLIBAR("mbar",SystemUnitType.PRESSURE),
	TORR("torr",SystemUnitType.PRESSURE),
	
	/**
	 * Each differential constant repeats its absolute unit's symbol with a leading Δ, so "Pa"
	 * becomes "ΔPa"; the derived key appends "differential", giving "pascal differential".
	 */
	PASCAL_DIFFERENTIAL("ΔPa",SystemUnitType.PRESSURE_DIFFERENTIAL),
	KILOPASCAL_DIFFERENTIAL("ΔkPa",SystemUnitType.PRESSURE_DIFFERENTIAL),
	BAR_DIFFERENTIAL("Δbar",SystemUnitType.PRESSURE_DIFFERENTIAL),
	ATMOSPHERE_DIFFERENTIAL("Δatm",SystemUnitType.PRESSURE_DIFFERENTIAL),
	POUNDS_PER_SQUARE_INCH_DIFFERENTIAL("Δpsi",SystemUnitType.PRESSURE_DIFFERENTIAL),
	CENTIMETERS_OF_WATER_DIFFERENTIAL("Δcm/wc",SystemUnitType.PRESSURE_DIFFERENTIAL),
	INCHES_OF_WATER_DIFFERENTIAL("Δin/wc",SystemUnitType.PRESSURE_DIFFERENTIAL),
	MILLIMETERS_OF_MERCURY_DIFFERENTIAL("Δmm Hg",SystemUnitType.PRESSURE_DIFFERENTIAL), //millimeters of mercury
	CENTIMETERS_OF_MERCURY_DIFFERENTIAL("Δcm Hg",SystemUnitType.PRESSURE_DIFFERENTIAL),
	INCHES_OF_MERCURY_DIFFERENTIAL("Δin Hg",SystemUnitType.PRESSURE_DIFFERENTIAL),
	HECTOPASCAL_DIFFERENTIAL("ΔhPa",SystemUnitType.PRESSURE_DIFFERENTIAL),
	MILLIBAR_DIFFERENTIAL("Δmbar",SystemUnitType.PRESSURE_DIFFERENTIAL),
	TORR_DIFFERENTIAL("Δtorr",SystemUnitType.PRESSURE_DIFFERENTIAL),

	STERADIAN("sr",SystemUnitType.SOLID_ANGLE),
	
	/**
	 * Symbol and group together are not unique here: the _SE and _DRY_AIR variants both read
	 * "J/kg" in SPECIFIC_ENERGY, as do the btu/lb and kJ/kg pairs below, so only the constant name
	 * or Niagara key tells each pair apart.
	 */
	JOULES_PER_KILOGRAM_SE("J/kg",SystemUnitType.SPECIFIC_ENERGY),
	JOULES_PER_KILOGRAM_DRY_AIR("J/kg",SystemUnitType.SPECIFIC_ENERGY),
	BTUS_PER_POUND("btu/lb",SystemUnitType.SPECIFIC_ENERGY),
	BTUS_PER_POUND_DRY_AIR("btu/lb",SystemUnitType.SPECIFIC_ENERGY),
	KILOJOULES_PER_KILOGRAM("kJ/kg",SystemUnitType.SPECIFIC_ENERGY),
	KILOJOULES_PER_KILOGRAM_DRY_AIR("kJ/kg",SystemUnitType.SPECIFIC_ENERGY),	
	MEGAJOULES_PER_KILOGRAM_DRY_AIR("MJ/kg",SystemUnitType.SPECIFIC_ENERGY),	
	
	JOULES_PER_KILOGRAM_DEGREE_KELVIN("J/kg°K",SystemUnitType.SPECIFIC_ENTROPY),
		
	/**
	 * The _ST suffix keeps the name distinct from NEWTONS_PER_METER; its derived key is "newtons
	 * per meter st".
	 */
	NEWTONS_PER_METER_ST("N/m",SystemUnitType.SURFACE_TENSION),
	
	FAHRENHEIT("°F",SystemUnitType.TEMPERATURE),
	CELSIUS("°C",SystemUnitType.TEMPERATURE),
	KELVIN("K",SystemUnitType.TEMPERATURE),

	/**
	 * The differential symbols carry a Δ; for Kelvin the symbol adds a degree sign, "Δ°K", which
	 * the absolute KELVIN symbol "K" does not have.
	 */
	FAHRENHEIT_DEGREES("Δ°F",SystemUnitType.TEMPERATURE_DIFFERENTIAL),
	CELSIUS_DEGREES("Δ°C",SystemUnitType.TEMPERATURE_DIFFERENTIAL),
	KELVIN_DEGREES("Δ°K",SystemUnitType.TEMPERATURE_DIFFERENTIAL),

	WATTS_PER_METER_DEGREE_KELVIN("W/m°K",SystemUnitType.THERMAL_CONDUCTIVITY),
	
	NANOSECOND("ns",SystemUnitType.TIME),
	MICROSECOND("us",SystemUnitType.TIME),
	MILLISECOND("ms",SystemUnitType.TIME),
	HUNDREDTHS_SECOND("cs",SystemUnitType.TIME),
	TENTHS_SECOND("ds",SystemUnitType.TIME),
	SECOND("s",SystemUnitType.TIME),
	MINUTE("min",SystemUnitType.TIME),
	HOUR("hr",SystemUnitType.TIME),
	DAY("day",SystemUnitType.TIME),
	WEEK("wk",SystemUnitType.TIME),
	/**
	 * Derived key is "julian month"; the symbol "mo" does not say which month length is meant.
	 */
	JULIAN_MONTH("mo",SystemUnitType.TIME),
	YEAR("yr",SystemUnitType.TIME),
	
	NEPHELOMETRIC_TURBIDITY_UNITS("ntu",SystemUnitType.TURBIDITY),
	FORMAZIN_NEPHELOMETRIC_UNIT("fnu", SystemUnitType.TURBIDITY),
	
	METERS_PER_SECOND("m/s",SystemUnitType.VELOCITY),
	KILOMETERS_PER_SECOND("km/s",SystemUnitType.VELOCITY),
	KILOMETERS_PER_HOUR("km/hr",SystemUnitType.VELOCITY),
	MILES_PER_HOUR("mph",SystemUnitType.VELOCITY),
	FEET_PER_SECOND("ft/s",SystemUnitType.VELOCITY),
	FEET_PER_MINUTE("ft/min",SystemUnitType.VELOCITY),
	MILLIMETERS_PER_SECOND("mm/s",SystemUnitType.VELOCITY),
	MILLIMETERS_PER_MINUTE("mm/min",SystemUnitType.VELOCITY),
	METERS_PER_MINUTE("m/min",SystemUnitType.VELOCITY),
	METERS_PER_HOUR("m/hr",SystemUnitType.VELOCITY),
	
	CUBIC_METER("m³",SystemUnitType.VOLUME),
	CUBIC_MILLIMETER("mm³",SystemUnitType.VOLUME),
	CUBIC_CENTIMETER("cm³",SystemUnitType.VOLUME),
	MILLILITER("mL",SystemUnitType.VOLUME),
	LITER("L",SystemUnitType.VOLUME),
	KILOLITER("kL",SystemUnitType.VOLUME),
	CUBIC_INCH("in³",SystemUnitType.VOLUME),
	CUBIC_FOOT("ft³",SystemUnitType.VOLUME),
	CUBIC_YARD("yd³",SystemUnitType.VOLUME),
	GALLON("gal",SystemUnitType.VOLUME),
	QUART("qt",SystemUnitType.VOLUME),
	PINT("pt",SystemUnitType.VOLUME),
	FLUID_OUNCE("fl oz",SystemUnitType.VOLUME),
	IMPERIAL_GALLON("galUK",SystemUnitType.VOLUME),
	
	CUBIC_METERS_PER_SECOND("m³/s",SystemUnitType.VOLUMETRIC_FLOW),
	MILLILITERS_PER_SECOND("mL/s",SystemUnitType.VOLUMETRIC_FLOW),
	MILLILITERS_PER_MINUTE("mL/min",SystemUnitType.VOLUMETRIC_FLOW),
	LITERS_PER_SECOND("L/s",SystemUnitType.VOLUMETRIC_FLOW),
	CUBIC_FEET_PER_SECOND("cfs",SystemUnitType.VOLUMETRIC_FLOW),
	CUBIC_FEET_PER_MINUTE("cfm",SystemUnitType.VOLUMETRIC_FLOW),
	CUBIC_FEET_PER_HOUR("cfh",SystemUnitType.VOLUMETRIC_FLOW),
	IMPERIAL_GALLONS_PER_MINUTE("galUK/min",SystemUnitType.VOLUMETRIC_FLOW), //imperial is US gal / 1.2
	LITERS_PER_MINUTE("L/min",SystemUnitType.VOLUMETRIC_FLOW),
	GALLONS_PER_MINUTE("gal/min",SystemUnitType.VOLUMETRIC_FLOW),
	CUBIC_METERS_PER_HOUR("m³/hr",SystemUnitType.VOLUMETRIC_FLOW),
	LITERS_PER_HOUR("L/hr",SystemUnitType.VOLUMETRIC_FLOW),
	/**
	 * The semicolon closes the constant list; Java requires the constants before any fields or
	 * constructors in an enum body.
	 */
	CUBIC_METERS_PER_MINUTE("m³/min",SystemUnitType.VOLUMETRIC_FLOW);

	
	/**
	 * Display text for the unit. It is not a unique key, since several constants repeat a symbol
	 * such as "lb", "J/kg" or "N/m".
	 */
	private final String symbol;
	
	/**
	 * The category the unit belongs to; every constant sets it, and no constant passes null.
	 */
	private final SystemUnitType group;
	
	/**
	 * Every explicit key contains an upper-case letter while derived keys are all lower case, so
	 * an explicit key never equals a derived one; renaming a constant changes its derived key.
	 */
	private final String niagaraKey; //Niagara lookup key; defaults to the lower-case constant name with spaces.
	
	/**
	 * Derives the Niagara key from name(): for KILOWATT_HOUR, replaceAll swaps each underscore for
	 * a space giving "KILOWATT HOUR", and toLowerCase yields "kilowatt hour". The "_" pattern has
	 * no regex meaning, so it matches literally.
	 */
	private SystemUnits(String symbol, SystemUnitType group) {
		this.symbol = symbol;
		this.group = group;
		this.niagaraKey = this.name().replaceAll("_", " ").toLowerCase();
	}
	
	/**
	 * Stores the key exactly as passed, with no lowercasing or underscore replacement, so the
	 * caller controls its spelling and case.
	 */
	private SystemUnits(String symbol, SystemUnitType group, String niagaraKey) {
		this.symbol = symbol;
		this.group = group;
		this.niagaraKey = niagaraKey;
	}
	
	/**
	 * Returns the display symbol set at construction; the field is final, so repeated calls give
	 * the same string.
	 */
	public String getSymbol() {
		return symbol;
	}

	/**
	 * Returns the category set at construction; callers can group or filter units by comparing
	 * this value.
	 */
	public SystemUnitType getGroup() {
		return group;
	}
	
	/**
	 * Returns the derived or explicit key; only PH, DB_MILLIVOLT and DB_MICROVOLT return keys that
	 * differ from their lowercased names.
	 */
	public String getNiagaraKey() {
	    return niagaraKey;
	}
}
