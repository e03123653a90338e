/*
 * Converts Niagara values to and from JSON text with Gson: components and structs become objects
 * with one member per property, while times, numbers, strings, ords and enums become primitives.
 * All adapters live on one static GsonBuilder that the static block fills in. Each public
 * serialize or deserialize call builds a fresh Gson from it, so adapters registered later apply
 * only to later calls. Nested values pass back through the Gson context, which routes each to its
 * own adapter. Reading creates the target with its no-argument constructor, fills properties by
 * name, then re-applies static Property fields that have matching declared setters.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.enums.BAlarmSummaryValue;
import com.fendenex.environet.enums.BEnvironetStatusBits;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.maintenanceScheduler.BEventType;
import com.fendenex.environet.maintenanceScheduler.BInstructions;
import com.fendenex.environet.maintenanceScheduler.BSchedule;
import com.fendenex.environet.maintenanceScheduler.BTask;
import com.fendenex.environet.maintenanceScheduler.BTaskValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.baja.batchJob.BValueList;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BPointExtension;
import javax.baja.gx.BColor;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.schedule.BCalendarSchedule;
import javax.baja.schedule.BDayOfMonthSchedule;
import javax.baja.schedule.BMonthSchedule;
import javax.baja.schedule.BTimeSchedule;
import javax.baja.schedule.BWeekOfMonthSchedule;
import javax.baja.schedule.BWeekdaySchedule;
import javax.baja.schedule.BYearSchedule;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusEnum;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BFrozenEnum;
import javax.baja.sys.BInteger;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BStruct;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.units.BDimension;
import javax.baja.units.BUnit;
import javax.baja.util.BEnumSet;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

/**
 * The Class GsonStringRepresentation.
 */

public class GsonStringRepresentation {

    // Declare the builder
    private static final GsonBuilder gsonBuilder;

    static {
        // Initialize builder with exclusion
        gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation();
        // Item types tree adapters
        gsonBuilder.registerTypeAdapter(BStatExt.class, new BStatExtAdapter());
        // Each registerTypeAdapter entry matches only a request for exactly that class, so a
        // subclass of a class listed here does not reach its adapter. Only the BFrozenEnum entry
        // below uses a hierarchy registration, which also covers subclasses.
        gsonBuilder.registerTypeAdapter(BHistoryExt.class, new BPointExtensionAdapter<BHistoryExt>());
        // Folders, alarm summaries and the calendar schedule types below all use the generic
        // component adapter, which writes every property and reads them back by name.
        gsonBuilder.registerTypeAdapter(BFolder.class, new BComponentAdapter<BFolder>());
        gsonBuilder.registerTypeAdapter(BAlarmSum.class, new BComponentAdapter<BAlarmSum>());
        // Absolute and relative times travel as plain millisecond counts rather than formatted
        // text.
        gsonBuilder.registerTypeAdapter(BAbsTime.class, new BAbsTimeAdapter());
        gsonBuilder.registerTypeAdapter(BRelTime.class, new BRelTimeAdapter());
        gsonBuilder.registerTypeAdapter(BOrd.class, new BOrdAdapter());
        // Value lists become JSON arrays of strings and come back as lists of BString values.
        gsonBuilder.registerTypeAdapter(BValueList.class, new BValueListAdapter());
        gsonBuilder.registerTypeAdapter(BString.class, new BStringAdapter());
        gsonBuilder.registerTypeAdapter(BFormat.class, new BFormatAdapter());
        gsonBuilder.registerTypeAdapter(BInteger.class, new BIntegerAdapter());
        gsonBuilder.registerTypeAdapter(BDouble.class, new BDoubleAdapter());
        gsonBuilder.registerTypeAdapter(BBoolean.class, new BBooleanAdapter());
        gsonBuilder.registerTypeAdapter(BFacets.class, new BFacetsAdapter());
        gsonBuilder.registerTypeAdapter(BUnit.class, new BUnitAdapter());
        gsonBuilder.registerTypeAdapter(BDimension.class, new BDimensionAdapter());
        // This entry serves only requests for the BStatusValue base class. The concrete status
        // classes registered around it go to the struct adapter instead, so their properties are
        // written and read one by one.
        gsonBuilder.registerTypeAdapter(BStatusValue.class, new BStatusValueAdapter());
        gsonBuilder.registerTypeAdapter(BStatusBoolean.class, new BStructAdapter<BStatusBoolean>());
        gsonBuilder.registerTypeAdapter(BStatusEnum.class, new BStructAdapter<BStatusEnum>());
        // The hierarchy registration reaches every BFrozenEnum subclass, and Gson passes the
        // requested subclass as typeOfT. The adapter needs that type to find the int constructor
        // of the right class.
        gsonBuilder.registerTypeHierarchyAdapter(BFrozenEnum.class, new BFrozenEnumAdapter<BFrozenEnum>());
        // BStatus objects use a special BStatusAdapter; BStatusNumeric and BStatusString use the BStructAdapter.
        gsonBuilder.registerTypeAdapter(BStatus.class, new BStatusAdapter());
        gsonBuilder.registerTypeAdapter(BStatusNumeric.class, new BStructAdapter<BStatusNumeric>());
        gsonBuilder.registerTypeAdapter(BStatusString.class, new BStructAdapter<BStatusString>());

        // Maintenance scheduler station adapters
        gsonBuilder.registerTypeAdapter(BInstructions.class, new BStructAdapter<BInstructions>());
        // Maintenance scheduler structs are handled property by property through the struct
        // adapter, and the event type enum on the next line is written as its ordinal.
        gsonBuilder.registerTypeAdapter(BTaskValue.class, new BStructAdapter<BTaskValue>());
        gsonBuilder.registerTypeAdapter(BEventType.class, new BFrozenEnumAdapter<BEventType>());

        // EnumSet, does not handle bitflags
        gsonBuilder.registerTypeAdapter(BEnumSet.class, new BEnumSetAdapter());

        // Schedule object adapters
        gsonBuilder.registerTypeAdapter(BCalendarSchedule.class, new BComponentAdapter<BCalendarSchedule>());
        gsonBuilder.registerTypeAdapter(BDayOfMonthSchedule.class, new BComponentAdapter<BDayOfMonthSchedule>());
        gsonBuilder.registerTypeAdapter(BMonthSchedule.class, new BComponentAdapter<BMonthSchedule>());
        gsonBuilder.registerTypeAdapter(BTimeSchedule.class, new BComponentAdapter<BTimeSchedule>());
        gsonBuilder.registerTypeAdapter(BWeekOfMonthSchedule.class, new BComponentAdapter<BWeekOfMonthSchedule>());
        gsonBuilder.registerTypeAdapter(BWeekdaySchedule.class, new BComponentAdapter<BWeekdaySchedule>());
        gsonBuilder.registerTypeAdapter(BYearSchedule.class, new BComponentAdapter<BYearSchedule>());

        // Other
        gsonBuilder.registerTypeAdapter(BTask.class, new BTaskAdapter<BTask>());
        // Tasks and maintenance schedules have their own adapter classes, but both delegate to the
        // same component helpers as the generic component adapter.
        gsonBuilder.registerTypeAdapter(BSchedule.class, new BScheduleAdapter<BSchedule>());
    }

