package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.bacnet.BEnvironetBacnetDevice;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetNetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;
import com.fendenex.environet.evo.imdg.ImdgService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.link.points.BAlarmSum;
import com.fendenex.environet.util.AlarmUtils;
import com.fendenex.environet.util.DeviceDataUtils;
import com.fendenex.environet.util.EnvironetUtils;
import com.fendenex.environet.util.NetworkDriverUtils;
import com.fendenex.environet.util.PointUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.bacnet.BBacnetNetwork;
import javax.baja.bacnet.config.BBacnetDeviceObject;
import javax.baja.bacnet.datatypes.BBacnetAddress;
import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.bacnet.datatypes.BBacnetOctetString;
import javax.baja.bacnet.point.BBacnetPointFolder;
import javax.baja.bacnet.point.BBacnetProxyExt;
import javax.baja.control.BControlPoint;
import javax.baja.driver.BDevice;
import javax.baja.driver.BDeviceNetwork;
import javax.baja.driver.util.BPollFrequency;
import javax.baja.naming.SlotPath;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.util.BFormat;

import org.apache.commons.collections.CollectionUtils;

public class BacnetComponentService extends NiagaraComponentService {

	private static AlarmClassService alarmClassService = new AlarmClassService();
	
	/**
	 * Service method for creating bacnet device folder from bacnet devices
	 */
	public static void createComponent(NiagaraComponentDto componentDto, BComponent parentComponent, Context context) {
		//basic data validation
		validateTemplate(componentDto);
		Integer objectId = componentDto.getNetworkConfig().getBacnetConfig().getObjectId();
		BEnvironetBacnetDevice bacnetParentDevice = getParentDeviceUsingComponentObjectId(objectId);
		BComponent bacnetPointFolderComponent;
		// Migration has to happen before a folder is added to an existing device. Otherwise the
		// new folder's generated name and the old loose points would end up side by side in the
		// same "points" folder.
		migrateComponentToNewMultiDeviceFormat(bacnetParentDevice, componentDto);
		if(bacnetParentDevice == null) {
			//populate bacnet device
			bacnetPointFolderComponent = createEnvironetBacnetComponentFromDto(componentDto, null);
			//Create bacnet device pointfolder and add to the device network container
		    BBacnetDevice bacnetDevice = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
		    //add the bacnet devices folder to the network container
			addDeviceToDeviceNetworkContainer(bacnetDevice, componentDto);
		}else {
			bacnetPointFolderComponent = updateEnvironetBacnetComponentFromDto(bacnetParentDevice, componentDto, null);
		}
		try {
			//populate the device, deviceData and points 
			updateComponent(bacnetPointFolderComponent, componentDto, context);
			if(bacnetParentDevice == null) {
				BBacnetDevice parentBacnetDevice = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
				if(componentDto.getName() != null && parentBacnetDevice.getDisplayName(context) != null && !parentBacnetDevice.getDisplayName(context).equals(componentDto.getName())) {
					//the device was added under its escaped slot name, so the display name map has to be set to the requested name here
					EnvironetUtils.setDisplayName(parentBacnetDevice, componentDto.getName(), context);
				}
			}
		}catch(Exception t) {
			// Rollback: a newly created device is removed from the network as a whole. For an
			// existing device, only the point folder added by this call is removed, so the
			// device's other folders survive.
			BBacnetDevice device = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
			if(bacnetParentDevice == null) {
				// This removes by the device's slot name from parentComponent. The device was
				// added to the network container, so that is the container this expects to
				// receive.
				parentComponent.remove(device.getName());
			}else {
				device.remove(bacnetPointFolderComponent.getName());
			}
			// The original exception is rethrown after cleanup so callers still see the failure.
			throw t;
		}
		AlarmUtils.refreshAlarmSumSubscriptions(bacnetPointFolderComponent);
	}
	

