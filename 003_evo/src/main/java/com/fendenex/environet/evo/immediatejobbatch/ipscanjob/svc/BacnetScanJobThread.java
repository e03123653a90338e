/*
 * Runs a device scan that asks only for BACnet discovery values, reusing the shared scan flow of
 * its parent and supplying a BACnet-specific failure message and log text.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import org.springframework.context.ApplicationContext;

public class BacnetScanJobThread extends IpScanJobThread {


    public BacnetScanJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, applicationContext);
    }

    @Override
    protected DeviceDto getHardwareValuesDiscovery() {
        // Only valid inside a run, because the parent assigns hardwareHttpDao in doRun just before
        // calling this.
        return hardwareHttpDao.getHardwareValuesDiscoveryBacnetOnly();
    }

    @Override
    protected String getExceptionMessage() {
        return LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS_BACNET_EXCEPTION);
    }

    @Override
    protected void logWarning(String objectId, Exception e) {
        // Labels the identifier as a BACnet object id, unlike the IP-based wording of the other
        // scan threads.
        EvoLogger.warning(String.format("BACnet scan failed for object id: %s", objectId), e);
    }
}
