package com.fendenex.environet.niagara.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.EmailDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.facilities.svc.EmailService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * This class exposes a REST interface for managing email. The job of this class it to perform some pre-validation before passing requests to the email service
 * to perform the functions. 
 */
@Path( "/email" )
public class EmailResource implements BaseResource {

    /**
     * Local reference to the EmailService which this class uses to for business logic.
     */
    private EmailService emailSvc;

    /**
     * Constructor
     */
    public EmailResource() {
        // Each resource instance gets its own EmailService.
        this.emailSvc = new EmailService();
    }


    /**
     * @return EmailDto
     */
    @GET
	@Produces( MediaType.APPLICATION_XML )
    public EmailDto getEmail() {
        // Returns the current email configuration; no Context is passed, so this read does not
        // depend on the caller's context.
        return this.emailSvc.getEmailConfiguration();
    }

    /**
     * @param emailDto The EmailDto with values to use for updating.
     * @return EmailDto
     */
    @PUT
	@Produces( MediaType.APPLICATION_XML )
    public EmailDto updateEmail(EmailDto emailDto) {

        // Only null is rejected; checking the fields of the DTO is left to the service.
        if (emailDto == null) {
            throw new InvalidParameterException( MessageKeys.EMAIL_NULL_DEFINITION );
        }

        return this.emailSvc.updateEmailConfiguration(emailDto);
    }

    /**
     * Tell the EMailService to clear its queue.
     */
    @PUT
	@Path( "/clear-queue" )
    public void clearQueue() {
        // Carries no body and produces no response entity; the action is a PUT to a sub-path.
        this.emailSvc.clearQueue();
    }

    /**
     * Tell the EMailService to reset its number sent.
     */
    @PUT
	@Path( "/reset-number-sent" )
    public void resetNumberSent() {
        // Same pattern as clear-queue: a PUT with no body that resets the sent counter.
        this.emailSvc.resetNumberSent();
    }

}
