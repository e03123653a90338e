package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.analytics.svc.ReportService;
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
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * This class implements the REST API for Report resources.
 * <p>
 * This resource has a RESTful interface, and links to instances of dependent resources, e.g. the reportlets that the report contains.
 */
@Controller
@Path("/{v: v\\d+}/reports")
@RequiredArgsConstructor
public class ReportResource {

	/**
	 * Created once per resource instance and keyed to getReport, so every self link it produces
	 * points at /{v}/reports/{report-id}.
	 */
	private final ReportService reportService;
	private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(getClass(), "getReport");

	/**
	 * Gets all reports, subject to the query parameters that filter, sort, or restrict what is returned.
	 *
	 * @param uriInfo the jax-rs injected UriInfo object contains info about the rest api path
	 *
	 * @return a list of reports matching the query parameters
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<ReportDto> getReports(@Context UriInfo uriInfo) {
		// Repeated query parameters are collapsed to a single value before the query is built, so
		// only one value per parameter name reaches the filter.
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		QueryResult<ReportDto> queryResult = reportService.getReports(query);
		// This builder is prepared but never read; the self links below come from restLinkBuilder
		// instead.
		UriBuilder uriBuilder = uriInfo.getAbsolutePathBuilder();
		uriBuilder.path(getClass(), "getReport");
		// Each result gets its reportlet links first and its own self link second, so the same
		// link order is produced as by getReport.
		for (ReportDto reportDto : queryResult.getResults()) {
			addReportletLinks(reportDto, uriInfo);
			reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		}
		return queryResult;
	}

	/**
	 * Creates a Report and returns the new Report that was created or an error message.
	 * <p>
	 * If creation is successful, return value is a 201 response with the new Report in the payload.
	 *
	 * @param r the Report to be created
	 * @return the new Report that was created
	 */
	@POST
	@AuditLog
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createReport(@Valid ReportDto r, @Context UriInfo uriInfo) {
		// A request with no body reaches this method as null; it is rejected here because
		// createReport and the link building below need a report.
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
		}
		ReportDto reportDto = reportService.createReport(r);
		addReportletLinks(reportDto, uriInfo);
		// The self link is built once and reused, so the Location header of the 201 response and
		// the link in the payload always carry the same href.
		LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, reportDto.getId());
		reportDto.addLink(selfLinkDto);
		return Response.created(URI.create(selfLinkDto.getHref())).entity(reportDto).build();
	}

	/**
	 * Gets the report with the given ID.
	 * <p>
	 * The result includes links to dependent resources
	 *
	 * @param reportId the ID of the report
	 * @return a Report object identified by the given ID
	 * @throws com.fendenex.environet.evo.jaxrs.EntityNotFoundException if no report with the given ID exists
	 */
	@GET
	@Path("/{report-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public ReportDto getReport(@PathParam("report-id") String reportId, @Context UriInfo uriInfo) {
		// The service returns null for an unknown ID rather than throwing, so the 404 is raised
		// here.
		ReportDto reportDto = reportService.getReport(reportId);
		if (reportDto == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		addReportletLinks(reportDto, uriInfo);
		reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		return reportDto;
	}

	/**
	 * Generates and returns a PDF of the Report.
	 *
	 * @param reportId id of report
	 * @return response containing binary PDF report
	 */
	@GET
	@AuditLog
	@Path("/{report-id}/pdf")
	@Produces({"application/pdf"})
	public Response getReportPdf(@PathParam("report-id") String reportId) {
		// The report is loaded first to distinguish an unknown ID (404) from a rendering failure,
		// and because its title supplies the download file name.
		ReportDto r = reportService.getReport(reportId);
		if (r == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		byte[] file = reportService.getReportPdf(reportId);
		// The title is passed through getSafeUniqueFileName before it goes into the
		// Content-Disposition header; the last argument is the name used for the file.
		String fileName = FileStore.getSafeUniqueFileName(r.getTitle(), "pdf", "report");
		return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
	}

	/**
	 * Generates and returns an Excel spreadsheet of the Report.
	 *
	 * @param reportId id of report
	 * @return response containing binary Excel file
	 */
	@GET
	@AuditLog
	@Path("/{report-id}/xls")
	@Produces({"application/vnd.ms-excel"})
	public Response getReportXls(@PathParam("report-id") String reportId) {
		ReportDto r = reportService.getReport(reportId);
		if (r == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		// The extension is xlsx even though the declared media type is the older
		// application/vnd.ms-excel.
		byte[] file = reportService.getReportXls(reportId);
		String fileName = FileStore.getSafeUniqueFileName(r.getTitle(), "xlsx", "report");
		return Response.ok(file).header("Content-Disposition", "attachment; filename=" + fileName).build();
	}

	/**
	 * Generates and returns a PDF preview of the Report.
	 *
	 * @param r the report to render
	 * @return response containing binary PDF preview
	 */
	@POST
	@AuditLog
	@Path("/preview/pdf")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/pdf"})
	public StreamingOutput previewReportPdf(@Valid ReportDto r, @Context UriInfo uriInfo) {
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
		}
		// The whole PDF is rendered before the stream is returned, so rendering errors surface as
		// ordinary request failures and only the write happens inside the streaming callback.
		byte[] file = reportService.getReportPdfPreview(r);
		return output -> {
			try {
				output.write(file);
			} catch (Exception e) {
				// At this point the response may already be partly sent, so the wrapped exception
				// can only abort the transfer.
				throw new WebApplicationException("An error occurred during PDF transmission", e);
			}
		};
	}

	/**
	 * Generates and returns an Excel spreadsheet preview of the Report.
	 *
	 * @param r the report to render
	 * @return response containing binary Excel file
	 */
	@POST
	@AuditLog
	@Path("/preview/xls")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({"application/vnd.ms-excel"})
	public StreamingOutput previewReportXls(@Valid ReportDto r, @Context UriInfo uriInfo) {
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
		}
		byte[] file = reportService.getReportXlsPreview(r);
		return output -> {
			try {
				output.write(file);
			} catch (Exception e) {
				throw new WebApplicationException("An error occurred during XLSX transmission", e);
			}
		};
	}

	/**
	 * Updates an existing Report and returns the Report that was updated.
	 * <p>
	 * The ID in the Report object in the payload must match the ID in the URL path of this resource.
	 *
	 * @param reportId id of the report
	 * @param r        the Report data to be updated
	 * @param uriInfo  the jax-rs info about the rest api path, not the report path
	 * @return the new Report that was updated
	 */
	@PUT
	@AuditLog
	@Path("/{report-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public ReportDto updateReport(@PathParam("report-id") String reportId, @Valid ReportDto r, @Context UriInfo uriInfo) {
		// The existence check runs before the body checks, so an unknown ID answers with
		// REPORT_ID_NOT_FOUND even when the body is missing or mismatched.
		if (reportService.getReport(reportId) == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_ID_NOT_FOUND, reportId);
		}
		if (r == null) {
			throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
		}
		// reportId comes from the path and is never null here; a body without an ID therefore
		// fails this check instead of throwing.
		if (!reportId.equals(r.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}
		reportService.updateReport(r);
		// The report is read back after the update rather than taken from updateReport, so the
		// response reflects what the service stored.
		ReportDto reportDto = reportService.getReport(reportId);
		addReportletLinks(reportDto, uriInfo);
		reportDto.addLink(restLinkBuilder.getLink(uriInfo, reportDto.getId()));
		return reportDto;
	}

	/**
	 * Deletes all reports matching the query parameters.
	 *
	 * @param uriInfo the UriInfo jax-rs injected object which encapsulates the query parameters
	 *
	 * @return a batch result indicating which reports were deleted successfully and which were not (and why)
	 */
	@DELETE
	@AuditLog
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteReports(@Context UriInfo uriInfo) {
		// The no-paging variant is used so that deletion covers every matching report, not just
		// the first page.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return reportService.deleteReports(query);
	}

	/**
	 * Deletes a single Report with the given ID.
	 *
	 * @param reportId the id of the report to be deleted
	 * @throws com.fendenex.environet.evo.jaxrs.EntityNotFoundException if no report with the given ID exists
	 */
	@DELETE
	@AuditLog
	@Path("/{report-id}")
	public void deleteReport(@PathParam("report-id") String reportId) {
		// Deletion of an unknown ID answers with 404 rather than succeeding silently.
		if (reportService.getReport(reportId) == null) {
			throw new EntityNotFoundException("A report with the ID '" + reportId + "' was not found.");
		}
		reportService.deleteReport(reportId);
	}

	/*
	 * Adds the links (self and, where applicable, image) of every contained reportlet to the report object.
	 */
	private void addReportletLinks(ReportDto reportDto, @Context UriInfo uriInfo) {
		// A report may have no containers list at all, and a container may hold no reportlet; both
		// are skipped instead of failing.
		if (reportDto.getReportletContainers() != null) {
			for (ReportletContainerDto rc : reportDto.getReportletContainers()) {
				ReportletDto reportletDto = rc.getReportlet();
				if (reportletDto != null) {
					ReportletResource.setReportletLinks(reportletDto, uriInfo);
				}
			}
		}
	}

}
