package com.fendenex.environet.enums;

import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;

import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetStatusCounts is a helper object with properties to 
 * track the number of the different manifestations of point status.
 * 
 */
public final class BEnvironetStatusCounts
  extends BComponent
{
    /*
    % <editor-fold defaultstate="collapsed" desc="------ Properties ------">  %
    */
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    public static final Property isOverridden = newProperty(3, false, null);

    public boolean getIsOverridden() { return getBoolean(isOverridden); }
    public void setIsOverridden(boolean v) { setBoolean(isOverridden, v, null); }

    public static final Property alarmCount = newProperty(3, 0, null);

    public int getAlarmCount() { return getInt(alarmCount); }
    public void setAlarmCount(int v) { setInt(alarmCount, v, null); }

    public static final Property warningCount = newProperty(3, 0, null);

    public int getWarningCount() { return getInt(warningCount); }
    public void setWarningCount(int v) { setInt(warningCount, v, null); }

    public static final Property maintenanceCount = newProperty(3, 0, null);

    public int getMaintenanceCount() { return getInt(maintenanceCount); }
    public void setMaintenanceCount(int v) { setInt(maintenanceCount, v, null); }

    public static final Property disabledCount = newProperty(3, 0, null);

    public int getDisabledCount() { return getInt(disabledCount); }
    public void setDisabledCount(int v) { setInt(disabledCount, v, null); }

    public static final Property normalCount = newProperty(3, 0, null);

    public int getNormalCount() { return getInt(normalCount); }
    public void setNormalCount(int v) { setInt(normalCount, v, null); }

    public static final Property faultCount = newProperty(3, 0, null);

    public int getFaultCount() { return getInt(faultCount); }
    public void setFaultCount(int v) { setInt(faultCount, v, null); }

    public static final Property infoCount = newProperty(3, 0, null);

    public int getInfoCount() { return getInt(infoCount); }
    public void setInfoCount(int v) { setInt(infoCount, v, null); }

    public static final Property totalCount = newProperty(3, 0, null);

    public int getTotalCount() { return getInt(totalCount); }
    public void setTotalCount(int v) { setInt(totalCount, v, null); }

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*
% </editor-fold>  %
*/
    /*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

    @Override
    public Type getType() { return TYPE; }
    public static final Type TYPE = Sys.loadType(BEnvironetStatusCounts.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
/*
% <editor-fold defaultstate="collapsed" desc="------ Added Methods ------">  %
*/
    /**
     * Add the counts from another object.
     * 
     * @param counts object to read the counts from
     */
    public void addStatusCounts(BEnvironetStatusCounts counts)
    {
        // The total is summed along with each status count so that allDisabled() still compares
        // like with like after merging.
        setTotalCount(getTotalCount() + counts.getTotalCount());
        setAlarmCount(getAlarmCount() + counts.getAlarmCount());
        setWarningCount(getWarningCount() + counts.getWarningCount());
        setInfoCount(getInfoCount() + counts.getInfoCount());
        setDisabledCount(getDisabledCount() + counts.getDisabledCount());
        setFaultCount(getFaultCount() + counts.getFaultCount());
        setMaintenanceCount(getMaintenanceCount() + counts.getMaintenanceCount());
        setNormalCount(getNormalCount() + counts.getNormalCount());
    }
    
    /**
     * Add the counts from a BEnvironetStatusBits object.
     * 
     * @param bits object containing the point status bits to read
     */
    public void addStatusBits(BEnvironetStatusBits bits)
    {
        // Each call counts exactly one point: the total always rises by one, and at most one
        // status count rises with it.
        final int myBits = bits.getBits();
        setTotalCount(getTotalCount() + 1);
        // The else-if chain sets the precedence when several bits are set at once: disabled, then
        // maintenance, fault, alarm, warning, info, normal. A point with both fault and alarm bits
        // counts only as a fault.
        if (BEnvironetStatusBits.isDisabled(myBits))
        {
            setDisabledCount(getDisabledCount() + 1);
            // The override flag is only ever set here, and only for a disabled point. Nothing in
            // this class clears it again, so once it is set, getStatus() reports disabled for this
            // object.
            if (BEnvironetStatusBits.isOverride(myBits)) setIsOverridden(true);
        }
        else if (BEnvironetStatusBits.isMaintenance(myBits)) setMaintenanceCount(getMaintenanceCount() + 1);
        else if (BEnvironetStatusBits.isFault(myBits)) setFaultCount(getFaultCount() + 1);
        else if (BEnvironetStatusBits.isAlarm(myBits)) setAlarmCount(getAlarmCount() + 1);
        else if (BEnvironetStatusBits.isWarning(myBits)) setWarningCount(getWarningCount() + 1);
        else if (BEnvironetStatusBits.isInfo(myBits)) setInfoCount(getInfoCount() + 1);
        else if (BEnvironetStatusBits.isNormal(myBits)) setNormalCount(getNormalCount() + 1);
        else setNormalCount(getNormalCount() + 1);
    }

    /*
    % </editor-fold>  %
    */

    /*
    % <editor-fold defaultstate="collapsed" desc="------ Private Methods ------">  %
    */

    private boolean all( int count) { return(count == getTotalCount()); }

    /**
     * Under all(), an object with no points has a total of zero and a disabled count of zero, so
     * it counts as all disabled.
     */
    private boolean any( int count) { return(count > 0); }
    
    private boolean allDisabled() { return(all(getDisabledCount())); }

    private boolean anyAlarm() { return(any(getAlarmCount())); }
 
    private boolean anyWarning() { return(any(getWarningCount())); }

    private boolean anyInfo() { return(any(getInfoCount())); }

    private boolean anyFault() { return(any(getFaultCount())); }
 
    private boolean anyMaintenance() { return(any(getMaintenanceCount())); }

    private boolean anyDisabled() { return(any(getDisabledCount())); }

    private boolean anyNormal() { return(any(getNormalCount())); }
    
    /**
     * ComponentStatus values with no count, such as UNKNOWN, report false here, so the priority
     * loop skips them.
     */
    private boolean hasStatus( ComponentStatus componentStatus)
    {
        switch (componentStatus)
        {
            case ALARM: return(anyAlarm());
            case WARNING: return(anyWarning()); 
            case INFO: return(anyInfo()); 
            case FAULT: return(anyFault()); 
            case MAINTENANCE: return(anyMaintenance());
            case DISABLED: return(anyDisabled());
            case NORMAL: return(anyNormal());
        }
        return(false);
    }
    
    private BAlarmSummaryValue getAlarmSummaryValue( ComponentStatus componentStatus)
    {
        switch (componentStatus)
        {
            case ALARM: return(BAlarmSummaryValue.alarm);
            case WARNING: return(BAlarmSummaryValue.warning); 
            case INFO: return(BAlarmSummaryValue.info); 
            case FAULT: return(BAlarmSummaryValue.fault); 
            case MAINTENANCE: return(BAlarmSummaryValue.maintenance);
            case DISABLED: return(BAlarmSummaryValue.disabled);
            case NORMAL: return(BAlarmSummaryValue.normal);
        }

        return(BAlarmSummaryValue.normal);
    }
    
    /*
    % </editor-fold>  %
      */

    //%begin pseudocode% 
    /**
     * getStatus
     * current pseudocode:<pre>
     * 1) if the override indicator is set, or all of the counts are disabled, then status is disabled:
     *     1.1) return BAlarmSummaryValue.disabled
     * 2) step through each of the different point statuses in priority order:
     *     2.1) if the count is greater than zero return the corresponding BAlarmSummaryValue
     * 3) no status count matched:
     *    3.1) return BAlarmSummaryValue.normal
     * </pre>
     * 
     * @return corresponding BAlarmSummaryValue for the current status of the object
     */
    //%end pseudocode% 
    //%begin getStatus% 
    public BAlarmSummaryValue getStatus()
    {
        // A fresh object with totalCount 0 also returns disabled here, because all() finds 0 == 0.
        if (allDisabled() || getIsOverridden())
        {
            return(BAlarmSummaryValue.disabled);
        }
        
        // work in order of priority
        for (ComponentStatus componentStatus : ComponentStatusService.STATUS_PRIORITY_ORDER)
        {
            // The first status in STATUS_PRIORITY_ORDER that has a count above zero wins. For
            // example, with 1 alarm and 5 warnings, the result depends only on which of ALARM and
            // WARNING comes first in that list.
            if (hasStatus(componentStatus)) return(getAlarmSummaryValue(componentStatus));
        }

        // This is reached when no listed status has a count, for example when every counted point
        // is in a status that is missing from STATUS_PRIORITY_ORDER.
        return(BAlarmSummaryValue.normal);
    }
    //%end getStatus% 

}
