package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.NetworkUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.bacnet.BEnvironetBacnetDevice;
import com.fendenex.environet.collections.BCalculatedBooleanPoint;
import com.fendenex.environet.collections.BCalculatedNumericPoint;
import com.fendenex.environet.collections.BCalculatedStringPoint;
import com.fendenex.environet.enums.BLicenseTiers;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetAddress;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.FormulaTestResultDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusDevicePollConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ModbusNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDtos;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.facilities.svc.ModbusDataAddressType;
import com.fendenex.environet.evo.facilities.svc.ModbusPollConfigDataType;
import com.fendenex.environet.evo.facilities.svc.ProcessMode;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.maintenanceScheduler.MaintenanceSchedulerUtils;
import com.fendenex.environet.modbus.BEnvironetBasicPollScheduler;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.snmp.BEnvironetSnmpNetwork;
import com.fendenex.environet.snmp.BEnvironetSnmpTraps;
import com.fendenex.environet.snmp.comm.req.BEnvironetSnmpPingParams;
import com.fendenex.environet.snmp.identify.BEnvironetSnmpDeviceId;
import com.fendenex.environet.snmp.parameters.BSnmpV3Authentication;
import com.fendenex.environet.snmp.parameters.BSnmpV3Privacy;
import com.fendenex.environet.snmp.parameters.BSnmpV3SecurityLevel;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.NetworkDriverUtils;
import com.fendenex.environet.util.PointUtils;
import com.tridium.basicdriver.util.BBasicPollGroup;
import com.tridium.ddf.comm.defaultComm.BDdfCommunicator;
import com.tridium.modbusCore.client.datatypes.BDevicePollConfigEntry;
import com.tridium.modbusCore.client.enums.BReplaceExistingEnum;
import com.tridium.modbusCore.datatypes.BFlexAddress;
import com.tridium.modbusCore.enums.BAddressFormatEnum;
import com.tridium.modbusCore.enums.BDataByteOrderEnum;
import com.tridium.modbusCore.enums.BDataTypeEnum;
import com.tridium.modbusCore.enums.BRegisterTypeEnum;
import com.tridium.modbusCore.point.BModbusProxyExt;
import com.tridium.modbusTcp.BModbusTcpGateway;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;
import com.tridium.workbench.transfer.TransferUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.bacnet.point.BBacnetPointFolder;
import javax.baja.collection.BIRandomAccessTable;
import javax.baja.collection.BITable;
import javax.baja.collection.Tables;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.driver.point.BTuningPolicy;
import javax.baja.driver.point.BTuningPolicyMap;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.security.BPassword;
import javax.baja.space.Mark;
import javax.baja.sys.BComponent;
import javax.baja.sys.BObject;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BStation;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.util.BFolder;
import javax.baja.util.BFormat;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class services the requests associated with defining, creating, updating
 * and deleting Niagara components (Niagara Modules instances that contain a
 * parent and child relationship).
 *
 */
public class NiagaraComponentService {

	private static final String NUMERIC = "NUMERIC";
	private static final String BOOLEAN = "BOOLEAN";
	private static final String STRING = "STRING";
	private static final String WAS_NOT_FOUND = "A component with the ID '%s' was not found.";
	private static final AlarmClassService alarmClassService = new AlarmClassService();
	
	/**
	 * Creates a new component given a definition.
	 * 
	 * @param componentDto The definition of the component to be created.
	 * @param parentComponent The parent of the component.
	 * @param context The property context for the component
	 */
	public static void createComponent(NiagaraComponentDto componentDto, BComponent parentComponent,
			Context context) {
		// Starts as the caller's parent; replaced below by a Modbus gateway, the default SNMP
		// network or the parent looked up by id, depending on the component type.
		BComponent component, existingDeviceParent = parentComponent;

		// Validation runs before anything is built or added, so a rejected template leaves the
		// station unchanged.
		validateTemplateForCreate(componentDto);

		if (componentDto.getNetworkConfig() != null) {
			if (NetworkProtocol.MODBUS == componentDto.getNetworkConfig().getNetworkProtocol()) {
				component = convertToEnvironetModbusComponent(componentDto);
			} else if (NetworkProtocol.BACNET == componentDto.getNetworkConfig().getNetworkProtocol()) {
				// BACnet components are created entirely by BacnetComponentService, so none of the
				// add, rollback and alarm-sum refresh below runs for them.
				BacnetComponentService.createComponent(componentDto, parentComponent, context);
				return;
			} else {
				// Any protocol other than Modbus or BACnet is built as an SNMP device.
				component = convertToEnvironetSnmpComponent(componentDto);
			}
		} else {
			// Without a network config the result is a plain component with a "points" folder,
			// AlarmSum and DeviceData, not a driver device.
			component = convertToComponent();
		}
		/*
		 * If 'ModbusTcpGatewayDevice' added,  the parent is not the 'ModbusTcpGatewayDevice', but the 'ModbusTcpGateway'.
		 * A 'ModbusTcpGatewayDevice' must be added to the 'ModbusTcpGateway'.
		 */
		if (component instanceof BModbusTcpGatewayDevice) {
			// if the gateway does not exist, create it
			existingDeviceParent = getModbusGatewayNetwork(componentDto.getNetworkConfig().getIpAddress(),
					componentDto.getNetworkConfig().getPort());
			// Gateways are matched on both IP address and port, so a second port on the same
			// address gets its own gateway.
			if (existingDeviceParent == null) {
				existingDeviceParent = addModbusGatewayNetwork(componentDto.getNetworkConfig());
			} else {
				// An existing gateway is reused, but its IP, port and response timeout are still
				// overwritten from this template.
				updateModbusTcpGateway((BModbusTcpGateway)existingDeviceParent, componentDto.getNetworkConfig());
			}
		} else if (existingDeviceParent == null) {
			// if the parentComponentId is empty, add to the default network
			if (StringUtils.isNullOrBlank(componentDto.getParentComponentId())) {
				// A null parent with no parent id puts the component under the SNMP network,
				// whatever kind of component it is.
				existingDeviceParent = NetworkDriverUtils.getNetworkByClass(BEnvironetSnmpNetwork.class);
			} else {
				existingDeviceParent = EnvironetUtils.getDevice(componentDto.getParentComponentId());
				if (existingDeviceParent == null) {
					throw new EntityNotFoundException(String.format(
							WAS_NOT_FOUND, componentDto.getParentComponentId()) + "(a Parent component)");
				}
			}
		}

		// The trailing "?" asks the parent to make the slot name unique, so the stored name can
		// differ from the escaped name; the real name is read back through the returned Property.
		String slotPath = SlotPath.escape(componentDto.getName()) + "?";
		Property prop = existingDeviceParent.add(slotPath, component);
		if (prop == null) {
			throw new RuntimeException("Error adding component " + slotPath + " to " + existingDeviceParent.getSlotPathOrd());
		}
		// Re-read through the parent so that later updates act on the mounted instance.
		component = ((BComponent) existingDeviceParent.get(prop));

		// If the update fails, remove the component added above
		try {
			// The UUID is set before updateComponent so that lookups by id during the update,
			// including the child lookups, can find the new component.
			BDeviceData deviceData = DeviceDataUtils.getDeviceData(component);
			if (deviceData != null)
				deviceData.setUuid(componentDto.getId());
			updateComponent(component, componentDto, context);
		} catch (Throwable t) {
			// Rollback: a failed update removes the half-configured component, so a failed create
			// leaves nothing behind. A gateway created above for a Modbus device is not removed
			// here.
			existingDeviceParent.remove(prop);
			// Rethrows the original error, including unchecked ones, so callers still see why the
			// create failed.
			throw t;
		}

		// Refresh the subscriptions so that the summary for the new alarm source
		// is added.
		AlarmUtils.refreshAlarmSumSubscriptions(existingDeviceParent);
	}

