/*
 * REST endpoints for system backups, mapped under a path whose first segment is "v" followed by
 * digits: GET lists the backup files and POST starts a backup job, both as JSON and both handed
 * straight to BackupService.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.jobbatch.backupjob.jaxrs.dto.BackupJobDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.system.svc.BackupService;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * Resource for {@link BackupService}.
 */
@Path("/{v: v\\d+}/backup")
@Controller
@RequiredArgsConstructor
public class BackupResource {

    private final BackupService backupService;

    /**
     * Returns list of available backup files.
     *
     * @return List of {@link BackupDto}.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<BackupDto> getBackupFiles() {

        // The list comes back from the service as is.
        return backupService.getBackupFiles();
    }

    /**
     * Creates new system backup job.
     *
     * @return the created job batch
     */
    @POST
    @AuditLog(logText = "Create Backup job started")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public JobBatchDto createBackup(BackupJobDto backupJobDto, @Context UriInfo uriInfo){
        // The body is passed to the service unchecked, and the job batch it creates is returned as
        // the response.
        return backupService.createBackupJob(backupJobDto);
    }

}
