/*
 * Runs one device discovery scan as a batch job thread, with each subclass choosing the
 * protocol-specific discovery call and the failure message. doRun marks the job in progress,
 * builds a DAO from the job's device, calls the discovery hook, converts the result into a device
 * and applies template changes to the job's device. Whether it succeeds or fails, it stores a
 * message and hands the updated job back to the immediate batch service.
 */
package com.fendenex.environet.evo.immediatejobbatch.ipscanjob.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.hardware.data.HardwareHttpDao;
import com.fendenex.environet.evo.hardware.svc.HardwareService;
import com.fendenex.environet.evo.immediatejobbatch.ipscanjob.jaxrs.dto.IpScanJobDto;
import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.EvoLogger;

import org.springframework.context.ApplicationContext;

public abstract class IpScanJobThread extends JobThread {


    private final DeviceService deviceService;
    private final HardwareService hardwareService;
    private final ImmediateJobBatchService immediateJobBatchService;
    private final IpScanJobDto ipScanJobDto;
    /**
     * Package-private and assigned per run in doRun, so subclasses read it from their discovery
     * hook.
     */
    HardwareHttpDao hardwareHttpDao;

    public IpScanJobThread(IpScanJobDto job, ApplicationContext applicationContext) {
        super(job, false, applicationContext);
        this.ipScanJobDto = job;

        // Services are looked up from the Spring context once, when the thread is built.
        this.deviceService = applicationContext.getBean(DeviceService.class);
        this.hardwareService = applicationContext.getBean(HardwareService.class);
        this.immediateJobBatchService = applicationContext.getBean(ImmediateJobBatchService.class);
    }

    @Override
    protected void doRun() throws InterruptedException {
        setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_IN_PROGRESS));
        DeviceDto deviceDto = ipScanJobDto.getDevice();
        hardwareHttpDao = new HardwareHttpDao(deviceDto);
        String successMessage;
        // Reset first so that a failure before discovery returns leaves the flag false.
        ipScanJobDto.setCanAddHardware(false);
        // This check is outside the try, so an interrupt here leaves doRun before the job is
        // replaced.
        checkInterrupted();

        // do the scan

        DeviceDto ipScanResult = null;

        try {
            ipScanResult = getHardwareValuesDiscovery();
            successMessage = LocaleService.formatMessage(MessageKeys.JOB_THREAD_IPSCAN_SUCCESS);
            // Set right after discovery returns, so it stays true even if the conversion or
            // template step below throws.
            ipScanJobDto.setCanAddHardware(true);
            // Inside the try, an InterruptedException here is caught by the Exception handler and
            // ends in the failure message.
            checkInterrupted();

            DeviceDto scannedDeviceDto = hardwareService.convertIpScanResultToDevice(ipScanResult, deviceDto.getNetworkConfig().getIpAddress());

            deviceService.applyTemplateChangesToDevice(deviceDto, scannedDeviceDto);
        } catch (Exception e) {
            successMessage = getExceptionMessage();
            EvoLogger.warning(String.format("IP Scan failed for IP address: %s", deviceDto.getNetworkConfig().getIpAddress()), e);
        }

        setSuccessMessage(successMessage);
        // Stores the job with its updated flag and device back in the immediate batch.
        immediateJobBatchService.replaceJob(ipScanJobDto);
    }

    /**
     * Performs the scan through hardwareHttpDao; any exception it throws becomes the failure path
     * in doRun.
     */
    protected abstract DeviceDto getHardwareValuesDiscovery();
    protected abstract String getExceptionMessage();
    protected abstract void logWarning(String identifier, Exception e);

}
