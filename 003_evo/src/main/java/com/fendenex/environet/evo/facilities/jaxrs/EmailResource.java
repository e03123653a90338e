/*
 * Exposes the single email configuration over REST under a versioned path. Reads and updates go
 * through EmailService, and both pass the returned DTO through EmailService.hideEmailPasswords
 * before returning it. Two more PUT actions, clearing the queue and resetting the sent counter,
 * answer 204 with no body.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.facilities.svc.EmailService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * JAX-RS resource for GET and PUT of the email config settings. Email config is a singleton.
 *
 */
@Path("/{v: v\\d+}/email")
@Controller
@AllArgsConstructor
public class EmailResource {

    private final EmailService emailService;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public EmailDto getEmail(@Context UriInfo uriInfo) {
        EmailDto dto = emailService.getEmail();
        // Passwords are hidden on the DTO after the service returns it, so the JSON response
        // carries them hidden.
        EmailService.hideEmailPasswords(dto);

        return dto;
    }

    @PUT
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public EmailDto updateEmail(EmailDto update) {
        // A missing request body is rejected as an invalid parameter before the service is called.
        if (update == null) {
            throw new InvalidParameterException(MessageKeys.EMAIL_NULL_DEFINITION);
        }

        EmailDto dto = emailService.updateEmail(update);

        // As with reads, the updated configuration is masked before it is returned.
        EmailService.hideEmailPasswords(dto);

        return dto;
    }

    @PUT
    @AuditLog
    @Path("/clear-queue")
    public Response clearQueue() {
        emailService.clearQueue();
        return Response.status(Response.Status.NO_CONTENT).build();
    }

    @PUT
    @AuditLog
    @Path("/reset-number-sent")
    public Response resetNumberSent() {
        emailService.resetNumberSent();
        return Response.status(Response.Status.NO_CONTENT).build();
    }

}