    /**
     * Register type adapter.
     * 
     * @param type
     *            the type
     * @param adapter
     *            the adapter
     */
    public static void registerTypeAdapter(Type type, Object adapter) {
        // Adds to the shared builder. Every serialize and deserialize call builds a new Gson, so
        // the adapter applies to all calls made after this one, and for a type that is already
        // registered the newer adapter takes its place.
        gsonBuilder.registerTypeAdapter(type, adapter);
    }

    /**
     * Register type hierarchy adapter.
     * 
     * @param type
     *            the type
     * @param adapter
     *            the adapter
     */
    public static void registerTypeHierarchyAdapter(Class<?> type, Object adapter) {
        // Unlike registerTypeAdapter, the adapter given here is also used for every subclass of
        // type, so one adapter can cover a whole family such as the frozen enums.
        gsonBuilder.registerTypeHierarchyAdapter(type, adapter);
    }

    /**
     * Serialize.
     * 
     * @param <T>
     *            the generic type
     * @param object
     *            the object
     * @return the string
     */
    public static <T extends BComponent> String serialize(T object) {
        // A new Gson is built from the shared builder on each call. toJson(Object) picks the
        // adapter from the runtime class of object, so the result depends on whether that exact
        // class, or a hierarchy entry above it, is registered.
        Gson gson = gsonBuilder.create();
        return gson.toJson(object);
    }

    /**
     * Deserialize B component.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param clazz
     *            the clazz
     * @return the t
     */
    public static <T extends BComponent> T deserializeBComponent(String json, Class<T> clazz) {
        Gson gson = gsonBuilder.create();
        // clazz.cast checks the result at run time. Gson returns null for empty text or the
        // literal null, and the cast lets that null through.
        Object object = gson.fromJson(json, clazz);
        return clazz.cast(object);
    }

    /**
     * Serialize.
     * 
     * @param <T>
     *            the generic type
     * @param object
     *            the object
     * @return the string
     */
    public static <T extends BStruct> String serialize(T object) {
        // Works the same way as the component overload; the compiler chooses between the two by
        // the static type of the argument.
        Gson gson = gsonBuilder.create();
        return gson.toJson(object);
    }

    /**
     * Deserialize B struct.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param clazz
     *            the clazz
     * @return the t
     */
    public static <T extends BStruct> T deserializeBStruct(String json, Class<T> clazz) {
        Gson gson = gsonBuilder.create();
        Object object = gson.fromJson(json, clazz);
        // The cast is unchecked, so no run-time type check happens here, unlike the clazz.cast in
        // deserializeBComponent.
        return (T) object;
    }

    /**
     * Deserialize.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param clazz
     *            the clazz
     * @return the t
     */
    public static <T extends BComponent> T deserialize(String json, Class<T> clazz) {
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonBuilder.create();
        return gson.fromJson(json, clazz);
    }

    /**
     * The Class BRelTimeAdapter.
     */

