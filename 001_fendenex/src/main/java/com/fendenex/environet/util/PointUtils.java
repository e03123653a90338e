/*
 * Helpers that find station control points through their StatExt extensions, which carry each
 * point's uuid, and that read, format or convert those points' values. Lookups either build a BQL
 * query over StatExt components or scan all of them, then map each extension to its parent point.
 * Live values are formatted by point kind, with numerics rounded to the precision facet.
 * Temperatures are converted between fahrenheit and celsius according to the EnvironetService unit
 * conversion setting. Further helpers summarise history extension settings and state, and move
 * points between folders while relinking calculated-point inputs.
 */
package com.fendenex.environet.util;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.BEnvironetService;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.collections.CalculatedPointSubscriber;
import com.fendenex.environet.collections.CalculatedPointUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.ext.BStatExt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.baja.collection.BITable;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BIntervalHistoryExt;
import javax.baja.history.ext.BNumericCovHistoryExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Property;
import javax.baja.sys.Subscriber;
import javax.baja.sys.Sys;
import javax.baja.units.BUnit;
import javax.baja.units.BUnitConversion;

import org.apache.commons.collections.CollectionUtils;

/**
 * Utilities that focus on obtaining and performing specific operations on points in the station.
 */

public class PointUtils {

    private static final String ENABLED_STATE = "ENABLED";
    private static final String DISABLED_STATE = "DISABLED";
    private static final String FAULT_STATE = "FAULT";
    private static final String BQL_STAT_EXT_BASE = "station:|slot:/|bql: SELECT FROM environetCore:StatExt";

    /**
     * Resolved once when the class loads; every conversion helper reads its current unit
     * conversion setting on each call.
     */
    private static final BEnvironetService environetService = (BEnvironetService)Sys.getService(BEnvironetService.TYPE);

    public static String getHistoryName(String uuid) {
        // Removes every hyphen, e.g. "a1-b2-c3" becomes "a1b2c3".
        return uuid.replaceAll("-","");
    }

    public static List<BControlPoint> getPoints(List<String> uuids){

        StringBuilder queryBuilder = new StringBuilder(BQL_STAT_EXT_BASE);

        // A null or empty list adds no WHERE clause, so the parent point of every StatExt in the
        // station is returned.
        if( uuids != null && !uuids.isEmpty() ) {
            queryBuilder.append(" WHERE ");
            // Restricts matches to StatExts whose uuid.toString is among the given ids, using a
            // clause built by EnvironetUtils.
            queryBuilder.append(EnvironetUtils.getBqlWhereInClause(uuids, "uuid.toString", false));
        }

        return queryPointsByStatExt(queryBuilder.toString());
    }

    public static BControlPoint getPoint(String uuid){

        BControlPoint point = null;

        if(uuid != null) {
            // Runs the unfiltered base query and compares uuids in Java. The first StatExt with an
            // equal uuid wins, and a null uuid returns null without querying.
            List<BStatExt> statExts = EnvironetUtils.getStatExtensions(BQL_STAT_EXT_BASE);
            if(CollectionUtils.isNotEmpty(statExts)) {
                for(BStatExt statExt : statExts) {
                    if(uuid.equals(statExt.getUuid())) {
                        point = statExt.getParentPoint();
                        break;
                    }
                }
            }
        }

        return point;
    }

    public static String getPointId(BControlPoint point)
    {
      String uuid = null;

      if(point != null)
      {
          // Reads the child slot named "StatExt" and casts it. Null is returned when the point or
          // that slot is absent.
          BStatExt statExt = (BStatExt) point.get("StatExt");
          uuid = (statExt != null) ? statExt.getUuid() : null;
      }

      return uuid;
    }

    public static PointType getPointType(BControlPoint point){

        PointType pointType = null;

        // Any point outside these four kinds, or a null point, yields null.
        if(point instanceof BNumericPoint )
            pointType = PointType.NUMERIC;
        else if(point instanceof BBooleanPoint)
            pointType = PointType.BOOLEAN;
        else if(point instanceof BEnumPoint )
            pointType = PointType.ENUM;
        else if(point instanceof BStringPoint )
            pointType = PointType.STRING;

        return pointType;

    }

    /**
     * True only when both values are the same one of the four point kinds; any other kind or a
     * null first argument gives false.
     */
    public static boolean isSameType(BValue point1, BValue point2) {

        if(point1 instanceof BNumericPoint )
            return (point2 instanceof BNumericPoint);
        else if(point1 instanceof BBooleanPoint)
            return (point2 instanceof BBooleanPoint);
        else if(point1 instanceof BStringPoint)
            return (point2 instanceof BStringPoint);
        else if(point1 instanceof BEnumPoint)
            return (point2 instanceof BEnumPoint);

        return false;
    }

