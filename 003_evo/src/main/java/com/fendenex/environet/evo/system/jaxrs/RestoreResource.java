/*
 * One POST endpoint that hands the chosen backup to RestoreService to restore the database,
 * together with the servlet context of the running application.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.system.jaxrs.dto.BackupDto;
import com.fendenex.environet.evo.system.svc.RestoreService;

import javax.servlet.ServletContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * Resource for {@link RestoreService}.
 */
@Path("/{v: v\\d+}/restore")
@Controller
@RequiredArgsConstructor
public class RestoreResource {

    private final RestoreService restoreService;

    /**
     * Filled in by JAX-RS field injection, not by the generated constructor.
     */
    @Context ServletContext servletContext;


    /**
     * Restores database that is represented through {@link BackupDto}.
     */
    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    public void restore(BackupDto backupDto) {
        // No response body is returned.
        restoreService.restore(servletContext, backupDto);
    }
}
