package com.fendenex.environet.evo.jobbatch.validatepointsjob.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.environet.evo.facilities.jaxrs.dto.DeviceDto;
import com.fendenex.environet.evo.facilities.svc.DeviceService;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.jobbatch.validatepointsjob.jaxrs.dto.ValidatePointsJobDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.security.EnvironetLoginModule;

import java.nio.channels.ClosedByInterruptException;

import javax.security.auth.login.LoginException;

import org.springframework.context.ApplicationContext;

/**
 * Persistent job that applies a device's template and, for SNMP devices, validates its points.
 * doRun logs in as admin, loads and checks the device, and records its name and IP in the job
 * details. It then checks for interruption, reports the template and point count as the
 * in-progress message, and applies the template. The template's info messages are appended to form
 * the success message. An interruption during device I/O arrives as an EvoIOException caused by
 * ClosedByInterruptException, which is turned into InterruptedException so that run marks the job
 * CANCELLED.
 */
public class ValidatePointsJobThread extends JobThread {

    private final DeviceService deviceService;
    private final ValidatePointsJobDetailsService validatePointsJobDetailsService;
    /**
     * This is the same object passed to super, kept as its subtype so the device fields can be set
     * on it.
     */
    private final ValidatePointsJobDto validatePointsJobDto;

    public ValidatePointsJobThread(ValidatePointsJobDto job, ApplicationContext applicationContext) {
        // Passing true means every status of this job is written to its database row.
        super(job, true, applicationContext);
        validatePointsJobDto = (ValidatePointsJobDto) getJob();
        deviceService = applicationContext.getBean(DeviceService.class);
        validatePointsJobDetailsService = applicationContext.getBean(ValidatePointsJobDetailsService.class);
    }

    @Override
    protected void doRun() throws InterruptedException {

        // Log in as the Evo admin user, since the job runs in the background
        try {
            EnvironetLoginModule environetLoginModule = new EnvironetLoginModule();
            environetLoginModule.loginAsAdmin();
        } catch (LoginException ex) {
            // The login failure becomes a RuntimeException, which run's general catch reports as
            // FAILED with the generic unknown-error message.
            throw new RuntimeException("Evo admin login failed.", ex);
        }

        DeviceDto deviceDto = deviceService.getDevice(validatePointsJobDto.getDeviceId());
        if(deviceDto == null) {
            // InvalidParameterException is one of run's listed exceptions, so its localized text
            // becomes the job's message.
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, validatePointsJobDto.getDeviceId());
        }
        if(deviceDto.getDeviceTemplate() == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_TEMPLATE_NOT_ASSOCIATED, deviceDto.getName());
        }
        // Details are recorded before any device work, so the job shows the device's name and IP
        // even if a later step fails.
        updateJobDetails(deviceDto);

        // This is the last cancellation point before the template is applied.
        checkInterrupted();

        // The builder is used twice: first as the in-progress text, then with the info messages
        // appended as the success text. A template "T" with 12 points appears as "T (12 points)".
        StringBuilder message =
                new StringBuilder(
                        LocaleService.formatMessage(MessageKeys.JOB_THREAD_VALIDATE_POINTS_IN_PROGRESS,
                                deviceDto.getName(),
                                deviceDto.getDeviceTemplate().getName() + " (" + deviceDto.getDeviceTemplate().getPointsCount() + " points)")
                );
        // isStarted is already true, so this call only refreshes the message and time of the
        // running job.
        setStatusAndMessage( JobStatus.IN_PROGRESS, message.toString() );

        // only perform point validation as part of template application for SNMP devices
        boolean validatePoints = deviceDto.getNetworkConfig() != null && deviceDto.getNetworkConfig().getNetworkProtocol() == NetworkProtocol.SNMP;
        try {
            BatchResultDto result = deviceService.applyDeviceTemplate( validatePointsJobDto.getDeviceId(), validatePoints);
            for(BatchResultDto.BatchMessage infoMessage : result.getInfoMessages()) {
                // Each info message goes on its own line after the in-progress text.
                message.append("\n");
                message.append(infoMessage.getMessage());
            }
        } catch (EvoIOException e) {
            // if the exception is caused by thread interruption stop running
            if(e.getCause() != null && e.getCause() instanceof ClosedByInterruptException) {
                throw new InterruptedException();
            } else {
                // Other I/O failures go on to run's catch clauses and mark the job FAILED.
                throw e;
            }
        }

        setSuccessMessage( message.toString());
    }

    private void updateJobDetails(DeviceDto deviceDto) {
        if(deviceDto.getNetworkConfig() != null) {
            // Without a network config, the DTO keeps whatever IP address it already had.
            validatePointsJobDto.setIpAddress(deviceDto.getNetworkConfig().getIpAddress());
        }
        // The stored name is the location name, a space, then the device name: location "Floor 2"
        // and device "AHU-1" give "Floor 2 AHU-1".
        validatePointsJobDto.setName(deviceDto.getLocation().getName() + " " + deviceDto.getName());

        // The details service commits the three fields in a transaction of its own, apart from the
        // job's status updates.
        validatePointsJobDetailsService.updateJobDetails(validatePointsJobDto);
    }
}
