/*
 * Runs one job of a batch that brings an Evo server into service, with the server named by the IP
 * in the job details. doRun first checks that IP against the servers EvoServerService currently
 * lists. It then stores the details, marks the job in progress under a localized title, and asks
 * the service to initialize the server. The text that call returns becomes the success message,
 * and an interruption while blocked on an NIO channel surfaces as InterruptedException.
 */
package com.fendenex.environet.evo.jobbatch.multiserver;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jobbatch.multiserver.jaxrs.dto.AddEvoServersJobDetailsDto;
import com.fendenex.environet.evo.jobbatch.multiserver.svc.AddEvoServersJobDetailsService;
import com.fendenex.environet.evo.jobbatch.svc.JobStatus;
import com.fendenex.environet.evo.jobbatch.svc.JobThread;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.multiserver.jaxrs.dto.EvoServerDto;
import com.fendenex.environet.evo.multiserver.jaxrs.svc.EvoServerService;

import java.nio.channels.ClosedByInterruptException;

import org.springframework.context.ApplicationContext;

public class AddEvoServersJobThread extends JobThread {

    /**
     * Source of the known server list and of the initialization call.
     */
    private final EvoServerService evoServerService;
    /**
     * Same object as the job DTO handed to the super constructor, kept with its concrete type so
     * its IP can be read.
     */
    private final AddEvoServersJobDetailsDto addEvoServersJobDetailsDto;
    private final AddEvoServersJobDetailsService addEvoServersJobDetailsService;

    public AddEvoServersJobThread(AddEvoServersJobDetailsDto jobDto, ApplicationContext applicationContext) {

        super(jobDto, true, applicationContext);

        addEvoServersJobDetailsDto = jobDto;

        // Both services are looked up from the passed context once, when the thread is
        // constructed.
        addEvoServersJobDetailsService = applicationContext.getBean(AddEvoServersJobDetailsService.class);
        evoServerService = applicationContext.getBean(EvoServerService.class);
    }

    @Override
    protected void doRun() throws InterruptedException {
        //Check that the evoServer is still known
        EvoServerDto evoServerDto = evoServerService.getEvoServers().stream().filter(e -> e.getIp().equals(addEvoServersJobDetailsDto.getIp())).findAny().orElse(null);
        if (evoServerDto == null) {
            throw new InvalidParameterException(MessageKeys.DEVICE_ID_NOT_FOUND, new Object[]{addEvoServersJobDetailsDto.getIp()});
        }
        // Issued before the interruption check, so an interrupted job still has its details update
        // requested.
        addEvoServersJobDetailsService.updateJobDetails(addEvoServersJobDetailsDto);
        checkInterrupted();
        setStatusAndMessage(JobStatus.IN_PROGRESS, LocaleService.formatMessage(MessageKeys.EVO_SERVER_JOB_BATCH_TITLE, new Object[]{evoServerDto.getIp()}));
        String message;
        try {
            //Initializes the provided evoServer
            message = evoServerService.initializeEvoServer(evoServerDto.getIp());
        } catch (Exception e) {
            // NIO raises ClosedByInterruptException when a thread blocked on a channel is
            // interrupted; it arrives wrapped, so only the cause is tested, and every other error
            // propagates unchanged.
            if (e.getCause() instanceof ClosedByInterruptException) {
                throw new InterruptedException();
            } else {
                throw e;
            }
        }
        setSuccessMessage(message);
    }
}
