package com.fendenex.environet.evo.immediatejobbatch.jaxrs;

import com.fendenex.environet.evo.immediatejobbatch.svc.ImmediateJobBatchService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The JAX-RS resource class for managing immediate job batches.
 */
@Controller
@Path("/{v: v\\d+}/immediate-job-batch")
@RequiredArgsConstructor
public class ImmediateJobBatchResource
{
    /** The job batch service. */
    private final ImmediateJobBatchService immediateJobBatchService;

    /** The immediate job batch rest link builder. */
    private final RestLinkBuilder restLinkBuilder =
            new RestLinkBuilder(getClass(), "getImmediateJobBatch");

    /**
     * Gets a list of immediate job batches.
     *
     * @param uriInfo the injected URI information.
     * @return the response
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    // Listing immediate job batches is not implemented; always answers 501.
    public Response getImmediateJobBatches(@Context UriInfo uriInfo)
    {
        return Response.status(501)
                .entity("Not implemented").type(MediaType.TEXT_PLAIN_TYPE).build();
    }

    /**
     * Creates an immediate job batch and hands its jobs to the immediate job manager.
     *
     * @param j the immediate job batch to create
     * @param uriInfo the injected URI information.
     * @return the response with the created immediate job batch
     */
    @POST
    @AuditLog
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createImmediateJobBatch(JobBatchDto j, @Context UriInfo uriInfo)
    {
        JobBatchDto createdDto = immediateJobBatchService.createJobBatch(j);
        LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdDto.getId());
        createdDto.addLink(selfLinkDto);
        immediateJobBatchService.hidePasswords(createdDto);
        return Response.created(URI.create(selfLinkDto.getHref())).entity(createdDto).build();
    }

    /**
     * Gets a specified immediate job batch.
     *
     * NOTE: This method will update the immediate job batch's polling timestamp.
     *
     * @param immediateJobBatchId the immediate job batch id
     * @param uriInfo the injected URI information.
     * @return the job batch
     */
    @GET
    @Path("/{immediate-job-batch-id}")
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto getImmediateJobBatch(
            @PathParam("immediate-job-batch-id") String immediateJobBatchId, @Context UriInfo uriInfo)
    {
        // Fetching through the keep-alive path refreshes the batch's last polled timestamp as a
        // side effect, so a plain read also keeps the batch marked as polled.
        JobBatchDto jobBatchDto =
                immediateJobBatchService.getJobBatchKeepAlive(immediateJobBatchId);
        if (jobBatchDto == null)
        {
            throw new EntityNotFoundException("An immediate job batch with the ID '" +
                    immediateJobBatchId + "' was not found.");
        }

        // The self link is built from the DTO's own id, which equals the path id because the
        // service looked it up under that key.
        jobBatchDto.addLink(restLinkBuilder.getLink(uriInfo, jobBatchDto.getId()));

        // Make sure any passwords are hidden.
        immediateJobBatchService.hidePasswords(jobBatchDto);

        // The returned DTO is a clone built by the service, so adding links or masking passwords
        // here never alters the cached batch.
        return jobBatchDto;
    }

    /**
     * Updates an immediate job batch.
     *
     * @param immediateJobBatchId the immediate job batch id
     * @param j the updated immediate job batch
     * @param uriInfo the injected URI information.
     * @return the response
     */
    @PUT
    @AuditLog
    @Path("/{immediate-job-batch-id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public JobBatchDto updateImmediateJobBatch(
            @PathParam("immediate-job-batch-id") String immediateJobBatchId,
            JobBatchDto j,
            @Context UriInfo uriInfo)
    {
        // Checking existence first means an unknown id is reported as not found even when the body
        // is missing or mismatched; this lookup also refreshes the polled timestamp.
        if (immediateJobBatchService.getJobBatchKeepAlive(immediateJobBatchId) == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_IMMEDIATE_NOT_FOUND,
                    immediateJobBatchId);
        }

        if (j == null)
        {
            throw new InvalidParameterException(MessageKeys.JOB_BATCH_NULL_DEFINITION);
        }

        // The path id must match the body id exactly; a body with a null id fails here rather than
        // updating some other batch.
        if (!immediateJobBatchId.equals(j.getId()))
        {
            throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
        }

        // Only the action field of the body is acted on; any other changed fields are ignored by
        // the service.
        immediateJobBatchService.updateJobBatch(j);

        // Return the job batch as stored by the service rather than the request body.
        JobBatchDto updatedDto = immediateJobBatchService.getJobBatchKeepAlive(immediateJobBatchId);
        // The batch could have been removed from the caches since the first check, in which case
        // this lookup returns null and the dereference fails.
        updatedDto.addLink(restLinkBuilder.getLink(uriInfo, updatedDto.getId()));

        // Make sure any passwords are hidden.
        immediateJobBatchService.hidePasswords(updatedDto);

        return updatedDto;
    }
}
