package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.ArchivedReportDto;
import com.fendenex.environet.evo.analytics.svc.ArchivedReportService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Controller;

/**
 * The Archived Report Resource class.
 * 
 */
@Controller
@Path("/{v: v\\d+}/archived-reports")
@AllArgsConstructor
public class ArchivedReportResource {

	/**
	 * Header name passed as-is to the response builder; the constant's spelling does not matter,
	 * only its value.
	 */
	private final static String CONTENT_DISPOSITION_HEADER = "Content-Disposition";

	private final static String CONTENT_DISPOSITION_VALUE = "attachment; filename=";

	private final ArchivedReportService archivedReportService;							// The archived report service

	/**
	 * Links point at getArchivedReport, so each DTO gets the URL of its single-report endpoint.
	 */
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getArchivedReport");	// The REST link builder

	/**
	 * Gets a list of archived reports based on specified query criteria.
	 * 
	 * @param uriInfo
	 *            the URI info
	 * @return the archived reports matching the query criteria
	 */

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<ArchivedReportDto> getArchivedReports(
		@Context UriInfo uriInfo) {

		// Build the query
		Query query = QueryBuilder.buildFromRequestParameters(
			QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Get the result
		QueryResult<ArchivedReportDto> queryResult = archivedReportService.getArchivedReports(query);

		// Add links
		for (ArchivedReportDto ar : queryResult.getResults()) {
			// Links are added after the service returns, so DTOs from the service carry no links
			// of their own.
			ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));
		}

		// All done
		return queryResult;

	}

	/**
	 * Loads an archived report.
	 * 
	 * @param archivedReportId
	 *            the ID of the archived report
	 * @param uriInfo
	 *            the URI info
	 * @return the archived report
	 */
	@GET
	@Path("/{archived-report-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ArchivedReportDto getArchivedReport(
		@PathParam(value = "archived-report-id") String archivedReportId,
		@Context UriInfo uriInfo) {

		// Get the archived report
		ArchivedReportDto ar = archivedReportService.getArchivedReport(archivedReportId);

		// The service signals a missing report by returning null, which is mapped to a not-found
		// error here.
		if (ar == null) {
			throw new EntityNotFoundException("An archived report with the ID '" + archivedReportId + "' was not found.");
		}

		// Add link
		ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));

		// All done
		return ar;

	}

	/**
	 * Loads an archived report PDF document.
	 * 
	 * @param archivedReportId
	 *            the ID of the archived report
	 * @return the streaming output
	 */
	@GET
	@Path("/{archived-report-id}/pdf")
	@Produces("application/pdf")
	public StreamingOutput getArchivedReportPdf(@PathParam("archived-report-id") String archivedReportId) {

		// The whole PDF is fetched eagerly, so a failure in the service happens before streaming
		// starts, while write errors surface later inside the lambda.
		byte[] file = archivedReportService.getArchivedReportPdf(archivedReportId);

		return output -> {
			try {
				output.write(file);
			} catch (Exception e) {
				// Wrapped because the writer runs after the method returns, when only an unchecked
				// exception can reach the JAX-RS runtime.
				throw new WebApplicationException("An error occurred during PDF transmission", e);
			}
		};
	}

	/**
	 * Loads archived report file for MS Excel sheet in XLSX format.
	 * 
	 * @param archivedReportId
	 *            the ID of the archived report
	 * @return the http server response
	 */
	@GET
	@Path("/{archived-report-id}/xlsx")
	@Produces("application/vnd.ms-excel")
	public Response getArchivedReportXls(@PathParam("archived-report-id") String archivedReportId) {

		Map<String, byte[]> fileMap = archivedReportService.getArchivedReportXls(archivedReportId);
		// Only the first non-empty key is used; with several entries the pick follows the map's
		// iteration order, and an empty map or only empty keys yields 404.
		String fileName = fileMap.keySet().stream().filter(e -> StringUtils.isNotEmpty(e)).findFirst().orElse(null);

		if (fileName == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		// The filename is appended unquoted, so a name containing spaces or semicolons is sent as
		// written.
		return Response.ok(fileMap.get(fileName))
			.header(CONTENT_DISPOSITION_HEADER, CONTENT_DISPOSITION_VALUE + fileName)
			.build();
	}

	/**
	 * Updates an archived report.
	 * 
	 * @param archivedReportId
	 *            the ID of the archived report
	 * @param r
	 *            the archived report
	 * @param uriInfo
	 *            the URI info
	 * @return the updated archived report
	 */
	@PUT
	@AuditLog
	@Path("/{archived-report-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ArchivedReportDto updateArchivedReport(
		@PathParam(value = "archived-report-id") String archivedReportId,
		ArchivedReportDto r,
		@Context UriInfo uriInfo) {

		// See if the archived report exists
		if (archivedReportService.getArchivedReport(archivedReportId) == null) {
			// Existence is checked first, so an unknown ID fails before the body or ID mismatch is
			// examined.
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NOT_FOUND, archivedReportId);
		}

		// Make sure we have a valid archived report definition
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NULL_DEFINITION);
		}

		// Make sure the archived report ID matches the URL parameter value
		if (!archivedReportId.equals(r.getId())) {
			// Calling equals on the path ID means a body with a null ID is treated as a mismatch
			// rather than an error.
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}

		// Update the archived report
		archivedReportService.updateArchivedReport(r);

		// Process the result
		ArchivedReportDto ar = archivedReportService.getArchivedReport(archivedReportId);

		// Add link
		ar.addLink(restLinkBuilder.getLink(uriInfo, ar.getId()));

		// All done
		return ar;

	}

	/**
	 * Updates a specified group of archived reports. The group targeted by the
	 * update operation consists of all archived reports matching the query.
	 * 
	 * @param r
	 *            the archived report
	 * @param uriInfo
	 *            the URI info
	 * @return the result of this operation
	 */
	@PUT
	@AuditLog
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto updateArchivedReports(
		ArchivedReportDto r,
		@Context UriInfo uriInfo) {

		// Make sure we have a valid archived report definition
		if (r == null) {
			// With no query parameters the query has no filter, so the update may target every
			// archived report.
			throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NULL_DEFINITION);
		}

		// Build the query
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
			QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Update the archived reports and return the result
		return archivedReportService.updateArchivedReports(r, query);

	}

	/**
	 * Deletes the archived reports specified in the query.
	 *
	 * @param uriInfo
	 *            the URI info
	 * @return the result of this operation
	 */
	@DELETE
	@AuditLog
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteArchivedReports(@Context UriInfo uriInfo) {

		// Paging is skipped so the delete covers all matches, not one page; no parameters means no
		// filter.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(
			QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// Delete and return the result
		return archivedReportService.deleteArchivedReports(query);

	}

	/**
	 * Deletes an archived report.
	 * 
	 * @param archivedReportId
	 *            the archived report ID
	 */
	@DELETE
	@AuditLog
	@Path("/{archived-report-id}")
	public void deleteArchivedReport(@PathParam(value = "archived-report-id") String archivedReportId) {

		// See if the archived report exists
		if (archivedReportService.getArchivedReport(archivedReportId) == null) {
			// Unlike the update, a missing report here raises EntityNotFoundException rather than
			// InvalidParameterException.
			throw new EntityNotFoundException("An archived report with the ID '" + archivedReportId + "' was not found.");
		}

		// Delete the archived report
		archivedReportService.deleteArchivedReport(archivedReportId);

	}

}
