/*
 * Scopes view operations to a group by routing each one through that group's view set, which is
 * created empty on first access. Every public view method first calls getGroupViewSet, which
 * checks that the group exists, reads the group-to-view-set link and creates it when absent, and
 * then hands the resulting view set to ViewService. Lookup-or-create runs under one static lock,
 * so every group shares the same monitor within the JVM. Entity-to-DTO conversion copies only the
 * group id and delegates the view set conversion to ViewService.
 */
package com.fendenex.environet.evo.groups.svc;

import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.groups.data.HibernateGroupViewSetDao;
import com.fendenex.environet.evo.groups.data.entity.GroupEntity;
import com.fendenex.environet.evo.groups.data.entity.GroupViewSetEntity;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupDto;
import com.fendenex.environet.evo.groups.jaxrs.dto.GroupViewSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;
import com.fendenex.environet.evo.views.svc.ViewService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class GroupViewService {

    private final HibernateGroupViewSetDao hibernateGroupViewSetDao;

    private final GroupService groupService;
    private final ViewService viewService;

    /**
     * Static, so it is shared by all instances and all groups; concurrent first requests are
     * serialized, and the second caller finds the row the first one created instead of inserting a
     * duplicate.
     */
    private static final Object GROUP_VIEW_SET_LOCK = new Object();

    /**
     * Each view method resolves the view set first, which may create it, and then lets ViewService
     * work only inside that set; an unknown group id fails before ViewService is reached.
     */
    public QueryResult<ViewDto> getViews(String groupId, Query query) {
        GroupViewSetDto groupViewSetDto = getGroupViewSet(groupId);
        return viewService.getViewsFromSet(groupViewSetDto.getViewSet(), query);
    }

    public ViewDto createView(String groupId, ViewDto viewDto) {
        GroupViewSetDto groupViewSetDto = getGroupViewSet(groupId);
        return viewService.createViewInSet(groupViewSetDto.getViewSet(), viewDto);
    }

    public ViewDto getView(String groupId, String viewIdString, boolean includeViewComponents) {
        GroupViewSetDto groupViewSetDto = getGroupViewSet(groupId);
        return viewService.getViewFromSet(groupViewSetDto.getViewSet(), viewIdString, includeViewComponents);
    }

    public ViewDto updateView(String groupId, ViewDto viewDto) {
        GroupViewSetDto groupViewSetDto = getGroupViewSet(groupId);
        return viewService.updateViewInSet(groupViewSetDto.getViewSet(), viewDto);
    }

    /**
     * Deleting a view leaves the group's view set in place, even when the set becomes empty.
     */
    public void deleteView(String groupId, String viewId) {
        GroupViewSetDto groupViewSetDto = getGroupViewSet(groupId);
        viewService.deleteViewFromSet(groupViewSetDto.getViewSet(), viewId);
    }

    /**
     * Runs inside getGroupViewSet's lock; the DTO is rebuilt from the same entity after create, so
     * any values the DAO set on it during create appear in the result.
     */
    private GroupViewSetDto createGroupViewSet(GroupViewSetDto groupViewSetDto) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            GroupViewSetEntity groupViewSetEntity = convertToNewEntity(groupViewSetDto);
            hibernateGroupViewSetDao.create(groupViewSetEntity, em);
            return convertToDto(groupViewSetEntity);
        });
    }

    /**
     * This method fetches groupViewSetEntity from DB for group ID.
     * <p>
     * If groupViewSetEntity does not exist, it creates a new groupViewSetEntity.
     * <p>
     * This method is synchronized to handle multiple simultaneous connections that happen to ask for view set when that view set does not exist.
     */
    public GroupViewSetDto getGroupViewSet(String groupId) {
        // Checked outside the lock, so a request for a missing group throws without waiting on
        // other callers.
        validateGroupExists(groupId);

        GroupViewSetDto groupViewSetDto;

        synchronized (GROUP_VIEW_SET_LOCK) {

            // The read runs in its own transaction; convertToDto turns a missing row into null,
            // which selects the create branch below.
            groupViewSetDto = HibernateTransactionManager.executeAndReturn(em -> {
                GroupViewSetEntity groupViewSetEntity = hibernateGroupViewSetDao.findByGroupId(groupId, em);
                return convertToDto(groupViewSetEntity);
            });

            // Read and create happen in two separate transactions, but both are inside the lock.
            // The new link carries only the group id and an empty ViewSetDto.
            if (groupViewSetDto == null) {
                groupViewSetDto = new GroupViewSetDto();
                groupViewSetDto.setGroup(new GroupDto());
                groupViewSetDto.getGroup().setId(groupId);
                groupViewSetDto.setViewSet(new ViewSetDto());
                groupViewSetDto = createGroupViewSet(groupViewSetDto);
            }
        }

        return groupViewSetDto;
    }

    /**
     * Builds stub entities that carry only ids, so the group and view set are referenced by id and
     * their other fields are left unset.
     */
    private GroupViewSetEntity convertToNewEntity(GroupViewSetDto groupViewSetDto) {
        GroupViewSetEntity groupViewSetEntity = new GroupViewSetEntity();
        groupViewSetEntity.setGroup(new GroupEntity());
        groupViewSetEntity.getGroup().setId(groupViewSetDto.getGroup().getId());
        groupViewSetEntity.setViewSet(new ViewSetEntity());
        groupViewSetEntity.getViewSet().setId(groupViewSetDto.getViewSet().getId());
        return groupViewSetEntity;
    }

    /**
     * Null in gives null out, which getGroupViewSet relies on to detect a missing row.
     */
    private GroupViewSetDto convertToDto(GroupViewSetEntity groupViewSetEntity) {
        GroupViewSetDto groupViewSetDto = null;
        if (groupViewSetEntity != null) {
            groupViewSetDto = new GroupViewSetDto();
            groupViewSetDto.setGroup(new GroupDto());
            groupViewSetDto.getGroup().setId(groupViewSetEntity.getGroup().getId());
            groupViewSetDto.setViewSet(viewService.convertViewSetToDto(groupViewSetEntity.getViewSet()));
        }
        return groupViewSetDto;
    }

    private void validateGroupExists(String groupId) {
        if (!groupService.groupExists(groupId)) {
            // The group id is passed as the message argument for the GROUP_ID_NOT_FOUND text.
            throw new InvalidParameterException(MessageKeys.GROUP_ID_NOT_FOUND, new Object[]{groupId});
        }
    }

}
