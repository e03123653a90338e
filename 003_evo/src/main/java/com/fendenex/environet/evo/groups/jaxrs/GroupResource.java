/*
 * Serves a versioned JAX-RS API under /{v}/groups for group CRUD, CSV import and export, group
 * membership, the points of a group and per-group views. Each handler turns query parameters into
 * a Query through QueryBuilder and delegates to GroupService, PointService or GroupViewService. It
 * then adds a link to each returned DTO with a RestLinkBuilder aimed at the getter method of the
 * target resource. A null service result or missing entity becomes EntityNotFoundException, and a
 * null or mismatched body becomes InvalidParameterException. Every mutating endpoint, and the CSV
 * export, carries @AuditLog.
 */
package com.fendenex.environet.evo.groups.jaxrs;

import com.fendenex.environet.evo.facilities.jaxrs.DeviceResource;
import com.fendenex.environet.evo.facilities.jaxrs.PointResource;
import com.fendenex.environet.evo.facilities.jaxrs.dto.PointDto;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupItemDto;
import com.fendenex.environet.evo.groups.svc.GroupService;
import com.fendenex.environet.evo.groups.svc.GroupViewService;
import com.fendenex.environet.evo.itequipment.jaxrs.RackResource;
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
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;

import jakarta.validation.Valid;

import java.io.IOException;
import java.net.URI;
import java.util.List;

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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Controller;

/**
 * The {v: v\\d+} template matches version segments such as v1 or v12, but no handler here reads
 * that value.
 */
@Controller
@Path("/{v: v\\d+}/groups")
@RequiredArgsConstructor
public class GroupResource
{
  private final GroupService groupService;
  private final PointService pointService;
  private final GroupViewService groupViewService;
  /**
   * Builds links to /{v}/groups/{group-id} from the getGroup template. It is also the fallback
   * link for group items whose type is neither DEVICE nor RACK.
   */
  private final RestLinkBuilder restLinkBuilder = new RestLinkBuilder(GroupResource.class, "getGroup");
  private final RestLinkBuilder deviceRestLinkBuilder = new RestLinkBuilder(DeviceResource.class, "getDevice");
  private final RestLinkBuilder rackRestLinkBuilder = new RestLinkBuilder(RackResource.class, "getRack");
  /**
   * Targets getView, whose path has two parameters, so every call to it passes the group ID and
   * then the view ID.
   */
  private final RestLinkBuilder viewLinkBuilder = new RestLinkBuilder(GroupResource.class, "getView");
  private final RestLinkBuilder pointRestLinkBuilder = new RestLinkBuilder(PointResource.class, "getPoint");

  @POST
  @AuditLog
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createGroup(@Valid GroupDto groupDto, @Context UriInfo uriInfo)
  {
    // A missing body is rejected with a localized message key before the service is called.
    if (groupDto == null)
      throw new InvalidParameterException(MessageKeys.GROUP_NULL_DTO);

    GroupDto createdGroupDto = groupService.createGroup(groupDto);
    // The link is built from the ID the service assigned, and its href also becomes the Location
    // header of the 201 Created response.
    LinkDto selfLinkDto = restLinkBuilder.getLink(uriInfo, createdGroupDto.getId());
    createdGroupDto.addLink(selfLinkDto);

    return Response.created(URI.create(selfLinkDto.getHref()))
        .entity(createdGroupDto)
        .build();
  }

  @GET
  @Path("/{group-id}")
  @Produces(MediaType.APPLICATION_JSON)
  public GroupDto getGroup(
      @PathParam("group-id") String groupId,
      @Context UriInfo uriInfo)
  {
    GroupDto groupDto = groupService.getGroup(groupId);
    // The service signals an unknown ID by returning null, which becomes a not-found error that
    // embeds the raw requested ID.
    if (groupDto == null) {
      throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
    }
    groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
    return groupDto;
  }

