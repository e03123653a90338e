package com.fendenex.environet.evo.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.analytics.svc.DataSetService;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * The REST interface to data sets.
 * 
 */
@Controller
@Path("/{v: v\\d+}/data-sets")
@AllArgsConstructor
public class DataSetResource {

	/**
	 * Only the per-category listing uses this service; the listing across all categories answers
	 * without it.
	 */
	private final DataSetService dataSetService;							// The data set service

	/**
	 * Gets a list of data sets based on specified query criteria across all
	 * categories. <br>
	 * <br>
	 * This method is not currently implemented.
	 * 
	 * @return the data sets matching the query criteria
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getDataSetsAll() {
		// Always answers 501 with a plain-text body even though the method declares JSON, so
		// clients must check the status before parsing.
		return Response.status(501).entity("Not implemented").type(MediaType.TEXT_PLAIN).build();
	}

	/**
	 * Gets a list of data sets in a specified category and based on specified query
	 * criteria.
	 * 
	 * @param category
	 *            the category
	 * @param uriInfo
	 *            the URI info
	 * @return the data sets matching the query criteria
	 */
	@GET
	@Path("/{data-set-category}")
	@Produces(MediaType.APPLICATION_JSON)
	public QueryResult<DataSetDto> getDataSets(
		@PathParam(value = "data-set-category") String category,
		@Context UriInfo uriInfo) {

		// Build the query
		DataSetQuery dataSetQuery = DataSetQueryBuilder.buildFromRequestParameters(
			QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()), category);

		// Get the result
		return dataSetService.getDataSets(dataSetQuery);

	}

}
