package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import org.springframework.stereotype.Service;

/**
 * Turns what a hardware scan found into a device that can be applied as a template to the device
 * being scanned.
 */
@Service
public class HardwareService {

    /**
     * Copies the identifying values of the scan result into a new device at the scanned IP
     * address; values the scan did not find stay null, so they leave the scanned device as it is.
     */
    public DeviceDto convertIpScanResultToDevice(DeviceDto ipScanResult, String ipAddress) {
        // A null scan result is reported as an invalid-parameter error rather than returned as an
        // empty device.
        if (ipScanResult == null) {
            throw new InvalidParameterException(MessageKeys.IP_SCAN_EMPTY_RESULT);
        }

        // Only identifying fields are copied; fields such as location and status are left unset.
        DeviceDto deviceDto = new DeviceDto();
        deviceDto.setName(ipScanResult.getName());
        deviceDto.setDescription(ipScanResult.getDescription());
        deviceDto.setDeviceType(ipScanResult.getDeviceType());
        deviceDto.setMake(ipScanResult.getMake());
        deviceDto.setModelNumber(ipScanResult.getModelNumber());
        deviceDto.setSerialNumber(ipScanResult.getSerialNumber());
        deviceDto.setDateOfManufacture(ipScanResult.getDateOfManufacture());
        deviceDto.setUrl(ipScanResult.getUrl());

        // The IP address always comes from the caller, not from the scan. Only the protocol, MAC
        // address and port are taken from the scanned network config.
        NetworkConfigDto networkConfig = new NetworkConfigDto();
        networkConfig.setIpAddress(ipAddress);
        if (ipScanResult.getNetworkConfig() != null) {
            networkConfig.setNetworkProtocol(ipScanResult.getNetworkConfig().getNetworkProtocol());
            networkConfig.setMacAddress(ipScanResult.getNetworkConfig().getMacAddress());
            networkConfig.setPort(ipScanResult.getNetworkConfig().getPort());
        }
        deviceDto.setNetworkConfig(networkConfig);
        return deviceDto;
    }
}