    public static String getLiveValue(BControlPoint point, Integer precision, Context cx)
    {
      String value = null;
      
      if(point instanceof BNumericPoint) {
          double val = ((BNumericPoint)point).getNumeric();
          // NaN is reported as the text "NaN", since formatContinuousValue would return null for
          // it.
          if(Double.isNaN(val)) {
          value = "NaN";
          }
          else {
              // A caller-supplied precision overrides the facet. getPrecision returns -1 when
              // there is none, which makes formatContinuousValue fall back to Double.toString.
              if(precision == null){
                  precision = getPrecision(point);
              }
              value = formatContinuousValue(val, precision);
          }
      }
      else if(point instanceof BStringPoint)
          value = ((BStringPoint)point).getOut().getValue();
      else if(point instanceof BBooleanPoint)
      {
          value = Boolean.toString(((BBooleanPoint)point).getOut()
                  .getBoolean());
          // Capitalises the first letter, so "true" becomes "True".
          value = value.substring(0, 1).toUpperCase() + value.substring(1);
      }
      else if(point instanceof BEnumPoint)
      {
          value = getEnumPointLiveValue((BEnumPoint)point, cx);
      }
      
      // Null for unsupported point kinds or a null point.
      return value;
    }

    public static boolean isUsedInNetConsumption(PointDto point) {

        BControlPoint controlPoint = null;

        if(point != null){
            // A null DTO or an id with no matching StatExt leaves the point null, which the
            // overload below reports as false.
            controlPoint = getPoint(point.getId());
        }

        return isUsedInNetConsumption(controlPoint);
    }

    public static boolean isUsedInNetConsumption(BControlPoint point) {

        if(point != null){

            // Returns true at the first subscriber that is a CalculatedPointSubscriber flagged as
            // net consumption.
            Subscriber[] subscribers = point.getSubscribers();

            for(Subscriber subscriber : subscribers){

                if(subscriber instanceof CalculatedPointSubscriber) {
                    CalculatedPointSubscriber calSubscriber = (CalculatedPointSubscriber) subscriber;
                    if (calSubscriber.isNetConsumption())
                        return true;
                }
            }
        }

        return false;
    }

    public static String formatContinuousValue(double rawValue, int precision)
    {
        String formattedValue = null;
        
        // NaN and infinite values give null.
        if(!Double.isNaN(rawValue) && !Double.isInfinite(rawValue))
        {
            if(precision >= 0)
            {
                // Building from String.valueOf rounds the decimal text rather than the binary
                // double. For example, 2.675 at precision 2 gives "2.68", and 1.5 at precision 3
                // is padded to "1.500". A negative precision skips rounding, e.g. 12.5 becomes
                // "12.5".
                BigDecimal bd = new BigDecimal(String.valueOf(rawValue));
                bd = bd.setScale(precision, RoundingMode.HALF_UP);
                formattedValue = bd.toString();
            }
            else
                formattedValue = Double.toString(rawValue);
        }
        
        return formattedValue;
    }

    public static boolean isWritable(BControlPoint point){

        boolean isWritable = false;

          // A point counts as writable only if it is a writable point and has no links at all.
          if(point != null && point.isWritablePoint() && point.getLinks().length == 0 ){

            isWritable = true;
       }

       return isWritable;

    }

    public static BEnumRange getEnumRange(BEnumPoint point)
    {
        BEnumRange range = null;
        // Null when the enum facets hold no "range" entry or it is not a BEnumRange.
        Object obj = point.getEnumFacets().get("range");
        if(obj instanceof BEnumRange)
        {
            range = (BEnumRange)obj;
        }
        
        return range;
    }

    public static BEnum getEnumFromString(BEnumRange range, String displayTag, Context cx)
    {
        BEnum value = null;
        if(range != null)
        {
            int[] ordinals = range.getOrdinals();
            for(int ordinal : ordinals)
            {
                // Exact, case-sensitive match on the display tag in the given context; the first
                // matching ordinal wins, and no match or a null range gives null.
                if(range.getDisplayTag(ordinal, cx).equals(displayTag))
                {
                    value = range.get(ordinal);
                    break;
                }
            }
        }
        
        return value;
    }

    public static Long getHistoryForceInterval(BHistoryExt historyExt){

        Long value = null;

        if(historyExt != null) {
            // A "forceInterval" slot holding a BRelTime takes priority. Otherwise an interval
            // extension's interval is used, and null is returned for other extensions; both values
            // are in milliseconds.
            BValue forceInterval = historyExt.get("forceInterval");

            if(forceInterval instanceof BRelTime)
                value = ((BRelTime)forceInterval).getMillis();

            else if(historyExt instanceof BIntervalHistoryExt)
                value = ((BIntervalHistoryExt)historyExt).getInterval().getMillis();

        }

        return value;
    }