	/**
	 * Service method for updating bacnet device folders and their respective devices
	 */
	public static void updateComponent(BComponent bComponent,NiagaraComponentDto template, Context context) {
		//validate that no other device with a different object identifier uses the same network address
		validateNetworkConfigurationForDuplicates(template, BEnvironetBacnetDevice.getParentDevice(bComponent));
		//Set deviceData related attributes in Niagara
		configureComponentDeviceData(bComponent, template);
		//populate the device custom configuration settings
		updateDevice(bComponent, template);
		//update the points from the template
		PointService.createUpdatePointsFromTemplate(bComponent, template, context);
		// Each child is matched by id. A missing child is created under this component, and an
		// existing one is updated in place.
		if (CollectionUtils.isNotEmpty(template.getChildComponents())) {
			for (NiagaraComponentDto niagaraComponent:template.getChildComponents()) {
				BComponent childComponent = EnvironetUtils.getDevice(niagaraComponent.getId());
				if (childComponent == null) {
					NiagaraComponentService.createComponent(niagaraComponent, bComponent, context);
				}else {
					NiagaraComponentService.updateComponent(childComponent, niagaraComponent, context);
				}
			}
		}
		//enable or disable the points base on the device configuration
		enableDisablePoints(bComponent);
		// Subscriptions are refreshed after all points have been created or updated, so new points
		// are included.
		AlarmUtils.refreshAlarmSumSubscriptions(bComponent);
	}
	

