/*
 * Creates, updates, reads back and deletes Niagara control points from PointDto templates, along
 * with their alarm, warning, history and statistics extensions. On creation, convertToControlPoint
 * picks the point class and driver proxy extension from the template's value source and type, and
 * addPointExtensions attaches any missing extensions. The new point is then added to the device's
 * points folder and passed to updatePoint. updatePoint runs every validation before it changes
 * anything, then applies the display name, facets, alarm and history settings, driver-specific
 * proxy settings, the calculated-point formula and, last, the live value.
 * createUpdatePointsFromTemplate syncs a whole folder: regular points first, then calculated
 * points, then one round of refreshes, then deletion of points the template no longer lists.
 * deletePoint removes a point's alarms, histories, orphaned SNMP get tables, display-name cache
 * entry and link children before unmounting it.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.collections.BCalculatedBooleanPoint;
import com.fendenex.environet.collections.BCalculatedNumericPoint;
import com.fendenex.environet.collections.BCalculatedStringPoint;
import com.fendenex.environet.collections.BICalculatedPoint;
import com.fendenex.environet.collections.CalculatedPointUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.CircuitDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpPointConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.facilities.svc.EnumValuesUtils;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusRegType;
import com.fendenex.environet.evo.facilities.svc.ModbusStatusType;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.facilities.svc.PointValueSource;
import com.fendenex.environet.evo.facilities.svc.ValueConversion;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.itequipment.jaxrs.dto.RackDto;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.metadata.svc.SystemUnits;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.ext.BBooleanIntervalCovHistoryExt;
import com.fendenex.environet.ext.BEnumIntervalCovHistoryExt;
import com.fendenex.environet.ext.BEnvironetIntervalCovHistoryExt;
import com.fendenex.environet.ext.BNumericIntervalCovHistoryExt;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.ext.BStringIntervalCovHistoryExt;
import com.fendenex.environet.snmp.discover.BEnvironetMibPointTypeEnum;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpReadParams;
import com.fendenex.environet.snmp.point.BEnvironetBooleanProxy;
import com.fendenex.environet.snmp.point.BEnvironetSnmpProxyExt;
import com.fendenex.environet.snmp.point.BSnmpGetTable;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.PointUtils;
import com.tridium.modbusCore.client.point.BModbusClientBooleanProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientEnumBitsProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientNumericBitsProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientNumericProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientRegisterBitProxyExt;
import com.tridium.modbusCore.client.point.BModbusClientStringProxyExt;
import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BAddressFormatEnum;
import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;
import com.tridium.modbusCore.enums.BStatusTypeEnum;
import com.tridium.modbusCore.point.BModbusProxyExt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.alarm.BAlarmInstructions;
import javax.baja.alarm.BAlarmTransitionBits;
import javax.baja.alarm.ext.BAlarmSourceExt;
import javax.baja.alarm.ext.BOffnormalAlgorithm;
import javax.baja.alarm.ext.fault.BEnumFaultAlgorithm;
import javax.baja.alarm.ext.fault.BOutOfRangeFaultAlgorithm;
import javax.baja.alarm.ext.offnormal.BBooleanChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BEnumChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BOutOfRangeAlgorithm;
import javax.baja.alarm.ext.offnormal.BStringChangeOfStateAlgorithm;
import javax.baja.alarm.ext.offnormal.BStringChangeOfStateFaultAlgorithm;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.enums.BBacnetObjectType;
import javax.baja.bacnet.enums.BBacnetPropertyIdentifier;
import javax.baja.bacnet.point.BBacnetBooleanProxyExt;
import javax.baja.bacnet.point.BBacnetEnumProxyExt;
import javax.baja.bacnet.point.BBacnetNumericProxyExt;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.bacnet.point.BBacnetStringProxyExt;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Tables;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.control.ext.BAbstractProxyExt;
import javax.baja.control.ext.BNullProxyExt;
import javax.baja.driver.point.BDefaultProxyConversion;
import javax.baja.driver.point.BProxyExt;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.driver.point.conv.BReversePolarityConversion;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.history.BCapacity;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.history.ext.BIntervalHistoryExt;
import javax.baja.history.ext.BNumericCovHistoryExt;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusBoolean;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BIObject;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Knob;
import javax.baja.sys.Property;
import javax.baja.units.BUnit;
import javax.baja.units.UnitException;
import javax.baja.util.BFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * Holds only static methods; the one shared state is the static alarm class service used while
 * validating and applying alarm configs.
 */
public class PointService {

    /**
     * Record-count capacity given to each history extension that addPointExtensions creates;
     * setHistoryConfigProperties replaces it when the template gives a capacity or asks for
     * unlimited.
     */
    public static final int DEFAULT_RECORD_CAPACITY = 40000;
    /**
     * Shared by validateAlarmConfig, which checks that an alarm class exists, and
     * setAlarmConfigProperties, which assigns the class to an alarm extension.
     */
    private static AlarmClassService alarmClassService  = new AlarmClassService();

