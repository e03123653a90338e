/*
 * Serves locations over REST under a versioned path, delegating all storage to LocationService.
 * The collection path answers JSON or CSV depending on the requested media type, and deletes by
 * query. It also accepts either one JSON location or a CSV batch, depending on the content type.
 * The '/{location-id}' path reads, updates and deletes one location. Each location DTO returned
 * gets a self link to getLocation from the shared locationLinkBuilder. Creation reuses that link's
 * href as the Location header of the 201 response.
 */
package com.fendenex.environet.evo.facilities.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.facilities.jaxrs.dto.LocationDto;
import com.fendenex.environet.evo.facilities.svc.LocationService;
import com.fendenex.environet.evo.jaxrs.EntityNotFoundException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.LinkDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

@Path("/{v: v\\d+}/locations")
@Controller
@AllArgsConstructor
public class LocationResource {

	private final LocationService locationService;

	private final RestLinkBuilder locationLinkBuilder = new RestLinkBuilder(getClass(), "getLocation");

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<LocationDto> getLocations(@QueryParam("metrics") String metrics, @Context UriInfo uriInfo) {
		// Paged query built from all request parameters. The service returns the matching page.
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		// get the locations matching the query
		QueryResult<LocationDto> locations = locationService.getLocations(query);

		// add the self-links
		for (LocationDto loc : locations.getResults()) {
			loc.addLink(locationLinkBuilder.getLink(uriInfo, loc.getId()));
		}

		// return the paged result set
		return locations;
	}

	@GET
	@Produces("text/csv")
	public Response getLocationsAsCsv(@Context UriInfo uriInfo) throws IOException {
		// Uses the same query handling as the JSON listing. JAX-RS picks between the two GET
		// methods by matching the Accept header against their @Produces types.
		Query query = QueryBuilder.buildFromRequestParameters(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

		String csv = locationService.exportToCsv(query);

		// The download name is a localized message with '.csv' appended.
		String filename = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_SITES) + ".csv";
		return Response.ok(csv).header("Content-Disposition", "attachment; filename=" + filename).build();
	}

	@POST
	@AuditLog(loggedProperties = "locationDto.name", logText = "A new site named %s was created")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createLocation(@Valid LocationDto locationDto, @Context UriInfo uriInfo) {
		// @Valid triggers bean validation on a body that is present, but a missing body passes it.
		// That is why this explicit null check is needed.
		if (locationDto == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);
		}

		LocationDto created = locationService.createLocation(locationDto);
		// The link is built from the ID the service assigned, then reused for the Location header,
		// so the body link and the header point at the same URL.
		LinkDto createdLink = locationLinkBuilder.getLink(uriInfo, created.getId());
		created.addLink(createdLink);

		return Response.created(URI.create(createdLink.getHref())).entity(created).build();
	}

	@POST
	@AuditLog
	@Consumes("text/csv")
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto createLocationsFromCsv(String csv, @QueryParam("updateExisting") @DefaultValue("true") boolean updateExisting) throws IOException {
		// When the updateExisting query parameter is absent, it defaults to true. Existing entries
		// are then updated unless the caller sends updateExisting=false. What counts as existing
		// is decided by the service.
		if (csv == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_CSV);
		}

		return locationService.importFromCsv(csv, updateExisting);
	}

	/**
	 * @return the site with the given ID
	 */
	@GET
	@Path("/{location-id}")
	@Produces(MediaType.APPLICATION_JSON)
	public LocationDto getLocation(@PathParam("location-id") String locationId, @QueryParam("metrics") String metrics, @Context UriInfo uriInfo) {
		// The lookup uses the sanitized ID, and a null result becomes a 404.
		LocationDto location = locationService.getLocationById(StringUtils.sanitizeHtmlInput(locationId));

		if (location == null) {
			throw new EntityNotFoundException("A site with the ID '" + locationId + "' was not found.");
		}

		// add the self-link
		location.addLink(locationLinkBuilder.getLink(uriInfo, location.getId()));

		return location;
	}

	/**
	 * Updates the given location.
	 */
	@PUT
	@AuditLog(loggedProperties = "locationId", logText = "Site with id %s was updated")
	@Path("/{location-id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public LocationDto updateLocation(@PathParam("location-id") String locationId, @Valid LocationDto updateTemplate, @Context UriInfo uriInfo) {
		if (updateTemplate == null) {
			throw new InvalidParameterException(MessageKeys.SITE_NULL_DEFINITION);
		}

		// The path ID must equal the body's ID. For example, PUT .../locations/7 with a body id of
		// '8' is rejected. A body with no id also fails, because equals(null) is false.
		if (!locationId.equals(updateTemplate.getId())) {
			throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);
		}

		// The link is built from the DTO the service returns, so it carries that DTO's ID.
		LocationDto location = locationService.updateLocation(updateTemplate);
		location.addLink(locationLinkBuilder.getLink(uriInfo, location.getId()));

		return location;
	}

	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	public BatchResultDto deleteLocations(@Context UriInfo uriInfo) {
		// Unpaged query from the request parameters. It alone defines which locations are deleted,
		// and the outcome comes back as a batch result.
		Query query = QueryBuilder.buildFromRequestParametersNoPaging(QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
		return locationService.deleteLocations(query);
	}

	@DELETE
	@AuditLog(loggedProperties = "locationId", logText = "Site with id %s was deleted")
	@Path("/{location-id}")
	public void deleteLocation(@PathParam("location-id") String locationId) {
		// The method returns void, so JAX-RS answers 204 No Content. Handling of an unknown ID is
		// left to the service.
		locationService.deleteLocation(locationId);
	}

}
