/*
 * Serves HTTP GET on /data-sets/{data-set-category} as XML. The category from the path and the
 * request's query parameters are combined into one DataSetQuery. That query is passed, with the
 * Baja context the framework injects, to a DataSetService held by this resource.
 */
package com.fendenex.environet.niagara.analytics.jaxrs;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.DataSetQueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.niagara.analytics.svc.DataSetService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Web resource for analytic data set information.
 *
 */
@Path("/data-sets")
public class DataSetResource implements BaseResource {

   private DataSetService dataSetSvc = new DataSetService();

   @GET
   @Path("/{data-set-category}")
   @Produces(MediaType.APPLICATION_XML)
   public QueryResult<DataSetDto> getDataSets(@PathParam("data-set-category") String category, @javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context ctx) {

      // Both the filter parameters and the category go into the one query object, so the service
      // receives a single description of the request.
      DataSetQuery dataSetQuery = DataSetQueryBuilder.buildFromRequestParameters(
            request.getQueryParameters(), category);

      return dataSetSvc.getDataSets(dataSetQuery, ctx);
   }
}
