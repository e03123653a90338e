/*
 * Serves a versioned JAX-RS listing at /{v}/groupable-items. Query parameters become a Query, and
 * GroupableItemService returns the matching items. Each item then gets one link to the resource
 * that serves its type, chosen with the same RestLinkBuilder scheme that GroupResource uses for
 * group items.
 */
package com.fendenex.environet.evo.groups.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.DeviceResource;
import com.fendenex.environet.evo.facilities.jaxrs.TenantResource;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupableItemDto;
import com.fendenex.environet.evo.groups.svc.GroupableItemService;
import com.fendenex.environet.evo.itequipment.jaxrs.RackResource;
import com.fendenex.environet.evo.jaxrs.RestLinkBuilder;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryBuilder;
import com.fendenex.environet.evo.query.QueryResult;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/groupable-items")
@RequiredArgsConstructor
public class GroupableItemResource
{
  private final GroupableItemService groupableItemService;

  /**
   * Aims at GroupResource.getGroup and serves as the fallback link for any item type other than
   * DEVICE, RACK or TENANT.
   */
  private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(GroupResource.class, "getGroup");
  private final RestLinkBuilder deviceRestLinkBuilder = new RestLinkBuilder(DeviceResource.class, "getDevice");
  private final RestLinkBuilder rackRestLinkBuilder = new RestLinkBuilder(RackResource.class, "getRack");
  private final RestLinkBuilder tenantRestLinkBuilder = new RestLinkBuilder(TenantResource.class, "getTenant");

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public QueryResult<GroupableItemDto> getGroupableItems(@Context UriInfo uriInfo)
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

    // The Query comes from the request's query string reduced to one value per key, so filtering,
    // paging and sorting all come from there.
    QueryResult<GroupableItemDto> queryResult = groupableItemService.getGroupableItems(query);

    for (GroupableItemDto groupableItemDto : queryResult.getResults()) {
      // This follows GroupResource.getGroupItems but adds TENANT items, which link to
      // TenantResource.getTenant. Any other type falls through to a group link.
      switch (groupableItemDto.getType()) {
        case DEVICE:
          groupableItemDto.addLink(deviceRestLinkBuilder.getLink(uriInfo, groupableItemDto.getId()));
          break;
        case RACK:
          groupableItemDto.addLink(rackRestLinkBuilder.getLink(uriInfo, groupableItemDto.getId()));
          break;
        case TENANT:
          groupableItemDto.addLink(tenantRestLinkBuilder.getLink(uriInfo, groupableItemDto.getId()));
          break;
        default:
          groupableItemDto.addLink(restLinkBuilder.getLink(uriInfo, groupableItemDto.getId()));
          break;
      }
    }

    return queryResult;
  }
}