    /**
     * Public entry point that works by collection id: it resolves the device, takes its points
     * folder and delegates with calculated-point refreshes allowed.
     */
    public static void createPoint(PointDto pointDto, Context cx) {
        if (pointDto == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        // make sure collectionId is not null
        if (StringUtils.isNullOrBlank(pointDto.getCollectionId())) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_COMPONENT_ID);
        }
        // The collection id names the device component; an id that resolves to nothing is reported
        // as not found rather than as a bad parameter.
        BComponent componentObj = EnvironetUtils.getDevice(pointDto.getCollectionId());
        if (componentObj == null) {
            throw new EntityNotFoundException("Point component with ID '" + pointDto.getCollectionId() + "' was not found.");
        }
        // The device is expected to hold its points in a child slot named points, which becomes
        // the parent of the new point.
        BComponent pointsFolder = (BComponent) componentObj.get("points");
        createPoint(pointDto, pointsFolder, false, cx);
    }

    /**
     * Builds the point, mounts it under the folder, then applies the whole template through
     * updatePoint and returns the mounted point; batch callers pass true for
     * preventCalculatedPointRefresh so they can refresh all calculated points once at the end.
     */
    static BControlPoint createPoint(PointDto pointDto, BComponent devicePoints, boolean preventCalculatedPointRefresh, Context cx) {
        if (pointDto == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        BControlPoint controlPoint = convertToControlPoint(pointDto);
        // slot name is derived from the display name
        String slotName = SlotPath.escape(pointDto.getName()) + "?";
        // A null property means the add did not mount the point; nothing else in the template is
        // applied in that case.
        Property p = devicePoints.add(slotName, controlPoint);
        if (p == null) {
            throw new RuntimeException("Error adding point to device.");
        }
        // Reads the point back through the returned property so updatePoint acts on the component
        // as it sits in the folder.
        controlPoint = (BControlPoint)devicePoints.get(p);
        updatePoint(controlPoint, pointDto, preventCalculatedPointRefresh, cx);
        return controlPoint;
    }

    /**
     * Updates an existing point found by id; both the id and the template must be present, and
     * refreshes of calculated points happen immediately.
     */
    public static void updatePoint(PointDto template, String id, Context cx) {
        if (id == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_ID);
        }
        if (template == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }
        BControlPoint controlPoint = PointUtils.getPoint(id);
        if (controlPoint == null) {
            throw new EntityNotFoundException("A point with the ID '" + id + "' was not found.");
        }
        updatePoint(controlPoint, template, false, cx);
    }

    /**
     * Only calculated points are affected; any other point type is found and then left unchanged
     * without an error.
     */
    public static void resetEstimatedValue(String id) {
        BControlPoint point = PointUtils.getPoint(id);
        if (point == null) {
            throw new EntityNotFoundException("A point with the ID '" + id + "' was not found.");
        }
        if (point instanceof BICalculatedPoint) {
            BICalculatedPoint calculatedPoint = ((BICalculatedPoint)point);
            // Clearing the output before the refresh makes the point recompute from its formula
            // instead of keeping its prior estimate.
            calculatedPoint.resetOut();
            calculatedPoint.refresh();
        }
    }

    /**
     * Add or edit points of a folder (niagara component) based on points from point template. Some points may be
     * calculated points and some may depend on other points; therefore, it is necessary to create the points in a particular order.
     * Regular points get created/updated first. Next, the calculated points are created/updated. After that, the new
     * calculated points and those whose enabled state or formula changed are refreshed. Lastly, points that are not on
     * the template are deleted.
     *
     * @param bComponent
     * @param template
     * @param cx
     */
    public static void createUpdatePointsFromTemplate(BComponent bComponent,
                                                      NiagaraComponentDto template,
                                                      Context cx) {
        // Points, inbound links and deletions all operate on the component's points folder, which
        // is expected to exist.
        BComponent pointsFolder = (BComponent) bComponent.get("points");
        // remove any existing inbound links
        CalculatedPointUtils.removeInboundLinks(pointsFolder);
        // create or update the calculated point inbound links
        if (CollectionUtils.isNotEmpty(template.getInputPoints())) {
            // Inbound links were all cleared just above, so after this loop only input points
            // still listed in the template and still resolvable by id are linked; ids that resolve
            // to nothing are skipped silently.
            for (PointDto pointDto : template.getInputPoints()) {
                BControlPoint point = PointUtils.getPoint(pointDto.getId());
                if (point != null) {
                    CalculatedPointUtils.addInboundLink(pointsFolder, point);
                }
            }
        }
        if (template.getOutputPoints() != null) {
            // Both maps are keyed by point id; existing points for which PointUtils.getPointId
            // returns null are left out, so this sync never updates or deletes them.
            Map<String,BControlPoint> existingPointMap = new HashMap<>();
            Map<String,PointDto> templatePointMap = new HashMap<>();
            for (PointDto pointDto : template.getOutputPoints()) {
                // If two template entries share an id, the map keeps the last one, but the loops
                // below still process both entries.
                templatePointMap.put(pointDto.getId(), pointDto);
            }
            // Snapshot of the folder's points taken before any creation, so points created below
            // are never counted as existing or deleted.
            BControlPoint[] points = (BControlPoint[])pointsFolder.getChildren(BControlPoint.class);
            for (BControlPoint point : points) {
                String pointId = PointUtils.getPointId(point);
                if (pointId != null) {
                    existingPointMap.put(pointId, point);
                }
            }
            // Calculated points are held back so every regular point they may reference already
            // exists and is configured when their formulas are set.
            List<PointDto> calculatedPointList = new ArrayList<>();
            // create or update regular points
            for (PointDto pointDto : template.getOutputPoints()) {
                // DERIVED, PROXY and CONSTANT sources count as calculated; every other entry is
                // updated when its id already exists and created otherwise.
                if (isCalculatedPoint(pointDto)) {
                    calculatedPointList.add(pointDto);
                } else {
                    if (existingPointMap.containsKey(pointDto.getId())) {
                        updatePoint(existingPointMap.get(pointDto.getId()), pointDto, true, cx);
                    } else {
                        createPoint(pointDto, pointsFolder, true, cx);
                    }
                }
            }
            // create or update calculated points
            List<BICalculatedPoint> pointsToRefresh = new ArrayList<>();
            // Existing points are matched by id, and entries that don't match are created with
            // refresh suppressed like the regular points.
            for (PointDto pointDto : calculatedPointList) {
                BControlPoint point = existingPointMap.get(pointDto.getId());
                if (point != null) {
                    // The refresh test must run before updatePoint, because updatePoint writes the
                    // new enabled state and formula, after which the comparison would find no
                    // difference.
                    if (calculatedPointRequiresRefresh(pointDto, point)) {
                        // A point matched by id to a calculated template is expected to be a
                        // calculated point; the cast throws a ClassCastException otherwise.
                        pointsToRefresh.add((BICalculatedPoint)point);
                    }
                    updatePoint(point, pointDto, true, cx);
                } else {
                    // A new calculated point is always refreshed, since it starts disabled in
                    // convertToDerivedPoint and has never computed an output.
                    point = createPoint(pointDto, pointsFolder, true, cx);
                    pointsToRefresh.add((BICalculatedPoint) point);
                }
            }
            // refresh all new and changed calculated points from temp list
            for (BICalculatedPoint calculatedPoint : pointsToRefresh) {
                // Refreshing only after all creations and updates lets each formula see the
                // complete, final set of points in the folder.
                calculatedPoint.refresh();
            }
            // delete any points not on the template
            for (Map.Entry<String,BControlPoint> existingPointEntry : existingPointMap.entrySet()) {
                // Any existing id missing from the template is deleted; removing from the folder
                // while iterating is fine because the loop walks the separate map.
                if (!templatePointMap.containsKey(existingPointEntry.getKey())) {
                    deletePoint(existingPointEntry.getValue(), cx);
                }
            }
        }
    }

    /**
     * Public delete by id; a blank id is a parameter error and an unknown id is a not-found error.
     */
    public static void deletePoint(String id, Context cx) {
        if (StringUtils.isNullOrBlank(id)) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_ID);
        }
        BControlPoint point = PointUtils.getPoint(id);
        if (point == null) {
            throw new EntityNotFoundException("A point with the ID '" + id + "' was not found.");
        }
        deletePoint(point, cx);
    }

    /**
     * Deletes the control point and also cleans up:
     * - alarms with point = pointName, collectionId = device uuid
     * - history logs
     * - The parent folder's displayNameMap cache
     * - Knob links with other points.
     *
     * @param controlPoint
     * @param cx
     */
    static void deletePoint(BControlPoint controlPoint, Context cx) {
        // Runs the cleanup steps only when the point's parent is a component; a point without such
        // a parent is left as it is and no error is raised.
        if (controlPoint == null) {
            throw new InvalidParameterException(MessageKeys.POINT_NULL_DEFINITION);
        }

        if (controlPoint.getParent() instanceof BComponent) {

            // The display name read with a null context is what alarm records are matched on, so
            // it must be read before the point is removed.
            String pointName = controlPoint.getDisplayName(null);
            String pointId = PointUtils.getPointId(controlPoint);

            BComponent parent = (BComponent) controlPoint.getParent().getParentComponent();
            BComponent device = EnvironetUtils.getDeviceForComponentManually(controlPoint);
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);

            // Without device data there is no collection id to scope the alarm deletion, so the
            // method throws before anything is removed.
            if (deviceData == null) {

                throw new InvalidParameterException(MessageKeys.POINT_COMPONENT_ID_NOT_FOUND, pointName);
            }

            String collectionId = deviceData.getUuid();

            // SNMP get tables are checked while the point is still mounted, because the orphan
            // test counts the point itself among the boolean proxies that share its base OID.
            deleteOrphanedSnmpGetTables(controlPoint, parent);
            deletePointAlarms(pointName, collectionId, cx);
            // History summaries are matched by point id rather than name, so histories survive a
            // rename and are still found here.
            deletePointHistory(pointId, pointName, cx);
            EnvironetUtils.removeComponentFromDisplayNameMap(parent, controlPoint.getName());
            // Link children are removed before the point itself so no target component is left
            // holding a link child for a point that no longer exists.
            cleanUpLinks(controlPoint);
            // Unmounting is the last step, so if any cleanup above throws, the point remains in
            // place.
            parent.remove(controlPoint);
        }
    }

    /**
     * Deletes the alarms with point = pointName, collectionId = collectionId
     *
     * @param pointName
     * @param collectionId
     * @param cx
     */
    private static void deletePointAlarms(String pointName, String collectionId, Context cx) {
        // Alarms must match both the point's display name and the device's collection id, so
        // same-named points on other devices keep their alarms.
        Query query = new Query();
        query.setFilter(new Query.QueryEQFilter("point", pointName));
        query.addFilter(new Query.QueryEQFilter("collectionId", collectionId), Query.QueryGroupFilter.QueryGroupJunction.AND);
        BatchResultDto result = AlarmService.getInstance().deleteAlarms(query, cx);
        // When the batch reports an error, only the first error message goes into the exception,
        // and getErrorMessages is expected to hold at least one entry.
        if (result.isHasError()) {
            throw new RuntimeException(String.format("Error deleting alarms for %s: %s", pointName,
                    result.getErrorMessages().get(0).getMessage()));
        }
    }

    /**
     * Deletes the history logs
     *
     * @param pointId
     * @param pointName
     * @param cx
     */
    private static void deletePointHistory(String pointId, String pointName, Context cx) {
        // History summaries are selected by exact match on point.id.
        Query query = new Query();
        query.setFilter(new Query.QueryEQFilter("point.id", pointId));
        BatchResultDto result = new HistorySummaryService().deleteHistorySummaries(query, cx, false);
        if (result.isHasError()) {
            throw new RuntimeException(String.format("Error deleting history for %s: %s", pointName,
                    result.getErrorMessages().get(0).getMessage()));
        }
    }

    /**
     * If the boolean proxy point has a baseOid and no other boolean proxy point
     * with the same baseOid exists,then get and remove the SnmpGetTable from
     * parent.
     *
     * @param point
     */
    private static void deleteOrphanedSnmpGetTables(BControlPoint point, BComponent parent) {
        // Only SNMP boolean proxy points share get tables by base OID; every other point type
        // skips this cleanup.
        if (point instanceof BEnvironetBooleanProxy) {

            String baseOid = ((BEnvironetBooleanProxy) point).getBaseOid();

            // The BQL query lists every EnvironetBooleanProxy under the ord of the component
            // reached through getParent().getParentComponent(), and is resolved against the
            // station.
            String booleanProxyQueryStr = point.getParent().getParentComponent().getSlotPathOrd().toString()
                    + "|bql:SELECT FROM environetCore:EnvironetBooleanProxy";

            BITable<BObject> collection = EnvironetUtils.runQueryResolveByStation(booleanProxyQueryStr);
            BIRandomAccessTable<BObject> booleanProxies = Tables.slurp(collection);
            // The point being deleted is still mounted and counts itself, so a count of exactly 1
            // means it is the only proxy using the base OID; with two proxies sharing it the count
            // is 2 and the tables stay, and a null base OID gives 0 and keeps them too.
            int matchingProxies = 0;
            for (int i = 0; i < booleanProxies.size(); i++) {
                BIObject proxyObj = booleanProxies.get(i).rowObject();
                if (proxyObj instanceof BEnvironetBooleanProxy
                        && hasBaseOid(proxyObj, baseOid)) {
                    matchingProxies++;
                }
            }
            if (matchingProxies == 1) {
                String snmpGetTableQuery = point.getParent().getParentComponent().getSlotPathOrd().toString()
                        + "|bql:SELECT FROM environetCore:SnmpGetTable";

                // Get tables are found under the same ord and removed only when their own baseOid
                // slot equals the deleted point's base OID.
                BITable<BObject> snmpGetTableCollection = EnvironetUtils.runQueryResolveByStation(snmpGetTableQuery);
                BIRandomAccessTable<BObject> getTables = Tables.slurp(snmpGetTableCollection);
                for (int i = 0; i < getTables.size(); i++) {
                    BIObject snmpGetTableObj = getTables.get(i).rowObject();
                    if (snmpGetTableObj instanceof BSnmpGetTable && hasBaseOid(snmpGetTableObj, baseOid)) {
                        // Every matching table is removed, so duplicate tables with the same base
                        // OID all go.
                        parent.remove((BSnmpGetTable) snmpGetTableObj);
                    }
                }
            }
        }
    }

    /**
     * A null base OID never matches, and neither does a row object that isn't a component, because
     * the comparison needs a baseOid slot.
     */
    private static boolean hasBaseOid(BIObject obj, String baseOid) {
        if (baseOid == null || !(obj instanceof BComponent)) {
            return false;
        }
        BValue value = ((BComponent) obj).get("baseOid");
        // Compares the slot value's string form with the given OID, and a missing slot counts as
        // no match.
        return value != null && baseOid.equals(value.toString());
    }

    /**
     * Remove any knob links that reference this component from other components. To obtain the links, first getKnobs will
     * be called on the point (which will provide all the links for this component). Then, for each link, if there is a
     * children with that link name on the knob link component, remove the knob link children from the knob link component.
     */
    static void cleanUpLinks(BControlPoint point) {
        // Link children on target components are named after this point's escaped handle, so that
        // name identifies the children to remove.
        String slotName = SlotPath.escape(point.getHandle().toString());
        Knob[] knobs = point.getKnobs();
        for (Knob knob : knobs) {
            BComponent targetComponent = knob.getTargetComponent();
            // Only targets that actually have a child with this name are changed; knobs whose
            // targets carry no such child are skipped.
            if (targetComponent.get(slotName) != null) {
                targetComponent.remove(slotName);
            }
        }
    }

    /**
     * Applies a template to an existing point: all validation runs first, so a rejected template
     * leaves the point unchanged, though validateAlarmConfig may swap an unknown alarm class in
     * the template for the default.
     */
    static void updatePoint(BControlPoint point, PointDto template, boolean preventCalculatedPointRefresh, Context cx) {
        PointDto.AlarmConfig alarmConfig = template.getAlarmConfig();
        PointDto.AlarmConfig warningConfig = template.getWarningConfig();
        PointDto.HistoryConfig historyConfig =  template.getHistoryConfig();
        PointDto.ProxyConfig proxyConfig = template.getProxyConfig();
        SnmpPointConfigDto snmpConfig = template.getSnmpConfig();
        ModbusPointConfigDto modbusConfig = template.getModbusConfig();
        BacnetPointConfigDto bacnetConfig = template.getBacnetConfig();
        // The extensions are looked up by the fixed slot names addPointExtensions uses, and may be
        // null on points built elsewhere; the setters below skip a null extension except StatExt.
        BAlarmSourceExt alarmExt = (BAlarmSourceExt)point.get("AlarmExt");
        BAlarmSourceExt warningExt = (BAlarmSourceExt)point.get("WarningExt");
        BHistoryExt historyExt = (BHistoryExt)point.get("HistoryExt");
        BAbstractProxyExt proxyExt = point.getProxyExt();
        // StatExt is expected to be present whenever the template sets propagateErrors, since that
        // setter is called without a null check.
        BStatExt statExt = (BStatExt)point.get("StatExt");
        // do some validation on the inputs first
        if (template.getName() != null && template.getName().matches(".*[/\\\\].*")) {
            // Names containing a forward or back slash anywhere, such as Rack/1, are rejected.
            throw new InvalidParameterException(MessageKeys.POINT_INVALID_NAME);
        }
        // Live value, facets, history, proxy and alarm configs are all checked here, before the
        // first write, so a rejected template leaves the point untouched.
        validatePointValue(point, template, cx);
        validatePointFacets(point, template);
        validateHistoryConfig(historyConfig, point);
        validateProxyConfig(template, proxyConfig, proxyExt);
        validateAlarmConfig(alarmConfig);
        validateAlarmConfig(warningConfig);

        // Records a rename so linked calculated points can be refreshed after all other changes
        // are made.
        boolean isRenamed = false;
        if (template.getName() != null && point.getDisplayName(cx) != null &&
                !point.getDisplayName(cx).equals(template.getName())) {
            // The display name is set on the slot within getParent().getParentComponent(); the
            // slot name itself stays the same, so ids and links are unaffected.
            BComponent pointParent = (BComponent)point.getParent().getParentComponent();
            Property pointProperty = pointParent.getProperty(point.getName());
            pointParent.setDisplayName(pointProperty, BFormat.make(template.getName()), cx);
            isRenamed = true;
        }
        // make sure the name of the alarm source has a reference to parent device data component
        if (!StringUtils.isNullOrBlank(template.getPointPath())) {
            // Relative to an alarm extension, the parent chain walks up from the point to its
            // device's DeviceData alarm source, so alarms show the device's source followed by the
            // point's display name.
            String alarmSourceName = "%parent.parent.parent.DeviceData.AlarmSource% %parent.DisplayName%";
            setAlarmSourceName(alarmExt, alarmSourceName);
            setAlarmSourceName(warningExt, alarmSourceName);
        }
        // Worked out before updatePointFacets runs, because afterwards the point's precision and
        // range already equal the template's and no change would show.
        boolean shouldUpdateCachedValue = false;
        if (template.getType() == PointType.NUMERIC) {
            // For a numeric template, a precision of 2 against a current precision of 1 marks the
            // cached value for an update at the end.
            int precision = PointUtils.getPrecision(point);
            if ((template.getPrecision() != null) &&
                    (template.getPrecision() != precision)) {
                shouldUpdateCachedValue = true;
            }
        } else if (point instanceof BEnumPoint && template.getEnumValues() != null) {
            // Enum points compare their current range with the range parsed from the template; a
            // template that parses to no values yields null and never triggers the update.
            BEnumRange enumRange = PointUtils.getEnumRange((BEnumPoint) point);
            BEnumRange enumRangeFromTemplate = getEnumRangeFromTemplate(template.getEnumValues());
            if (enumRangeFromTemplate != null && !enumRangeFromTemplate.equals(enumRange)) {
                shouldUpdateCachedValue = true;
            }
        }
        // update the facets
        updatePointFacets(point, template);
        // Alarm and warning extensions receive their own configs through the same setter, and a
        // null extension or null config is skipped.
        setAlarmConfigProperties(point, alarmExt, alarmConfig, cx);
        setAlarmConfigProperties(point, warningExt,  warningConfig, cx);
        setHistoryConfigProperties(historyExt, historyConfig);
        // Only the template fields that are set are applied; a null propagateErrors or enabled
        // leaves the current setting alone.
        if (template.getPropagateErrors() != null) {
            statExt.setPropagateErrors(template.getPropagateErrors());
        }
        // Driver proxies take the enabled flag here; calculated points take it below through their
        // own setEnabled.
        if (proxyExt instanceof BProxyExt && template.getEnabled() != null) {
            ((BProxyExt)proxyExt).setEnabled(template.getEnabled());
        }
        // At most one driver branch runs, chosen by the proxy extension's class; null-proxy and
        // calculated points skip all three.
        if (proxyExt instanceof BEnvironetSnmpProxyExt) {
            setSnmpProxyConfigProperties((BEnvironetSnmpProxyExt)proxyExt, proxyConfig, snmpConfig);
        } else if (proxyExt instanceof BModbusProxyExt) {
            setModbusProxyConfigProperties((BModbusProxyExt)proxyExt, modbusConfig, proxyConfig);
        } else if (proxyExt instanceof BBacnetProxyExt) {
            setBacnetProxyConfigProperties((BBacnetProxyExt)proxyExt, bacnetConfig, proxyConfig);
        }
        if (point instanceof BICalculatedPoint) {
            // The refresh decision is made before the enabled state and formula are written, for
            // the same reason as in the folder sync.
            BICalculatedPoint calculatedPoint = (BICalculatedPoint)point;
            // check if enabling or a formula change requires a refresh
            boolean needsRefresh = calculatedPointRequiresRefresh(template, point);
            if (template.getEnabled() != null) {
                calculatedPoint.setEnabled(template.getEnabled());
            }
            // The proxy config is known to be non-null here because validateProxyConfig rejects a
            // template without one.
            if (proxyConfig.getDerivedFormula() != null) {
                calculatedPoint.setFormula(proxyConfig.getDerivedFormula());
            }
            // With refresh suppressed, the batch caller is the one that refreshes this point after
            // all points are in place.
            if (needsRefresh && !preventCalculatedPointRefresh) {
                calculatedPoint.refresh();
            }
        }
        // For SNMP_GET_TABLE boolean proxies, the derived-formula field carries the base OID and
        // the SNMP OID becomes the flag.
        if ((point instanceof BEnvironetBooleanProxy) && snmpConfig != null) {
            BEnvironetBooleanProxy booleanProxyPoint = (BEnvironetBooleanProxy)point;
            booleanProxyPoint.setBaseOid(proxyConfig.getDerivedFormula());
            booleanProxyPoint.setFlag(snmpConfig.getOid());
        }
        // The live value is written after the facets, so an enum tag is resolved against the range
        // the template just applied.
        updatePointValue(point, template, cx);
        if (isRenamed) {
            // only need to refresh once a linked component is renamed...
            refreshLinkedCalculatedPoints(point);
        }
        // After a precision or range change the statistics extension recomputes its stored value
        // so it matches the new facets.
        if (shouldUpdateCachedValue) {
            updateCachedValue(point);
        }
    }

    /**
     * True only when the template enables a currently disabled calculated point or supplies a
     * formula that differs from the current one; disabling or leaving fields null never asks for a
     * refresh.
     */
    static boolean calculatedPointRequiresRefresh(PointDto pointDto, BControlPoint point) {
        if (point instanceof BICalculatedPoint) {
            BICalculatedPoint calculatedPoint = (BICalculatedPoint)point;
            // Example: a template with enabled true against a point whose enabled is false returns
            // true without looking at the formula.
            if (Boolean.TRUE.equals(pointDto.getEnabled()) && !calculatedPoint.getEnabled()) {
                return true;
            }
            // The current formula is expected to be non-null, since equals is called on it
            // directly.
            return pointDto.getProxyConfig() != null && pointDto.getProxyConfig().getDerivedFormula() != null &&
                    !calculatedPoint.getFormula().equals(pointDto.getProxyConfig().getDerivedFormula());
        }
        return false;
    }

    /**
     * Iterates through the knobs of this point and refreshes all calculated points that the
     * modified point outputs to.
     *
     * @param point
     */
    private static void refreshLinkedCalculatedPoints(BControlPoint point) {
        // Each knob of the point is one outgoing link; the point's own calculated targets are not
        // refreshed directly, their parent's calculated children are.
        Knob[] knobs = point.getKnobs();
        for (Knob knob : knobs) {
                // Every calculated point that is a child of the link's target component is
                // refreshed, so a target folder has all its calculated points recomputed, not only
                // those whose formulas use this point.
                BICalculatedPoint[] calculatedPoints = (BICalculatedPoint[])knob.getTargetComponent().getChildren(BICalculatedPoint.class);
                for (BICalculatedPoint calculatedPoint : calculatedPoints) {
                    calculatedPoint.refresh();
                }
            }
    }

    /**
     * Builds a read-side DTO with the name, device context, id, units, type and history settings;
     * alarm and proxy settings are not read back, and a null point gives a null DTO.
     */
    public static PointDto convertToDto(BControlPoint controlPoint, Context cx) {
        PointDto pointDto = null;
        if (controlPoint != null) {
            pointDto = new PointDto();
            BStatExt statExt = (BStatExt) controlPoint.get("StatExt");
            BHistoryExt historyExt = (BHistoryExt) controlPoint.get("HistoryExt");
            pointDto.setName(controlPoint.getDisplayName(cx));

            // Device context is optional: when device data is missing, path, collection id and the
            // related entity names stay null.
            BComponent device = EnvironetUtils.getDeviceForComponentManually(controlPoint);
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(device);
            // set DTO properties from the device data
            if (deviceData != null) {
                // Example: device alarm source "Room A" and point name "Temp" give the path "Room
                // A Temp".
                pointDto.setPointPath(deviceData.getAlarmSource() + " " + pointDto.getName());
                pointDto.setCollectionId(deviceData.getUuid());

                if (!StringUtils.isNullOrBlank(deviceData.getLocation())) {
                    pointDto.setLocation(new LocationDto());
                    pointDto.getLocation().setName(deviceData.getLocation());
                }
                if (!StringUtils.isNullOrBlank(deviceData.getDeviceName())) {
                    pointDto.setDevice(new DeviceDto());
                    pointDto.getDevice().setName(deviceData.getDeviceName());
                }
                if (!StringUtils.isNullOrBlank(deviceData.getCircuitName())) {
                    pointDto.setCircuit(new CircuitDto());
                    pointDto.getCircuit().setName(deviceData.getCircuitName());
                }
                if (!StringUtils.isNullOrBlank(deviceData.getRackName())) {
                    pointDto.setRack(new RackDto());
                    pointDto.getRack().setName(deviceData.getRackName());
                }
                // A tenant is attached only when both its name and its id are present.
                if (!StringUtils.isNullOrBlank(deviceData.getTenantName()) && !StringUtils.isNullOrBlank(deviceData.getTenantId())) {
                    pointDto.setTenant(new TenantDto());
                    pointDto.getTenant().setName(deviceData.getTenantName());
                    pointDto.getTenant().setTenantId(deviceData.getTenantId());
                }
                if (!StringUtils.isNullOrBlank(deviceData.getGroupPath())) {
                    pointDto.setGroup(new GroupDto());
                    pointDto.getGroup().setPath(deviceData.getGroupPath());
                }
            }
            if (statExt != null) {
                // The id comes from the StatExt uuid, so a point without StatExt is returned with
                // a null id.
                pointDto.setId(statExt.getUuid());
            }
            // Units are mapped to SystemUnits and may be null; see convertUnitsToDto.
            pointDto.setUnits(convertUnitsToDto(PointUtils.getUnits(controlPoint), cx));
            pointDto.setType(PointUtils.getPointType(controlPoint));

            if (historyExt != null) {
                // set history config
                PointDto.HistoryConfig historyConfig = new PointDto.HistoryConfig();
                pointDto.setHistoryConfig(historyConfig);
                historyConfig.setForceInterval(PointUtils.getHistoryForceInterval(historyExt));
                Double historyChangeTolerance = PointUtils.getHistoryChangeTolerance(historyExt);
                // Tolerance is returned as a string to match the template format, and is null when
                // the history extension has none.
                historyConfig.setChangeTolerance(historyChangeTolerance != null ? historyChangeTolerance.toString() : null);
            }
        }
        return pointDto;
    }

    /**
     * Maps a Niagara unit to SystemUnits by name; a missing unit, or one whose name or symbol
     * reads "null", gives null.
     */
    private static SystemUnits convertUnitsToDto(BUnit bUnit, Context cx) {
        SystemUnits units = null;
        if ((bUnit != null)
                && (!bUnit.getUnitName(cx).equals("null"))
                && (!bUnit.getSymbol(cx).equals("null"))) {
            // Example: the unit name "degrees celsius" becomes the key DEGREES_CELSIUS;
            // CommonUtils.enumLookup decides the result when no constant matches.
            String unitKey = bUnit.getUnitName(cx).replaceAll(" ", "_").toUpperCase();
            units = CommonUtils.enumLookup(unitKey, SystemUnits.class);
        }
        return units;
    }

    /**
     * Chooses the point class from the proxy config's value source; a template without a proxy
     * config, or with an unsupported source and type pair, yields null.
     */
    private static BControlPoint convertToControlPoint(PointDto pointDto) {
        BControlPoint controlPoint = null;
        if (pointDto.getProxyConfig() != null) {
            // The value source must be set, since a Java switch on a null enum reference throws
            // NullPointerException.
            switch (pointDto.getProxyConfig().getValueSource()) {
                case SNMP:
                    controlPoint = convertToSnmpPoint(pointDto);
                    break;
                case MODBUS:
                    controlPoint = convertToModbusPoint(pointDto);
                    break;
                case BACNET:
                    controlPoint = convertToBacnetPoint(pointDto);
                    break;
                // DERIVED, CONSTANT and PROXY all produce the same calculated point classes,
                // matching the sources that isCalculatedPoint reports.
                case DERIVED:
                case CONSTANT:
                case PROXY:
                    controlPoint = convertToDerivedPoint(pointDto);
                    break;
                // An SNMP get table source always produces a boolean proxy, whatever the
                // template's type or writable flag says.
                case SNMP_GET_TABLE:
                    controlPoint = convertToBooleanProxyPoint();
                    break;
                default:
                    break;
            }
            // Extensions are added only when a point was built, and only the ones it lacks.
            if (controlPoint != null) {
                addPointExtensions(controlPoint, pointDto);
            }
        }
        return controlPoint;
    }

    /**
     * Each of the four basic types gets an SNMP proxy extension; NUMERIC_BITS and REGISTER_BIT
     * have no case here, so they produce null.
     */
    private static BControlPoint convertToSnmpPoint(PointDto pointDto) {
        Object o = null;
        PointType pointType = pointDto.getType();
        // A null writable flag counts as not writable.
        boolean isWritable = (pointDto.getWritable() != null) && pointDto.getWritable();
        switch (pointType) {
            case NUMERIC:
                o = isWritable ? new BNumericWritable() : new BNumericPoint();
                break;
            case BOOLEAN:
                o = isWritable ? new BBooleanWritable() : new BBooleanPoint();
                break;
            case ENUM:
                o = isWritable ? new BEnumWritable() : new BEnumPoint();
                break;
            case STRING:
                o = isWritable ? new BStringWritable() : new BStringPoint();
                break;
        }
        if (o != null) {
            ((BControlPoint)o).setProxyExt(new BEnvironetSnmpProxyExt());
        }
        return (BControlPoint)o;
    }

    /**
     * Each supported type gets its own Modbus client extension: NUMERIC_BITS builds a numeric
     * point and REGISTER_BIT a boolean point; any other type yields null.
     */
    private static BControlPoint convertToModbusPoint(PointDto pointDto) {
        Object o = null;
        PointType pointType = pointDto.getType();
        boolean isWritable = (pointDto.getWritable() != null) && pointDto.getWritable();
        switch (pointType) {
            case NUMERIC:
                o = isWritable ? new BNumericWritable() : new BNumericPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientNumericProxyExt());
                break;
            case BOOLEAN:
                o = isWritable ? new BBooleanWritable() : new BBooleanPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientBooleanProxyExt());
                break;
            case ENUM:
                o = isWritable ? new BEnumWritable() : new BEnumPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientEnumBitsProxyExt());
                break;
            case STRING:
                o = isWritable ? new BStringWritable() : new BStringPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientStringProxyExt());
                break;
            case NUMERIC_BITS:
                o = isWritable ? new BNumericWritable() : new BNumericPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientNumericBitsProxyExt());
                break;
            case REGISTER_BIT:
                o = isWritable ? new BBooleanWritable() : new BBooleanPoint();
                ((BControlPoint)o).setProxyExt(new BModbusClientRegisterBitProxyExt());
                break;
        }
        return (BControlPoint)o;
    }

    /**
     * Sets the BACnet object id at creation from the template, which therefore must carry a BACnet
     * config with an object type; setBacnetProxyConfigProperties may set it again during the
     * update.
     */
    private static BControlPoint convertToBacnetPoint(PointDto pointDto) {
        Object o = null;
        PointType pointType = pointDto.getType();
        boolean isWritable = (pointDto.getWritable() != null) && pointDto.getWritable();
        BAbstractProxyExt proxyExt = null;
        switch (pointType) {
            case NUMERIC:
                o = isWritable ? new BNumericWritable() : new BNumericPoint();
                proxyExt = new BBacnetNumericProxyExt();
                break;
            case BOOLEAN:
                o = isWritable ? new BBooleanWritable() : new BBooleanPoint();
                proxyExt = new BBacnetBooleanProxyExt();
                break;
            case ENUM:
                o = isWritable ? new BEnumWritable() : new BEnumPoint();
                proxyExt = new BBacnetEnumProxyExt();
                break;
            case STRING:
                o = isWritable ? new BStringWritable() : new BStringPoint();
                proxyExt = new BBacnetStringProxyExt();
                break;
        }
        // A type without a case leaves both the point and its extension null, and null is
        // returned.
        if (proxyExt != null) {
            ((BControlPoint)o).setProxyExt(proxyExt);
            BacnetPointConfigDto bacnetPointConfig = pointDto.getBacnetConfig();
            BBacnetObjectType objectType = BBacnetObjectType.make(bacnetPointConfig.getObjectType().tag());
            // The object id combines the ordinal of the object type with the template's instance
            // number.
            BBacnetObjectIdentifier oid = BBacnetObjectIdentifier.make(objectType.getOrdinal(), bacnetPointConfig.getObjectInstanceNumber());
            ((BBacnetProxyExt)proxyExt).setObjectId(oid);
        }
        return (BControlPoint)o;
    }

    /**
     * Calculated points exist only for numeric, boolean and string types; any other type yields
     * null.
     */
    private static BControlPoint convertToDerivedPoint(PointDto pointDto) {
        BControlPoint controlPoint = null;
        PointType pointType = pointDto.getType();
        switch (pointType) {
            case NUMERIC:
                controlPoint = new BCalculatedNumericPoint();
                break;
            case BOOLEAN:
                controlPoint = new BCalculatedBooleanPoint();
                break;
            case STRING:
                controlPoint = new BCalculatedStringPoint();
                break;
        }
        // The point starts disabled, and a null enabled flag in the template becomes true, so
        // updatePoint sees a false-to-true change and refreshes the point once it is configured;
        // this mutates the caller's DTO.
        if (controlPoint != null) {
            ((BICalculatedPoint)controlPoint).setEnabled(false);
            if (pointDto.getEnabled() == null) {
                pointDto.setEnabled(true);
            }
        }
        return controlPoint;
    }

    /**
     * The point's other settings come from updatePoint, which sets the base OID and flag.
     */
    private static BControlPoint convertToBooleanProxyPoint() {
        return new BEnvironetBooleanProxy();
    }

    /**
     * Null DTOs and templates without a proxy config are never counted as calculated.
     */
    static boolean isCalculatedPoint(PointDto pointDto) {
        if (pointDto != null && pointDto.getProxyConfig() != null) {
            PointValueSource valueSource = pointDto.getProxyConfig().getValueSource();
            return valueSource == PointValueSource.DERIVED || valueSource == PointValueSource.PROXY || valueSource == PointValueSource.CONSTANT;
        }
        return false;
    }

    /**
     * Adds only the extensions the point lacks: StatExt, an alarm and a warning source extension
     * with type-specific algorithms, and a history extension.
     */
    private static void addPointExtensions(BControlPoint controlPoint, PointDto pointDto) {
        BAlarmSourceExt alarmExt = null;
        BAlarmSourceExt warningExt = null;
        BComponent component = null;
        PointType pointType = pointDto.getType();
        BValue statExtValue = controlPoint.get("StatExt");
        BValue alarmExtValue = controlPoint.get("AlarmExt");
        BValue warningExtValue = controlPoint.get("WarningExt");
        BValue historyExtValue = controlPoint.get("HistoryExt");
        BStatExt statExt;
        // The StatExt uuid is taken from the template id only when the extension is created, so an
        // existing point keeps its id.
        if (statExtValue == null) {
            statExt = new BStatExt();
            controlPoint.add("StatExt", statExt);
            statExt.setUuid(pointDto.getId());
        } else {
            statExt = (BStatExt)statExtValue;
        }
        // Types without a case here, such as unsupported ones, get StatExt only.
        switch (pointType) {
            case NUMERIC:
            case NUMERIC_BITS:
                if (alarmExtValue == null) {
                    alarmExt = new BAlarmSourceExt();
                    alarmExt.setFaultAlgorithm(new BOutOfRangeFaultAlgorithm());
                    alarmExt.setOffnormalAlgorithm(new BOutOfRangeAlgorithm());
                }
                if (warningExtValue == null) {
                    warningExt = new BAlarmSourceExt();
                    warningExt.setFaultAlgorithm(new BOutOfRangeFaultAlgorithm());
                    warningExt.setOffnormalAlgorithm(new BOutOfRangeAlgorithm());
                }
                if (historyExtValue == null) {
                    // create numeric history extension
                    component = new BNumericIntervalCovHistoryExt();
                }
                break;
            // Boolean and register-bit points get only a change-of-state offnormal algorithm and
            // no fault algorithm.
            case BOOLEAN:
            case REGISTER_BIT:
                if (alarmExtValue == null) {
                    alarmExt = new BAlarmSourceExt();
                    alarmExt.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
                }
                if (warningExtValue == null) {
                    warningExt = new BAlarmSourceExt();
                    warningExt.setOffnormalAlgorithm(new BBooleanChangeOfStateAlgorithm());
                }
                if (historyExtValue == null) {
                    // create boolean history extension
                    component = new BBooleanIntervalCovHistoryExt();
                }
                break;
            case ENUM:
                if (alarmExtValue == null) {
                    alarmExt = new BAlarmSourceExt();
                    alarmExt.setFaultAlgorithm(new BEnumFaultAlgorithm());
                    alarmExt.setOffnormalAlgorithm(new BEnumChangeOfStateAlgorithm());
                }
                if (warningExtValue == null) {
                    warningExt = new BAlarmSourceExt();
                    warningExt.setFaultAlgorithm(new BEnumFaultAlgorithm());
                    warningExt.setOffnormalAlgorithm(new BEnumChangeOfStateAlgorithm());
                }
                if (historyExtValue == null) {
                    // create enum history extension
                    component = new BEnumIntervalCovHistoryExt();
                }
                break;
            case STRING:
                if (alarmExtValue == null) {
                    alarmExt = new BAlarmSourceExt();
                    alarmExt.setFaultAlgorithm(new BStringChangeOfStateFaultAlgorithm());
                    alarmExt.setOffnormalAlgorithm(new BStringChangeOfStateAlgorithm());
                }
                if (warningExtValue == null) {
                    warningExt = new BAlarmSourceExt();
                    warningExt.setFaultAlgorithm(new BStringChangeOfStateFaultAlgorithm());
                    warningExt.setOffnormalAlgorithm(new BStringChangeOfStateAlgorithm());
                }
                if (historyExtValue == null) {
                    // create string history extension
                    component = new BStringIntervalCovHistoryExt();
                }
                break;
        }
        // Alarm and warning extensions are built the same way; the extra isWarning slot added
        // below is what sets the warning apart.
        if (alarmExt != null) {
            controlPoint.add("AlarmExt", alarmExt);
        }
        if (warningExt != null) {
            // set isWarning slot!
            warningExt.add("isWarning", new BStatusBoolean(true));
            // The isWarning slot is added before the extension is mounted, so it is already
            // present when the extension is added to the point.
            controlPoint.add("WarningExt", warningExt);
        }
        if (component != null) {
            // The history name is derived from the StatExt uuid, so each point's history is tied
            // to its id rather than its display name.
            String historyName = PointUtils.getHistoryName(statExt.getUuid());
            ((BHistoryExt)component).setHistoryName(BFormat.make(historyName));
            ((BHistoryExt)component).getHistoryConfig().setCapacity(BCapacity.makeByRecordCount(DEFAULT_RECORD_CAPACITY));
            controlPoint.add("HistoryExt", component);
        }
    }

    /**
     * A null extension or a blank name leaves the current source name unchanged.
     */
    private static void setAlarmSourceName(BAlarmSourceExt alarmExt, String sourceName) {
        if (alarmExt != null && !StringUtils.isNullOrBlank(sourceName)) {
            alarmExt.setSourceName(BFormat.make(sourceName));
        }
    }

    /**
     * Applies an alarm config to one alarm or warning extension; each field that is null in the
     * config leaves the current setting unchanged.
     */
    private static void setAlarmConfigProperties(BControlPoint point, BAlarmSourceExt alarmExt, PointDto.AlarmConfig alarmConfig, Context cx) {
        if (alarmConfig != null && point != null && alarmExt != null) {
            Boolean alarmEnabled = alarmConfig.getEnabled();
            // true enables only the to-offnormal transition and false clears every transition.
            if (alarmEnabled != null) {
                alarmExt.setAlarmEnable(alarmEnabled ? BAlarmTransitionBits.toOffnormal : BAlarmTransitionBits.EMPTY);
            }
            // Alarm values are applied according to the extension's offnormal algorithm; see
            // setAlarmValues.
            setAlarmValues(point, alarmExt, alarmConfig.getAlarmValues(), cx);
            // set high/low limit & deadband values (only for out-of-range alarms) and enable/disable
            BOffnormalAlgorithm offNormalAlgorithm = alarmExt.getOffnormalAlgorithm();
            // Limits, limit enables and deadband apply only to out-of-range algorithms, so they
            // are ignored for boolean, enum and string points.
            if (offNormalAlgorithm instanceof BOutOfRangeAlgorithm) {
                if (alarmConfig.getLowLimitEnabled() != null) {
                    ((BOutOfRangeAlgorithm) offNormalAlgorithm).getLimitEnable()
                            .setLowLimitEnable(alarmConfig.getLowLimitEnabled());
                }
                if (alarmConfig.getHighLimitEnabled() != null) {
                    ((BOutOfRangeAlgorithm) offNormalAlgorithm).getLimitEnable()
                            .setHighLimitEnable(alarmConfig.getHighLimitEnabled());
                }
                // perform conversion using display units (if applicable)
                BUnit units = PointUtils.getUnits(point);
                // Limits arrive in display units and are converted to the point's stored units
                // first; a blank or non-numeric limit makes getDoubleValue throw.
                if (alarmConfig.getLowLimit() != null) {
                    Double lowLimit = PointUtils.convertValueFromDisplayUnits(units,
                            getDoubleValue(alarmConfig.getLowLimit(), null));
                    ((BOutOfRangeAlgorithm) offNormalAlgorithm).setLowLimit(lowLimit);
                }
                if (alarmConfig.getHighLimit() != null) {
                    Double highLimit = PointUtils.convertValueFromDisplayUnits(units,
                            getDoubleValue(alarmConfig.getHighLimit(), null));
                    ((BOutOfRangeAlgorithm) offNormalAlgorithm).setHighLimit(highLimit);
                }
                if (alarmConfig.getDeadband() != null) {
                    ((BOutOfRangeAlgorithm) offNormalAlgorithm).setDeadband(alarmConfig.getDeadband());
                }
            }
            // The alarm class id was already checked by validateAlarmConfig, which may have
            // replaced it with the default class.
            if (alarmConfig.getAlarmClass() != null) {
                alarmClassService.setAlarmClassOnExtension(alarmConfig.getAlarmClass().getId(), alarmExt);
            }
            // The delay is passed to BRelTime.make as a number of milliseconds.
            if (alarmConfig.getTimeDelay() != null) {
                BRelTime relTime = BRelTime.make(alarmConfig.getTimeDelay());
                alarmExt.setTimeDelay(relTime);
            }
            if (alarmConfig.getAlarmMessage() != null) {
                BFormat format = BFormat.make(alarmConfig.getAlarmMessage());
                alarmExt.setToOffnormalText(format);
            }
            if (alarmConfig.getNormalMessage() != null) {
                BFormat format = BFormat.make(alarmConfig.getNormalMessage());
                alarmExt.setToNormalText(format);
            }
            // An empty string is also applied and becomes a single empty instruction.
            if (alarmConfig.getInstructions() != null) {
                List<BFormat> instructions = new ArrayList<>();
                // Splits on LF or CRLF, one instruction per line: "Check fan\r\nCall support"
                // gives two instructions.
                String[] instructionParts = alarmConfig.getInstructions().split("\\r?\\n");
                for (String alarmInstruction : instructionParts) {
                    instructions.add(BFormat.make(alarmInstruction));
                }
                // The instruction list replaces any instructions the extension already had.
                BAlarmInstructions newInstructions = BAlarmInstructions.make(instructions.toArray(new BFormat[instructionParts.length]));
                alarmExt.setAlarmInstructions(newInstructions);
            }
        }
    }

    /**
     * Applies a history config; a null extension or null config leaves everything unchanged.
     */
    private static void setHistoryConfigProperties(BHistoryExt historyExt, PointDto.HistoryConfig historyConfig) {
        if (historyConfig != null && historyExt != null) {
            // Enabled is written only when it differs from the current state.
            if (historyConfig.isEnabled() != null && historyConfig.isEnabled() != historyExt.getEnabled()) {
                historyExt.setEnabled(historyConfig.isEnabled());
            }
            // set the force interval
            Long historyForceInterval = historyConfig.getForceInterval();
            // The instanceof checks run in order, so an extension of a more specific type gets its
            // force interval set, while a plain interval extension gets its sampling interval set
            // instead.
            if (historyForceInterval != null) {
                if (historyExt instanceof BNumericIntervalCovHistoryExt) {
                    BRelTime relTime = BRelTime.make(historyForceInterval);
                    ((BNumericIntervalCovHistoryExt)historyExt).setForceInterval(relTime);
                } else if (historyExt instanceof BEnvironetIntervalCovHistoryExt) {
                    BRelTime relTime = BRelTime.make(historyForceInterval);
                    ((BEnvironetIntervalCovHistoryExt)historyExt).setForceInterval(relTime);
                } else if (historyExt instanceof BIntervalHistoryExt) {
                    // The value is passed to BRelTime.make as a number of milliseconds.
                    BRelTime relTime = BRelTime.make(historyForceInterval);
                    ((BIntervalHistoryExt)historyExt).setInterval(relTime);
                }
            }
            // set the change tolerance
            if ((historyExt instanceof BNumericCovHistoryExt) && (historyConfig.getChangeTolerance() != null)) {
                // Change tolerance applies only to numeric change-of-value extensions, and
                // getDoubleValue throws on a blank or non-numeric string here.
                Double historyChangeTolerance = getDoubleValue(historyConfig.getChangeTolerance(), null);
                ((BNumericCovHistoryExt)historyExt).setChangeTolerance(historyChangeTolerance);
            }
            // set record capacity
            if (historyConfig.getUnlimitedRecordCapacity() != null && historyConfig.getUnlimitedRecordCapacity()) {
                // Unlimited capacity takes precedence over any record count the template also
                // gives.
                BCapacity capacity = BCapacity.makeUnlimited();
                historyExt.getHistoryConfig().setCapacity(capacity);
            } else if (historyConfig.getRecordCapacity() != null) {
                BCapacity capacity = BCapacity.makeByRecordCount(historyConfig.getRecordCapacity());
                historyExt.getHistoryConfig().setCapacity(capacity);
            }
        }
    }

    /**
     * Applies SNMP range, delay, read parameters and value conversion; nothing changes unless both
     * the proxy config and the SNMP config are present.
     */
    private static void setSnmpProxyConfigProperties(BEnvironetSnmpProxyExt proxyExt, PointDto.ProxyConfig proxyConfig, SnmpPointConfigDto snmpConfig) {
        if (proxyConfig != null && snmpConfig != null) {
            // A blank maximum becomes positive infinity and a blank minimum negative infinity,
            // meaning no bound; a null value leaves the current bound unchanged.
            Double normalRangeMax = getDoubleValue(snmpConfig.getNormalRangeMax(), Double.POSITIVE_INFINITY);
            Double normalRangeMin = getDoubleValue(snmpConfig.getNormalRangeMin(), Double.NEGATIVE_INFINITY);
            Long outOfNormalLimit = snmpConfig.getOutOfNormalLimit();
            if (normalRangeMax != null) {
                proxyExt.setValidRangeMax(normalRangeMax);
            }
            if (normalRangeMin != null) {
                proxyExt.setValidRangeMin(normalRangeMin);
            }
            // The out-of-normal limit is passed to BRelTime.make as milliseconds and sets how long
            // an invalid value lasts before it counts.
            if (outOfNormalLimit != null) {
                BRelTime relTime = BRelTime.make(outOfNormalLimit);
                proxyExt.setInvalidValueDelay(relTime);
            }
            // Read parameters of any other type are replaced by fresh Environet SNMP read
            // parameters.
            BEnvironetSnmpReadParams readParams = proxyExt.getReadParameters() instanceof BEnvironetSnmpReadParams ?
                    (BEnvironetSnmpReadParams)proxyExt.getReadParameters() : null;
            if (readParams == null) {
                readParams = new BEnvironetSnmpReadParams();
                proxyExt.setReadParameters(readParams);
            }
            // The OID is written only when it differs, and the current object identifier is
            // expected to be non-null.
            if (snmpConfig.getOid() != null && !readParams.getObjectIdentifier().equals(snmpConfig.getOid())) {
                readParams.setObjectIdentifier(snmpConfig.getOid());
            }
            if (snmpConfig.getDataType() != null) {
                // The data type is found by the lowercase name of the template's enum constant; a
                // null lookup result or an unchanged type leaves the read parameters alone.
                BEnvironetMibPointTypeEnum dataType = BEnvironetMibPointTypeEnum
                        .make(snmpConfig.getDataType().name().toLowerCase());
                if (dataType != null && !readParams.getDataType().equals(dataType)) {
                    readParams.setDataType(dataType);
                }
            }
            setConversion(proxyExt, proxyConfig);
        }
    }

    /**
     * Applies the Modbus address, type-specific register settings and conversion; a null Modbus
     * config returns before anything changes.
     */
    private static void setModbusProxyConfigProperties(BModbusProxyExt proxyExt,
                                                       ModbusPointConfigDto modbusConfig,
                                                       PointDto.ProxyConfig proxyConfig) {
        if (modbusConfig == null) {
            return;
        }
        // The poll frequency is set to slow on every update that carries a Modbus config,
        // overwriting any earlier choice.
        proxyExt.setPollFrequency(BPollFrequency.slow);
        if (modbusConfig.getDataAddressValue() != null) {
            BFlexAddress dataAddress = new BFlexAddress();
            // A missing address type defaults to the modbus format; an unknown type name makes
            // Enum.valueOf throw IllegalArgumentException.
            BAddressFormatEnum addressFormat = modbusConfig.getDataAddressType() == null ?
                    BAddressFormatEnum.modbus : BAddressFormatEnum.make(ModbusDataAddressType
                    .valueOf(modbusConfig.getDataAddressType()).tagInt());
            dataAddress.setAddressFormat(addressFormat);
            dataAddress.setAddress(modbusConfig.getDataAddressValue());
            proxyExt.setDataAddress(dataAddress);
        }
        // This is an exact class match, so a subclass of the numeric extension is not handled here
        // but by the instanceof branches below.
        if (proxyExt.getClass().equals(BModbusClientNumericProxyExt.class)) {
            if (modbusConfig.getDataType() != null) {
                ((BModbusClientNumericProxyExt) proxyExt).setDataType(BDataTypeEnum
                        .make(modbusConfig.getDataType().tag()));
            }
            if (modbusConfig.getRegStatusNrType() != null) {
                ((BModbusClientNumericProxyExt) proxyExt).setRegType(BRegisterTypeEnum.make(ModbusRegType
                        .valueOf(modbusConfig.getRegStatusNrType()).tagInt()));
            }
        } else if (proxyExt instanceof BModbusClientNumericBitsProxyExt) {
            // Beginning bit and number of bits are each optional and set independently.
            if (modbusConfig.getBeginningBit() != null) {
                ((BModbusClientNumericBitsProxyExt)proxyExt)
                    .setBeginningBit(modbusConfig.getBeginningBit());
            }
            if (modbusConfig.getNumberOfBits() != null) {
                ((BModbusClientNumericBitsProxyExt)proxyExt)
                    .setNumberOfBits(modbusConfig.getNumberOfBits());
            }
            if (modbusConfig.getRegStatusNrType() != null) {
                ((BModbusClientNumericBitsProxyExt)proxyExt).setRegType(BRegisterTypeEnum.make(ModbusRegType
                        .valueOf(modbusConfig.getRegStatusNrType()).tagInt()));
            }
        } else if (proxyExt instanceof BModbusClientRegisterBitProxyExt) {
            if (modbusConfig.getBitNumber() != null) {
                ((BModbusClientRegisterBitProxyExt)proxyExt).setBitNumber(modbusConfig.getBitNumber());
            }
            if (modbusConfig.getRegStatusNrType() != null) {
                ((BModbusClientRegisterBitProxyExt)proxyExt).setRegType(BRegisterTypeEnum.make(ModbusRegType
                        .valueOf(modbusConfig.getRegStatusNrType()).tagInt()));
            }
        } else if (proxyExt instanceof BModbusClientBooleanProxyExt) {
            // For boolean extensions the same regStatusNrType field names a status type rather
            // than a register type.
            if (modbusConfig.getRegStatusNrType() != null) {
                ((BModbusClientBooleanProxyExt)proxyExt).setStatusType(BStatusTypeEnum
                        .make(ModbusStatusType.valueOf(modbusConfig.getRegStatusNrType()).tagInt()));
            }
        } else if (proxyExt instanceof BModbusClientStringProxyExt) {
            // For string extensions regStatusNrType holds the register count as digits; a
            // non-numeric value makes parseInt throw NumberFormatException.
            if (modbusConfig.getRegStatusNrType() != null) {
                ((BModbusClientStringProxyExt)proxyExt)
                        .setNumberRegisters(Integer.parseInt(modbusConfig.getRegStatusNrType()));
            }
        }
        // Conversion applies only to exact numeric, boolean, register-bit and string extensions;
        // numeric-bits and enum-bits extensions keep their current conversion.
        if (proxyExt.getClass().equals(BModbusClientNumericProxyExt.class)
                || proxyExt instanceof BModbusClientBooleanProxyExt
                || proxyExt instanceof BModbusClientRegisterBitProxyExt
                || proxyExt instanceof BModbusClientStringProxyExt) {
            setConversion(proxyExt, proxyConfig);
        }
    }

    /**
     * Applies the BACnet object id, property id and conversion; a null BACnet config returns
     * before anything changes.
     */
    private static void setBacnetProxyConfigProperties(BBacnetProxyExt proxyExt,
                                                       BacnetPointConfigDto bacnetConfig,
                                                       PointDto.ProxyConfig proxyConfig) {
        if (bacnetConfig == null) {
            return;
        }
        // set object identifier
        if (bacnetConfig.getObjectType() != null && bacnetConfig.getObjectInstanceNumber() != null) {
            // The object id is rebuilt only when both the object type and the instance number are
            // given.
            BBacnetObjectType objectType = BBacnetObjectType.make(bacnetConfig.getObjectType().tag());
            BBacnetObjectIdentifier oid = BBacnetObjectIdentifier.make(objectType.getOrdinal(), bacnetConfig.getObjectInstanceNumber());
            proxyExt.setObjectId(oid);
        }
        if (bacnetConfig.getPropertyId() != null) {
            BBacnetPropertyIdentifier propertyId = BBacnetPropertyIdentifier.make(bacnetConfig.getPropertyId().tag());
            // The property is stored as a dynamic enum whose range is the full property-identifier
            // range, which any constant of that enum, here ackedTransitions, reports.
            proxyExt.setPropertyId(BDynamicEnum.make(propertyId.getOrdinal(), BBacnetPropertyIdentifier.ackedTransitions.getRange()));
        }
        // Conversion is applied whenever a BACnet config is present, even if neither id changed.
        setConversion(proxyExt, proxyConfig);
    }

    /**
     * The proxy config must be non-null; a null or other value conversion leaves the current
     * conversion unchanged.
     */
    private static void setConversion(BProxyExt proxyExt, PointDto.ProxyConfig proxyConfig) {
        if (proxyConfig.getValueConversion() == ValueConversion.DEFAULT) {
            proxyExt.setConversion(BDefaultProxyConversion.DEFAULT);
        } else if (proxyConfig.getValueConversion() == ValueConversion.LINEAR) {
            // Scale and offset come straight from the config, so a linear conversion with scale 2
            // and offset 1 maps a raw value of 5 to 11.
            BLinearConversion linearConversion = BLinearConversion.make(
                        proxyConfig.getValueScale(), proxyConfig.getValueOffset());
            proxyExt.setConversion(linearConversion);
        } else if (proxyConfig.getValueConversion() == ValueConversion.REVERSE_POLARITY) {
            proxyExt.setConversion(BReversePolarityConversion.DEFAULT);
        }
    }

    /**
     * Alarm values are interpreted according to the offnormal algorithm; a null list changes
     * nothing, and the enum branch also requires the point to be an enum point.
     */
    private static void setAlarmValues(BControlPoint point, BAlarmSourceExt alarmExt, List<String> alarmValues, Context cx) {
        if (alarmExt != null && alarmValues != null) {
            BOffnormalAlgorithm algorithm = alarmExt.getOffnormalAlgorithm();
            if (algorithm instanceof BBooleanChangeOfStateAlgorithm && alarmValues.size() > 0) {
                // Only the first value is used; it is true only for "true" in any letter case, and
                // every other string gives false.
                boolean alarmValue = Boolean.parseBoolean(alarmValues.get(0));
                ((BBooleanChangeOfStateAlgorithm) algorithm).setAlarmValue(alarmValue);
            } else if (algorithm instanceof BStringChangeOfStateAlgorithm && alarmValues.size() > 0) {
                // Only the first value is used as the expression, and normalOnMatch is false so a
                // matching value is what raises the alarm.
                String alarmValue = alarmValues.get(0);
                ((BStringChangeOfStateAlgorithm) algorithm).setExpression(alarmValue);
                ((BStringChangeOfStateAlgorithm) algorithm).setNormalOnMatch(false);
            } else if (algorithm instanceof BEnumChangeOfStateAlgorithm && point instanceof BEnumPoint) {
                // Values are matched against display tags but stored as regular tags with their
                // ordinals, so localized names in the list still map to the right states.
                List<String> alarmTags = new ArrayList<>();
                List<Integer> alarmOrdinals = new ArrayList<>();
                BEnumRange range = PointUtils.getEnumRange((BEnumPoint)point);
                if (range != null) {
                    // Example: with ordinals 0 and 1 and a list holding only the display tag of 1,
                    // the alarm range holds just ordinal 1 and its tag; an empty list or a null
                    // range produces an empty alarm range.
                    for (int ordinal : range.getOrdinals()) {
                        // display tag should exist in list
                        if (alarmValues.contains(range.getDisplayTag(ordinal, cx))) {
                            // add regular tag...
                            alarmTags.add(range.getTag(ordinal));
                            alarmOrdinals.add(ordinal);
                        }
                    }
                }
                int[] ordinals = new int[alarmOrdinals.size()];
                for (int i = 0; i < ordinals.length; i++) {
                    ordinals[i] = alarmOrdinals.get(i);
                }
                String[] tags = alarmTags.toArray(new String[0]);
                // The new alarm range replaces the one previously on the algorithm.
                BEnumRange alarmRange = BEnumRange.make(ordinals, tags);
                ((BEnumChangeOfStateAlgorithm) algorithm).setAlarmValues(alarmRange);
            }
        }
    }

    /**
     * Runs only when setLiveValue is true, a live value is given and the point is writable,
     * mirroring the conditions in updatePointValue so its numeric parse cannot fail afterwards.
     */
    private static void validatePointValue(BControlPoint controlPoint, PointDto template, Context cx) {
        if (template != null && (Boolean.TRUE.equals(template.getSetLiveValue())) && template.getLiveValue() != null &&
                PointUtils.isWritable(controlPoint)) {
            String constantValue = template.getLiveValue();
            // Boolean and string writables are not checked here, so any text is accepted for them.
            if (controlPoint instanceof BNumericWritable) {
                try {
                    Double.parseDouble(constantValue);
                } catch (NumberFormatException e) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_NUMERIC_VALUE, e, new Object[0]);
                }
            } else if (controlPoint instanceof BEnumWritable) {
                // setting the value the first time gets tricky because the "live value"
                // is the tag name and not an ordinal...
                BEnum enumFromString = PointUtils.getEnumFromString(PointUtils
                        .getEnumRange((BEnumPoint) controlPoint), constantValue, cx);
                // An enum value is checked by resolving it to an enum from the point's range, and
                // a value that doesn't resolve is rejected.
                if (enumFromString == null) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_VALUE, constantValue);
                }
            }
        }
    }

    /**
     * Writes the live value through the writable's set action under the same conditions as
     * validatePointValue; non-writable points and templates without setLiveValue true are
     * untouched.
     */
    private static void updatePointValue(BControlPoint controlPoint, PointDto template, Context cx) {
        if (template != null && (Boolean.TRUE.equals(template.getSetLiveValue())) && template.getLiveValue() != null &&
                PointUtils.isWritable(controlPoint)) {
            String constantValue = template.getLiveValue();
            if (controlPoint instanceof BNumericWritable) {
                BDouble numeric = BDouble.make(Double.parseDouble(constantValue));
                ((BNumericWritable) controlPoint).doSet(numeric);
            } else if (controlPoint instanceof BBooleanWritable) {
                // Any text other than "true", in any letter case, sets false.
                BBoolean booleanValue = BBoolean.make(Boolean.parseBoolean(constantValue));
                ((BBooleanWritable) controlPoint).doSet(booleanValue);
            } else if (controlPoint instanceof BEnumWritable) {
                // setting the value the first time gets tricky because the "live value"
                // is the tag name and not an ordinal...
                BEnum enumFromString = PointUtils.getEnumFromString(PointUtils
                        .getEnumRange((BEnumPoint) controlPoint), constantValue, cx);
                // A tag that doesn't resolve is skipped without an error.
                if (enumFromString != null) {
                    ((BEnumWritable) controlPoint).doSet(BDynamicEnum.make(enumFromString));
                }
            } else if (controlPoint instanceof BStringWritable) {
                BString stringValue = BString.make(constantValue);
                ((BStringWritable) controlPoint).doSet(stringValue);
            }
        }
    }

    /**
     * Checks the facet fields the template sets: units must resolve to a Niagara unit, precision
     * only applies to numeric points and can't be negative, and enum values only apply to enum
     * points and can't be blank.
     */
    private static void validatePointFacets(BControlPoint controlPoint, PointDto template) {
        if (template != null) {
            if (template.getUnits() != null) {
                try {
                    BUnit.getUnit(template.getUnits().getNiagaraKey());
                } catch (UnitException e) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_UNIT_NAME, e, template.getUnits().name());
                }
            }
            // Example: a precision of 0 on a numeric point passes, and -1 is rejected.
            if (template.getPrecision() != null) {
                if (!(controlPoint instanceof BNumericPoint)) {
                    throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_PRECISION);
                }
                if (template.getPrecision() < 0) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_PRECISION, template.getPrecision());
                }
            }
            if (template.getEnumValues() != null) {
                if (!(controlPoint instanceof BEnumPoint)) {
                    throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_ENUMERATED_RANGE);
                }
                if (StringUtils.isNullOrBlank(template.getEnumValues())) {
                    throw new InvalidParameterException(MessageKeys.POINT_MISSING_ENUMERATED_RANGE);
                }
            }
        }
    }

    /**
     * Collects the units, precision and range the template gives into one facet set and merges it
     * with the point's existing facets; with nothing to apply, the facets are left as they are.
     */
    private static void updatePointFacets(BControlPoint controlPoint, PointDto template) {
        if (controlPoint != null && template != null) {
            BFacets newFacet = null;
            if (template.getUnits() != null) {
                try {
                    BUnit units = PointUtils.getUnitsForUpdate(controlPoint,
                            BUnit.getUnit(template.getUnits().getNiagaraKey()));
                    newFacet = createOrMergeFacets(newFacet, BFacets.make("units", units));
                } catch (UnitException e) {
                    throw new InvalidParameterException(MessageKeys.POINT_INVALID_UNIT_NAME, e, template.getUnits().name());
                }
            }
            if (template.getPrecision() != null) {
                newFacet = createOrMergeFacets(newFacet, BFacets.make("precision", template.getPrecision().intValue()));
            }
            // The range comes from the same parser used when deciding shouldUpdateCachedValue in
            // updatePoint.
            if (template.getEnumValues() != null) {
                BEnumRange enumRange = getEnumRangeFromTemplate(template.getEnumValues());
                newFacet = createOrMergeFacets(newFacet, BFacets.make("range", enumRange));
            }
            // Existing facets are merged with the new ones rather than replaced, so keys the
            // template doesn't mention stay on the point.
            if (newFacet != null) {
                if (controlPoint.getFacets() != null) {
                    controlPoint.setFacets(BFacets.make(controlPoint.getFacets(), newFacet));
                } else {
                    controlPoint.setFacets(newFacet);
                }
            }
        }
    }

    /**
     * Convert a string containing a list of key value pairs to BEnumRange.
     * @param enumValues the enum values string
     * @return the range object, or null if there are no values.
     */
    private static BEnumRange getEnumRangeFromTemplate(String enumValues) {
        // Parses the template string into an ordinal-to-tag map with EnumValuesUtils; an empty map
        // gives null.
        BEnumRange range = null;
        Map<Integer, String> enumValueMap = EnumValuesUtils.getEnumValuesMap(enumValues);
        if (!enumValueMap.isEmpty()) {
            int[] ordinals = new int[enumValueMap.size()];
            String[] tags = new String[enumValueMap.size()];
            int i = 0;
            for (Map.Entry<Integer,String> mapEntry : enumValueMap.entrySet()) {
                ordinals[i] = mapEntry.getKey();
                // Tags are slot-escaped so each display string becomes a valid enum tag, and the
                // position of each tag in the array follows the map's iteration order.
                tags[i] = SlotPath.escape(mapEntry.getValue());
                i++;
            }
            range = BEnumRange.make(ordinals, tags);
        }
        return range;
    }

    /**
     * Asks StatExt to recompute its stored value; a point without StatExt is skipped.
     */
    private static void updateCachedValue(BControlPoint point) {
        BStatExt statExt = (BStatExt)point.get("StatExt");
        if (statExt != null) {
            statExt.updateValue();
        }
    }

    /**
     * Null-tolerant merge: returns null only when both inputs are null, the non-null one when one
     * is null, and a merged set otherwise.
     */
    private static BFacets createOrMergeFacets(BFacets facets1, BFacets facets2) {
        if (facets1 == null && facets2 == null) {
            return null;
        }
        if (facets1 == null) {
            return facets2;
        }
        if (facets2 == null) {
            return facets1;
        }
        return BFacets.make(facets1, facets2);
    }

    /**
     * Rejects a change tolerance equal to zero, so "0" and "0.0" both fail, and rejects disabling
     * history on a point used in a net-consumption calculation.
     */
    private static void validateHistoryConfig(PointDto.HistoryConfig historyConfig, BControlPoint point) {
        if (historyConfig != null) {
            // A blank tolerance string makes getDoubleValue throw a RuntimeException here, since
            // no default is passed.
            if (historyConfig.getChangeTolerance() != null &&
                    (getDoubleValue(historyConfig.getChangeTolerance(), null)) == 0) {
                throw new InvalidParameterException(MessageKeys.HISTORY_INVALID_TOLERANCE);
            }
            if (Boolean.FALSE.equals(historyConfig.getEnabled()) && PointUtils.isUsedInNetConsumption(point)) {
                throw new InvalidParameterException(MessageKeys.HISTORY_REQUIRED_ENABLED);
            }
        }
    }

    /**
     * Every update needs a proxy config, and a value conversion can only be set on a point with a
     * real proxy extension.
     */
    private static void validateProxyConfig(PointDto template, PointDto.ProxyConfig proxyConfig, BAbstractProxyExt proxyExt) {
        if (proxyConfig == null) {
            throw new InvalidParameterException(MessageKeys.POINT_MISSING_PROXY_CONFIG);
        }
        // A point with no proxy extension or with a null proxy extension is rejected when the
        // template asks for a value conversion.
        if (proxyConfig.getValueConversion() != null &&
                (proxyExt == null || proxyExt instanceof BNullProxyExt)) {
            throw new InvalidParameterException(MessageKeys.POINT_CANNOT_SET_VALUE_CONVERSION, template.getName());
        }
    }

    /**
     * An unknown alarm class is not an error: a warning is logged and the template's class is
     * replaced with the default class, so the later setter assigns that instead.
     */
    private static void validateAlarmConfig(PointDto.AlarmConfig alarmConfig) {
        if (alarmConfig != null && alarmConfig.getAlarmClass() != null &&
                !alarmClassService.alarmClassExists(alarmConfig.getAlarmClass().getId())) {
            // set to default if alarm class not found
            EnvironetLogging.coreWarning(null, "Alarm class '"
                    + alarmConfig.getAlarmClass().getId() + "' not found, setting to use default alarm class");
            alarmConfig.setAlarmClass(alarmClassService.getAlarmClass("defaultAlarmClass", null));
        }
    }

    /**
     * Get the double value.
     *
     * @param stringValue The string value.
     * @param defaultValue The default value.
     * @return the double value.
     */
    private static Double getDoubleValue(String stringValue, Double defaultValue) {
        // Parses a numeric string: null gives null whatever the default is, blank gives the
        // default when one is set, and "Infinity" or "-Infinity" in any letter case gives the
        // matching infinity.
        Double value = null;
        if (stringValue != null) {
            // Example: "  " with a default of positive infinity gives positive infinity, while "
            // " with a null default falls through to the parse and throws.
            if (stringValue.trim().isEmpty() && defaultValue != null) {
                value = defaultValue;
            } else if (stringValue.equalsIgnoreCase("Infinity")) {
                value = Double.POSITIVE_INFINITY;
            } else if (stringValue.equalsIgnoreCase("-Infinity")) {
                value = Double.NEGATIVE_INFINITY;
            } else {
                // Any other unparseable text, such as "abc", is turned into a RuntimeException
                // naming the value.
                try {
                    value = Double.parseDouble(stringValue);
                } catch (NumberFormatException exception) {
                    throw new RuntimeException("Error converting String to Double: " + stringValue);
                }
            }
        }
        return value;
    }
}
