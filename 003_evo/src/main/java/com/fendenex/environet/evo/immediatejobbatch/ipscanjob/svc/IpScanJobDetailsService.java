/*
 * Supplies the IP-scan specific steps of an immediate job batch. validateJobDetails refuses a job
 * that lacks a device network configuration or a protocol, or that lacks an IP address outside a
 * BACnet scan. hidePasswords blanks the SNMPv3 passwords but keeps the flags that say one was
 * given. cloneJob copies a job through Jackson. The only state the methods share is the static
 * ObjectMapper, which only cloneJob uses.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService.ImmediateJobBatchType;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobDetailsService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The jobs of an IP scan batch: each names a device by its network configuration (protocol and IP
 * address; a BACnet scan may go without an address).
 */
@Service
public class IpScanJobDetailsService extends ImmediateJobDetailsService {

    /**
     * Shared by every clone call; unknown properties are ignored, so a JSON form carrying fields
     * that IpScanJobDto does not declare still converts instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public void validateJobDetails(JobBatchDto jobBatchDto) {
        // The batch type is matched without regard to case, so "bacnet_scan" counts too; a null
        // batch type is simply not a BACnet scan, because equalsIgnoreCase(null) is false.
        boolean bacnetScan = ImmediateJobBatchType.BACNET_SCAN.name().equalsIgnoreCase(jobBatchDto.getBatchType());
        // A batch without a job list passes, since there is nothing to check.
        if (jobBatchDto.getJobs() == null) {
            return;
        }
        for (JobDto jobDto : jobBatchDto.getJobs()) {
            // A job that is not an IpScanJobDto is refused here, and so is a null element, since
            // instanceof is false for null.
            if (!(jobDto instanceof IpScanJobDto ipScanJobDto) || ipScanJobDto.getDevice() == null
                    || ipScanJobDto.getDevice().getNetworkConfig() == null) {
                throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_PARAMETERS);
            }
            NetworkConfigDto networkConfig = ipScanJobDto.getDevice().getNetworkConfig();
            if (networkConfig.getNetworkProtocol() == null) {
                throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_NETWORK_PROTOCOL);
            }
            // Only a BACnet scan may leave the address out; in any other batch a null or blank
            // address is refused.
            if (!bacnetScan && StringUtils.isNullOrBlank(networkConfig.getIpAddress())) {
                throw new InvalidParameterException(MessageKeys.IP_SCAN_MISSING_ADDRESS);
            }
        }
    }

    /**
     * Clears the SNMPv3 passwords; the "set" flags still tell whether one was given.
     */
    @Override
    public void hidePasswords(List<? extends JobDto> jobDtos) {
        // A null list is left alone.
        if (jobDtos == null) {
            return;
        }
        for (JobDto jobDto : jobDtos) {
            if (jobDto instanceof IpScanJobDto ipScanJobDto && ipScanJobDto.getDevice() != null
                    && ipScanJobDto.getDevice().getNetworkConfig() != null
                    && ipScanJobDto.getDevice().getNetworkConfig().getSnmpConfig() != null) {
                SnmpNetworkConfigDto snmpConfig = ipScanJobDto.getDevice().getNetworkConfig().getSnmpConfig();
                // The flags are ORed rather than overwritten, so a second call, which finds the
                // passwords already null, keeps the flags true instead of clearing them.
                snmpConfig.setV3AuthPasswordSet(snmpConfig.isV3AuthPasswordSet() || snmpConfig.getV3AuthPassword() != null);
                snmpConfig.setV3PrivacyPasswordSet(snmpConfig.isV3PrivacyPasswordSet() || snmpConfig.getV3PrivacyPassword() != null);
                // The passwords are cleared only after both flags have read them.
                snmpConfig.setV3AuthPassword(null);
                snmpConfig.setV3PrivacyPassword(null);
            }
        }
    }

    /**
     * A deep copy made through the JSON form of the job (the locale and the version flag, which
     * the JSON form leaves out or may not carry, are copied over).
     */
    @Override
    public JobDto cloneJob(JobDto jobDto) {
        // convertValue rebuilds the job from its JSON tree, so nested objects such as the device
        // come out as new instances rather than shared ones.
        IpScanJobDto clone = MAPPER.convertValue(jobDto, IpScanJobDto.class);
        clone.setLocale(jobDto.getLocale());
        clone.setVersionValidated(jobDto.isVersionValidated());
        return clone;
    }
}