	/**
	 * Updates an existing component given a definition.
	 * 
	 * @param template The definition of components to create/update
	 * @param id The Id of the component to update   
	 * @param context The property context for the component
	 */
	public static void updateComponent(NiagaraComponentDto template, String id, Context context) {
		// Both checks run before the lookup, so a null id or template never reaches
		// EnvironetUtils.getDevice.
		if (id == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
		if (template == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);

		BComponent component = EnvironetUtils.getDevice(id);
		if (component == null)
			throw new EntityNotFoundException(
					String.format(WAS_NOT_FOUND, id));

		updateComponent(component, template, context);
	}

	/**
	 * Patch a series of components.
	 * @param componentDtos the components to patch.
	 */
	public static void patchComponents(NiagaraComponentDtos componentDtos) {
		// A null or empty batch does nothing. A null id throws and stops the batch, so earlier
		// entries stay patched. Ids that are not found are only logged and skipped.
		if (componentDtos != null &&
				CollectionUtils.isNotEmpty(componentDtos.getNiagaraComponentDtos()))
			for (NiagaraComponentDto componentDto : componentDtos.getNiagaraComponentDtos()) {
				if (componentDto.getId() == null)
					throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
				BComponent component = EnvironetUtils.getDevice(componentDto.getId());
				if (component == null) {
					EnvironetLogging.coreError(NiagaraComponentService.class, "Unable to perform patch.  Component with the ID '" + componentDto.getId() + "' was not found.");
					continue;
				}
				// A patch only touches DeviceData fields; network config, points and child
				// components are ignored.
				updateComponentSourceData(component, componentDto);
			}
	}

	/**
	 * Deletes a component with the specified Id.
	 * 
	 * @param id The Id of the component to delete. If there is no component with such Id, a warning is logged.
	 * @param context The property context for the component
	 */
	public static void deleteComponentById(String id, Context context) {
		if (StringUtils.isNullOrBlank(id))
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
		BComponent componentObj = EnvironetUtils.getDevice(id);
		if (componentObj == null) {
			// If the user chose to delete an already deleted device then
			// that's fine. There is just nothing to do.
			EnvironetLogging.coreWarning(NiagaraComponentService.class, 
					String.format(WAS_NOT_FOUND, id) + " (for delete)");
			return;
		}
		// Deleting the only point folder of a BACnet device deletes the whole device, so no device
		// is left without point folders.
		if (componentObj instanceof BBacnetPointFolder){
			//If this is the only point folder of its bacnet device, delete the entire bacnet device
			final BComponent parentComponent = (BComponent) componentObj.getParent();
			final BComponent[] bacnetPointFolders = (BComponent[]) parentComponent.getChildren(BBacnetPointFolder.class);
			// The folder count comes from the folder's parent, so the device is removed only when
			// this folder is the last one there.
			if(bacnetPointFolders != null && bacnetPointFolders.length == 1){
				componentObj = ((BBacnetPointFolder) componentObj).device();
			}
		}

		DeleteComponent(id, componentObj, context);
	}

	/**
	 * Performs the delete of the given component.
	 * @param id the Id of the component.
	 * @param componentObj an already instantiated component.
	 * @param context the property context.
	 */
	public static void DeleteComponent(String id, BComponent componentObj, Context context) {
		// do this first no matter what
		componentObj.stop();

		// The component's direct parent is the parent component.
		if (componentObj.getParent() instanceof BComponent) {
			//Remove all references to the Component from tasks and schedules
			MaintenanceSchedulerUtils.removeDeviceReferencesInTasks(componentObj);
			// Task and schedule references are cleared while the component is still attached,
			// before it is removed below.
			MaintenanceSchedulerUtils.removeDeviceReferencesInSchedules(componentObj);
			// The owner the component is removed from is its direct parent.
			BComponent parent = (BComponent) componentObj.getParent()
					.getParentComponent();
			// The name is captured before removal because the async tasks below use it for error
			// messages after the component may be gone.
			String componentName = componentObj.getDisplayName(null);

			// Alarm and history deletion run in parallel with the link cleanup below, and are
			// joined before the component is removed.
			CompletableFuture<Void> alarmDeletion = CompletableFuture.runAsync(() -> {
				deleteComponentAlarms(componentObj, componentName, context);
			});

			CompletableFuture<Void> historyDeletion = CompletableFuture.runAsync(() -> {
				deleteComponentHistory(id, componentName, context);
			});

			// Removes the component's entry from its parent's display-name map, so the name can be
			// used again.
			EnvironetUtils.removeComponentFromDisplayNameMap(parent, componentObj.getName());
			// Assumes every deletable component has a "points" child; without one this dereference
			// throws after the async deletions have already started.
			BComponent pointsFolder = (BComponent) componentObj.get("points");

			// Call the point clean up function for every point of the component.
			BControlPoint[] points = pointsFolder.getChildren(BControlPoint.class);
			// Links on each point are cleaned up before removal so that no other component keeps a
			// link to a point that is gone.
			for (BControlPoint point : points) {
				PointService.cleanUpLinks(point);
			}

			//Make sure alarms and histories are deleted before the device is removed
			try {
				// Both waits happen before removal. A failure in either is only logged and the
				// component is still removed, so orphaned alarms or history are possible.
				historyDeletion.get();
				alarmDeletion.get();
			} catch (InterruptedException | ExecutionException ex) {
				EnvironetLogging.coreWarning(NiagaraComponentService.class,
						"[DeleteComponent] Possible issue on deleting alarms and histories for a component.");
			}

			// Removed only after alarms and history have finished, so deletion never races with
			// the component going away.
			parent.remove(componentObj); 

			// This will clean up the gateway(s) in case the user removed the last device.
			DeviceService.cleanUpModbusGateways();
			// Refresh the subscriptions so that the summary for the recently
			// removed alarm source is removed.
			AlarmUtils.refreshAlarmSumSubscriptions(parent);
		}
	}

	/**
	 * Pings a configured networked component (i.e. the connection to it).
	 * 
	 * @param id
	 *            The Id of the component to ping.
	 */
	public static void pingNetworkedComponent(String id) {
		if (StringUtils.isNullOrBlank(id))
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
		// Look for its current location.
		BComponent component = EnvironetUtils
				.getDevice(id);
		if (component == null) {
			throw new EntityNotFoundException(
					String.format(WAS_NOT_FOUND, id));
		}
		// Any BDevice uses its own driver ping; a BACnet point folder is not a device and is
		// passed on; anything else cannot be pinged.
		if (component instanceof BDevice) {
			BDevice device = (BDevice) component;
			device.ping();
		} else if (component instanceof BBacnetPointFolder) {
			BacnetComponentService.pingNetworkedComponent(component);
		} else {
			throw new InvalidParameterException(
					MessageKeys.COMPONENT_NOT_NETWORKED);
		}
	}

	/**
	 * Forces a poll on a configured networked component. Uses poll framework already in place.
	 * 
	 * @param id
	 *            The Id of the component to poll.
	 */
	public static void forcePollNetworkedComponent(String id) {
		if (StringUtils.isNullOrBlank(id))
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
		// Look for its current location.
		BComponent component = EnvironetUtils.getDevice(id);
		if (component == null) {
			throw new EntityNotFoundException(String.format(WAS_NOT_FOUND, id));
		}
		if (component instanceof BEnvironetSnmpDevice) {
			BEnvironetSnmpDevice device = (BEnvironetSnmpDevice) component;
			device.pollDevice();
		} else if (component instanceof BModbusTcpGatewayDevice) {
			BModbusTcpGatewayDevice device = (BModbusTcpGatewayDevice)component;
			// A Modbus device's poll scheduler belongs to its parent gateway, so polling goes
			// through the gateway.
			BModbusTcpGateway modbusDriver = (BModbusTcpGateway) device.getParent();
			BControlPoint[] points = device.getPoints().getPoints();
			for (BControlPoint point : points) {
				// Only points with a Modbus proxy extension belong to a poll group; other points
				// are skipped.
				if (point.getProxyExt() instanceof BModbusProxyExt) {
					try {
						// do a poll immediate
						BBasicPollGroup pollGroup = BBasicPollGroup.getPollGroup((BModbusProxyExt)point.getProxyExt());
						modbusDriver.getPollScheduler().doPoll(pollGroup);
					} catch (Exception e) {
						// The first failing point stops the loop, so later points are not polled
						// and the last-poll time is not recorded.
						throw new RuntimeException("Exception polling point " + point.getDisplayName(null) + ": " + e.getMessage());
					}	
				}
			}
			// Record the time of the successful poll
			if (device.get("DeviceData") != null)
				ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, ((BDeviceData)device.get("DeviceData")).getUuid(), new Date());
		} else if (component instanceof BEnvironetBacnetDevice || component instanceof BBacnetPointFolder) {
			BacnetComponentService.forcePollNetworkedComponent(component);
		}  else {
			throw new InvalidParameterException(MessageKeys.COMPONENT_CANNOT_POLL);
		}
	}