  /**
   * JAX-RS ranks literal path characters above templates, so /default reaches this method rather
   * than getGroup with group-id "default".
   */
  @GET
  @Path("/default")
  @Produces(MediaType.APPLICATION_JSON)
  public GroupDto getDefaultRootGroup(@Context UriInfo uriInfo)
  {
    GroupDto groupDto = groupService.getDefaultRootGroup();
    // Unlike getGroup, a missing default root group is not an error. The method returns null,
    // which JAX-RS sends as 204 No Content.
    if (groupDto != null) {
      groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
    }
    return groupDto;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public QueryResult<GroupDto> getGroups(@Context UriInfo uriInfo)
  {
    // The multi-valued query-string map is reduced to one value per key before the Query is built.
    // The same two-step pattern recurs in every listing endpoint below.
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

    QueryResult<GroupDto> queryResult = groupService.getGroups(query);

    // Links are added to the result DTOs in place after the service returns, so the service layer
    // never deals with URIs.
    for (GroupDto groupDto : queryResult.getResults()) {
      groupDto.addLink(restLinkBuilder.getLink(uriInfo, groupDto.getId()));
    }
    return queryResult;
  }

  @POST
  @AuditLog
  @Consumes("text/csv")
  @Produces(MediaType.APPLICATION_JSON)
  public BatchResultDto createGroupsFromCsv(String csv) throws IOException
  {
    // This POST shares the collection path with createGroup, and JAX-RS chooses between the two by
    // the request's Content-Type (text/csv versus JSON).
    if (csv == null)
      throw new InvalidParameterException(MessageKeys.GROUP_NULL_CSV);

    return groupService.importFromCsv(csv);
  }

  @GET
  @AuditLog
  @Produces("text/csv")
  public Response getGroupsAsCsv(@Context UriInfo uriInfo) throws IOException
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
    String entity = groupService.exportToCsv(query);

    // The download name is the localized message for the key plus ".csv". For example, if the
    // message resolves to Groups, the header reads attachment; filename=Groups.csv.
    String fileName = LocaleService.formatMessage(MessageKeys.CSV_FILENAME_GROUPS) + ".csv";

    return Response.ok(entity)
        .header("Content-Disposition", "attachment; filename=" + fileName)
        .build();
  }

  @PUT
  @AuditLog
  @Path("/{group-id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public GroupDto updateGroup(
      @PathParam("group-id") String groupId,
      @Valid GroupDto groupDto,
      @Context UriInfo uriInfo)
  {
    // Existence is checked before the body, so an unknown group ID yields not-found even when the
    // body is null.
    if (!groupService.groupExists(groupId)) {
      throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
    }

    if (groupDto == null)
      throw new InvalidParameterException(MessageKeys.GROUP_NULL_DTO);

    // The URL ID must equal the body ID. For example, PUT /v1/groups/a with body ID "b" is
    // rejected, and so is a body with a null ID, because equals(null) is false.
    if (!groupId.equals(groupDto.getId()))
      throw new InvalidParameterException(MessageKeys.GENERAL_ENTITY_URL_ID_MISMATCH);

    GroupDto updatedGroupDto = groupService.updateGroup(groupDto);
    updatedGroupDto.addLink(restLinkBuilder.getLink(uriInfo, updatedGroupDto.getId()));
    return updatedGroupDto;
  }

  @DELETE
  @AuditLog
  @Path("/{group-id}")
  public void deleteGroup(@PathParam("group-id") String groupId)
  {
    // Deleting an unknown group reports not-found instead of passing the ID on to the service.
    if (!groupService.groupExists(groupId)) {
      throw new EntityNotFoundException("A group with the ID '" + groupId + "' was not found.");
    }

    groupService.deleteGroup(groupId);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{group-id}/group-items")
  public QueryResult<GroupItemDto> getGroupItems(
      @PathParam("group-id") String groupId,
      @Context UriInfo uriInfo)
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

    QueryResult<GroupItemDto> queryResult = groupService.getGroupItems(groupId, query);

    for (GroupItemDto groupItemDto : queryResult.getResults()) {
      // Items are linked by type: DEVICE items to DeviceResource.getDevice, RACK items to
      // RackResource.getRack, and any other type to this class's getGroup.
      switch (groupItemDto.getType()) {
        case DEVICE:
          groupItemDto.addLink(deviceRestLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
          break;
        case RACK:
          groupItemDto.addLink(rackRestLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
          break;
        default:
          groupItemDto.addLink(restLinkBuilder.getLink(uriInfo, groupItemDto.getId()));
          break;
      }
    }

    return queryResult;
  }

  @POST
  @AuditLog
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{group-id}/group-items")
  public Response addGroupItemsToGroup(
      @PathParam("group-id") String groupId,
      List<GroupItemDto> groupItemDtos,
      @Context UriInfo uriInfo)
  {
    // CollectionUtils.isEmpty is true for both a null and an empty list, so either is rejected
    // before the service is called.
    if (CollectionUtils.isEmpty(groupItemDtos)) {
      throw new InvalidParameterException(MessageKeys.GROUP_ITEMS_NULL_DEFINITION);
    }

    groupService.addGroupItemsToGroup(groupId, groupItemDtos);

    // A successful add returns 204 with no body and no links.
    return Response.noContent().build();
  }

  @DELETE
  @AuditLog
  @Path("/{group-id}/group-items/{group-item-id}")
  public void deleteGroupItemsFromGroup(
      @PathParam("group-id") String groupId,
      @PathParam("group-item-id") String groupItemId)
  {
    // Unlike deleteGroup and deleteView, this method makes no existence check before calling the
    // service.
    groupService.deleteGroupItemFromGroup(groupId, groupItemId);
  }

  @GET
  @Path("/{group-id}/points")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryResult<PointDto> getPoints(
      @PathParam("group-id") String groupId,
      @Context UriInfo uriInfo)
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));

