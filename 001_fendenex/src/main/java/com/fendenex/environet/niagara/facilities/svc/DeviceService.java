/*
 * Maps station components to device DTOs and removes Modbus TCP gateways that have no devices
 * left. Conversion tags the protocol by component type, then adds collection id and location from
 * the component's device data. Cleanup walks the station's Drivers container, which is held in a
 * static field.
 */
package com.fendenex.environet.niagara.facilities.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.BDeviceData;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.snmp.BEnvironetSnmpDevice;
import com.fendenex.environet.util.DeviceDataUtils;
import com.tridium.modbusTcp.BModbusTcpGateway;
import com.tridium.modbusTcp.BModbusTcpGatewayDevice;

import javax.baja.bacnet.BBacnetDevice;
import javax.baja.driver.BDriverContainer;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;

public class DeviceService {

    /**
     * Looked up once when the class is initialized, so every later call uses this same container.
     */
    private static final BDriverContainer drivers = (BDriverContainer) Sys.getStation().get("Drivers");

    /**
     * Returns null for a null component. Types are tested in the order SNMP, Modbus, BACnet, and
     * any other type gets no network config.
     */
    public static DeviceDto convertToDto(BComponent component, Context context) {
        DeviceDto deviceDto = null;
        if (component != null) {
            deviceDto = new DeviceDto();
            deviceDto.setName(component.getDisplayName(context));
            if (component instanceof BEnvironetSnmpDevice) {
                deviceDto.setNetworkConfig(new NetworkConfigDto());
                deviceDto.getNetworkConfig().setNetworkProtocol(NetworkProtocol.SNMP);
            }//end if
            else if (component instanceof BModbusTcpGatewayDevice) {
                deviceDto.setNetworkConfig(new NetworkConfigDto());
                deviceDto.getNetworkConfig().setNetworkProtocol(NetworkProtocol.MODBUS);
            }//end else if
            else if (component instanceof BBacnetDevice) {
                deviceDto.setNetworkConfig(new NetworkConfigDto());
                deviceDto.getNetworkConfig().setNetworkProtocol(NetworkProtocol.BACNET);
            }//end else if

            // Collection id is set whenever device data exists, but location only when its text is
            // not null or blank.
            BDeviceData deviceData = DeviceDataUtils.getDeviceData(component);
            if (deviceData != null) {
                deviceDto.setCollectionId(deviceData.getUuid());
                if (!StringUtils.isNullOrBlank(deviceData.getLocation())) {
                    deviceDto.setLocation(new LocationDto());
                    deviceDto.getLocation().setName(deviceData.getLocation());
                }//end if
            }//end if
        }//end if

        return deviceDto;
    }

    public static void cleanUpModbusGateways() {
        // Only direct children of Drivers are checked. The loop walks the array fetched here, so
        // removals do not change which gateways it visits.
        BModbusTcpGateway[] modbusTcpGateways = drivers.getChildren(BModbusTcpGateway.class);
        for (BModbusTcpGateway modbusTcpGateway : modbusTcpGateways) {
            BModbusTcpGatewayDevice[] modbusTcpGatewayDevices = modbusTcpGateway.getChildren(BModbusTcpGatewayDevice.class);
            if (modbusTcpGatewayDevices.length == 0) {
                // this is an orphan gateway - remove it
                drivers.remove(modbusTcpGateway);
            }
        }
    }
}