    public static class BRelTimeAdapter implements JsonSerializer<BRelTime>, JsonDeserializer<BRelTime> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BRelTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                // The element is read as a millisecond count, the form serialize writes. getAsLong
                // also parses a numeric string, so "1500" gives a duration of 1.5 seconds.
                return BRelTime.make(json.getAsLong());
            } catch (UnsupportedOperationException e) {
                // invalid date/time string
                EnvironetLogging.coreError(this, "bad BRelTime string: "+json+", setting to 0");
                // getAsLong throws UnsupportedOperationException for elements without a scalar
                // value, such as a JSON object. Such input is logged and replaced by a zero
                // duration instead of failing the whole read.
                return BRelTime.make(0);
            }
        }

        
        @Override
        public JsonElement serialize(BRelTime src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the duration as a JSON number of milliseconds; for example, 90 seconds
            // becomes 90000.
            return new JsonPrimitive(src.getMillis());
        }
    }

    /**
     * The Class BFolderAdapter.
     */
    public static class BFolderAdapter implements JsonSerializer<BFolder> {

        /* (non-Javadoc)
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type, com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BFolder src, Type typeOfSrc, JsonSerializationContext context) {
            // Only the folder's slot name is written, as a bare string, so none of its children or
            // properties appear in the output.
            return new JsonPrimitive(src.getName());
        }
    }

    /**
     * The Class BAbsTimeAdapter.
     */

    public static class BAbsTimeAdapter implements JsonSerializer<BAbsTime>, JsonDeserializer<BAbsTime> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BAbsTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // The number is taken as milliseconds, matching what serialize writes. Unlike
            // BRelTimeAdapter there is no fallback, so an element getAsLong cannot read makes it
            // throw out of the read.
            return BAbsTime.make(json.getAsLong());
        }

        
        @Override
        public JsonElement serialize(BAbsTime src, Type typeOfSrc, JsonSerializationContext context) {
            // getMillis gives the instant as milliseconds, written as a JSON number that
            // deserialize turns back into the same instant.
            return new JsonPrimitive(src.getMillis());
        }
    }

    /**
     * The Class BValueListAdapter.
     */
    public static class BValueListAdapter implements JsonSerializer<BValueList>, JsonDeserializer<BValueList> {
        
        @Override
        public BValueList deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            BValueList result;
            try {
                // Starts from a list made from empty text and grows it one element at a time.
                result = BValueList.make("");
                // getAsJsonArray throws IllegalStateException for anything but an array. That is
                // not an IOException, so it is not caught below and leaves this method.
                JsonArray array = json.getAsJsonArray();
                for (JsonElement jsonElement : array) {
                    // BValueList.add returns the list to use next, so result must be reassigned
                    // each time. Every element is read as text and stored as a BString, so
                    // [1,true] comes back as the strings 1 and true.
                    result = BValueList.add(result, BString.make(jsonElement.getAsString()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On an IOException the elements read so far are dropped and the default list is
                // returned instead.
                result = BValueList.DEFAULT;
            }

            return result;
        }

        
        @Override
        public JsonElement serialize(BValueList src, Type typeOfSrc, JsonSerializationContext context) {

            JsonArray result = new JsonArray();
            // toList copies the entries into a Java List so they can be walked in index order.
            for (BValue value : toList(src)) {
                // Each entry is written with toString, so the array holds only strings, and
                // deserialize reads them back as BString values whatever their original type was.
                result.add(new JsonPrimitive(value.toString()));
            }
            return result;
        }
    }

    /**
     * The Class BFacetsAdapter.
     */
    public static class BFacetsAdapter implements JsonSerializer<BFacets>, JsonDeserializer<BFacets> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */

        
        @Override
        public JsonElement serialize(BFacets bfacets, Type typeOfT, JsonSerializationContext context) {

            String[] facetStrings;
            try {
                // list() gives the facet key names; each one is then looked up again with get.
                facetStrings = bfacets.list();
            } catch (NullPointerException npe) {

                // A NullPointerException from list() is treated as an empty key set, which yields
                // an empty JSON object.
                facetStrings = new String[] {};
            }

            JsonObject result = new JsonObject();

            for (String facetString : facetStrings) {
                // The value goes through the context under its runtime class, so each facet
                // reaches its matching adapter. A BInteger facet becomes a number via
                // BIntegerAdapter, and a BUnit facet becomes the object built by BUnitAdapter.
                result.add(facetString,
                        context.serialize(bfacets.get(facetString), ((Object) bfacets.get(facetString)).getClass()));
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BFacets deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // Starting from BFacets.NULL means an empty JSON object returns BFacets.NULL. A
            // non-object element takes the branch at the end instead.
            BFacets result = BFacets.NULL;
            // Counts the facets already added. While it is 0, the first facet replaces the NULL
            // start value; each later one is merged in with BFacets.make(result, other).
            int facetIndex = 0;
            // Only a JSON object carries facet entries
            if (json.isJsonObject()) {
                // Members are visited in JSON order. For example,
                // {"precision":1,"min":-3.5,"flag":true,"label":"abc"} yields an int 1, a double
                // -3.5, a boolean true and the string abc, merged in that order.
                Set<Entry<String, JsonElement>> jsonMembers = ((JsonObject) json).entrySet();
                Iterator<Entry<String, JsonElement>> it = jsonMembers.iterator();
                while (it.hasNext()) {
                    Map.Entry<String, JsonElement> facetEntry = it.next();
                    String facetKey = facetEntry.getKey();
                    // toString gives the JSON text of the value, so string values still carry
                    // their quotes. For example "\"5\"" becomes "5" after the quotes are removed
                    // and is then stored as the string 5.
                    String tempValue = facetEntry.getValue().toString();
                    String facetValue;
                    // replace strips every double quote in the text, not only the outer pair, so a
                    // string value that contains quotes loses those as well.
                    if (tempValue.startsWith("\"") || tempValue.endsWith("\"")) {
                        facetValue = tempValue.replace("\"", "");
                    } else {
                        facetValue = tempValue;
                    }
                    // Only a JSON number primitive counts as numeric. The check is made on the
                    // element itself, before any quotes were removed.
                    boolean isNumber = facetEntry.getValue().isJsonPrimitive()
                            && facetEntry.getValue().getAsJsonPrimitive().isNumber();
                    try {
                        // Values are typed by trying int first for JSON numbers, then double, then
                        // true/false in any case, and keeping everything else as a string. A
                        // string "12" therefore stays a string facet.
                        if (!isNumber) {
                            throw new NumberFormatException(facetValue);
                        }
                        // parseInt fails for text such as 3.5 or 3000000000, and the catch below
                        // then stores the number as a double; 3 succeeds and is stored as an int.
                        int intValue = Integer.parseInt(facetValue);
                        // If first value add to result to prepare for other iterations
                        if (facetIndex == 0) {
                            result = BFacets.make(facetKey, intValue);

                        } else {
                            // add the extra value
                            result = BFacets.make(result, BFacets.make(facetKey, intValue));
                        }
                        facetIndex++;
                    } catch (NumberFormatException nfe) {
                        if (isNumber) {
                            // non-integral or out-of-range number
                            BFacets doubleFacet = BFacets.make(facetKey,
                                    BDouble.make(facetEntry.getValue().getAsDouble()));
                            result = (facetIndex == 0) ? doubleFacet : BFacets.make(result, doubleFacet);
                            facetIndex++;
                        } else if (facetValue.equalsIgnoreCase("true") || facetValue.equalsIgnoreCase("false")) {
                            // boolean value
                            boolean boolValue = Boolean.parseBoolean(facetValue);

                            // Quotes were already stripped and the match ignores case, so a JSON
                            // string such as "TRUE" is also stored here as boolean true.
                            if (facetIndex == 0) {
                                result = BFacets.make(facetKey, boolValue);
                            } else {
                                result = BFacets.make(result, BFacets.make(facetKey, boolValue));
                            }
                            facetIndex++;
                        } else {
                            // Everything else is stored as text. A JSON null becomes the string
                            // null, and a nested array such as [1,2] keeps its JSON text [1,2].
                            if (facetIndex == 0) {
                                result = BFacets.make(facetKey, facetValue);
                            } else {
                                result = BFacets.make(result, BFacets.make(facetKey, facetValue));
                            }
                            facetIndex++;
                        } // else
                    } // catch
                } // while
            } else {
                // hard coded empty facets if the element is not a JSON object
                result = BFacets.make("", "");
            }
            return result;
        }
    }

    /**
     * The Class BEnumSetAdapter.
     */
    public static class BEnumSetAdapter implements JsonSerializer<BEnumSet>, JsonDeserializer<BEnumSet> {

        
        @Override
        public BEnumSet deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return BEnumSet.make(new int[] {}, BEnumRange.make(new String[] {}));
        }

        
        @Override
        public JsonElement serialize(BEnumSet enumSet, Type typeOfT, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            JsonObject slotFacets = new JsonObject();
            JsonObject range = new JsonObject();
            slotFacets.add("range", range);
            result.add("slotFacets", slotFacets);
            return result;
        }
    }

    /**
     * The Class BUnitAdapter.
     */
    public static class BUnitAdapter implements JsonSerializer<BUnit> {

        
        @Override
        public JsonElement serialize(BUnit uom, Type typeOfT, JsonSerializationContext context) {
            // Serialization only: no deserializer is registered for BUnit, so reading one is left
            // to Gson's other adapters.
            JsonObject result = new JsonObject();
            // Writes the unit's offset and scale, its symbol and name, and nests the dimension
            // through the context so that BDimensionAdapter builds it.
            result.add("offset", new JsonPrimitive(uom.getOffset()));
            result.add("scale", new JsonPrimitive(uom.getScale()));
            result.add("symbol", new JsonPrimitive(uom.getSymbol()));
            result.add("unitname", new JsonPrimitive(uom.getUnitName()));
            result.add("dimension", context.serialize(uom.getDimension(), BDimension.class));
            return result;
        }
    }

    /**
     * The Class BDimensionAdapter.
     */
    public static class BDimensionAdapter implements JsonSerializer<BDimension> {

        
        @Override
        public JsonElement serialize(BDimension dimension, Type typeOfT, JsonSerializationContext context) {
            JsonObject result = new JsonObject();
            // Each member is the exponent of one base quantity in the dimension; for a velocity
            // unit, m is 1, s is -1 and the rest are 0.
            result.add("m", new JsonPrimitive(dimension.getMeter()));
            result.add("kg", new JsonPrimitive(dimension.getKilogram()));
            result.add("s", new JsonPrimitive(dimension.getSecond()));
            result.add("A", new JsonPrimitive(dimension.getAmpere()));
            result.add("K", new JsonPrimitive(dimension.getKelvin()));
            result.add("mol", new JsonPrimitive(dimension.getMole()));
            result.add("cd", new JsonPrimitive(dimension.getCandela()));
            result.add("_C", new JsonPrimitive(dimension.getDollar()));
            return result;
        }
    }

    /**
     * The Class BStatusAdapter.
     */
    public static class BStatusAdapter implements JsonSerializer<BStatus>, JsonDeserializer<BStatus> {

        
        @Override
        public JsonElement serialize(BStatus bstatus, Type typeOfT, JsonSerializationContext context) {
            JsonObject result = new JsonObject();

            // Facets are written only when they are not the BFacets.NULL instance, and the check
            // compares references.
            BFacets facets = bstatus.getFacets();

            if (BFacets.NULL != facets) {

                // Serialized through the context, so BFacetsAdapter builds the nested facets
                // object; deserialize does not read it back.
                JsonElement facetsElement = context.serialize(facets, BFacets.class);
                result.add(FACET_NODE_NAME, facetsElement);
            }

            // Bits are written only for a non-null status. On reading, a missing status member
            // gives the null status when the null member is true, and BStatus.make(0) otherwise.
            if (!bstatus.isNull()) {
                result.add(STATUS_NODE_NAME, new JsonPrimitive(bstatus.getBits()));
            }
            // The null flag is always written, and deserialize falls back on it when the status
            // member is absent.
            result.add("null", new JsonPrimitive(bstatus.isNull()));
            // The icon is written as its ord text and each colour as the int returned by getRGB.
            result.add("icon", new JsonPrimitive(bstatus.getIcon().toString()));
            result.add("backgroundColor", new JsonPrimitive(bstatus.getBackgroundColor(BColor.NULL).getRGB()));
            result.add("foregroundColor", new JsonPrimitive(bstatus.getForegroundColor(BColor.NULL).getRGB()));

            return result;
        }

        
        @Override
        public BStatus deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            BStatus result = null;
            if (json.isJsonObject()) {
                // Only the status and null members are read back; icon and the colours are written
                // for consumers only.
                JsonElement statusValue = json.getAsJsonObject().get(STATUS_NODE_NAME);
                if (statusValue != null) {
                    // A status member is taken as the raw bits, so {"status":8} gives
                    // BStatus.make(8) and any null member is ignored.
                    int bStatusIntVal = statusValue.getAsInt();
                    result = BStatus.make(bStatusIntVal);
                } else {
                    JsonElement nullValue = json.getAsJsonObject().get("null");
                    result = BStatus.make((nullValue != null && nullValue.getAsBoolean()) ? BStatus.NULL : 0);
                }
            } else {
                // A non-object element, such as a bare number, is not read at all and gives the
                // ordinary status with bits 0.
                result = BStatus.make(0);
            }
            return result;

        }
    }

    /**
     * The Class BOrdAdapter.
     */
    public static class BOrdAdapter implements JsonSerializer<BOrd>, JsonDeserializer<BOrd> {

        
        @Override
        public BOrd deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // The text is parsed back into an ord, the same text serialize writes with toString.
            return BOrd.make(json.getAsString());
        }

        
        @Override
        public JsonElement serialize(BOrd value, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(value.toString());
        }
    }

    /**
     * The Class BStringAdapter.
     */
    public static class BStringAdapter implements JsonSerializer<BString>, JsonDeserializer<BString> {
        
        @Override
        public BString deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // getAsString also accepts a JSON number or boolean, so 5 comes back as the string 5.
            return BString.make(json.getAsString());
        }

        
        @Override
        public JsonElement serialize(BString bstring, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(bstring.toString());
        }
    }

    /**
     * The Class BFormatAdapter.
     */
    public static class BFormatAdapter implements JsonSerializer<BFormat>, JsonDeserializer<BFormat> {
        
        @Override
        public BFormat deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // The format is rebuilt from the pattern text that serialize writes with toString.
            return BFormat.make(json.getAsString());
        }

        
        @Override
        public JsonElement serialize(BFormat bformat, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(bformat.toString());
        }
    }

    /**
     * The Class BIntegerAdapter.
     */
    public static class BIntegerAdapter implements JsonSerializer<BInteger>, JsonDeserializer<BInteger> {

        
        @Override
        public BInteger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // getAsInt truncates a JSON number with a fraction, so 2.7 becomes 2, and it also
            // parses a numeric string such as "7".
            return BInteger.make(json.getAsInt());
        }

        
        @Override
        public JsonElement serialize(BInteger binteger, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(binteger.getInt());
        }
    }

    /**
     * The Class BDoubleAdapter.
     */
    public static class BDoubleAdapter implements JsonSerializer<BDouble>, JsonDeserializer<BDouble> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BDouble deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // getAsDouble accepts a JSON number or a numeric string. The clamped values written by
            // serialize read back as plus or minus Double.MAX_VALUE, not as infinity.
            return BDouble.make(json.getAsDouble());
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BDouble bdouble, Type typeOfT, JsonSerializationContext context) {
            double value = bdouble.getDouble();
            JsonPrimitive result;

            // Infinities are replaced by the largest finite double with the same sign, so
            // -Infinity is written as -1.7976931348623157E308. NaN is not infinite and passes
            // through unchanged.
            if (!Double.isInfinite(value)) {
                result = new JsonPrimitive(value);
            } else {
                if (value == Double.NEGATIVE_INFINITY)
                    result = new JsonPrimitive(-Double.MAX_VALUE);
                else
                    result = new JsonPrimitive(Double.MAX_VALUE);
            }
            return result;
        }
    }

    /**
     * The Class BTaskAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BTaskAdapter<T extends BTask> implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @SuppressWarnings("unchecked")
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // typeOfT is cast to Class, which holds because this adapter is registered by class;
            // the shared component helper then creates that class and fills its properties.
            return (T) deserializeBComponent(json, context, (Class<BTask>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {

            // Writes every property of the task through serializeBComponent.
            return serializeBComponent(object, context);
        }
    }

    /**
     * The Class BScheduleAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BScheduleAdapter<T extends BSchedule> implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Follows the same path as BTaskAdapter: typeOfT is the registered class, and the
            // component helper creates it and fills it.
            return (T) deserializeBComponent(json, context, (Class<BSchedule>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {

            // Each schedule property is written as a member named after the property, through
            // serializeBComponent.
            return serializeBComponent(object, context);
        }
    }

    /**
     * The Class BHistoryExtensionAdapter.
     */
    public static class BHistoryExtensionAdapter implements JsonSerializer<BHistoryExt>, JsonDeserializer<BHistoryExt> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BHistoryExt deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            // Always builds a BHistoryExt itself, whatever typeOfT holds, so a request for a
            // subclass still yields the base class.
            return GsonStringRepresentation.deserializeBComponent(json, context, BHistoryExt.class);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BHistoryExt object, Type typeOfT, JsonSerializationContext context) {

            return serializeBComponent(object, context);
        }
    }

    /**
     * The Class BPointExtensionAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BPointExtensionAdapter<T extends BPointExtension>
            implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Creates the class Gson asked for. With the BHistoryExt registration above, typeOfT
            // is BHistoryExt.class and that class is instantiated.
            return (T) deserializeBComponent(json, context, (Class<BPointExtension>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {

            return serializeBComponent(object, context);
        }
    }

    /**
     * The Class BStatExtAdapter.
     */
    public static class BStatExtAdapter implements JsonSerializer<BStatExt> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BStatExt object, Type typeOfT, JsonSerializationContext context) {

            // Serialization only: the extension becomes an object holding the status names, the
            // status ordinal, the raw bit set and a derived highest status. Reading a BStatExt is
            // left to Gson's other adapters.
            JsonObject result = new JsonObject();
            BEnvironetStatusBits statusBits = object.getStatusBits();
            String verboseStatusString = statusBits.flagsToString(null);
            // The prefix EnvironetStatusBits. is removed and the rest split on commas, so text of
            // the form "EnvironetStatusBits.X, EnvironetStatusBits.Y" becomes the array ["X","Y"].
            String joinedStatusStrings = verboseStatusString.replace("EnvironetStatusBits.", "");
            String[] statusStrings = joinedStatusStrings.split(",");
            JsonArray statusArray = new JsonArray();
            for (String statusString : statusStrings) {
                // Each part is trimmed because the joined text may carry spaces after the commas.
                statusArray.add(new JsonPrimitive(statusString.trim()));
            }
            int statusBitsValue = statusBits.getBits();
            result.add("status", statusArray);
            // statusOrdinal comes from the extension's own status value, read through getStatus.
            result.add("statusOrdinal", new JsonPrimitive(object.getStatus().getOrdinal()));
            result.add("statusBits", new JsonPrimitive(statusBitsValue));
            // highestStatus is computed from the raw bits with getPointStatus and written as its
            // ordinal.
            BAlarmSummaryValue highestStatus = BEnvironetStatusBits.getPointStatus(statusBits.getBits());
            int statusOrdinal = highestStatus.getOrdinal();
            result.add("highestStatus", new JsonPrimitive(highestStatus.getOrdinal()));

            return result;
        }
    }

    /**
     * The Class BNumericWritableAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BNumericWritableAdapter<T extends BNumericWritable>
            implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Reads every property through deserializeBNumericWritable, not only the names of
            // interest.
            return (T) deserializeBNumericWritable(json, context, (Class<BNumericWritable>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {
            // The output keeps only the properties whose names appear in OF_INTEREST_NAMES.
            return serializeBNumericWritable(object, context);
        }

        /** The of interest names. */
        public static final List<String> OF_INTEREST_NAMES = new ArrayList<String>();
        static {
            // The list is public and mutable, so adding a name here widens what
            // serializeBNumericWritable writes on every later call. It is separate from the
            // BControlPointAdapter list.
            OF_INTEREST_NAMES.add("out");
            OF_INTEREST_NAMES.add("facets");
            OF_INTEREST_NAMES.add("StatExt");
            OF_INTEREST_NAMES.add("HistoryExt");
        }

        private static boolean ofInterest(Property property) {
            // A null property is never of interest. Otherwise the test is an exact, case-sensitive
            // match on the slot name.
            return (property != null) && OF_INTEREST_NAMES.contains(property.getName()) ? true : false;
        }
    }

    /**
     * The Class BControlPointAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BControlPointAdapter<T extends BControlPoint>
            implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // As with the numeric writable adapter, reading restores every property through
            // deserializeBControlPoint, not just the names of interest.
            return (T) deserializeBControlPoint(json, context, (Class<BControlPoint>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {
            // serializeBControlPoint looks up each name in OF_INTEREST_NAMES in list order and
            // skips any name the point lacks.
            return serializeBControlPoint(object, context);
        }

        /** The of interest names. */
        public static final List<String> OF_INTEREST_NAMES = new ArrayList<String>();
        static {

            // Changing this list changes serializeBControlPoint output only; the numeric writable
            // adapter keeps its own list.
            OF_INTEREST_NAMES.add("out");
            OF_INTEREST_NAMES.add("facets");
            OF_INTEREST_NAMES.add("StatExt");
            OF_INTEREST_NAMES.add("HistoryExt");
        }
    }

    /**
     * The Class BComponentAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BComponentAdapter<T extends BComponent> implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // typeOfT is the registered class, such as BFolder.class, which deserializeBComponent
            // instantiates with its no-argument constructor before filling it.
            return (T) deserializeBComponent(json, context, (Class<BComponent>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {

            // Writes every property of the component, each as a member named after the property.
            return serializeBComponent(object, context);
        }
    }

    /**
     * The Class BFrozenEnumAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BFrozenEnumAdapter<T extends BFrozenEnum> implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            T result = null;
            try {
                // Looks up a constructor taking one int on the exact class Gson requested; the
                // constructor need not be public because setAccessible is called next.
                Constructor<T> constructor = ((Class<T>) typeOfT).getDeclaredConstructor(new Class<?>[] { int.class });
                constructor.setAccessible(true);
                // getAsString turns the JSON number written by serialize into text, so ordinal 2
                // becomes "2" and then new T(2).
                result = constructor.newInstance(new Object[] { Integer.parseInt(json.getAsString()) });

            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // Any reflection or parse failure is printed and leaves result null, so the caller
            // receives null rather than an exception.
            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T json, Type typeOfT, JsonSerializationContext context) {

            // Only the ordinal is written, so deserialize must find an int constructor to rebuild
            // the value.
            return new JsonPrimitive(json.getOrdinal());
        }

    }

    /**
     * The Class BStructAdapter.
     * 
     * @param <T>
     *            the generic type
     */
    public static class BStructAdapter<T extends BStruct> implements JsonSerializer<T>, JsonDeserializer<T> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        @SuppressWarnings("unchecked")
        
        @Override
        public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Creates typeOfT and, through deserializeBStruct, fills each static Property field
            // that has a declared setter.
            return (T) deserializeBStruct(json, context, (Class<BStruct>) typeOfT);
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(T object, Type typeOfT, JsonSerializationContext context) {

            // Writes every property of the struct through serializeBStruct, which also adds ord
            // members when the struct sits under a component.
            return serializeBStruct(object, context);
        }
    }

    /**
     * The Class BStatusValueAdapter.
     */
    @SuppressWarnings("rawtypes")
    public static class BStatusValueAdapter implements JsonSerializer<BStatusValue>, JsonDeserializer<BStatusValue> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BStatusValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Two passes decide the result. The first handles BStatusValue classes other than the
            // four concrete ones, and the second then overrides the result for BStatusBoolean and
            // BStatusString.
            BStatusValue result = null;

            if (typeOfT instanceof Class<?>) {
                Class<?> clazz = (Class<?>) typeOfT;
                if (BStatusValue.class.isAssignableFrom(clazz)) {
                    // For the four concrete status classes this pass yields null and leaves the
                    // decision to the checks after the block.
                    if (clazz.equals(BStatusBoolean.class) || clazz.equals(BStatusNumeric.class)
                            || clazz.equals(BStatusString.class) || clazz.equals(BStatusEnum.class)) {
                        result = null;
                    } else {
                        try {
                            String jsonString = json.toString();
                            // The test looks at the compact text from toString, which has no
                            // spaces, so a member written as "value":true is matched. A boolean
                            // value is read as a BStatusBoolean through BStructAdapter and passed
                            // to BStatusValue.make.
                            if (jsonString.contains("\"value\":false") || jsonString.contains("\"value\":true")) {
                                BStatusBoolean bstatus = new BStructAdapter<BStatusBoolean>().deserialize(json,
                                        BStatusBoolean.class, context);
                                result = (BStatusValue) BStatusValue.make(bstatus);
                            } else if (jsonString.contains("\"value\":\"")) {
                                // A string value yields a new instance of the requested class,
                                // created with its no-argument constructor and not filled from the
                                // JSON. A numeric value matches neither test and leaves result
                                // null.
                                result = ((Class<BStatusValue>) typeOfT).newInstance();
                            }
                        }

                        catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // BStatusBoolean and BStatusString are built straight from a primitive, so here the
            // element must be a bare boolean or string rather than the object the struct adapter
            // writes.
            if (typeOfT.equals(BStatusBoolean.class)) {
                result = new BStatusBoolean(json.getAsBoolean());
            } else if (typeOfT.equals(BStatusString.class)) {
                result = new BStatusString(json.getAsString());
            }

            return result;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BStatusValue src, Type typeOfSrc, JsonSerializationContext context) {

            JsonObject result = new JsonObject();
            // src is a BStruct here, so the private struct overload of addUsingProperty is chosen,
            // which also writes absoluteOrd and navOrd when the value sits under a component.
            Property[] propertiesArray = src.getPropertiesArray();
            // iterate over each property
            for (Property property : propertiesArray) {
                addUsingProperty(result, src, property, context);
            }
            return result;
        }
    }

    /**
     * The Class BBooleanAdapter.
     */
    public static class BBooleanAdapter implements JsonSerializer<BBoolean>, JsonDeserializer<BBoolean> {

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonDeserializer#deserialize(com.google.gson.JsonElement, java.lang.reflect.Type,
         * com.google.gson.JsonDeserializationContext)
         */
        
        @Override
        public BBoolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {

            return BBoolean.make(json.getAsBoolean());
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.google.gson.JsonSerializer#serialize(java.lang.Object, java.lang.reflect.Type,
         * com.google.gson.JsonSerializationContext)
         */
        
        @Override
        public JsonElement serialize(BBoolean object, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(object.getBoolean());
        }
    }

    /** The Constant FACET_NODE_NAME. */
    public static final String FACET_NODE_NAME = "facets";

    /** The Constant STATUS_NODE_NAME. */
    public static final String STATUS_NODE_NAME = "status";

    /** The Constant TRUE. */
    public static final String TRUE = "true";

    /** The Constant FALSE. */
    public static final String FALSE = "false";

    /**
     * Checks if is setter.
     * 
     * @param method
     *            the method
     * @return true, if is setter
     */
    public static boolean isSetter(Method method) {
        // Matches by name prefix and argument count only, so any one-argument method whose name
        // starts with set counts; the parameter type and return type are not checked.
        if (!method.getName().startsWith("set"))
            return false;
        if (method.getParameterTypes().length != 1)
            return false;
        return true;
    }

    /**
     * Checks if is getter.
     * 
     * @param method
     *            the method
     * @return true, if is getter
     */
    public static boolean isGetter(Method method) {
        // The mirror test for getters: the name starts with get and the method takes no
        // parameters.
        if (!method.getName().startsWith("get"))
            return false;
        if (method.getParameterTypes().length != 0)
            return false;
        return true;
    }

    /**
     * Creates a map of method names and their actual Method objects.
     * 
     * @param clazz
     *            the clazz
     * @return the map
     */
    public static Map<String, Method> createMethodsMap(Class<? extends BValue> clazz) {
        // getDeclaredMethods returns only the methods declared on clazz itself, so setters
        // inherited from a superclass are not in the map.
        Method[] methods = clazz.getDeclaredMethods();
        Map<String, Method> setterNameToMethods = new HashMap<String, Method>();

        for (Method method : methods) {
            if (isSetter(method)) {
                // The map is keyed by name alone, so of several overloaded setters with the same
                // name only the one seen last is kept.
                setterNameToMethods.put(method.getName(), method);
            }
        }
        return setterNameToMethods;
    }

    /**
     * Creates a map in which the key is the field of the setter and the value is the setter method that sets the field.
     * 
     * @param setterNameToMethods
     *            the setter name to methods
     * @param clazz
     *            the clazz
     * @param fieldType
     *            the field type
     * @return the map
     */
    protected static Map<Field, Method> createSettersMap(Map<String, Method> setterNameToMethods,
            Class<? extends BValue> clazz, Class<?> fieldType) {

        // Only fields declared on clazz itself are scanned, in the order getDeclaredFields
        // returns, and the LinkedHashMap keeps that order for the deserialize loops.
        Field[] fields = clazz.getDeclaredFields();
        Map<Field, Method> setters = new LinkedHashMap<Field, Method>(fields.length);
        for (Field field : fields) {
            // Only static fields whose declared type is exactly fieldType qualify; callers pass
            // Property.class, so these are the static Property slot constants.
            if (Modifier.isStatic(field.getModifiers()) && field.getType().equals(fieldType)) {
                String fieldName = field.getName();
                // The setter name capitalises the first letter of the field name, so field out
                // maps to setOut and field x to setX.
                String setter = "set" + fieldName.substring(0, 1).toUpperCase()
                        + (fieldName.length() <= 1 ? "" : fieldName.substring(1));
                // A field with no declared setter of that name is left out of the map, so the
                // setter-based loops never touch it.
                if (setterNameToMethods.containsKey(setter)) {
                    setters.put(field, setterNameToMethods.get(setter));
                }
            }
        }
        return setters;
    }

    /**
     * Converts from a BValueList to a Collection of BValue.
     * 
     * @param bvalueList
     *            the bvalue list
     * @return the list
     */
    public static List<BValue> toList(BValueList bvalueList) {
        List<BValue> result = new ArrayList<BValue>();

        // Copies the entries by index from 0 to size-1 and casts each to BValue, keeping the
        // list's order.
        for (int i = 0; i < bvalueList.size(); i++) {
            result.add((BValue) bvalueList.get(i));
        }
        return result;
    }

    /**
     * Deserialize B numeric writable.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param clazz
     *            the clazz
     * @return the t
     */
    @SuppressWarnings("unchecked")
    public static <T extends BNumericWritable> T deserializeBNumericWritable(JsonElement json,
            JsonDeserializationContext context, Class<T> clazz) {

        Set<String> valuesSet = new HashSet<String>();
        T result = null;
        try {
            // The class needs an accessible no-argument constructor. If creation fails, the trace
            // is printed and null is returned without reading the JSON.
            result = clazz.newInstance();
            // Properties are filled first and the setter pass runs after them, so for a field
            // covered by both, the setter call is the last write.
            setProperties(json, context, valuesSet, result);
            setFieldsUsingSetters(json, context, valuesSet, clazz, result);

        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Deserialize B control point.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param clazz
     *            the clazz
     * @return the t
     */
    @SuppressWarnings("unchecked")
    public static <T extends BControlPoint> T deserializeBControlPoint(JsonElement json,
            JsonDeserializationContext context, Class<T> clazz) {
        Set<String> valuesSet = new HashSet<String>();
        T result = null;
        try {
            result = clazz.newInstance();
            // Uses the same two passes as the other component readers. setProperties writes each
            // property whose name is not in valuesSet, which starts empty, and then
            // setFieldsUsingSetters re-applies the setter-backed fields.
            setProperties(json, context, valuesSet, result);
            setFieldsUsingSetters(json, context, valuesSet, clazz, result);

        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Deserialize B component.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param clazz
     *            the clazz
     * @return the t
     */
    @SuppressWarnings("unchecked")
    public static <T extends BComponent> T deserializeBComponent(JsonElement json, JsonDeserializationContext context,
            Class<T> clazz) {

        Set<String> valuesSet = new HashSet<String>();
        T result = null;
        try {
            // newInstance needs an accessible no-argument constructor. InstantiationException or
            // IllegalAccessException is printed and the method returns null, while unchecked
            // exceptions from the two fill steps propagate to the caller.
            result = clazz.newInstance();
            setProperties(json, context, valuesSet, result);
            setFieldsUsingSetters(json, context, valuesSet, clazz, result);

        } catch (InstantiationException e1) {
            e1.printStackTrace();
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the fields using setters.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param valuesSet
     *            the values set
     * @param clazz
     *            the clazz
     * @param result
     *            the result
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected static <T extends BComponent> void setFieldsUsingSetters(JsonElement json,
            JsonDeserializationContext context, Set<String> valuesSet, Class<T> clazz, T result) {
        // Collects the one-argument set methods declared on clazz, then pairs each static Property
        // field with the setter named after it.
        Map<String, Method> methods = createMethodsMap(clazz);
        // get a map of the Field objects and their corresponding setter methods
        Map<Field, Method> setters = createSettersMap(methods, clazz, Property.class);
        // iterate through the "field to setter" map -- set for the value
        for (Entry<Field, Method> entry : setters.entrySet()) {

            // Get the Field from the setter map
            Field field = entry.getKey();
            String fieldName = field.getName();
            // Get the setter from the setter map
            Method method = entry.getValue();
            // get the json element to be used as initial state from field name
            // (here the assumption is that the field name matches the original fields in the Class that is
            // deserialized)
            JsonElement jsonElement = json.getAsJsonObject().get(fieldName);

            Type itemType;
            // The setter's single parameter type decides which adapter the context uses, so a
            // setter taking BStatusNumeric reaches the BStatusNumeric struct adapter.
            Class<?> objectClazz = method.getParameterTypes()[0];
            // get the runtime typetoken for the setter parameter Object argument type
            TypeToken<?> itemTypeToken = TypeToken.get(objectClazz);
            // Get the correct Type
            itemType = itemTypeToken.getType();

            // Use the deserialization context to deserialize the ItemType
            Object object = context.deserialize(jsonElement, itemType);
            boolean foundSetter = false;
            // If the method is in the methods map use it.

            try {
                // The setter is invoked with whatever the context produced, including null for a
                // missing member, unlike in deserializeBStruct. foundSetter stays false only when
                // the invocation throws.
                if (methods.containsValue(method)) {
                    method.invoke(result, object);
                    foundSetter = true;
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // if a setter was not found try setting using properties.
            if (!foundSetter) {
                // Runs when the setter call failed: the static Property constant is read from the
                // field and the value is set directly on the component as that property's type.
                JsonElement jsonObject = json.getAsJsonObject().get(fieldName);
                try {
                    // field.get ignores result because the field is static; the Property it holds
                    // names the slot to set.
                    Property p = (Property) field.get(result);
                    Class<?> objectClass = p.getType().getTypeClass();
                    BValue bvalue = (BValue) context.deserialize(jsonObject, objectClass);
                    result.set(p, bvalue);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Sets the all remaining properties.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param valuesSet
     *            the values set
     * @param result
     *            the result
     */
    protected static <T extends BComponent> void setProperties(JsonElement json, JsonDeserializationContext context,
            Set<String> valuesSet, T result) {
        // Every property of the instance is visited, and each is looked up in the JSON under its
        // slot name.
        for (Property property : ((BComplex) result).getPropertiesArray()) {
            String fieldName = property.getName();
            // Names already in valuesSet are skipped. The readers in this class pass an empty set,
            // so every property is written here.
            if (!valuesSet.contains(fieldName)) {
                JsonElement jsonElement = json.getAsJsonObject().get(fieldName);
                Class<?> objectClazz = property.getType().getTypeClass();
                // The property's declared type selects the adapter. A name missing from the JSON
                // gives null, which is passed to set unchanged.
                BValue object = (BValue) context.deserialize(jsonElement, objectClazz);
                result.set(property, object);
            }
        }
    }

    /**
     * Deserialize frozen enum.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param clazz
     *            the clazz
     * @return the t
     */
    @SuppressWarnings("unused")
    protected static <T extends BFrozenEnum> T deserializeFrozenEnum(JsonElement json,
            JsonDeserializationContext context, Class<T> clazz) {
        return null;
    }

    /**
     * Serialize frozen enum.
     * 
     * @param struct
     *            the struct
     * @param context
     *            the context
     * @return the json element
     */
    public static JsonElement serializeFrozenEnum(BStruct struct, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // Writes each property of the struct through the private struct overload of
        // addUsingProperty, so ord members are added too when the struct sits under a component.
        Property[] propertiesArray = struct.getPropertiesArray();
        // iterate over each property
        for (Property property : propertiesArray) {
            addUsingProperty(result, struct, property, context);
        }
        return result;

    }

    /**
     * Deserialize B struct.
     * 
     * @param <T>
     *            the generic type
     * @param json
     *            the json
     * @param context
     *            the context
     * @param clazz
     *            the clazz
     * @return the t
     */
    @SuppressWarnings("rawtypes")
    protected static <T extends BStruct> T deserializeBStruct(JsonElement json, JsonDeserializationContext context,
            Class<T> clazz) {
        T result = null;
        try {
            // Requires an accessible no-argument constructor; a failure here is printed rather
            // than thrown.
            result = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Only setters declared on clazz and static Property fields of clazz take part, so
        // inherited slots keep whatever value the constructor gave them.
        Map<String, Method> methods = createMethodsMap(clazz);

        Map<Field, Method> setters = createSettersMap(methods, clazz, Property.class);
        // iterate through the "field to setter" map -- set for the value
        for (Entry<Field, Method> entry : setters.entrySet()) {
            Field field = entry.getKey();
            Method method = entry.getValue();
            // The member is looked up by the Java field name, which matches the slot name only
            // when the two are spelled the same.
            JsonElement jsonElement = json.getAsJsonObject().get(field.getName());
            Type itemType;
            Class<?> objectClazz = method.getParameterTypes()[0];
            TypeToken<?> itemTypeToken = TypeToken.get(objectClazz);
            // Get the correct Type
            itemType = itemTypeToken.getType();

            // Use the deserialization context to deserialize the ItemType
            Object object = context.deserialize(jsonElement, itemType);
            boolean foundSetter = false;
            // If the method is in the methods map use it.
            try {
                if (methods.containsValue(method)) {
                    // A null result, from a missing or null member, skips the setter, so the
                    // property is then set directly below.
                    if (object != null) {
                        method.invoke(result, object);
                        foundSetter = true;
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // if a setter was not found try setting using properties.
            if (!foundSetter) {
                JsonElement jsonObject = json.getAsJsonObject().get(field.getName());
                try {
                    Property p = (Property) field.get(result);
                    Class<?> objectClass = p.getType().getTypeClass();
                    BValue bvalue = (BValue) context.deserialize(jsonObject, objectClass);
                    if (bvalue == null) {
                        // A missing member gives null, which is replaced by the property's default
                        // value so the slot never receives null here. For example, a struct read
                        // from {} ends with every setter-backed property at its default.
                        bvalue = p.getDefaultValue();
                    }
                    result.set(p, bvalue);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            if (!foundSetter) {
                JsonElement jsonObject = json.getAsJsonObject().get(field.getName());
                try {
                    Property p = (Property) field.get(result);
                    Class<?> objectClass = p.getType().getTypeClass();
                    BValue bvalue = (BValue) context.deserialize(jsonObject, objectClass);
                    if (bvalue == null) {
                        bvalue = p.getDefaultValue();
                    }
                    result.set(p, bvalue);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Serialize B numeric writable.
     * 
     * @param value
     *            the value
     * @param context
     *            the context
     * @return the json object
     */
    public static JsonObject serializeBNumericWritable(BNumericWritable value, JsonSerializationContext context) {

        JsonObject result = new JsonObject();
        Property[] propertiesArray = value.getPropertiesArray();

        // iterate over each property, keeping only those of interest
        for (Property property : propertiesArray) {
            // Properties are visited in the component's own order and kept only when ofInterest
            // matches, so the JSON member order follows the component, not OF_INTEREST_NAMES.
            if (BNumericWritableAdapter.ofInterest(property))
                addUsingProperty(result, value, property, context);
        }
        return result;
    }

    /**
     * Serialize B control point.
     * 
     * @param value
     *            the value
     * @param context
     *            the context
     * @return the json object
     */
    public static JsonObject serializeBControlPoint(BControlPoint value, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        // Here the order is that of OF_INTEREST_NAMES (out, facets, StatExt, HistoryExt), each
        // looked up on the point by name.
        for (String propertyName : BControlPointAdapter.OF_INTEREST_NAMES) {
            Property property = value.getProperty(propertyName);
            // A name the point does not have gives null from getProperty and is skipped.
            if (property != null)
                addUsingProperty(result, value, property, context);
        }
        return result;
    }

    /**
     * Serialize B component.
     * 
     * @param value
     *            the value
     * @param context
     *            the context
     * @return the json object
     */
    public static JsonObject serializeBComponent(BComponent value, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        Property[] propertiesArray = value.getPropertiesArray();
        // iterate over each property
        for (Property property : propertiesArray) {
            // value is a BComponent, so the public overload runs; it adds SlotFacets where needed
            // but no ord members.
            addUsingProperty(result, value, property, context);
        }
        return result;
    }

    /**
     * Serialize B struct.
     * 
     * @param value
     *            the value
     * @param context
     *            the context
     * @return the json element
     */
    public static JsonElement serializeBStruct(BStruct value, JsonSerializationContext context) {
        JsonObject result = new JsonObject();
        Property[] propertiesArray = value.getPropertiesArray();
        // iterate over each property
        for (Property property : propertiesArray) {
            // value is a BStruct, so the private overload runs; it adds absoluteOrd and navOrd
            // when the struct sits under a component, but no SlotFacets.
            addUsingProperty(result, value, property, context);
        }
        return result;
    }

    /**
     * Adds the using property.
     * 
     * @param jsonObject
     *            the json object
     * @param parent
     *            the parent
     * @param property
     *            the property
     * @param context
     *            the context
     */
    public static void addUsingProperty(JsonObject jsonObject, BComponent parent, Property property,
            JsonSerializationContext context) {
        String fieldName = property.getName();

        try {

            // The value is read by slot name through get, so it is the property's current value on
            // parent.
            Object propertyValue = parent.get(fieldName);

            JsonElement element = null;
            // Status values are serialized by their runtime class, so a BStatusNumeric reaches its
            // struct adapter even when the property is declared as BStatusValue. Every other value
            // uses the property's declared type class.
            if (propertyValue instanceof BStatusValue) {
                element = context.serialize(propertyValue, propertyValue.getClass());
            } else {
                element = context.serialize(propertyValue, property.getType().getTypeClass());
            }

            // adding slotFacets to the property object
            BFacets slotFacets = property.getFacets();
            // Slot facets are added only when they differ from BFacets.DEFAULT, and only inside an
            // object value, under the key SlotFacets.
            if (!slotFacets.equals(BFacets.DEFAULT)) {
                JsonElement element2 = context.serialize(slotFacets, slotFacets.getClass());

                // A primitive value such as a number has no place for the facets, so they are
                // dropped and a trace message is logged instead.
                if (element.isJsonObject()) {
                    ((JsonObject) element).add("SlotFacets", element2);
                } else {
                    EnvironetLogging.coreTrace(parent, "Element is not a JSON object.  Element = " + element);

                }
            }
            // JsonObject.add replaces an existing member with the same name, so the last write for
            // a name wins.
            jsonObject.add(fieldName, element);

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the using property.
     * 
     * @param jsonObject
     *            the json object
     * @param parent
     *            the parent
     * @param property
     *            the property
     * @param context
     *            the context
     */
    private static void addUsingProperty(JsonObject jsonObject, BStruct parent, Property property,
            JsonSerializationContext context) {
        String fieldName = property.getName();
        try {

            // Ord members are added only when the struct has a parent and that parent reports a
            // parent component with a nav ord. This block runs once per property, rewriting the
            // same values each time.
            BComplex grandParent = parent.getParent();
            if (grandParent != null) {

                BComponent parentComponent = grandParent.getParentComponent();
                if (parentComponent != null) {
                    BOrd ord = parentComponent.getNavOrd();

                    if (ord != null) {

                        String navOrd = ord.toString();
                        String absoluteOrd = parentComponent.getAbsoluteOrd().toString();

                        jsonObject.add("absoluteOrd", new JsonPrimitive(absoluteOrd));
                        jsonObject.add("navOrd", new JsonPrimitive(navOrd));
                        // navOrd is first written as the component's nav ord and then replaced.
                        // When getPropertyInParentComponent finds the struct's property, its name
                        // is appended, so station:|slot:/Zone1 with property out gives
                        // station:|slot:/Zone1/out.
                        Property pip = parent.getPropertyInParentComponent();
                        if (pip != null) {
                            String pipName = pip.getName();
                            jsonObject.add("navOrd", new JsonPrimitive(navOrd + "/" + pipName));
                        } else {
                            jsonObject.add("navOrd", new JsonPrimitive(navOrd));
                        }

                    }
                }

            }

            // The property's own value is written after the ord members, so a property named
            // navOrd or absoluteOrd would replace them.
            Object propertyValue = parent.get(fieldName);

            JsonElement element = null;
            // Status values again use their runtime class and other values the property's declared
            // type. Unlike the component overload, this one adds no SlotFacets member.
            if (propertyValue instanceof BStatusValue) {
                element = context.serialize(propertyValue, propertyValue.getClass());
                jsonObject.add(fieldName, element);
            } else {
                element = context.serialize(propertyValue, property.getType().getTypeClass());
                jsonObject.add(fieldName, element);
            }
            String typeName = property.getType().getTypeName();

        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
