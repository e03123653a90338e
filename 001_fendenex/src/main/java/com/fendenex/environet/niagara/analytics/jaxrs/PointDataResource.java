/*
 * Serves HTTP GET on /point-data as XML. The request's query parameters are parsed into a list of
 * point data queries. That list is passed, with the injected Baja context, to a PointDataService
 * held by this resource, which returns one result list for the whole request.
 */
package com.fendenex.environet.niagara.analytics.jaxrs;

import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryResultListDto;
import com.fendenex.environet.evo.query.svc.PointDataQueryBuilder;
import com.fendenex.environet.niagara.analytics.svc.PointDataService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import java.util.List;

import javax.baja.sys.Context;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Web resource for point data queries. Provides interfaces for querying logged analytic point data
 */
@Path("/point-data")
public class PointDataResource implements BaseResource {

   private PointDataService pointDataService = new PointDataService();

   @GET
   @Produces(MediaType.APPLICATION_XML)
   public PointDataQueryResultListDto getPointData(@javax.ws.rs.core.Context NiagaraRequestDto request, @javax.ws.rs.core.Context Context context) {
      // One request can produce several queries, and all of them are answered together in the
      // single returned list DTO.
      List<PointDataQueryDto> pointDataQueryDtoList = PointDataQueryBuilder.buildFromRequestParameters(request.getQueryParameters());
      return pointDataService.getPointData(pointDataQueryDtoList, context);
   }

}
