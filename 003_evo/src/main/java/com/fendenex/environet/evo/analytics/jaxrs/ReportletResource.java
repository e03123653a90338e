package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDataDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportletChartType;
import com.fendenex.environet.evo.analytics.svc.ReportletDataService;
import com.fendenex.environet.evo.analytics.svc.ReportletService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * This class implements the REST API for Reportlet resources.
 * <p/>
 * This resource has a fully-RESTful interface and provides the ability to create, read, update, and delete Reportlet resources.
 */
@Controller
@Path("/{v: v\\d+}/reportlets")
@RequiredArgsConstructor
public class ReportletResource {

	/**
	 * Metadata and image operations go through reportletService; chart data is computed by
	 * reportletDataService.
	 */
	private final ReportletService reportletService;
	private final ReportletDataService reportletDataService;

	/**
	 * Static because setReportletLinks is static and is also called from ReportResource for
	 * reportlets embedded in reports.
	 */
	private static final RestLinkBuilder reportletLinkBuilder = new RestLinkBuilder(ReportletResource.class, "getReportlet");
	private static final RestLinkBuilder reportletImageLinkBuilder = new RestLinkBuilder(ReportletResource.class,
			"getReportletImage", LinkDto.Relationship.image, true);


	/**
	 * Gets all reportlets, subject to the query parameters that filter, sort, or restrict what is returned.
	 * Quick label reportlets are always excluded.
	 * <p/>
	 * @param uriInfo the jax-rs injected UriInfo object contains info about the rest api path
	 * @return a list of reportlets matching the query parameters
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<ReportletDto> getReportlets(@Context UriInfo uriInfo) {
		// Repeated query parameters are collapsed to a single value before the query is built.
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		// Quick label reportlets are hidden from this listing whatever the caller asks for: the
		// not-equal filter on chartType is ANDed onto the caller's own filters.
		Query.QueryNEFilter chartTypeFilter = new Query.QueryNEFilter("chartType", ReportletChartType.QUICK_LABEL.name());
		query.addFilter(chartTypeFilter, Query.QueryGroupFilter.QueryGroupJunction.AND);
		QueryResult<ReportletDto> queryResult = reportletService.getReportlets(query);
		for (ReportletDto reportletDto : queryResult.getResults()) {
			setReportletLinks(reportletDto, uriInfo);
		}
		return queryResult;
	}

	/**
	 * Evaluates whether any reportlet matching the supplied query parameters is used in a report.
	 *
	 * @param uriInfo the UriInfo jax-rs injected object which encapsulates the query parameters
	 * @return true if any reportlet, matching the query parameters, is located in a report, false otherwise.
	 */
	@GET
	@Path("/are-used")
	@Produces(MediaType.APPLICATION_JSON)
	public Boolean areUsed(@Context UriInfo uriInfo) {
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		// Any non-empty result means at least one matching reportlet appears in a report; the
		// caller's filters are used unchanged, so paging parameters also apply here.
		return reportletService.getUsedReportlets(query).size() > 0;
	}

