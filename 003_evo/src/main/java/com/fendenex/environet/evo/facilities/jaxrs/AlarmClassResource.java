/*
 * Exposes alarm classes over REST under a versioned path whose first segment must be v followed by
 * digits. Each endpoint turns the HTTP request into one call on AlarmClassService. Listing and
 * bulk delete build a Query from the request's query parameters, while get, update and delete by
 * id pass the path id straight through. Write endpoints are marked for audit logging and reject a
 * null body or id before the service is reached.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto;
import com.fendenex.environet.evo.facilities.svc.AlarmClassService;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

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
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/alarm-classes")
@AllArgsConstructor
public class AlarmClassResource {

	private final AlarmClassService alarmClassService;

	// Methods
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<AlarmClassDto> getAlarmClasses(@Context UriInfo uriInfo) {
		// Builds a paged Query from the request's query parameters; bulk delete further down uses
		// the no-paging variant instead.
		final Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return alarmClassService.getAlarmClasses(query);
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/{alarm-class-id}")
	public AlarmClassDto getAlarmClass(@PathParam("alarm-class-id") final String alarmClassId, @Context final UriInfo uriInfo) {
		return alarmClassService.getAlarmClass(alarmClassId);
	}

	@PUT
	@AuditLog
	@Path("/{alarm-class-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public AlarmClassDto updateAlarmClass(@PathParam("alarm-class-id") final String alarmClassId, AlarmClassDto alarmClass, @Context final UriInfo uriInfo) {
		// A null body is turned into an InvalidParameterException with a message key rather than
		// being passed to the service.
		if (alarmClass == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
		}

		return alarmClassService.updateAlarmClass(alarmClass, alarmClassId);
	}

	@POST @AuditLog @Produces(MediaType.APPLICATION_JSON)
	public AlarmClassDto createAlarmClass(AlarmClassDto alarmClass) {
		if (alarmClass == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_CLASS_NULL_DEFINITION);
		}

		return alarmClassService.createAlarmClass(alarmClass);
	}

	@DELETE @AuditLog @Path("/{alarm-class-id}")
	public void deleteAlarmClass(@PathParam("alarm-class-id") String alarmClassId) {
		if (alarmClassId == null) {
			throw new InvalidParameterException(MessageKeys.ALARM_CLASS_MISSING_ID);
		}

		alarmClassService.deleteAlarmClass(alarmClassId);
	}

	/**
	 * Shares its path with the list GET, so the query parameters act as the filter that picks
	 * which classes are deleted, and the query is built without paging.
	 */
	@DELETE @AuditLog @Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteAlarmClasses(@Context UriInfo uriInfo) {
		final Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return alarmClassService.deleteAlarmClasses(query);
	}
}