	/**
	 * Tests a formula before committing it to the control point.
	 * @param id the id of the component whose points the formula uses.
	 * @param pointId the id of the point, used for boolean formulas.
	 * @param testFormula the formula to test.
	 * @param formulaType the type of result desired.
	 * @param precision number of digits to the right of the decimal point, if the formula is numeric.
	 * @return the result from the test.
	 */
	public static FormulaTestResultDto testFormula(String id, String pointId, String testFormula, String formulaType,
			int precision) {
		FormulaTestResultDto result = new FormulaTestResultDto();
		if (StringUtils.isNullOrBlank(id))
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_ID);
		// Look for its current location.
		BComponent component = EnvironetUtils.getDevice(id);
		if (component == null) {
			throw new EntityNotFoundException(String.format(WAS_NOT_FOUND, id));
		}
		if (testFormula == null) {
			throw new InvalidParameterException(MessageKeys.FORMULA_NULL_DEFINITION);
		}
		if (StringUtils.isNullOrBlank(formulaType)) {
			throw new InvalidParameterException(MessageKeys.FORMULA_MISSING_TYPE);
		}
		// The type match ignores case, so "numeric", "Boolean" and "STRING" are all accepted.
		if (!NUMERIC.equalsIgnoreCase(formulaType) && !BOOLEAN.equalsIgnoreCase(formulaType) && !STRING.equalsIgnoreCase(formulaType)) {
			throw new InvalidParameterException(MessageKeys.FORMULA_INVALID_TYPE);
		}
		BComponent pointsFolder = (BComponent)component.get("points");
		if (NUMERIC.equalsIgnoreCase(formulaType)) {
			// Numeric formulas are evaluated against the component's points folder; the id of the
			// point being edited is only used for boolean formulas.
			String numericResult = BCalculatedNumericPoint.testFormula(pointsFolder, testFormula);
			// now, format the result
			try {
				// A result that is not a number, such as an error message, is kept as it is
				// instead of being formatted.
				double doubleResult = Double.parseDouble(numericResult);
				// For example, a raw "3.14159" with precision 2 is expected to come back as
				// "3.14"; a null from the formatter keeps the raw text.
				String formattedResult = PointUtils.formatContinuousValue(doubleResult, precision);
				if (formattedResult != null)
					numericResult = formattedResult;
			} catch (NumberFormatException nfe) {
				// just eat the exception, we'll leave the result as returned.
			}
			result.setResult(numericResult);
		} else if (BOOLEAN.equalsIgnoreCase(formulaType)) {
			result.setResult(BCalculatedBooleanPoint.testFormula(pointsFolder, pointId, testFormula));
		} else if (STRING.equalsIgnoreCase(formulaType)) {
			result.setResult(BCalculatedStringPoint.testFormula(pointsFolder, testFormula));			
		}
		return result;
	}

	/**
	 * Converts the specified component to a NiagaraComponentDto object
	 * @param component The component to be converted.
	 * @param context Property context
	 * @return The NiagaraComponentDto that represent the converted component.
	 */
	public static NiagaraComponentDto convertToDto(BComponent component, Context context) {
		// A null component gives a null DTO, not an empty one.
		NiagaraComponentDto niagaraComponentDto = null;
		if (component != null) {
			niagaraComponentDto = new NiagaraComponentDto();
			// Without a context the slot name is used; with one, the localized display name.
			niagaraComponentDto.setName(context == null ? component.getName() : component.getDisplayName(context));
			BDeviceData deviceData = DeviceDataUtils.getDeviceData(component);
			if (deviceData != null) {
				niagaraComponentDto.setId(deviceData.getUuid());
				niagaraComponentDto.setEnabled(deviceData.getEnabled());
				niagaraComponentDto.setLocationName(deviceData.getLocation());
				niagaraComponentDto.setDeviceName(deviceData.getDeviceName());
				niagaraComponentDto.setCircuitName(deviceData.getCircuitName());
				niagaraComponentDto.setRackName(deviceData.getRackName());
				niagaraComponentDto.setTenantName(deviceData.getTenantName());
				niagaraComponentDto.setTenantId(deviceData.getTenantId());
				niagaraComponentDto.setGroupPath(deviceData.getGroupPath());
				niagaraComponentDto.setAlarmSourceName(deviceData.getAlarmSource());
			}
		}
		return niagaraComponentDto;
	}

	/**
	 * Optimizes Modbus polling for a Modbus networked device.
	 * 
	 * @param componentId The component whose polling is to be optimized.
	 * @param niagaraComponentDto Parameters for how this is to be done.
	 * @return The given NiagaraComponentDto, updated with the new poll
	 *         configuration of the component.
	 */
	public static NiagaraComponentDto optimizePolling(String componentId, NiagaraComponentDto niagaraComponentDto) {

		if (niagaraComponentDto == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		if (niagaraComponentDto.getNetworkConfig() == null || niagaraComponentDto.getNetworkConfig().getModbusConfig() == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_MODBUS_CONFIG);
		ModbusNetworkConfigDto.PollConfigAction pollConfigAction = niagaraComponentDto.getNetworkConfig().getModbusConfig().getPollConfigAction();
		if (pollConfigAction == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_POLL_CONFIG_ACTION);
		BComponent modbusDevice = EnvironetUtils.getDevice(componentId);
		// Also rejects an id that is not found, because instanceof is false for null.
		if (!(modbusDevice instanceof BModbusTcpGatewayDevice))
			throw new InvalidParameterException(MessageKeys.COMPONENT_OPTIMIZE_ONLY_ON_MODBUS);
		// CLEAR empties the poll config; the two optimize actions learn new entries and either
		// append them to the existing ones or replace them.
		switch (pollConfigAction) {
			case CLEAR:
				((BModbusTcpGatewayDevice)modbusDevice).getDevicePollConfig().doClear();
				break;
			case OPTIMIZE_POLL_APPEND:
				((BModbusTcpGatewayDevice)modbusDevice).getDevicePollConfig().doLearnOptimumDevicePollConfig(BReplaceExistingEnum.appendToExistingEntries);
				break;
			case OPTIMIZE_POLL_REPLACE:
				((BModbusTcpGatewayDevice)modbusDevice).getDevicePollConfig().doLearnOptimumDevicePollConfig(BReplaceExistingEnum.replaceExistingEntries);
				break;
		}
		// The returned list reflects the device's poll config after the action above, not the
		// request.
		BDevicePollConfigEntry[] pollConfigEntries = (BDevicePollConfigEntry[])((BModbusTcpGatewayDevice)modbusDevice).getDevicePollConfig().getChildren(BDevicePollConfigEntry.class);
		List<ModbusDevicePollConfigDto> modbusPollConfigs = new ArrayList<ModbusDevicePollConfigDto>();
		ModbusDevicePollConfigDto modbusPollConfig;
		for (BDevicePollConfigEntry pollConfigEntry: pollConfigEntries) {
			modbusPollConfig = new ModbusDevicePollConfigDto();
			modbusPollConfig.setName(pollConfigEntry.getName());
			modbusPollConfig.setEnabled(pollConfigEntry.getEnabled());
			BFlexAddress startAddress = pollConfigEntry.getStartAddress();
			// Tags with no matching enum value map to null instead of failing.
			modbusPollConfig.setStartAddressType(lookupModbusDataAddressType(startAddress.getAddressFormat().getTag()));
			modbusPollConfig.setStartAddressValue(startAddress.getAddress());
			modbusPollConfig.setPollConfigDataType(lookupModbusPollConfigDataType(pollConfigEntry.getDataType().getTag()));
			modbusPollConfig.setConsecutivePointsToPoll(pollConfigEntry.getConsecutivePointsToPoll());
			modbusPollConfig.setReadGroupSize(pollConfigEntry.getReadGroupSize());
			modbusPollConfig.setReadStatusErrorCode(pollConfigEntry.getReadStatus().getErrorCode());
			modbusPollConfig.setReadStatusErrorDescription(pollConfigEntry.getReadStatus().getErrorDescription().getDisplayTag(null)); 
			modbusPollConfigs.add(modbusPollConfig);
		}
		niagaraComponentDto.getNetworkConfig().setModbusDevicePollConfigs(modbusPollConfigs);
		return niagaraComponentDto;
	}

	/**
	 * Update's an existing component to conform to the specified definition.
	 * 
	 * @param component The component to be updated.
	 * @param template The desired definition of the component.
	 * @param context The property context for the component.
	 */
	public static void updateComponent(BComponent component, NiagaraComponentDto template, Context context) {
		// Runs on every update, including the recursive one inside createComponent, so create
		// templates are validated twice.
		validateTemplateForUpdate(template);
		// Assumes every updated component has a DeviceData child; one without it fails on the cast
		// or on the enable step.
		BDeviceData deviceDataComponent = (BDeviceData) component.get("DeviceData");
		// A null enabled flag leaves the current state unchanged.
		if (template.getEnabled() != null)
			deviceDataComponent.setEnabled(template.getEnabled());
		// Update the component's data fields
		updateComponentSourceData(component, template);
		NetworkConfigDto networkConfig = template.getNetworkConfig();

		if (networkConfig != null) {

			if (component instanceof BDevice) {
				AlarmClassDto alarmClass = networkConfig.getAlarmClass();
				if (alarmClass != null) {
					BDevice device = (BDevice) component;
					alarmClassService.setAlarmClassOnBDevice(alarmClass.getId(), device);
				}
			}

			// BACnet components return early, so the points, child-component and alarm-sum steps
			// below are skipped for them.
			if (component instanceof BEnvironetBacnetDevice || component instanceof BBacnetPointFolder) {
				// A changed object identifier moves the component to another BACnet device instead
				// of updating it in place.
				if (BacnetComponentService.HasTheObjectIdentifierChanged(component, template)) {
					BacnetComponentService.moveToDifferentBacnetDevice(component, template, context);
				} else {
					BacnetComponentService.updateComponent(component, template, context);
				}

				// Update the component's display name, here -- if it has changed
				updateDisplayName(component, template, context);

				return;
			}
			if (component instanceof BEnvironetSnmpDevice) {
				updateSnmpComponent((BEnvironetSnmpDevice) component, networkConfig);
			} else if (component instanceof BModbusTcpGatewayDevice) {
				updateModbusComponent((BModbusTcpGatewayDevice) component, networkConfig);
			} else {
				// A network config given for a component that is neither SNMP nor Modbus is
				// rejected, after DeviceData fields have already been changed.
				throw new InvalidParameterException(MessageKeys.COMPONENT_INVALID_TYPE_CHANGE);
			}
		}
		// Create or Update this component's points based off of the template
		PointService.createUpdatePointsFromTemplate(component, template, context);

		// Update the component's display name, here -- if it has changed
		updateDisplayName(component, template, context);

		// Recursively add/update child components.
		if (CollectionUtils.isNotEmpty(template.getChildComponents()))
			for (NiagaraComponentDto niagaraComponent : template.getChildComponents()) {
				// Children are matched by id; one that is not found is created under this
				// component, one that is found is updated in place.
				BComponent childComponent = EnvironetUtils
						.getDevice(niagaraComponent.getId());
				if (childComponent == null) {
					createComponent(niagaraComponent, component, context);
				} else {
					updateComponent(childComponent, niagaraComponent, context);
				}
			}
		// Refreshed after the children so that alarm sources added by new children are included.
		AlarmUtils.refreshAlarmSumSubscriptions(component);
	}


	/**
	 * Updates the display name of the target component when it has changed in the given template
	 *
	 * @param component for which the display name should be updated
	 * @param template with the new display name
	 * @param context the property context
	 */
	private static void updateDisplayName (BComponent component, NiagaraComponentDto template, Context context) {
		// Only a name that is not null and differs from the current display name is applied, so
		// repeated updates do not rewrite alarms.
		if (template.getName() != null && component.getDisplayName(context) != null
				&& !component.getDisplayName(context).equals(template.getName())) {
			String oldName = component.getDisplayName(context);
			EnvironetUtils.setDisplayName(component, template.getName(), context);
			updateAlarmsSourceName(component, oldName, template.getName());
		}
	}

	/**
	 * Updates all the alarms which the source matches the updated display name of a component.
	 *
	 * @param component to loop alarms and update
	 * @param oldName of the component to replace
	 * @param newName of the component
	 */
	private static void updateAlarmsSourceName(BComponent component, String oldName, String newName) {
		try {
			List<BAlarmRecord> alarmRecords = AlarmUtils.getAlarmsForDevice(component);
			for (BAlarmRecord alarm : alarmRecords) {
				String oldSourceName = alarm.getAlarmData().get("sourceName").toString();
				// The replacement is a plain substring replace, so every occurrence of the old
				// name inside the source name changes. For example, "Rack A / PDU" renamed from
				// "Rack A" to "Rack B" becomes "Rack B / PDU".
				AlarmUtils.setSourceName(alarm, oldSourceName.replace(oldName, newName));
			}
		} catch (Exception e) {
			// Renaming alarm sources is best effort; a failure is logged and never undoes the
			// rename itself.
			EnvironetLogging.coreWarning(null, "Unable to change alarm source name for component " + newName, e);
		}
	}

	/**
	 * Updates (modifies) a BModbusTcpGatewayDevice device with the changes in the networkConfig object.
	 * The networkConfig object is not complete and its values are validated beforehand.
	 * 
	 * @param component The component to be updated. 
	 * @param networkConfig DTO object with new or changed data for the component. 
	 */
	private static void updateModbusComponent(BModbusTcpGatewayDevice component, NetworkConfigDto networkConfig) {

		BModbusTcpGatewayDevice modbusDevice = component;
		BModbusTcpGateway currentModbusGateway = (BModbusTcpGateway)modbusDevice.getParent();
		ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
		// Every update puts the device back on the slow poll rate, matching how it was created.
		modbusDevice.setPollFrequency(BPollFrequency.slow);
		// The device is moved only when the IP changes, or the IP stays the same and the port
		// changes. Reading getPort().intValue() relies on validation having required a port.
		if (networkConfig.getIpAddress() != null 
				&& (!currentModbusGateway.getIpAddress().equals(networkConfig.getIpAddress())
						|| (currentModbusGateway.getIpAddress().equals(networkConfig.getIpAddress()) && currentModbusGateway.getPort() != networkConfig.getPort().intValue())) ) {
			BModbusTcpGateway existingModbusGatewayTarget = getModbusGatewayNetwork(networkConfig.getIpAddress(), networkConfig.getPort());
			if (existingModbusGatewayTarget != null) {
				// Move current device to this target network
				try {
					// Moves the existing device, with its points, under the gateway that already
					// matches the new address and port.
					TransferUtil.insert(null, 32, new Mark(modbusDevice), existingModbusGatewayTarget, null, null);
					currentModbusGateway = existingModbusGatewayTarget;
				} catch(Exception e) {
					throw new RuntimeException("Exception moving modbus device: " + e.getMessage());
				}
			} else {
				BModbusTcpGatewayDevice[] gatewayDevices = (BModbusTcpGatewayDevice[]) currentModbusGateway.getChildren(BModbusTcpGatewayDevice.class);
				// A gateway shared with other devices is left alone and a new one is built for
				// this device; a gateway used only by this device is re-addressed in place.
				if (gatewayDevices.length > 1) {
					currentModbusGateway = addModbusGatewayNetwork(networkConfig);
					try {
						TransferUtil.insert(null, 32, new Mark(modbusDevice), currentModbusGateway, null, null);
					} catch(Exception e) {
						throw new RuntimeException("Exception moving modbus device: " + e.getMessage());
					}
				} else {
					currentModbusGateway.setIpAddress(networkConfig.getIpAddress());
				}
			}
			// get rid of the old gateway if necessary
			DeviceService.cleanUpModbusGateways();
		}
		if (networkConfig.getPort() != null) {
			// Sets the port on currentModbusGateway, the gateway the device now uses.
			currentModbusGateway.setPort(networkConfig.getPort());
		}
		if (networkConfig.getResponseTimeout() != null) {
			currentModbusGateway.setResponseTimeout(BRelTime.make(networkConfig.getResponseTimeout()));
		}
		if (networkConfig.getRetryCount() != null) {
			currentModbusGateway.setRetryCount(networkConfig.getRetryCount());
		}
		if (networkConfig.getPollEnabled() != null) {
			currentModbusGateway.getPollScheduler().setPollEnabled(networkConfig.getPollEnabled());
		}
		if (networkConfig.getPollFrequency() != null) {
			currentModbusGateway.getPollScheduler().setSlowRate(BRelTime.make(networkConfig.getPollFrequency()));
		}

		if (modbusConfig != null) {
			if (modbusConfig.getDeviceAddress() != null) {
				modbusDevice.setDeviceAddress(modbusConfig.getDeviceAddress());
			}
			if (modbusConfig.getPingAddress() != null) {
				BFlexAddress pingAddress = new BFlexAddress();
				// set address format based on the data type changed.
				BAddressFormatEnum addressFormat = modbusConfig.getDataAddressType() == null ? BAddressFormatEnum.modbus : BAddressFormatEnum.make(modbusConfig.getDataAddressType().intValue());
				pingAddress.setAddressFormat(addressFormat);
				pingAddress.setAddress(modbusConfig.getPingAddress());
				modbusDevice.setPingAddress(pingAddress);
			}
			if (modbusConfig.getPingAddressDataType() != null) {
				modbusDevice.setPingAddressDataType(BDataTypeEnum.make(modbusConfig.getPingAddressDataType().tag()));
			}
			if (modbusConfig.getPingAddressRegType() != null) {
				modbusDevice.setPingAddressRegType(BRegisterTypeEnum.make(modbusConfig.getPingAddressRegType().tag()));
			}
			if (modbusConfig.getFloatByteOrder() != null) {
				modbusDevice.getModbusConfig().setFloatByteOrder(BDataByteOrderEnum.make(modbusConfig.getFloatByteOrder().tag()));
				// Setting a byte order also turns on the device's override, so the device setting
				// wins over the network's.
				modbusDevice.getModbusConfig().setOverrideNetwork(true);
			}
			if (modbusConfig.getLongByteOrder() != null) {
				modbusDevice.getModbusConfig().setLongByteOrder(BDataByteOrderEnum.make(modbusConfig.getLongByteOrder().tag()));
				modbusDevice.getModbusConfig().setOverrideNetwork(true);
			}
			if (modbusConfig.getRxProcessMode() != null) {
				// The gateway's rx process mode is turned on only for PACKET; any other given mode
				// turns it off.
				currentModbusGateway.setRxProcessMode(modbusConfig.getRxProcessMode() == ProcessMode.PACKET);
			}
		}

	}
	
	/**
	 * Updates (modifies) a BEnvironetSnmpDevice device with the changes in the networkConfig object.
	 * The networkConfig object is not complete and its values are validated beforehand.
	 * 
	 * @param component The component to be updated. 
	 * @param networkConfig DTO object with new or changed data for the component. 
	 */
	private static void updateSnmpComponent(BEnvironetSnmpDevice component, NetworkConfigDto networkConfig) {
		
		BEnvironetSnmpDevice environetSnmpDevice = component;
		BEnvironetSnmpDeviceId deviceId = (BEnvironetSnmpDeviceId) environetSnmpDevice.getDeviceId();
		BDdfCommunicator communicator = (BDdfCommunicator) environetSnmpDevice.getCommunicator();
		BEnvironetSnmpTraps snmpTraps = environetSnmpDevice.getSnmpTraps();
		BEnvironetSnmpPingParams pingOidParam = (BEnvironetSnmpPingParams) environetSnmpDevice.getPingParameters();

		SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig();
		
		// all of this is optional, so just add it if it isn't null.
		if (networkConfig.getIpAddress() != null) {
			deviceId.setIpAddress(networkConfig.getIpAddress());
		}
		if (networkConfig.getPort() != null) {
			deviceId.setPort(networkConfig.getPort());
		}
		if (networkConfig.getPollEnabled() != null) {
			communicator.getPollScheduler().setPollEnabled(networkConfig.getPollEnabled());
		}
		if (networkConfig.getPollFrequency() != null) {
			communicator.getPollScheduler().setSlowRate(BRelTime.make(networkConfig.getPollFrequency()));
		}
		if (networkConfig.getRetryCount() != null) {
			communicator.getTransmitter().setMaxRetryCount(networkConfig.getRetryCount());
		}
		if (networkConfig.getResponseTimeout() != null) {
			communicator.getReceiver().setResponseTimeout(BRelTime.make(networkConfig.getResponseTimeout()));
		}
		if (snmpConfig != null) {
			if (snmpConfig.getCommunityString() != null) {
				deviceId.setCommunity(snmpConfig.getCommunityString());
			}
			if (snmpConfig.getVersion() != null) {
				deviceId.setSnmpVersion(snmpConfig.getVersion().getVersion());
			}
			if (SnmpVersion.V3 == snmpConfig.getVersion()) {
				// Null V3 fields are stored as empty strings, so leaving out a password clears it
				// instead of keeping the old one.
				String userName = snmpConfig.getV3UserName() == null ? "" : snmpConfig.getV3UserName();
				String authPassword = snmpConfig.getV3AuthPassword() == null ? "" : snmpConfig.getV3AuthPassword();
				String privacyPassword = snmpConfig.getV3PrivacyPassword() == null ? "" : snmpConfig.getV3PrivacyPassword();
				deviceId.getV3Params().setUserName(userName);
				deviceId.getV3Params().setSecurityLevel(BSnmpV3SecurityLevel.make(SnmpV3SecurityLevel.fromSnmpNetworkConfig(snmpConfig)));
				deviceId.getV3Params().setAuthentication(BSnmpV3Authentication.make(snmpConfig.getV3AuthProtocol()));
				deviceId.getV3Params().setAuthPassword(BPassword.make(authPassword));
				deviceId.getV3Params().setPrivacy(BSnmpV3Privacy.make(snmpConfig.getV3PrivacyProtocol()));
				deviceId.getV3Params().setPrivacyPassword(BPassword.make(privacyPassword));
			}
			// Trap settings are applied only when the device has a traps component; otherwise they
			// are ignored without an error.
			if (snmpTraps != null) {
				if (snmpConfig.getTrapsEnabled() != null) {
					snmpTraps.setSnmpTrapsEnabled(snmpConfig.getTrapsEnabled());
				}
				if (snmpConfig.getForcePollOnTrap() != null) {
					snmpTraps.setForceSnmpPollAndPerformParametricAlarmAnalysis(snmpConfig.getForcePollOnTrap());
				}
				if (snmpConfig.getTrapAlarmClass() != null) {
					alarmClassService.setAlarmClassOnSnmpTraps(snmpConfig.getTrapAlarmClass().getId(), snmpTraps);
				}
			}
			if (snmpConfig.getMibFile() != null) {
				environetSnmpDevice.setMibFile(snmpConfig.getMibFile());
			}
			if (snmpConfig.getPingOids() != null) {
				pingOidParam.setOids(snmpConfig.getPingOids());
			}
		}

	}
	
	/**
	 * Updates the DeviceData information on the given BComponent with all fields on the returned DTO.
	 * 
	 * @param component The component to be updated. 
	 * @param newDetails a NiagaraComponentDto containing new DeviceData information. 
	 */
	private static void updateComponentSourceData(BComponent component, NiagaraComponentDto newDetails) {
		BDeviceData deviceComponent = (BDeviceData) component.get("DeviceData");
		DeviceDataUtils.UpdateDeviceDataFromTemplate(deviceComponent, newDetails);
	}

	/**
	 * Deletes alarms for a component.
	 * 
	 * @param component The component whose alarms are to be deleted.
	 * @param componentName The name of the component.
	 * @param context The property context for the component.
	 */
	private static void deleteComponentAlarms(BComponent component, String componentName, Context context) {
		// Runs on a worker thread during delete; the first error message is thrown and ends up as
		// the ExecutionException that DeleteComponent logs.
		BatchResultDto alarmsDeleteResult = AlarmService.getInstance().deleteAlarms(component, context);
		if (alarmsDeleteResult.isHasError())
			throw new RuntimeException(String.format("Error deleting alarms for %s: %s",
					componentName, alarmsDeleteResult.getErrorMessages().get(0).getMessage()));
	}

	/**
	 * Deletes history for a component.
	 * 
	 * @param componentId The ID of the component whose history is to be deleted.
	 * @param componentName The name of the component.
	 * @param context The property context for the component.
	 */
	private static void deleteComponentHistory(String componentId,String componentName, Context context) {
		// Delete any history from this component
		Query query = new Query();
		// History is matched by the component's UUID as collectionId, not by its name.
		query.setFilter(new Query.QueryEQFilter("collectionId", componentId));
		BatchResultDto summariesDeleteResult = new HistorySummaryService().deleteHistorySummaries(query, context, true);
		if (summariesDeleteResult.isHasError())
			throw new RuntimeException(String.format("Error deleting history for %s: %s",
					componentName, summariesDeleteResult.getErrorMessages().get(0).getMessage()));
	}

	/**
	 * Validates a component template for creation of a new component.
	 * 
	 * @param template The template for the component definition.
	 * @throws InvalidParameterException If the template is not valid.
	 */
	private static void validateTemplateForCreate(NiagaraComponentDto template) {
		if (template == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		// A name is required only on create; update accepts a null name, which keeps the current
		// one.
		if(StringUtils.isNullOrBlank(template.getName()))
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_NAME);
		
		validateTemplateForUpdate(template);
	}

	/**
	 * Validates a component template used for updating an existing component.
	 * 
	 * @param template The template that is to be used for update.
	 * @throws InvalidParameterException If the template is not valid.
	 */
	private static void validateTemplateForUpdate(NiagaraComponentDto template) {
		if (template == null)
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		// A name that is given must not be blank.
		if(template.getName() != null && template.getName().trim().isEmpty())
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_NAME);

		NetworkConfigDto networkConfig = template.getNetworkConfig();
		if (networkConfig != null) {
			// For a protocol that is doing any type of network routing or has a configured mac address, then ip address and port may not be configured
			if (!hasBacnetRouting(networkConfig)) {
				if (networkConfig.getIpAddress() != null && !NetworkUtils.ipAddressIsValid(networkConfig.getIpAddress()))
					throw new InvalidParameterException(
							MessageKeys.IP_INVALID_ADDRESS,
							networkConfig.getIpAddress());
				// For every other network config a port is required, even when the IP address is
				// null.
				if (networkConfig.getPort() == null)
					throw new InvalidParameterException(
							MessageKeys.DEVICE_MISSING_PORT);
			}

			AlarmClassDto alarmClass = networkConfig.getAlarmClass();
			if (alarmClass != null) {
				if (!alarmClassService.alarmClassExists(alarmClass.getId())) {
					EnvironetLogging.coreWarning(null, "Alarm class '" + alarmClass.getId() + "' not found, setting to use default alarm class");
					// An unknown alarm class is replaced with the default class in the DTO and
					// only logged, not rejected.
					networkConfig.setAlarmClass(alarmClassService.getAlarmClass("defaultAlarmClass", null));
				}
			}

			SnmpNetworkConfigDto snmpConfig = networkConfig.getSnmpConfig();
			if (snmpConfig != null) {
				if (snmpConfig.getVersion() == null)
					throw new InvalidParameterException(
							MessageKeys.SNMP_MISSING_VERSION);
				if (snmpConfig.getTransport() == null)
					throw new InvalidParameterException(
							MessageKeys.SNMP_MISSING_TRANSPORT);
				// A community string is required for every SNMP version except V3.
				if (SnmpVersion.V3 != snmpConfig.getVersion() && StringUtils.isNullOrBlank(snmpConfig.getCommunityString()))
					throw new InvalidParameterException(
							MessageKeys.SNMP_MISSING_COMMUNITY);

				if (snmpConfig.getTrapAlarmClass() != null) {
					if (!alarmClassService.alarmClassExists(snmpConfig.getTrapAlarmClass().getId())) {
						EnvironetLogging.coreWarning(null, "Alarm class '" + snmpConfig.getTrapAlarmClass().getId() + "' not found, setting to use default alarm class (info alarm class)");
						// An unknown trap alarm class falls back to "Info Alarm Class", not to the
						// default alarm class.
						snmpConfig.setTrapAlarmClass(alarmClassService.getAlarmClass("Info Alarm Class", null));
					}
				}
			}

			ModbusNetworkConfigDto modbusConfig = networkConfig.getModbusConfig();
			// 0-255 is valid for a modbus device address so reject anything not in that range
			if (modbusConfig != null && modbusConfig.getDeviceAddress() != null && (modbusConfig.getDeviceAddress() < 0 || modbusConfig.getDeviceAddress() > 255)) 
				throw new InvalidParameterException(
						MessageKeys.MODBUS_INVALID_ADDRESS,
						modbusConfig.getDeviceAddress());

			BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig();
			if (bacnetConfig != null) {
				// The valid range is 1 to 65535 inclusive; 0 is rejected.
				if (bacnetConfig.getNetworkNumber() != null && (bacnetConfig.getNetworkNumber() < 1 || bacnetConfig.getNetworkNumber() > 65535) ) {
					throw new InvalidParameterException(MessageKeys.BACNET_INVALID_NETWORK_NUMBER);
				}
				// The valid range is 0 to 4194302 inclusive.
				if (bacnetConfig.getObjectId() != null && (bacnetConfig.getObjectId() < 0  || bacnetConfig.getObjectId() > 4194302) ) {
					throw new InvalidParameterException(MessageKeys.BACNET_INVALID_OBJECT_ID);
				}
			}
		}
	}

	/**
	 * Creates an SNMP device component and configure it based on the
	 * specified definition.
	 * 
	 * @param componentDto The component definition.
	 * @return the BComponent representing the configured device.
	 */
	private static BComponent convertToEnvironetSnmpComponent(NiagaraComponentDto componentDto) {
		BEnvironetSnmpDevice component = new BEnvironetSnmpDevice();
		addCommonComponents(component);
		// Only an explicit false disables the device; null keeps the new device's default enabled
		// state.
		if (Boolean.FALSE.equals(componentDto.getEnabled()))
			component.setEnabled(false);
		// The alarm source name is taken from the parent's DeviceData AlarmSource when it is
		// resolved, so it follows later changes to it.
		component.getAlarmSourceInfo().setSourceName(BFormat.make("%parent.DeviceData.AlarmSource%"));

		return component;
	}

	/**
	 * Creates a ModBusTcpGatewayDevice component and configure it based on the
	 * specified definition.
	 * 
	 * @param componentDto The component definition.
	 * @return the BComponent representing the configured device.
	 */
	private static BComponent convertToEnvironetModbusComponent(NiagaraComponentDto componentDto) {
		BModbusTcpGatewayDevice component = new BModbusTcpGatewayDevice();
		addCommonComponents(component);
		// This makes it equivalent to "Slow Poll"
		component.setPollFrequency(BPollFrequency.slow);
		if (Boolean.FALSE.equals(componentDto.getEnabled()))
			component.setEnabled(false);
		component.getAlarmSourceInfo().setSourceName(BFormat.make("%parent.DeviceData.AlarmSource%"));

		return component;
	}

	/**
	 * Creates a BComponent component, and sets it up as a Niagara component.
	 * @return the new Niagara based information.
	 */
	private static BComponent convertToComponent() {
		// A plain component does not get the "points" folder from a driver, so it is added here;
		// DeleteComponent and testFormula read it by that name.
		BComponent component = new BComponent();
		component.add("points", new BFolder());
		addCommonComponents(component);
		BDeviceData deviceData = (BDeviceData) component.get("DeviceData");
		// Plain components are always given license tier 4.
		deviceData.setLicenseTier(BLicenseTiers.tier4);
		return component;
	}

	/**
	 * Helper method that simply adds the alarmSum and deviceData components to
	 * the specified component object.
	 * 
	 * @param component
	 *            The component object to which these will be added.
	 */
	private static void addCommonComponents(BComponent component) {
		BAlarmSum alarmSum = new BAlarmSum();
		// The slot names "AlarmSum" and "DeviceData" are looked up by name elsewhere in this class
		// and must not change.
		component.add("AlarmSum", alarmSum);

		// Add the custom DeviceData component

		BDeviceData componentData = new BDeviceData();
		component.add("DeviceData", componentData);
	}

	private static ModbusPollConfigDataType lookupModbusPollConfigDataType(String tag) {
		for (ModbusPollConfigDataType option : ModbusPollConfigDataType.values()) {
			// Matching ignores case; an unknown tag returns null.
			if (option.tag().equalsIgnoreCase(tag))
				return option;
		}
		return null;
	}

	private static ModbusDataAddressType lookupModbusDataAddressType(String tag) {
		for (ModbusDataAddressType option : ModbusDataAddressType.values()) {
			if (option.tag().equalsIgnoreCase(tag))
				return option;
		}
		return null;
	}
	
	/**
	 * @param ipAddress
	 *            IP Address to look for
	 * @return The existing gateway network that matches the IP Address, or null
	 */
	private static BModbusTcpGateway getModbusGatewayNetwork(String ipAddress) {
		return getModbusGatewayNetwork(ipAddress, null);
	}

	/**
	 * @param ipAddress
	 *            IP Address to look for
	 * @param port
	 *            Port to look for
	 * @return The existing gateway network that is represented by the IP
	 *         Address and port, or null
	 */
	private static BModbusTcpGateway getModbusGatewayNetwork(String ipAddress, Integer port) {
		String modbusQuery = "station:|slot:/Drivers|bql:SELECT * FROM modbusTcp:ModbusTcpGateway";
		BITable<BObject> modbusCollection = EnvironetUtils.runQueryResolveByStation(modbusQuery);
		// Process BQL - results may have a single column, a single row, a
		// column and row, or not be all that meaningful at all.
		BIRandomAccessTable<BObject> modbusTable = Tables.slurp(modbusCollection);
		// String.valueOf turns a null IP into "null", so a null address only matches a gateway
		// whose IP is the text "null".
		String address = String.valueOf(ipAddress);
		for (int i = 0; i < modbusTable.size(); i++) {
			BModbusTcpGateway gateway = (BModbusTcpGateway) modbusTable.get(i).rowObject();
			if (address.equals(gateway.getIpAddress())
					&& (port == null || gateway.getPort() == port.intValue())) {
				return gateway;
			}
		}
		return null;
	}

	private static BModbusTcpGateway addModbusGatewayNetwork(NetworkConfigDto networkConfig) {
		// Build a new ModbusTcpGateway
		BStation station = Sys.getStation();
		BDriverContainer drivers = (BDriverContainer) station.get("Drivers");
		BModbusTcpGateway modbusTcpGateway = new BModbusTcpGateway();
		
		// set new poll scheduler
		modbusTcpGateway.setPollScheduler(new BEnvironetBasicPollScheduler());
		BTuningPolicyMap tuningPolicyMap = modbusTcpGateway.getTuningPolicies();
		BTuningPolicy[] tuningPolicies = tuningPolicyMap.getPolicies();
		for (BTuningPolicy tuningPolicy : tuningPolicies) {
			// Tuning policies are set so that points are not written on start, when the device
			// comes up, or when it is enabled.
			tuningPolicy.setWriteOnStart(false);
			tuningPolicy.setWriteOnUp(false);
			tuningPolicy.setWriteOnEnabled(false);
		}
		// A null name lets the container choose the slot name. The gateway is added before being
		// configured, so its address and port are set on the mounted instance.
		drivers.add(null, modbusTcpGateway);
		updateModbusTcpGateway(modbusTcpGateway, networkConfig);
		return modbusTcpGateway;
	}

	private static void updateModbusTcpGateway(BModbusTcpGateway modbusTcpGateway, NetworkConfigDto networkConfig) {
		if (networkConfig.getIpAddress() != null) {
			modbusTcpGateway.setIpAddress(networkConfig.getIpAddress());
		}
		// Port and timeout are only set when given, so a null keeps the gateway's current value.
		if (networkConfig.getPort() != null) {
			modbusTcpGateway.setPort(networkConfig.getPort());
		}
		if (networkConfig.getResponseTimeout() != null) {
			modbusTcpGateway.setResponseTimeout(BRelTime.make(networkConfig.getResponseTimeout()));
		}
	}

	/**
	 * Determines if a device type will need to make use of the mac address in order to route to a device as opposed to the ip/port.
	 * @param networkConfig the device's network configuration
	 * @return true if the device uses a mac address to route to the device, false otherwise.
	 */
	public static boolean hasBacnetRouting(NetworkConfigDto networkConfig) {
		if (networkConfig.getBacnetConfig() != null && !StringUtils.isNullOrBlank(networkConfig.getMacAddress())) {
			// The MAC address must be an integer string; any other non-blank value makes
			// Integer.parseInt throw NumberFormatException here.
			BacnetAddress.MacAddressType addressType = BacnetAddress.MacAddressType.getType(Integer.parseInt(networkConfig.getMacAddress()));
			return addressType == BacnetAddress.MacAddressType.ETHERNET || addressType == BacnetAddress.MacAddressType.MSTP;
		}
		return false;
	}

}