	/**
	 * Creates a Reportlet and returns the new Reportlet that was created or an error message.
	 * <p/>
	 * If creation is successful, return value is a 201 response with the new Reportlet in the payload.
	 *
	 * @param r the Reportlet to be created
	 * @return the new Reportlet that was created
	 */
	@POST
	@AuditLog
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createReportlet(@Valid ReportletDto r, @Context UriInfo uriInfo) {
		// A request with no body reaches this method as null and is rejected before the service is
		// called.
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
		}
		ReportletDto reportletDto = reportletService.createReportlet(r);
		// setReportletLinks returns the self link, so the Location header and the payload link
		// share the same href.
		LinkDto selfLinkDto = setReportletLinks(reportletDto, uriInfo);
		return Response.created(URI.create(selfLinkDto.getHref())).entity(reportletDto).build();
	}

	/**
	 * Gets the reportlet with the given ID.
	 *
	 * @param reportletId the ID of the reportlet
	 * @return a reportlet object identified by the given ID
	 * @throws EntityNotFoundException if no reportlet with the given ID exists
	 */
	@GET
	@Path("/{reportlet-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportletDto getReportlet(@PathParam("reportlet-id") String reportletId, @Context UriInfo uriInfo) {
		ReportletDto reportletDto = reportletService.getReportlet(reportletId);
		if (reportletDto == null) {
			throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
		}
		setReportletLinks(reportletDto, uriInfo);
		return reportletDto;
	}

	/**
	 * Gets the chart data of the reportlet with the given ID.
	 *
	 * @param reportletId the id for the reportlet we are getting chart data for.
	 * @param reportTitle the title of the report the reportlet is shown in
	 * @return the chart data of the given reportlet
	 * @throws EntityNotFoundException if no reportlet with the given ID exists
	 */
	@GET
	@Path("/{reportlet-id}/chart-data")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportletDataDto getReportletData(@PathParam("reportlet-id") String reportletId, @QueryParam("reportTitle") String reportTitle,
	                                         @Context UriInfo uriInfo) {
		// The stored definition is loaded here because getReportletData takes the definition, not
		// the ID; an unknown ID answers with 404.
		ReportletDto reportletDto = reportletService.getReportlet(reportletId);
		if (reportletDto == null) {
			throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
		}
		return reportletDataService.getReportletData(reportletDto, reportTitle);
	}

	/**
	 * Generates and returns an Excel spreadsheet of the Reportlet.
	 *
	 * @param reportletId id of reportlet
	 * @return response containing binary Excel file
	 */
	@GET
	@Path("/{reportlet-id}/xls")
	@Produces({"application/vnd.ms-excel"})
	public Response getReportletXls(@PathParam("reportlet-id") String reportletId) {
		// The reportlet is loaded first to give a 404 for an unknown ID and to take its title for
		// the download file name.
		ReportletDto reportletDto = reportletService.getReportlet(reportletId);
		if (reportletDto == null) {
			throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
		}
		byte[] file = reportletService.getReportletXls(reportletId);
		String fileName = FileStore.getSafeUniqueFileName(reportletDto.getTitle(), "xlsx", "reportlet");
		return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
	}

	/**
	 * Gets the chart data for the given, not necessarily stored, reportlet definition, e.g. for a preview.
	 *
	 * @param r the reportlet definition
	 * @param reportTitle the title of the report the reportlet is shown in
	 * @return the chart data of the given reportlet
	 */
	@POST
	@AuditLog
	@Path("/preview/chart-data")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportletDataDto previewReportletData(@Valid ReportletDto r, @QueryParam("reportTitle") String reportTitle,
	                                             @Context UriInfo uriInfo) {
		// The definition need not be stored, so only a missing body is rejected; no existence
		// check is made.
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
		}
		return reportletDataService.getReportletData(r, reportTitle);
	}

	/**
	 * Generates and returns an Excel spreadsheet preview of the given reportlet definition.
	 *
	 * @param r the reportlet definition
	 * @return response containing binary Excel file
	 */
	@POST
	@AuditLog
	@Path("/preview/xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.ms-excel"})
	public StreamingOutput previewReportletXls(@Valid ReportletDto r, @Context UriInfo uriInfo) {
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
		}
		// The whole workbook is generated before streaming starts, so only the write can fail
		// inside the callback.
		byte[] file = reportletService.getReportXlsPreview(r);
		return output -> {
			try {
				output.write(file);
			} catch (Exception e) {
				throw new WebApplicationException("An error occurred during XLSX transmission", e);
			}
		};
	}

	/**
	 * Gets the image for the reportlet with the given reportlet id.
	 *
	 * @param reportletId the reportlet we are getting the image for.
	 * @return response containing binary image file
	 */
	@GET
	@Path("/{reportlet-id}/image")
	@Produces({"image/jpg"})
	public Response getReportletImage(@PathParam("reportlet-id") String reportletId, @Context UriInfo uriInfo) {
		// Checked before the image call so that an unknown ID answers with 404; the image bytes
		// are returned as-is under image/jpg.
		ReportletDto r = reportletService.getReportlet(reportletId);
		if (r == null) {
			throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
		}
		byte[] image = reportletService.getReportletImage(reportletId);
		return Response.ok(image).build();
	}

	/**
	 * Updates an existing reportlet and returns the reportlet that was updated.
	 * <p/>
	 * The ID in the reportlet object in the payload must match the ID in the URL path of this resource.
	 *
	 * @param reportletId id of the reportlet
	 * @param r        the reportlet data to be updated
	 * @param uriInfo the jax-rs info about the rest api path
	 * @return the new reportlet that was updated
	 */
	@PUT
	@AuditLog
	@Path("/{reportlet-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ReportletDto updateReportlet(@PathParam("reportlet-id") String reportletId, @Valid ReportletDto r,
	                                    @Context UriInfo uriInfo) {
		// The existence check runs before the body checks, so an unknown ID answers with
		// REPORTLET_ID_NOT_FOUND even when the body is missing or mismatched.
		if (reportletService.getReportlet(reportletId) == null) {
			throw new InvalidParameterException(MessageKeys.REPORTLET_ID_NOT_FOUND, reportletId);
		}
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
		}
		// reportletId comes from the path and is never null here; a body without an ID fails this
		// check.
		if (!reportletId.equals(r.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}
		// Unlike updateReport in ReportResource, the links are added to the object returned by the
		// service, without reading it back.
		ReportletDto reportletDto = reportletService.updateReportlet(r);
		setReportletLinks(reportletDto, uriInfo);
		return reportletDto;
	}

	/**
	 * Deletes all reportlets matching the query parameters.
	 *
	 * @param uriInfo the UriInfo jax-rs injected object which encapsulates the query parameters
	 * @return a batch result indicating which reportlets were deleted successfully and which were not (and why)
	 */
	@DELETE
	@AuditLog
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteReportlets(@Context UriInfo uriInfo) {
		// The no-paging variant is used so that deletion covers every matching reportlet, not just
		// the first page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return reportletService.deleteReportlets(query);
	}

	/**
	 * Deletes a single reportlet with the given ID.
	 *
	 * @param reportletId the id of the reportlet to be deleted
	 * @throws EntityNotFoundException if no reportlet with the given ID exists
	 */
	@DELETE
	@AuditLog
	@Path("/{reportlet-id}")
	public void deleteReportlet(@PathParam("reportlet-id") String reportletId) {
		// Deletion of an unknown ID answers with 404 rather than succeeding silently.
		if (reportletService.getReportlet(reportletId) == null) {
			throw new EntityNotFoundException("A reportlet with the ID '" + reportletId + "' was not found.");
		}
		reportletService.deleteReportlet(reportletId);
	}

	/*
	 * Adds the self link and, for chart types rendered as an image, the image link; returns the self link.
	 */
	static LinkDto setReportletLinks(ReportletDto reportletDto, UriInfo uriInfo) {

		// The self link is always added first, whatever the chart type.
		LinkDto linkDto = reportletLinkBuilder.getLink(uriInfo, reportletDto.getId());
		reportletDto.addLink(linkDto);

		// A reportlet with no chart type gets no image link.
		String chartType = reportletDto.getChartType();
		if (chartType != null && !chartType.equals(ReportletChartType.SIMPLE_VALUE.name())
				&& !chartType.equals(ReportletChartType.TABLE.name())
				&& !chartType.equals(ReportletChartType.USER_TEXT.name())
				&& !chartType.equals(ReportletChartType.QUICK_LABEL.name())) {
			// Simple values, tables, user texts and quick labels have no image
			reportletDto.addLink(reportletImageLinkBuilder.getLink(uriInfo, reportletDto.getId()));
		}
		// The self link is returned so that createReportlet can use it for the Location header.
		return linkDto;
	}

}