    public static Double getHistoryChangeTolerance(BHistoryExt historyExt){

        Double value = null;

        // Only numeric change-of-value extensions have a change tolerance; every other extension
        // gives null.
        if(historyExt instanceof BNumericCovHistoryExt)
            value = ((BNumericCovHistoryExt)historyExt).getChangeTolerance();

        return value;
    }

    public static String getHistoryState(BHistoryExt historyExt){

        String state = DISABLED_STATE;

        if(historyExt != null) {

            if (isHistoryEnabled(historyExt))
                state = ENABLED_STATE;

            // A non-blank fault cause overrides the enabled check, so an enabled extension with a
            // fault reports FAULT. A null extension stays DISABLED.
            if (getHistoryFaultCause(historyExt) != null && !getHistoryFaultCause(historyExt).trim().isEmpty())
                state = FAULT_STATE;

        }

        return state;
    }

    public static String getHistoryFaultCause(BHistoryExt historyExt){

        String value = null;

        if(historyExt != null)
            value  = historyExt.getFaultCause();

        return value;
    }

    /**
     * Get the units facet of a point.
     * @param point the point to read the units from.
     * @return the point's units, or null if it has none.
     */
    public static BUnit getUnits(BControlPoint point)
    {
      BUnit units = null;
      BFacets pointFacets = point.getFacets();
      BObject facetObjVal = pointFacets.get("units");
      // Null when the facets have no "units" entry or it is not a BUnit.
      if( facetObjVal instanceof BUnit )
        units = (BUnit) facetObjVal; 

      return units; 
    }
    
    
    /** 
     * Convert passed in value to reflect current unit system setting 
     * @param pointUnits unit for the point
     * @param currentVal current value for point
     */
    public static Double convertValueToDisplayUnits(BUnit pointUnits, double currentVal)
     { 
        double convertedVal = currentVal ; 
        // Under the metric setting a fahrenheit point is shown in celsius, and under english a
        // celsius point is shown in fahrenheit. Every other combination, including null units,
        // returns the value unchanged.
        if( BUnitConversion.metric == environetService.getUnitConversion() 
            && pointUnits != null 
            && "fahrenheit".equalsIgnoreCase(pointUnits.getUnitName()) )
        {
            // Convert from fahrenheit to celcius if necessary.
            convertedVal = CommonUtils.convertToCelsius(currentVal);
        }
        else if( BUnitConversion.english == environetService.getUnitConversion() 
                && pointUnits != null 
                && "celsius".equalsIgnoreCase(pointUnits.getUnitName()) )
        {
            // convert from celsius to fahrenheit if necessary.
            convertedVal =  CommonUtils.convertToFahrenheit(currentVal);
        } 
        return convertedVal;  
     }
     
     
    /** 
     * Convert a value entered in the current unit system back to the unit of the point.
     *
     * @param units unit for the point
     * @param valueFromForm value from UI/form.
     */
     public static Double convertValueFromDisplayUnits(BUnit units, Double valueFromForm)
     {
        // The reverse of convertValueToDisplayUnits: under english a celsius point gets the
        // entered fahrenheit value converted to celsius, and under metric a fahrenheit point gets
        // celsius converted to fahrenheit. A null value passes through.
        Double convertedVal = valueFromForm; 
        // convert to celsius if the point is in celsius and the display is in fahrenheit
        if( BUnitConversion.english == environetService.getUnitConversion() 
                 && "celsius".equalsIgnoreCase(units.getUnitName()) 
                 && convertedVal != null )
        {   
            convertedVal =  CommonUtils.convertToCelsius(convertedVal);
        }
        else if( BUnitConversion.metric == environetService.getUnitConversion()
                && "fahrenheit".equalsIgnoreCase(units.getUnitName())
                && convertedVal != null
                )
        {
            convertedVal =  CommonUtils.convertToFahrenheit(convertedVal);
        }
        return convertedVal;
     
     }
    
    /** Get the unit to use when updating a temperature point while a unit conversion is configured.
     * it must be the same unit as the point, either fahrenheit or celcius.
     * @param point the point being updated
     * @param pointUnits the units supplied for the update
     * @return the units to use for the update
     */
    public static BUnit getUnitsForUpdate( BControlPoint point, BUnit pointUnits )
    {
      BUnit units = pointUnits ;
      // When a conversion is configured and the supplied units are a temperature unit, the point's
      // own units replace them, so an update is stored in the point's unit.
      if( BUnitConversion.none != environetService.getUnitConversion() 
              && (
                   "fahrenheit".equalsIgnoreCase(units.getUnitName())
                   || 
                   "celsius".equalsIgnoreCase(units.getUnitName())
                  )
        )
      {
          units = getUnits(point);
      }
      // Only BUnit.NULL triggers the fallback to the supplied units; a null from getUnits is
      // returned as it is.
      return BUnit.NULL.equals(units) ? pointUnits : units ;
    }
    
