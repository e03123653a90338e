package com.fendenex.environet.evo.jobbatch.jaxrs;

import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.svc.JobBatchService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.net.URI;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
 * Class which provides the REST access to the job batch service.
 */
@Controller
@Path("/{v: v\\d+}/job-batch")
@RequiredArgsConstructor
public class JobBatchResource {

  private final JobBatchService jobBatchService;
  /**
   * Self links point at getJobBatch, so renaming that method breaks every link this resource
   * builds.
   */
  private final RestLinkBuilder restLinkBuilder
      = new RestLinkBuilder(this.getClass(), "getJobBatch");

  /**
   * Method to get all Job Batches based on the provided query parameters.
   *
   * @param uriInfo
   *     the UriInfo object with the query info
   *
   * @return {@link QueryResult} holding the job batches
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @AuditLog(isBatchObjectReturned = true)
  public QueryResult<JobBatchDto> getJobBatches(@Context UriInfo uriInfo) {

    // Repeated query parameters collapse to one value each before the query is built.
    Map<String, String> queryParams = QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters());
    Query q = QueryBuilder.buildFromRequestParameters(queryParams);
    QueryResult<JobBatchDto> queryResult = jobBatchService.getJobBatches(q);

    for (JobBatchDto jobBatchDto : queryResult.getResults()) {
      jobBatchDto.addLink(restLinkBuilder.getLink(uriInfo, jobBatchDto.getId()));
      // The link is added and passwords are hidden on each result after the service returns it, so
      // the response never carries them.
      jobBatchService.hidePasswords(jobBatchDto);
    }

    return queryResult;
  }

  /**
   * Method to get a specific job batch identified by the provided id
   *
   * @param jobBatchId
   *     the id of the job batch to retrieve
   * @param uriInfo
   *     the UriInfo to the query params
   *
   * @return the job batch
   */
  @GET
  @Path("/{job-batch-id}")
  @Produces(MediaType.APPLICATION_JSON)
  public JobBatchDto getJobBatch(@PathParam("job-batch-id") String jobBatchId,
      @Context UriInfo uriInfo) {
    JobBatchDto jobBatch = jobBatchService.getJobBatch(jobBatchId);

    // A null from the service means the id is unknown and becomes a not-found error here.
    if (jobBatch == null) {
      throw new EntityNotFoundException(
          "A job batch with the ID '" + jobBatchId + "' was not found.");
    }

    jobBatch.addLink(restLinkBuilder.getLink(uriInfo, jobBatch.getId()));
    jobBatchService.hidePasswords(jobBatch);
    return jobBatch;
  }

  /**
   * Method to create a new job batch
   *
   * @param jobBatch
   *     the job batch to create
   * @param uriInfo
   *     the UriInfo to the query params
   *
   * @return the newly created job batch
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @AuditLog
  public Response createJobBatch(JobBatchDto jobBatch, @Context UriInfo uriInfo) {
    if (jobBatch == null) {
      throw new InvalidParameterException(
          MessageKeys.JOB_BATCH_NULL_DEFINITION);
    }

    JobBatchDto newJobBatch = jobBatchService.createJobBatch(jobBatch);

    // The same self link is used for the Location header and the body, so both name the same URI.
    LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, newJobBatch.getId());
    newJobBatch.addLink(selfLinkDto);
    // Passwords are hidden only after creation, so the service receives them in full.
    jobBatchService.hidePasswords(newJobBatch);
    return Response.created(URI.create(selfLinkDto.getHref())).entity(newJobBatch).build();
  }

  /**
   * Method for updating a specific job batch
   *
   * @param id
   *     the id of the job batch to update
   * @param jobBatch
   *     the job batch object to update
   * @param uriInfo
   *     the UriInfo to the query params
   *
   * @return the updated job batch
   */
  @PUT
  @Path("/{job-batch-id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @AuditLog
  public JobBatchDto updateJobBatch(@PathParam("job-batch-id") String id, JobBatchDto jobBatch,
      @Context UriInfo uriInfo) {

    // Existence is checked before the body, so an unknown id reports not-found even when the body
    // is null.
    JobBatchDto preUpdateJobBatch = jobBatchService.getJobBatch(id);
    if (preUpdateJobBatch == null) {
      throw new InvalidParameterException(
          MessageKeys.JOB_BATCH_NOT_FOUND, id);
    }
    if (jobBatch == null) {
      throw new InvalidParameterException(
          MessageKeys.JOB_BATCH_NULL_DEFINITION);
    }
    // The body must carry the path id; a null body id fails this check instead of creating a new
    // batch.
    if (!id.equals(jobBatch.getId())) {
      throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
    }

    jobBatchService.updateJobBatch(jobBatch);

    // The batch is read back after the update, so the reply shows stored state rather than the
    // request body.
    JobBatchDto updatedJobBatch = jobBatchService.getJobBatch(id);
    updatedJobBatch.addLink(restLinkBuilder.getLink(uriInfo, updatedJobBatch.getId()));
    jobBatchService.hidePasswords(updatedJobBatch);
    return updatedJobBatch;
  }

  /**
   * Method for updating all job batches matching the provided query parameters.
   *
   * @param jobBatch
   *     the job batch to update
   * @param uriInfo
   *     the UriInfo to the query params
   *
   * @return the result of the batch update
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @AuditLog
  public BatchResultDto updateJobBatches(JobBatchDto jobBatch, @Context UriInfo uriInfo) {
    if (jobBatch == null) {
      throw new InvalidParameterException(
          MessageKeys.JOB_BATCH_NULL_DEFINITION);
    }

    // Paging is left out so the update reaches every match, not just one page.
    Query q = QueryBuilder
        .buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

    return jobBatchService.updateJobBatches(jobBatch, q);
  }

  /**
   * Method for deleting a job batch identified by the provided id
   *
   * @param jobBatchId
   *     the id of the job batch to delete
   */
  @DELETE
  @Path("/{job-batch-id}")
  @AuditLog
  public void deleteJobBatch(@PathParam("job-batch-id") String jobBatchId) {
    // Looked up first so an unknown id gives a not-found error before any delete is attempted.
    JobBatchDto jobBatchDto = jobBatchService.getJobBatch(jobBatchId);

    if (jobBatchDto == null) {
      throw new EntityNotFoundException(
          "A job batch with the ID '" + jobBatchId + "' was not found.");
    }
    jobBatchService.deleteJobBatch(jobBatchId);
  }
}