	/**
	 * Service method for moving bacnet points/folders from one device to another.
	 */
	public static void moveToDifferentBacnetDevice(BComponent bComponent,NiagaraComponentDto componentDto, Context context) {
		//in case it is not a bacnet device component, throw an exception
		if(!(bComponent instanceof BBacnetPointFolder)) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		}	
		Integer objectId = componentDto.getNetworkConfig().getBacnetConfig().getObjectId();
		BEnvironetBacnetDevice bacnetParentDevice = getParentDeviceUsingComponentObjectId(objectId);
		//There is no old bacnetParentDevice and its a single pointfolder
		if(bacnetParentDevice == null && IsSingleBacnetPointFolderDevice(bComponent)) {
			//In this scenario, going to simply update the object identifier
			updateComponent(bComponent, componentDto, context);
			return;
		}
		//get the parent device component
		BComponent oldBacnetDevice = ((BBacnetPointFolder)bComponent).device();
		// This is the "points" folder holding bComponent, because a point folder's parent is that
		// folder. It is captured before the removal, while the parent link still exists.
		BComponent oldParent = bComponent.getParent().getParentComponent();
		//remove pointfolder from parent folder and add it to a newly created device unless the user selected object identifier has an existing device, in which case the pointFolder will be added to the existing device
		oldParent.remove(bComponent);
		BComponent bacnetPointFolderComponent;
		if(bacnetParentDevice != null) {
			migrateComponentToNewMultiDeviceFormat(bacnetParentDevice, componentDto);
			bacnetPointFolderComponent = updateEnvironetBacnetComponentFromDto(bacnetParentDevice,componentDto, bComponent);
			
			///Make sure to delete old bacnet device
			BComponent[] bacnetPointFolders = (BComponent[]) oldParent.getChildren(BBacnetPointFolder.class);
			// The old device is stopped, removed from the display name map and deleted only when
			// no point folders remain in it after the move.
			if (bacnetPointFolders.length == 0) {
				oldBacnetDevice.stop();
				BComponent parent = oldBacnetDevice.getParent().getParentComponent();
				EnvironetUtils.removeComponentFromDisplayNameMap(parent,oldBacnetDevice.getName());
				parent.remove(oldBacnetDevice);
			}
		}else {
			bacnetPointFolderComponent = createEnvironetBacnetComponentFromDto(componentDto, bComponent);
			//Create bacnet device pointfolder and add to the device network container
		    BBacnetDevice bacnetDevice = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
		    //add the bacnet devices folder to the network container
			addDeviceToDeviceNetworkContainer(bacnetDevice, componentDto);	
		}
		try {
			updateComponent(bacnetPointFolderComponent, componentDto,context);
			BBacnetDevice parentBacnetDevice = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
			if(componentDto.getName() != null && parentBacnetDevice.getDisplayName(context) != null && !parentBacnetDevice.getDisplayName(context).equals(componentDto.getName())) {
				//keep the display name map in sync with the requested name
				EnvironetUtils.setDisplayName(parentBacnetDevice, componentDto.getName(), context);
			}
		}catch(Exception t) {
			BComponent parentComponent = NetworkDriverUtils.getNetworkByClass(BBacnetNetwork.class);
			BBacnetDevice device = ((BBacnetPointFolder)bacnetPointFolderComponent).device();
			// Rollback removes a newly created device from the network. For an existing target
			// device, only the moved point folder is removed, so its other folders survive.
			if(bacnetParentDevice == null) {
				parentComponent.remove(device);
			}else {
				((BComponent) bacnetPointFolderComponent.getParent()).remove(bacnetPointFolderComponent);
			}
			throw t;
		}
		AlarmUtils.refreshAlarmSumSubscriptions(bacnetPointFolderComponent);
	}
	
	public static void migrateComponentToNewMultiDeviceFormat(BEnvironetBacnetDevice bacnetParentDevice, NiagaraComponentDto componentDto) {
		//don't proceed since their is nothing to migrate
		if(bacnetParentDevice == null) {
			return;
		}
		// The old format is detected only by control points sitting directly in the device's
		// "points" folder. A device whose only children there are point folders is left unchanged.
		if(!IsDeviceStillUsingOldFormat(bacnetParentDevice)) {
			return;
		}
		//move the points in the old device parent point folder to the point folder for the device being created
		//In the bacnet model point folder is used to represent a device
		BComponent pointsFolder = (BComponent) bacnetParentDevice.get("points");
		// The name must be generated before the new folder is added, because it is derived from
		// the number of point folders already in "points".
		String bacnetPointsFolderName = generateBacnetPointDeviceName(componentDto, bacnetParentDevice);
		pointsFolder.add(bacnetPointsFolderName, new BBacnetPointFolder());
		//get device point folder component to assign points
		BComponent deviceBacnetPointFolderComponent = (BComponent) pointsFolder.get(bacnetPointsFolderName);
		//Add points folder
		deviceBacnetPointFolderComponent.add("points", new BBacnetPointFolder());
		//Move alarm class folders from the old bacnetDeviceParent to the new BacnetDevice component
		AlarmUtils.moveAlarmClassToDifferentFolder(bacnetParentDevice, deviceBacnetPointFolderComponent);
		//Move device data folders from the old bacnetDeviceParent to the new deviceBacnetPointFolderComponent component  
		DeviceDataUtils.moveDeviceDataToDifferentFolder(bacnetParentDevice, deviceBacnetPointFolderComponent);
		//Move existing points to the new points folder
		BComponent oldPointsFolder = (BComponent) bacnetParentDevice.get("points");
		BComponent newPointsFolder = (BComponent) deviceBacnetPointFolderComponent.get("points");
		// This runs last, after the new folder and its "points" child exist. Points are moved from
		// the device's own "points" folder, so IsDeviceStillUsingOldFormat returns false
		// afterwards and the migration does not run a second time.
		PointUtils.movePointsToDifferentFolder(oldPointsFolder, newPointsFolder);

	}
	
	/**
	 * Service method to force poll value from devices via bacnet networks 
	 */
	public static void forcePollNetworkedComponent(BComponent bComponent) {
		BControlPoint[] points = getPoints(bComponent);
		for (BControlPoint point: points) {
			if (point.getProxyExt() instanceof BBacnetProxyExt)
				((BBacnetProxyExt) point.getProxyExt()).forceRead();
		}
		if (bComponent.get("DeviceData") != null) {
			// The last successful poll time is recorded as soon as reads are requested, keyed by
			// the DeviceData uuid. It does not wait for the reads to finish.
			ImdgService.getInstance().setMapValue(ImdgService.DistributedMapName.LAST_SUCCESSFUL_POLL, ((BDeviceData) bComponent.get("DeviceData")).getUuid(), new Date());
		}
	}
	
	/**
	 * Service method to ping for devices via bacnet networks
	 */
	public static void pingNetworkedComponent(BComponent bComponent) {
		BBacnetDevice device = null;
		if (bComponent instanceof BBacnetDevice) {
			device = (BBacnetDevice) bComponent;
		}else if (bComponent instanceof BBacnetPointFolder) {
			device = ((BBacnetPointFolder) bComponent).device();
		}
		if (device == null) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_NOT_NETWORKED);
		}
		// Both device and point folder inputs ping the owning BACnet device.
		device.ping();
	}
	

	/**
	 * Function to verify if the object identifier is changed or not
	 */
	public static boolean HasTheObjectIdentifierChanged(BComponent bComponent,NiagaraComponentDto template) {
		Integer objectId = template.getNetworkConfig().getBacnetConfig().getObjectId();
		BComponent parentBacnetDevice = BEnvironetBacnetDevice.getParentDevice(bComponent);
		BBacnetObjectIdentifier bBacnetObjectIdentifier = ((BEnvironetBacnetDevice)parentBacnetDevice).getObjectId();
		// Unboxing comparison. A null object id in the template throws a NullPointerException
		// rather than reporting a change.
		if (objectId != bBacnetObjectIdentifier.getInstanceNumber()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Function to verify if the device holds at most one bacnet point folder
	 */
	public static boolean IsSingleBacnetPointFolderDevice(BComponent bComponent) {
		BComponent parentComponent = bComponent;
		if(bComponent instanceof BBacnetPointFolder) {
			parentComponent = (BComponent)bComponent.getParent();
		}
		BComponent[] bacnetPointFolders = (BComponent[]) parentComponent.getChildren(BBacnetPointFolder.class);
		// A device with zero or one folder counts as single.
		if(bacnetPointFolders != null && bacnetPointFolders.length > 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Function to update the device component using the definition provided in template
	 */
	private static void updateDevice(BComponent bComponent, NiagaraComponentDto template) {
		NetworkConfigDto networkConfig = template.getNetworkConfig();
		if (networkConfig == null) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_INVALID_TYPE_CHANGE);
		}
		BComponent parentBacnetDevice = BEnvironetBacnetDevice.getParentDevice(bComponent);
		//set alarm class
		if(parentBacnetDevice instanceof BDevice) {
			AlarmClassDto alarmClass = networkConfig.getAlarmClass();
			if (alarmClass != null) {
				alarmClassService.setAlarmClassOnBDevice(alarmClass.getId(), (BDevice) parentBacnetDevice);
			}	
		}
		if(parentBacnetDevice instanceof BEnvironetBacnetDevice){
			//fetch the bacnet config from template
			BEnvironetBacnetDevice bacnetDevice = (BEnvironetBacnetDevice)parentBacnetDevice;
			BBacnetDeviceObject deviceObject = bacnetDevice.getConfig().getDeviceObject();
			BacnetNetworkConfigDto bacnetConfig = networkConfig.getBacnetConfig();
			//set poll frequency
			deviceObject.setPollFrequency(BPollFrequency.slow);
			if(bacnetConfig != null) {
				//set the device address for ip based networks
				if (networkConfig.getIpAddress() != null && networkConfig.getPort() != null && bacnetConfig.getNetworkNumber() != null) {
					String ipAddress = networkConfig.getIpAddress();
					int port = networkConfig.getPort();
					BBacnetAddress bacnetAddress = createBBacnetAddress(ipAddress, port, networkConfig);
					//setting the address for the device
					bacnetDevice.setAddress(bacnetAddress);
				}
				if (bacnetConfig.getObjectId() != null) {
					// The existing object type is preserved, and only the instance number taken
					// from the template is replaced.
					int objectType = bacnetDevice.getConfig().getDeviceObject().getObjectId().getObjectType();
					BBacnetObjectIdentifier objectId = BBacnetObjectIdentifier.makeId(bacnetConfig.getObjectId());
					bacnetDevice.getConfig().getDeviceObject().setObjectId(BBacnetObjectIdentifier.make(objectType, objectId.getInstanceNumber()));
				}
			}
		}
	}
	
	/**
	 * Set deviceData related attributes with values populated from template in Niagara
	 */
	private static void configureComponentDeviceData(BComponent bComponent, NiagaraComponentDto template) {
		BDeviceData deviceData = DeviceDataUtils.getDeviceData(bComponent);
		if (deviceData != null) {
			deviceData.setUuid(template.getId());
			if (template.getEnabled() != null) {
				deviceData.setEnabled(template.getEnabled());
			}
		}
		// This is called even when no DeviceData exists, so it receives null in that case.
		DeviceDataUtils.UpdateDeviceDataFromTemplate(deviceData, template);
	}

	/**
	 * Service method to create bacnet device component from DTO object
	 */
	private static BComponent createEnvironetBacnetComponentFromDto(NiagaraComponentDto componentDto, BComponent bComponent) {
		// Create bacnet device
		BEnvironetBacnetDevice parentComponent = new BEnvironetBacnetDevice();
		BComponent pointsFolder = (BComponent) parentComponent.get("points");
		//create bacnet pointfolder
		BComponent deviceBacnetPointFolderComponent =  bComponent == null ? createBBacnetDevicePointFolder(): bComponent;
		String bacnetPointsFolderName = generateBacnetPointDeviceName(componentDto, parentComponent);
		pointsFolder.add(bacnetPointsFolderName, deviceBacnetPointFolderComponent);
		// Object type 8 is set together with the template's instance number. updateDevice later
		// keeps whatever object type is already on the device.
		BBacnetObjectIdentifier objectId = BBacnetObjectIdentifier.make(8, componentDto.getNetworkConfig().getBacnetConfig().getObjectId());
		parentComponent.getConfig().getDeviceObject().setObjectId(objectId);
		parentComponent.getConfig().getDeviceObject().setPollFrequency(BPollFrequency.slow);
		if (Boolean.FALSE.equals(componentDto.getEnabled())) {
			parentComponent.setEnabled(false);
		}
		// The alarm source name is resolved from the AlarmSource of the parent's DeviceData.
		parentComponent.getAlarmSourceInfo().setSourceName(BFormat.make("%parent.DeviceData.AlarmSource%"));
		return deviceBacnetPointFolderComponent;
	}
	
	/**
	 * Create device point folder component
	 */
	private static BBacnetPointFolder createBBacnetDevicePointFolder() {
		BBacnetPointFolder deviceBacnetPointFolderComponent = new BBacnetPointFolder();
		addCommonComponents(deviceBacnetPointFolderComponent);
		deviceBacnetPointFolderComponent.add("points", new BBacnetPointFolder());
		return deviceBacnetPointFolderComponent;
	}

	/**
	 * Service method to add a bacnet device point folder to an existing bacnet device
	 */
	private static BComponent updateEnvironetBacnetComponentFromDto(BEnvironetBacnetDevice parentComponent, NiagaraComponentDto componentDto, BComponent childPointsComponent) {
		//add point folder
		BComponent pointsFolder = (BComponent) parentComponent.get("points");
		//create bacnet pointfolder
		BComponent deviceBacnetPointFolderComponent =  childPointsComponent == null ? createBBacnetDevicePointFolder(): childPointsComponent;
		String bacnetPointsFolderName = generateBacnetPointDeviceName(componentDto, parentComponent);
		pointsFolder.add(bacnetPointsFolderName, deviceBacnetPointFolderComponent);
		return deviceBacnetPointFolderComponent;
	}

	/**
	 * Add common components that are required for every device i.e. alarmSum and deviceData
	 */
	private static void addCommonComponents(BComponent component) {
		//set the alarmsum() 
		BAlarmSum alarmSum = new BAlarmSum();
		component.add("AlarmSum", alarmSum);
		// device data component
		BDeviceData componentData = new BDeviceData();
		component.add("DeviceData", componentData);
	}

	
	/**
	 * Validate bacnet component template
	 * 
	 * @throws InvalidParameterException if the template is missing, has no name, has no bacnet configuration
	 *             or duplicates the network configuration of another device.
	 */
	private static void validateTemplate(NiagaraComponentDto template) {
		if (template == null) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		}
		if (StringUtils.isNullOrBlank(template.getName())) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_MISSING_NAME);
		}
		NetworkConfigDto networkConfig = template.getNetworkConfig(); 
		if (networkConfig == null) {
			throw new RuntimeException("Bacnnet component has no network configurations!");
		}
		if (networkConfig.getBacnetConfig() == null) {
			throw new InvalidParameterException(MessageKeys.BACNET_INVALID_CONFIGURATION);
		}
		// The protocol check comes after the bacnet config checks, so a non-BACnet template
		// without a bacnet config reports the configuration error.
		if (NetworkProtocol.BACNET != networkConfig.getNetworkProtocol()) {
			throw new RuntimeException("Component is not of type Bacnet!");
		}
		//validate that no two devices with different object identifiers share the same network address
		validateNetworkConfigurationForDuplicates(template, null);
	}
	
	/**
	 * validate and check for duplicates regarding the network parameters on a component i.e. MAC addressing, IP and port configurations;
	 * the device being updated, if any, is not compared with itself
	 */
	private static void validateNetworkConfigurationForDuplicates(NiagaraComponentDto componentDto, BComponent updatedDevice) {
		BEnvironetBacnetDevice[] bacnetDevices = getAllBacnetDevices();
		Integer objectId = componentDto.getNetworkConfig().getBacnetConfig().getObjectId();
		// Port is unboxed into an int parameter. A template without a port sets no address in
		// updateDevice, so there is nothing to compare.
		if (componentDto.getNetworkConfig().getPort() == null) {
			return;
		}
		BBacnetAddress bacnetAddress = createBBacnetAddress(componentDto.getNetworkConfig().getIpAddress(),
				componentDto.getNetworkConfig().getPort(), componentDto.getNetworkConfig());
		for (BEnvironetBacnetDevice bacnetDevice : bacnetDevices) {
			BBacnetObjectIdentifier bBacnetObjectIdentifier = bacnetDevice.getObjectId();
			// Integer is compared to int here, which unboxes objectId. Devices that share the
			// requested object id are skipped, because they are the same device and may reuse the
			// address. A null object id fails here with a NullPointerException.
			if (objectId != bBacnetObjectIdentifier.getInstanceNumber() && bacnetDevice != updatedDevice) {
				// Two different devices clash only when both the MAC bytes and the network number
				// match.
				if (bacnetAddress.getMacAddress().equals(bacnetDevice.getAddress().getMacAddress())
						&& bacnetAddress.getNetworkNumber() == bacnetDevice.getAddress().getNetworkNumber()) {
					throw new InvalidParameterException(MessageKeys.BACNET_DUPLICATE_NETWORK_CONFIGURATION);
				}
			}
		}
	}
	
	/**
	 * Function to check if the component with the updated object identifier exist
	 * @return BEnvironetBacnetDevice
	 */
	private static BEnvironetBacnetDevice getParentDeviceUsingComponentObjectId(Integer objectId) {
		// iterate for a list of bacnet devices to see if there is a device or not
		BEnvironetBacnetDevice[] bacnetDevices = getAllBacnetDevices();
		for (BEnvironetBacnetDevice device : bacnetDevices) {
			BBacnetObjectIdentifier bBacnetObjectIdentifier = device.getObjectId();
			// Unboxing comparison, so the first device whose instance number equals objectId is
			// returned. Without a match the result is null, and callers then create a new device.
			if (objectId == bBacnetObjectIdentifier.getInstanceNumber()) {
				return device;
			}
		}
		return null;
	}

	/**
	 * @return all bacnet devices in the bacnet network
	 */
	public static BEnvironetBacnetDevice[] getAllBacnetDevices() {
		BDeviceNetwork bacnetDeviceNetworkContainer = NetworkDriverUtils.getNetworkByClass(BBacnetNetwork.class);
		return (BEnvironetBacnetDevice[]) bacnetDeviceNetworkContainer.getChildren(BEnvironetBacnetDevice.class);
	}

	/**
	 * Add created device to the bacnet device container with the name of the device template
	 */
	private static void addDeviceToDeviceNetworkContainer(BBacnetDevice bacnetDevice, NiagaraComponentDto componentDto) {
		BComponent parentComponent = NetworkDriverUtils.getNetworkByClass(BBacnetNetwork.class);
		if (parentComponent == null) {
			throw new InvalidParameterException(MessageKeys.COMPONENT_NULL_DEFINITION);
		}
		// The device is added under the escaped template name with a trailing "?". Its readable
		// name is set afterwards through the display name map in createComponent and
		// moveToDifferentBacnetDevice.
		String slotName = SlotPath.escape(componentDto.getName()) + "?";
		Property added = parentComponent.add(slotName, bacnetDevice);
		// A null return from add is turned into an exception, so callers never carry on with a
		// device that is not attached to the network.
		if (added == null) {
			throw new RuntimeException("Error adding component " + slotName + " to " + parentComponent.getSlotPathOrd());
		}
	}

	/**
	 * Function to generate bacnet point folder name
	 */
	private static String generateBacnetPointDeviceName(NiagaraComponentDto componentDto, BEnvironetBacnetDevice component) {
		String deviceName = (componentDto == null) ? component.getName() : componentDto.getDeviceName();
		BComponent pointsFolder = (BComponent) component.get("points");
		BBacnetPointFolder[] bacnetPointFolders = (BBacnetPointFolder[]) pointsFolder.getChildren(BBacnetPointFolder.class);
		int bacnetPointFolderTotal = bacnetPointFolders.length;
		// Keeps only ASCII letters and digits and appends the current folder count plus one. For
		// example, a device name of "Rack A-1" with two existing point folders gives "RackA13". A
		// null template name falls back to the parent device's slot name.
		return deviceName.replaceAll("[^a-zA-Z0-9]+", "") + (bacnetPointFolderTotal +  1);
	}
	
	/**
	 * Verify whether the device still keeps points directly in its points folder
	 */
	private static boolean IsDeviceStillUsingOldFormat(BEnvironetBacnetDevice bacnetDevice) {
		if(bacnetDevice == null) {
			return false;
		}
		BComponent pointsFolder = (BComponent) bacnetDevice.get("points");
		BControlPoint [] points = (BControlPoint[])pointsFolder.getChildren(BControlPoint.class);
		if (points!= null && points.length>0) {
			return true;
		}
		return false;
		
	}

	/**
	 * Create Bacnet address based on the network protocol for custom network types
	 * @return BBacnetAddress
	 */
	private static BBacnetAddress createBBacnetAddress(String ipAddress, int port,  NetworkConfigDto networkConfig) {
		byte[] bacnetAddressBytes = null;
		//when the component network connection is setup with one of the custom network connection is detected
		if(String.valueOf(1).equals(networkConfig.getMacAddress()) || String.valueOf(3).equals(networkConfig.getMacAddress())) {
			BBacnetOctetString octString = BBacnetOctetString.make(BBacnetAddress.stringToBytes(Integer.valueOf(networkConfig.getMacAddress()), 4, ipAddress));
			BBacnetAddress bacnetAddress = new BBacnetAddress(networkConfig.getBacnetConfig().getNetworkNumber(),octString);
			bacnetAddress.setAddressType(Integer.valueOf(networkConfig.getMacAddress()));
			return bacnetAddress;
		}else {
			// when ethernet or IP address is set up for bacnet network connection
			try {
				// This may do a DNS lookup. An unresolvable name becomes a RuntimeException
				// carrying the host text.
				InetAddress address = InetAddress.getByName(ipAddress);
				byte[] addressBytes = address.getAddress();
				// The port is appended big-endian as two bytes. For example, 47808 (0xBAC0)
				// becomes 0xBA, 0xC0, so an IPv4 host yields 6 bytes in total.
				byte[] portBytes = new byte[] {(byte) (port >> 8), (byte) port };
				bacnetAddressBytes = new byte[addressBytes.length + portBytes.length ];
				System.arraycopy(addressBytes, 0, bacnetAddressBytes, 0, addressBytes.length);
				System.arraycopy(portBytes, 0, bacnetAddressBytes, addressBytes.length, portBytes.length);
			} catch (UnknownHostException e) {
				throw new RuntimeException("Unknown host: " + ipAddress + ": " + e.getMessage());
			}
			BBacnetOctetString octString = BBacnetOctetString.make(bacnetAddressBytes);
			BBacnetAddress bacnetAddress = new BBacnetAddress(networkConfig.getBacnetConfig().getNetworkNumber(),octString);
			bacnetAddress.setAddressType(2);
			return bacnetAddress;
		}
	}
	
	private static BControlPoint[] getPoints(BComponent bComponent) {
		BControlPoint [] points = null;
		if (bComponent instanceof BEnvironetBacnetDevice) {
			BEnvironetBacnetDevice device = (BEnvironetBacnetDevice) bComponent;
			points = device.getPoints().getPoints();
		}else if (bComponent instanceof BBacnetPointFolder) {
			BComponent pointsFolder = (BComponent) bComponent.get("points");
			points = (BControlPoint[])pointsFolder.getChildren(BControlPoint.class);
		}
		// Returns null for any other component type. Callers that iterate the result must pass a
		// device or a point folder.
		return points;
	}

	/**
	 * Enable disable the proxyExt of all points in the bacnet folder based on the device data enabled flag 
	 */
	private static void enableDisablePoints(BComponent bComponent) {
		if (bComponent.get("DeviceData") == null) {
			return;
		}
		boolean enabled = ((BDeviceData)bComponent.get("DeviceData")).getEnabled();
		BControlPoint[] points = getPoints(bComponent);
		for (BControlPoint point: points) {
			if (point.getProxyExt() instanceof BBacnetProxyExt) {
				((BBacnetProxyExt)point.getProxyExt()).setEnabled(enabled);
			}
		}
	}

	
}
