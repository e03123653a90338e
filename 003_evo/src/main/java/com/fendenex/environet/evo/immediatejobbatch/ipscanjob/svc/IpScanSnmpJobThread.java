/*
 * Runs a device scan that asks only for SNMP discovery values, reusing the shared scan flow of its
 * parent and supplying an SNMP-specific failure message and log text.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import org.springframework.context.ApplicationContext;

public class IpScanSnmpJobThread extends IpScanJobThread {


    public IpScanSnmpJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
    }

    @Override
    protected DeviceDto getHardwareValuesDiscovery() {
        // Relies on hardwareHttpDao, which the parent assigns in doRun immediately before invoking
        // this hook.
        return hardwareHttpDao.getHardwareValuesDiscoverySnmpOnly();
    }

    @Override
    protected String getExceptionMessage() {
        return LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS_SNMP_EXCEPTION);
    }

    @Override
    protected void logWarning(String identifier, Exception e) {
        // The identifier is formatted as an IP address into the warning, with the exception
        // attached.
        EvoLogger.warning(String.format("IP Scan SNMP failed for IP address: %s", identifier), e);
    }
}