    /**
     * Move points from one folder to another.
     * 
     * @param oldPointsFolder the folder that contains the points to be moved.
     * @param newPointsFolder the folder to move points to.
     */
    public static void movePointsToDifferentFolder( BComponent oldPointsFolder, BComponent newPointsFolder )
    {
      // The children are captured before any are moved, so removing them during the loop does not
      // affect the iteration.
      BControlPoint[] points = oldPointsFolder.getChildren(BControlPoint.class);
      
      // An empty folder is left untouched, including its links.
      if( points != null && points.length > 0 )
      {
          // Remove links to old points. 
          CalculatedPointUtils.removeInboundLinks(oldPointsFolder);
          // move points to new folder and re-add links.
          for(BControlPoint point : points)
          {
              // The point is removed from the old parent before it is added to the new one,
              // because a component can only have one parent; its slot name is read first.
              String slotName = point.getName();
              oldPointsFolder.remove(point);
              // Re-added under the same slot name. A null result throws, leaving earlier points
              // already moved and this one removed from both folders.
              Property added = newPointsFolder.add(slotName, point);
              if(added == null)
              {
                  throw new RuntimeException("Error adding point to device.");
              }
              // The inbound link is re-created only once the point sits in its new folder.
              CalculatedPointUtils.addInboundLink(newPointsFolder, point);
          }
      }
    }
    
    private static List<BControlPoint> queryPointsByStatExt(String bqlQuery){

        List<BControlPoint> points = new ArrayList<>();

        // Each matching StatExt contributes its parent point, in query order.
        List<BStatExt> statExts = EnvironetUtils.getStatExtensions(bqlQuery);
        for(BStatExt statExt : statExts)
            points.add(statExt.getParentPoint());

        return points;
    }

    /**
     * Refresh the stat extension values of all numeric points with fahrenheit or celsius units.
     */

    public static void updateTemperaturePoints(){

        // Selects numeric points whose units facet is fahrenheit or celsius.
        String bql = "station:|slot:/|bql: SELECT FROM control:NumericPoint WHERE facets.units.unitName = 'fahrenheit' OR facets.units.unitName = 'celsius'";

        BITable<BObject> results = EnvironetUtils.runQueryResolveByStation(bql);

        Cursor cursor = results.cursor();

        while (cursor.next()) {

            // The cast relies on the query returning only NumericPoints.
            BNumericPoint point = (BNumericPoint)cursor.get();

            if(point.get("StatExt")!=null){

                BStatExt statExt = (BStatExt)point.get("StatExt");

                // Points without a StatExt slot are skipped; the rest have updateValue called on
                // their extension.
                statExt.updateValue();

            }

        }

    }

    private static String getEnumPointLiveValue(BEnumPoint point, Context cx)
    {
        BEnumRange range = null;
        // A display tag that parses as an integer is treated as an ordinal and replaced by the
        // range's tag for it. For example, a tag "3" with ordinal 3 in the range becomes that
        // ordinal's display tag. Non-numeric tags are returned unchanged.
        String value = point.getOut().getValue().getDisplayTag(cx);
        Integer intValue;
        try
        {
            intValue = Integer.parseInt(value);
        }
        catch(NumberFormatException e)
        {
            intValue = null;
        }
        
        if(intValue != null && point.getEnumFacets() != null)
        {
            Object obj = point.getEnumFacets().get("range");
            if(obj instanceof BEnumRange)
            {
                range = (BEnumRange)obj;
            }
        }
        
        if(intValue != null && range != null)
        {
            int[] ordinals = range.getOrdinals();
            for(int ordinal : ordinals)
            {
                if(intValue == ordinal)
                {
                    value = range.getDisplayTag(intValue, cx);
                    break;
                }
            }
        }
        
        return value;
    }

    private static Boolean isHistoryEnabled(BHistoryExt historyExt){

        // A null extension counts as disabled.
        boolean enabled = false;

        if(historyExt != null)
            enabled = historyExt.getEnabled();

        return enabled;
    }

    public static int getPrecision(BControlPoint point)
    {
        // -1 means no precision. The facet is parsed from its string form, e.g. "2" gives 2, and a
        // non-integer logs a warning and keeps -1.
        int precision = -1;
        if(point != null)
        {
            try
            {
                BFacets facets = point.getFacets();
                if(facets != null)
                {
                    BObject precisionFacet = facets.get("precision");
                    if(precisionFacet != null)
                    {
                        precision = Integer.parseInt(precisionFacet.toString());
                    }
                }
            }
            catch(NumberFormatException e)
            {
                // Log the warning if the precision facet is not a valid integer.
                EnvironetLogging.coreWarning(point,"Unable to find a precision facet for point: " + point.getSlotPathOrd());
            }
        }
        return precision;
    }
}