    // Points are looked up through PointService by group ID, and their links target
    // PointResource.getPoint rather than anything in this class.
    QueryResult<PointDto> queryResult = pointService.getPointsByGroupId(groupId, query);

    for (PointDto pointDto : queryResult.getResults()) {
      pointDto.addLink(pointRestLinkBuilder.getLink(uriInfo, pointDto.getId()));
    }

    return queryResult;
  }

  // Views
  @GET
  @Path("/{group-id}/views")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryResult<ViewDto> getViews(@PathParam("group-id") String groupId, @Context UriInfo uriInfo)
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
    QueryResult<ViewDto> queryResult = this.groupViewService.getViews(groupId, query);
    for (ViewDto viewDto : queryResult.getResults()) {
      // Each view link combines the group ID from the path with the view's own ID.
      viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, viewDto.getId()));
    }
    return queryResult;
  }

  /**
   * The literal /default/views outranks the /{group-id}/views template, so this method resolves
   * the default root group's ID itself.
   */
  @GET
  @Path("/default/views")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryResult<ViewDto> getDefaultRootGroupViews(@Context UriInfo uriInfo)
  {
    Query query = QueryBuilder.buildFromRequestParameters(
        QueryBuilder.toSingleValueMap(uriInfo.getQueryParameters()));
    String groupDtoId = groupService.getDefaultRootGroupId();
    // The result stays null when no default root group exists, and the method then returns 204 No
    // Content instead of an empty result.
    QueryResult<ViewDto> queryResult = null;
    if (groupDtoId != null) {
      queryResult = this.groupViewService.getViews(groupDtoId, query);
      for (ViewDto viewDto : queryResult.getResults()) {
        viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupDtoId, viewDto.getId()));
      }
    }
    return queryResult;
  }

  @POST
  @AuditLog
  @Path("/{group-id}/views")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public Response createView(@PathParam("group-id") String groupId, @Valid ViewDto viewDto, @Context UriInfo uriInfo)
  {
    if (viewDto == null)
      throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);

    ViewDto createdViewDto = this.groupViewService.createView(groupId, viewDto);
    LinkDto selfLinkDto = viewLinkBuilder.getLink(uriInfo, groupId, createdViewDto.getId());
    createdViewDto.addLink(selfLinkDto);

    // Here the Location URI is parsed with UriBuilder, whereas createGroup uses URI.create. Both
    // start from the self link's href.
    return Response.created(UriBuilder.fromUri(selfLinkDto.getHref()).build())
        .entity(createdViewDto)
        .build();
  }

  @GET
  @Path("/{group-id}/views/{view-id}")
  @Produces(MediaType.APPLICATION_JSON)
  public ViewDto getView(
      @PathParam("group-id") String groupId,
      @PathParam("view-id") String viewIdString,
      @Context UriInfo uriInfo)
  {
    ViewDto viewDto = this.groupViewService.getView(groupId, viewIdString, true);
    if (viewDto == null) {
      throw new EntityNotFoundException("A view with the ID '" + viewIdString + "' was not found.");
    }
    viewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, viewDto.getId()));
    return viewDto;
  }

  @PUT
  @AuditLog
  @Path("/{group-id}/views/{view-id}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public ViewDto updateView(@PathParam("group-id") String groupId,
      @PathParam("view-id") String viewId,
      @Valid ViewDto viewDto,
      @Context UriInfo uriInfo)
  {
    if (viewDto == null)
      throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);

    // The service gets only the group ID and the body, so the view being updated is identified by
    // the body's ID and not by the view-id path segment.
    ViewDto updatedViewDto = this.groupViewService.updateView(groupId, viewDto);
    updatedViewDto.addLink(viewLinkBuilder.getLink(uriInfo, groupId, updatedViewDto.getId()));
    return updatedViewDto;
  }

  @DELETE
  @AuditLog
  @Path("/{group-id}/views/{view-id}")
  public void deleteView(
      @PathParam("group-id") String groupId,
      @PathParam("view-id") String viewId)
  {
    // The view is fetched first so that an unknown view ID yields not-found before deleteView is
    // called.
    ViewDto viewDto = this.groupViewService.getView(groupId, viewId, false);
    if (viewDto == null) {
      throw new EntityNotFoundException("A view with the ID '" + viewId + "' was not found.");
    }
    this.groupViewService.deleteView(groupId, viewId);
  }
}
