/*
 * Runs a device scan that asks only for Modbus discovery values, reusing the shared scan flow of
 * its parent and supplying a Modbus-specific failure message and log text.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import org.springframework.context.ApplicationContext;

public class IpScanModbusJobThread extends IpScanJobThread {


    public IpScanModbusJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
    }

    @Override
    protected DeviceDto getHardwareValuesDiscovery() {
        // Relies on hardwareHttpDao, which the parent assigns in doRun immediately before invoking
        // this hook.
        return hardwareHttpDao.getHardwareValuesDiscoveryModbusOnly();
    }

    @Override
    protected String getExceptionMessage() {
        return LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS_MODBUS_EXCEPTION);
    }

    @Override
    protected void logWarning(String identifier, Exception e) {
        // The identifier is formatted as an IP address into the warning, with the exception
        // attached.
        EvoLogger.warning(String.format("IP Scan Modbus failed for IP address: %s", identifier), e);
    }
}
