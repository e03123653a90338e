/*
 * Reads, creates, updates and deletes the views of one view set, converting REST DTOs to JPA
 * entities and back. Each public method first checks the set id, then does its database work
 * inside one HibernateTransactionManager call that supplies the EntityManager. Create and update
 * then read the saved view back in a second transaction, so the caller gets the stored state. A
 * view is looked up by id and refused when it belongs to another set. Names must be unique in the
 * set, ignoring case. Saving a view marked default clears the flag on the set's other views.
 * Legends and the component tree are rebuilt from the DTO on every write.
 */
package com.fendenex.environet.evo.views.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.views.data.entity.ViewComponentEntity;
import com.fendenex.environet.evo.views.data.entity.ViewEntity;
import com.fendenex.environet.evo.views.data.entity.ViewLegendEntity;
import com.fendenex.environet.evo.views.data.entity.ViewSetEntity;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewComponentDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewLegendDto;
import com.fendenex.environet.evo.views.jaxrs.dto.ViewSetDto;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Service;

/**
 * Views of a view set: each view has a name unique in its set, legends, and a tree of components
 * whose top is a GROUP.
 */
@Service
public class ViewService {

    /**
     * Loads every view of the set, ordered by name and without component trees, then hands the
     * whole DTO list to Query.executeQuery. The query therefore works on converted DTOs rather
     * than in the database.
     */
    public QueryResult<ViewDto> getViewsFromSet(ViewSetDto viewSetDto, Query query) {
        validateViewSet(viewSetDto);

        // Conversion happens inside the transaction, while the EntityManager that loaded the
        // entities is still open, so their legends and view set can still be read.
        List<ViewDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ViewDto> viewDtos = new ArrayList<>();
            for (ViewEntity viewEntity : findViewsInSet(viewSetDto.getId(), em)) {
                viewDtos.add(convertToDto(viewEntity, false));
            }
            return viewDtos;
        });

        return Query.executeQuery(query, dtos);
    }

    public ViewDto createViewInSet(ViewSetDto viewSetDto, ViewDto viewDto) {
        validateViewSet(viewSetDto);

        String viewId = HibernateTransactionManager.executeAndReturn(em -> {
            // Validation runs inside the transaction because the name check reads the set's
            // current views. A null existing view means no view is skipped in that check.
            validateCreateUpdate(viewSetDto, viewDto, null, em);

            ViewEntity viewEntity = new ViewEntity();
            // getReference gives the set by id without a select. If no set has that id, the
            // failure comes later, on access or at flush, not here.
            viewEntity.setViewSet(em.getReference(ViewSetEntity.class, viewSetDto.getId()));
            convertToExistingEntity(viewDto, viewEntity);
            BeanMappingUtils.setDefaultCreatedFields(viewEntity);

            // Runs before persist, so the new view is not among the views the query finds. Its id
            // is still null here and no stored view's id equals null, so only the other views lose
            // the default flag.
            clearOtherDefaultViews(viewSetDto.getId(), viewEntity, em);
            em.persist(viewEntity);
            return viewEntity.getId();
        });

        // Reads the view back in a fresh transaction with its component tree included, so the
        // result reflects what was stored.
        return getViewFromSet(viewSetDto, viewId, true);
    }

    /**
     * Returns null when no view has the id; a view of another set is refused.
     */
    public ViewDto getViewFromSet(ViewSetDto viewSetDto, String viewIdString, boolean includeViewComponents) {
        validateViewSet(viewSetDto);

        return HibernateTransactionManager.executeAndReturn(em -> {
            // A null id also gives null, because findViewInSet answers it before calling em.find.
            ViewEntity viewEntity = findViewInSet(viewSetDto, viewIdString, em);
            return viewEntity == null ? null : convertToDto(viewEntity, includeViewComponents);
        });
    }

    public ViewDto updateViewInSet(ViewSetDto viewSetDto, ViewDto viewDto) {
        validateViewSet(viewSetDto);
        // Checked here as well because viewDto.getId() is read below, before
        // validateCreateUpdate's own null check would run.
        if (viewDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);
        }

        HibernateTransactionManager.execute(em -> {
            // The id inside the DTO picks the row. A null id is reported as record not found, with
            // null as the message argument.
            ViewEntity viewEntity = findViewInSet(viewSetDto, viewDto.getId(), em);
            if (viewEntity == null) {
                throw new InvalidParameterException(MessageKeys.GENERAL_RECORD_NOT_FOUND, viewDto.getId());
            }
            validateCreateUpdate(viewSetDto, viewDto, viewEntity, em);
            // Runs after validation and before convertToExistingEntity, so anything it rejects has
            // not yet altered the entity.
            OptimisticLockingHelper.validateVersion(viewDto, viewEntity);

            convertToExistingEntity(viewDto, viewEntity);
            BeanMappingUtils.setDefaultUpdatedFields(viewEntity);

            clearOtherDefaultViews(viewSetDto.getId(), viewEntity, em);
            // viewEntity is already managed, having been loaded by find in this same transaction,
            // so its changes are written at flush.
            em.merge(viewEntity);
        });

        return getViewFromSet(viewSetDto, viewDto.getId(), true);
    }

    public void deleteViewFromSet(ViewSetDto viewSetDto, String viewId) {
        validateViewSet(viewSetDto);

        HibernateTransactionManager.execute(em -> {
            ViewEntity viewEntity = findViewInSet(viewSetDto, viewId, em);
            // An unknown or null id deletes nothing and raises no error. A view of another set
            // still throws from findViewInSet.
            if (viewEntity != null) {
                em.remove(viewEntity);
            }
        });
    }

    /**
     * Returns null for a null entity.
     */
    public ViewSetDto convertViewSetToDto(ViewSetEntity viewSetEntity) {
        ViewSetDto viewSetDto = null;
        if (viewSetEntity != null) {
            viewSetDto = new ViewSetDto();
            viewSetDto.setId(viewSetEntity.getId());
        }
        return viewSetDto;
    }

    // Private Methods ========================================================

    private void validateViewSet(ViewSetDto viewSetDto) {
        // All four view operations (list, create, get, update, delete) start here. A blank id
        // counts as missing, just like a null DTO.
        if (viewSetDto == null || StringUtils.isNullOrBlank(viewSetDto.getId())) {
            throw new InvalidParameterException(MessageKeys.VIEW_SET_NULL_DEFINITION);
        }
    }

    private List<ViewEntity> findViewsInSet(String viewSetId, EntityManager em) {
        // Ordered by name so that list results come out sorted. The same query also serves the
        // name check and the default-flag check, where order does not matter.
        return em.createQuery("SELECT v FROM ViewEntity v WHERE v.viewSet.id = :viewSetId ORDER BY v.name", ViewEntity.class)
                .setParameter("viewSetId", viewSetId)
                .getResultList();
    }

    private ViewEntity findViewInSet(ViewSetDto viewSetDto, String viewId, EntityManager em) {
        // JPA's find throws IllegalArgumentException for a null key, so a null id is answered with
        // null first.
        if (viewId == null) {
            return null;
        }
        ViewEntity viewEntity = em.find(ViewEntity.class, viewId);
        // Throwing here, instead of returning null, makes get, update and delete all refuse a view
        // of another set rather than act on it.
        if (viewEntity != null && !viewSetDto.getId().equals(viewEntity.getViewSet().getId())) {
            throw new InvalidParameterException(MessageKeys.VIEW_DOES_NOT_BELONG);
        }
        return viewEntity;
    }

    private void validateCreateUpdate(ViewSetDto viewSetDto, ViewDto viewDto, ViewEntity existing, EntityManager em) {
        if (viewDto == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_NULL_DEFINITION);
        }
        if (StringUtils.isNullOrBlank(viewDto.getName())) {
            throw new InvalidParameterException(MessageKeys.VIEW_MISSING_NAME);
        }
        // Names are compared ignoring case, with the new name trimmed as it will be stored; stored
        // names are compared as they are. On update the view itself is skipped, so keeping or
        // re-casing its own name passes. Example: with "Floor 1" stored, " floor 1 " clashes on
        // create but passes when updating that same view.
        for (ViewEntity other : findViewsInSet(viewSetDto.getId(), em)) {
            if (other.getName().equalsIgnoreCase(viewDto.getName().trim())
                    && (existing == null || !other.getId().equals(existing.getId()))) {
                throw new InvalidParameterException(MessageKeys.VIEW_NAME_EXISTS);
            }
        }
        // The tree is required and its top must be a GROUP; after that the whole tree is walked.
        ViewComponentDto top = viewDto.getViewComponentTree();
        if (top == null || top.getComponentType() != ViewComponentType.GROUP) {
            throw new InvalidParameterException(MessageKeys.VIEW_INVALID_TOP_COMPONENT_TYPE);
        }
        validateComponent(top);
    }

    /**
     * Only a GROUP may have group members.
     */
    private void validateComponent(ViewComponentDto componentDto) {
        if (componentDto.getComponentType() == null) {
            throw new InvalidParameterException(MessageKeys.VIEW_COMPONENT_INCORRECT_TYPE);
        }
        // A non-GROUP component with a null or empty member list passes. The recursion goes as
        // deep as the tree does.
        if (CollectionUtils.isNotEmpty(componentDto.getGroupMembers())) {
            if (componentDto.getComponentType() != ViewComponentType.GROUP) {
                throw new InvalidParameterException(MessageKeys.VIEW_COMPONENT_INCORRECT_TYPE);
            }
            for (ViewComponentDto member : componentDto.getGroupMembers()) {
                validateComponent(member);
            }
        }
    }

    /**
     * Only one view of a set is the default one.
     */
    private void clearOtherDefaultViews(String viewSetId, ViewEntity viewEntity, EntityManager em) {
        // Acts only when this view is marked default; null counts as not default. The other views
        // are managed entities, so their cleared flags are written at flush. Views whose flag is
        // already false or null are left untouched.
        if (Boolean.TRUE.equals(viewEntity.getDefaultView())) {
            for (ViewEntity other : findViewsInSet(viewSetId, em)) {
                if (!other.getId().equals(viewEntity.getId()) && Boolean.TRUE.equals(other.getDefaultView())) {
                    other.setDefaultView(false);
                }
            }
        }
    }

    /**
     * Legends and the component tree are replaced as a whole; the old ones are removed as orphans.
     */
    private void convertToExistingEntity(ViewDto viewDto, ViewEntity viewEntity) {
        // Stored trimmed, matching the trimmed name that validateCreateUpdate compares.
        viewEntity.setName(viewDto.getName().trim());
        viewEntity.setDefaultView(viewDto.getDefaultView());

        // Reuses the entity's own list when it has one and refills it. Every legend is built as a
        // new entity, even when the DTO carried an id, because legendDto.getId() is never read.
        List<ViewLegendEntity> legendEntities = viewEntity.getLegends() != null ? viewEntity.getLegends() : new ArrayList<>();
        legendEntities.clear();
        if (viewDto.getLegends() != null) {
            for (ViewLegendDto legendDto : viewDto.getLegends()) {
                ViewLegendEntity legendEntity = new ViewLegendEntity();
                legendEntity.setName(legendDto.getName());
                legendEntity.setCategory(legendDto.getCategory());
                legendEntity.setEntryName(legendDto.getEntryName());
                legendEntity.setDataRangeMin(legendDto.getDataRangeMin());
                legendEntity.setDataRangeMax(legendDto.getDataRangeMax());
                legendEntity.setColorScale(legendDto.getColorScale());
                legendEntities.add(legendEntity);
            }
        }
        viewEntity.setLegends(legendEntities);

        // The whole tree is rebuilt, with null as the top component's group. Component ids in the
        // DTO are not copied, so each save creates new component entities.
        viewEntity.setViewComponentTree(convertToNewComponentEntity(viewDto.getViewComponentTree(), null));
    }

    /**
     * Recursive: each member is built with this entity as its group, so the links between parent
     * and child are set on both sides before saving. A null member list becomes an empty list.
     */
    private ViewComponentEntity convertToNewComponentEntity(ViewComponentDto dto, ViewComponentEntity group) {
        ViewComponentEntity entity = new ViewComponentEntity();
        entity.setComponentType(dto.getComponentType());
        entity.setGroup(group);
        entity.setDisplayName(dto.getDisplayName());
        entity.setX(dto.getX());
        entity.setY(dto.getY());
        entity.setWidth(dto.getWidth());
        entity.setHeight(dto.getHeight());
        entity.setLabelText(dto.getLabelText());
        entity.setLabelDisplayType(dto.getLabelDisplayType());
        entity.setLabelHAlign(dto.getLabelHAlign());
        entity.setLabelVAlign(dto.getLabelVAlign());
        entity.setLabelHPadding(dto.getLabelHPadding());
        entity.setLabelVPadding(dto.getLabelVPadding());
        entity.setLabelTextStyle(dto.getLabelTextStyle());
        entity.setScaleText(dto.getScaleText());
        entity.setBgStyle(dto.getBgStyle());
        entity.setBgOpacity(dto.getBgOpacity());
        entity.setHeatmapResolution(dto.getHeatmapResolution());
        entity.setColorScale(dto.getColorScale());
        entity.setURL(dto.getURL());
        entity.setHyperlinkTarget(dto.getHyperlinkTarget());
        entity.setHyperlinkUrl(dto.getHyperlinkUrl());
        entity.setAreaVertices(dto.getAreaVertices());
        entity.setDataRangeMin(dto.getDataRangeMin());
        entity.setDataRangeMax(dto.getDataRangeMax());
        entity.setDataRangeTimeframe(dto.getDataRangeTimeframe());
        entity.setDataUserEntryName(dto.getDataUserEntryName());
        entity.setDataUserEntryLabel(dto.getDataUserEntryLabel());
        entity.setDataCategory(dto.getDataCategory());
        entity.setDataCategoryId(dto.getDataCategoryId());

        List<ViewComponentEntity> members = new ArrayList<>();
        if (dto.getGroupMembers() != null) {
            for (ViewComponentDto memberDto : dto.getGroupMembers()) {
                members.add(convertToNewComponentEntity(memberDto, entity));
            }
        }
        entity.setGroupMembers(members);
        return entity;
    }

    /**
     * With includeViewComponents false the tree is not converted and viewComponentTree stays null;
     * list results use this.
     */
    private ViewDto convertToDto(ViewEntity viewEntity, boolean includeViewComponents) {
        ViewDto viewDto = new ViewDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(viewEntity, viewDto);
        viewDto.setViewSet(convertViewSetToDto(viewEntity.getViewSet()));
        viewDto.setName(viewEntity.getName());
        viewDto.setDefaultView(viewEntity.getDefaultView());

        // Legends always come back as a list, which is empty when the entity has none.
        List<ViewLegendDto> legendDtos = new ArrayList<>();
        if (viewEntity.getLegends() != null) {
            for (ViewLegendEntity legendEntity : viewEntity.getLegends()) {
                ViewLegendDto legendDto = new ViewLegendDto();
                legendDto.setId(legendEntity.getId());
                legendDto.setName(legendEntity.getName());
                legendDto.setCategory(legendEntity.getCategory());
                legendDto.setEntryName(legendEntity.getEntryName());
                legendDto.setDataRangeMin(legendEntity.getDataRangeMin());
                legendDto.setDataRangeMax(legendEntity.getDataRangeMax());
                legendDto.setColorScale(legendEntity.getColorScale());
                legendDtos.add(legendDto);
            }
        }
        viewDto.setLegends(legendDtos);

        if (includeViewComponents) {
            viewDto.setViewComponentTree(convertComponentToDto(viewEntity.getViewComponentTree()));
        }
        return viewDto;
    }

    /**
     * The members are given under their group; the back reference (group) is left unset.
     */
    private ViewComponentDto convertComponentToDto(ViewComponentEntity entity) {
        // Gives null when the view has no stored tree.
        if (entity == null) {
            return null;
        }
        ViewComponentDto dto = new ViewComponentDto();
        dto.setId(entity.getId());
        dto.setComponentType(entity.getComponentType());
        dto.setDisplayName(entity.getDisplayName());
        dto.setX(entity.getX());
        dto.setY(entity.getY());
        dto.setWidth(entity.getWidth());
        dto.setHeight(entity.getHeight());
        dto.setLabelText(entity.getLabelText());
        dto.setLabelDisplayType(entity.getLabelDisplayType());
        dto.setLabelHAlign(entity.getLabelHAlign());
        dto.setLabelVAlign(entity.getLabelVAlign());
        dto.setLabelHPadding(entity.getLabelHPadding());
        dto.setLabelVPadding(entity.getLabelVPadding());
        dto.setLabelTextStyle(entity.getLabelTextStyle());
        dto.setScaleText(entity.getScaleText());
        dto.setBgStyle(entity.getBgStyle());
        dto.setBgOpacity(entity.getBgOpacity());
        dto.setHeatmapResolution(entity.getHeatmapResolution());
        dto.setColorScale(entity.getColorScale());
        dto.setURL(entity.getURL());
        dto.setHyperlinkTarget(entity.getHyperlinkTarget());
        dto.setHyperlinkUrl(entity.getHyperlinkUrl());
        dto.setAreaVertices(entity.getAreaVertices());
        dto.setDataRangeMin(entity.getDataRangeMin());
        dto.setDataRangeMax(entity.getDataRangeMax());
        dto.setDataRangeTimeframe(entity.getDataRangeTimeframe());
        dto.setDataUserEntryName(entity.getDataUserEntryName());
        dto.setDataUserEntryLabel(entity.getDataUserEntryLabel());
        dto.setDataCategory(entity.getDataCategory());
        dto.setDataCategoryId(entity.getDataCategoryId());

        // Unlike the conversion to entities, a null member list stays null here instead of
        // becoming an empty list.
        if (entity.getGroupMembers() != null) {
            List<ViewComponentDto> memberDtos = new ArrayList<>();
            for (ViewComponentEntity member : entity.getGroupMembers()) {
                memberDtos.add(convertComponentToDto(member));
            }
            dto.setGroupMembers(memberDtos);
        }
        return dto;
    }
}
