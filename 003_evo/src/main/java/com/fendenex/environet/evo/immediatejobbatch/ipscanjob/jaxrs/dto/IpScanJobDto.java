/*
 * A batch job record for scanning one device, marshalled by JAXB field by field; it adds the
 * device under scan and a flag that the scan thread sets to show whether discovery returned a
 * result.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IpScanJobDto extends JobDto {
    private DeviceDto device;
    /**
     * The scan thread sets this to false when the run starts and to true once the discovery call
     * returns.
     */
    private boolean canAddHardware;

    /**
     * Identifies the job by the device's IP address, falling back to its BACnet object id.
     */
    @Override
    public String getUniqueId() {
        // Starts empty, so a device with no network config, or with neither an IP address nor a
        // BACnet object id, gets an empty id rather than null.
        String id = "";
        if (null!=device && null!=device.getNetworkConfig()) {
            if (device.getNetworkConfig().getIpAddress()!=null) {
                id = device.getNetworkConfig().getIpAddress();
            } else if (null!=device.getNetworkConfig().getBacnetConfig() && null!=device.getNetworkConfig().getBacnetConfig().getObjectId()) {
                id = device.getNetworkConfig().getBacnetConfig().getObjectId().toString();
            }
        }
        return id;
    }
}
