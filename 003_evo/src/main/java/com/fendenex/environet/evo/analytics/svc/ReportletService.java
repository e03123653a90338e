/*
 * Stores reportlets through the reportlet DAO, with each operation in its own transaction, and
 * converts between entities and DTOs field by field, data definitions and entry selectors
 * included. validateCreateUpdate is the shared gate: it runs before every create, update and
 * render here, and ReportService and validateDashboardReportlet call it too. A dashboard reportlet
 * is checked against the object its dashboard belongs to by validateDashboardReportlet, and
 * pointed at that object by relativizeDashboardReportlet. removeInstanceFields strips a DTO so it
 * can be saved again as new. Rendering goes to the XLSX renderer, or to an image helper whose
 * picture is re-encoded as JPEG.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.render.RendererImageHelper;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;
import com.fendenex.environet.evo.svc.SystemFeatureService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Reportlets (visualizations): kept on their own, in report containers and in dashboard
 * containers. A dashboard's reportlets read the data of the device, rack or group the dashboard
 * belongs to.
 */
@Service
public class ReportletService {

    /** The size of the image made for a reportlet, in pixels. */
    private static final int IMAGE_WIDTH = 800;
    /**
     * Together with the width, this makes the image twice as wide as it is high.
     */
    private static final int IMAGE_HEIGHT = 400;
    /** The most characters of user data (the text of user text, the image of a user image). */
    private static final int MAX_USER_DATA_LENGTH = 16777215;

    private final HibernateReportletDao hibernateReportletDao;
    /**
     * Consulted for each data definition, so a reportlet cannot use a category whose feature is
     * turned off.
     */
    private final SystemFeatureService systemFeatureService;
    /**
     * Both render helpers are lazy, so each is created on first use.
     */
    private final XlsReportRenderer xlsReportRenderer;
    private final RendererImageHelper rendererImageHelper;

    public ReportletService(HibernateReportletDao hibernateReportletDao, SystemFeatureService systemFeatureService,
            @Lazy XlsReportRenderer xlsReportRenderer, @Lazy RendererImageHelper rendererImageHelper) {
        this.hibernateReportletDao = hibernateReportletDao;
        this.systemFeatureService = systemFeatureService;
        this.xlsReportRenderer = xlsReportRenderer;
        this.rendererImageHelper = rendererImageHelper;
    }

    /**
     * Converts every reportlet while the entity manager is open, then hands the full list to
     * Query.executeQuery.
     */
    public QueryResult<ReportletDto> getReportlets(Query query) {
        List<ReportletDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportletDto> reportletDtos = new ArrayList<>();
            for (ReportletEntity entity : hibernateReportletDao.find(em)) {
                reportletDtos.add(convertToDto(entity));
            }
            return reportletDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * The reportlets the query selects that a report or dashboard holds.
     */
    public List<ReportletDto> getUsedReportlets(Query query) {
        // First selects by the query, then asks the DAO in one call which of the selected ids are
        // in use.
        List<ReportletDto> reportletDtos = getReportlets(query).getResults();
        List<ReportletDto> used = new ArrayList<>();
        // With nothing selected, the DAO is not called and the result is empty.
        if (!reportletDtos.isEmpty()) {
            List<String> usedIds = HibernateTransactionManager.executeAndReturn(em ->
                    hibernateReportletDao.findUsedIds(BeanMappingUtils.getIdsFromBaseDtoList(reportletDtos), em));
            for (ReportletDto reportletDto : reportletDtos) {
                // The kept reportlets stay in query order.
                if (usedIds.contains(reportletDto.getId())) {
                    used.add(reportletDto);
                }
            }
        }
        return used;
    }

    public ReportletDto createReportlet(ReportletDto reportletDto) {
        // Validation runs before the transaction starts, so a rejected DTO never reaches the DAO.
        validateCreateUpdate(reportletDto);
        String id = HibernateTransactionManager.executeAndReturn(em -> {
            ReportletEntity entity = convertToNewEntity(reportletDto);
            hibernateReportletDao.create(entity, em);
            return entity.getId();
        });
        // Read back in a new transaction, so the caller gets the reportlet as stored.
        return getReportlet(id);
    }

    public ReportletDto getReportlet(String reportletId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ReportletEntity entity = hibernateReportletDao.findById(reportletId, em);
            return entity == null ? null : convertToDto(entity);
        });
    }

    public ReportletDto updateReportlet(ReportletDto reportletDto) {
        validateCreateUpdate(reportletDto);
        HibernateTransactionManager.execute(em -> {
            ReportletEntity entity = hibernateReportletDao.findById(reportletDto.getId(), em);
            if (entity == null) {
                throw new InvalidParameterException(MessageKeys.REPORTLET_ID_NOT_FOUND, reportletDto.getId());
            }
            // Checked before the DTO is copied in, so if it throws, the entity is unchanged.
            OptimisticLockingHelper.validateVersion(reportletDto, entity);
            convertToExistingEntity(reportletDto, entity);
            BeanMappingUtils.setDefaultUpdatedFields(entity);
            hibernateReportletDao.update(entity, em);
        });
        // Returns the reportlet as stored after the update, not the DTO passed in.
        return getReportlet(reportletDto.getId());
    }

    public BatchResultDto deleteReportlets(Query query) {
        // A filter is required, so a query without one cannot select every reportlet for deletion.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResult = new BatchResultDto();
        QueryResult<ReportletDto> reportlets = getReportlets(query);
        batchResult.setNumberMatched(reportlets.getTotalCount());
        for (ReportletDto reportletDto : reportlets.getResults()) {
            // Each deletion has its own transaction. A failure, such as a reportlet a report still
            // holds, is recorded with its id and title and the loop goes on.
            try {
                deleteReportlet(reportletDto.getId());
                batchResult.increaseNumberProcessed();
            } catch (Exception e) {
                batchResult.addErrorMessage(reportletDto.getId(), reportletDto.getTitle(), e.getMessage());
            }
        }
        return batchResult;
    }

    /**
     * A reportlet that a report still holds cannot be deleted (the database refuses it).
     */
    public void deleteReportlet(String reportletId) {
        HibernateTransactionManager.execute(em -> hibernateReportletDao.delete(reportletId, em));
    }

    public byte[] getReportletXls(String reportletId) {
        // An unknown id gives null, which validateCreateUpdate rejects before rendering.
        return getReportXlsPreview(getReportlet(reportletId));
    }

    public byte[] getReportXlsPreview(ReportletDto reportletDto) {
        // The DTO is rendered as given, so a preview can show changes that are not saved.
        validateCreateUpdate(reportletDto);
        try {
            return xlsReportRenderer.createXlsForReportlet(reportletDto);
        } catch (IOException e) {
            throw new EvoIOException("Cannot render the reportlet to XLSX", e);
        }
    }

    /**
     * The reportlet drawn as a JPEG image (a chart by the chart export server, or the user's
     * image); null when there is no image.
     */
    public byte[] getReportletImage(String reportletId) {
        ReportletDto reportletDto = getReportlet(reportletId);
        try {
            // When the helper returns no image, the method returns null rather than an empty
            // array.
            BufferedImage image = rendererImageHelper.createReportletImage(reportletDto, IMAGE_WIDTH, IMAGE_HEIGHT);
            if (image == null) {
                return null;
            }
            // JPEG has no alpha channel, so the image is drawn onto white first.
            BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D graphics = rgbImage.createGraphics();
            graphics.setColor(java.awt.Color.WHITE);
            // TYPE_INT_RGB starts black, so filling it white first turns transparent pixels white
            // instead of black.
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(image, 0, 0, null);
            // The graphics context is released before the image is encoded into memory.
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(rgbImage, "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new EvoIOException("Cannot make the image of reportlet " + reportletId, e);
        }
    }

    public void validateCreateUpdate(ReportletDto reportletDto) {
        if (reportletDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_NULL_DEFINITION);
        }
        // Checks run in a fixed order and the first failure is thrown: title, type given, type
        // known, the three ranges, sort method, user data length, quick label shape, then data
        // definitions.
        if (StringUtils.isNullOrBlank(reportletDto.getTitle())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_NAME);
        }
        if (StringUtils.isNullOrBlank(reportletDto.getChartType())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_TYPE);
        }
        ReportletChartType chartType = CommonUtils.enumLookup(reportletDto.getChartType(), ReportletChartType.class);
        if (chartType == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TYPE);
        }
        // A range fails only when both ends are set and the low end is above the high end. For
        // example, min 10 with max 5 fails, 5 with 5 passes, and 10 with no max passes.
        if (isReversed(reportletDto.getMinRange(), reportletDto.getMaxRange())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_RANGE);
        }
        if (isReversed(reportletDto.getWarningLow(), reportletDto.getWarningHigh())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_WARNING_RANGE);
        }
        if (isReversed(reportletDto.getErrorLow(), reportletDto.getErrorHigh())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ERROR_RANGE);
        }
        // A blank sort method is allowed; a non-blank one must match a ReportletSortMethod
        // constant through enumLookup.
        if (!StringUtils.isNullOrBlank(reportletDto.getSortByMethod())
                && CommonUtils.enumLookup(reportletDto.getSortByMethod(), ReportletSortMethod.class) == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_SORT_METHOD);
        }
        // String.length counts UTF-16 chars, so the limit is on chars, not bytes.
        if (reportletDto.getUserData() != null && reportletDto.getUserData().length() > MAX_USER_DATA_LENGTH) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_USER_DATA_LENGTH);
        }
        // A quick label needs exactly one data definition; none, or two, are rejected.
        if (chartType == ReportletChartType.QUICK_LABEL && (reportletDto.getDataDefinitions() == null
                || reportletDto.getDataDefinitions().size() != 1)) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_QUICK_LABEL_TYPE);
        }
        // User text and user images read no data, so any data definitions they carry are not
        // checked.
        if (chartType != ReportletChartType.USER_TEXT && chartType != ReportletChartType.USER_IMAGE
                && reportletDto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                validateDataDefinition(dataDefinition);
            }
        }
    }

    /**
     * A dashboard's reportlet reads only the data of what the dashboard belongs to: each data
     * definition has that category (DEVICE, RACK or GROUP) and names no other data set.
     */
    public void validateDashboardReportlet(ReportletDto reportletDto, String associationType, String associationId) {
        // The general checks run first, so a dashboard reportlet must also be a valid reportlet.
        validateCreateUpdate(reportletDto);
        if (reportletDto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // The category's constant name must equal associationType exactly, for example
                // DEVICE for a device dashboard. A definition without a category fails.
                if (dataDefinition.getCategory() == null || !dataDefinition.getCategory().name().equals(associationType)) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_DASHBOARD_CATEGORY);
                }
                // Ids are checked only when an association id is given and the definition lists
                // some. Every listed id must equal the association id, so [a] passes for a and [a,
                // b] fails. Empty ids pass, and relativizeDashboardReportlet can fill them.
                if (associationId != null && CollectionUtils.isNotEmpty(dataDefinition.getCategoryIds())) {
                    for (String categoryId : dataDefinition.getCategoryIds()) {
                        if (!associationId.equals(categoryId)) {
                            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_DASHBOARD_CATEGORY_ID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Points every data definition of a dashboard reportlet at the given device, rack or group.
     */
    public void relativizeDashboardReportlet(ReportletDto reportletDto, String associationId) {
        // A null DTO, or one without definitions, is left alone.
        if (reportletDto != null && reportletDto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                // A new list is made per definition, so no two definitions share one list; any ids
                // that were there are replaced.
                List<String> categoryIds = new ArrayList<>();
                categoryIds.add(associationId);
                dataDefinition.setCategoryIds(categoryIds);
            }
        }
    }

    /**
     * Strips identity, audit and version data so the reportlet can be created again as new.
     */
    public void removeInstanceFields(ReportletDto reportletDto) {
        if (reportletDto != null) {
            // Clears the id and audit fields and resets the version to 0, so the DTO can be saved
            // as new. Data definition ids are cleared as well.
            reportletDto.setId(null);
            reportletDto.setVersion(0);
            reportletDto.setCreatedBy(null);
            reportletDto.setCreatedDateTime(null);
            reportletDto.setLastUpdatedBy(null);
            reportletDto.setUpdatedDateTime(null);
            if (reportletDto.getDataDefinitions() != null) {
                for (ReportletDto.DataDefinition dataDefinition : reportletDto.getDataDefinitions()) {
                    dataDefinition.setId(null);
                }
            }
        }
    }

    /**
     * Builds an unsaved entity with its created and updated audit fields set. The caller persists
     * it, as createReportlet does and as ReportService does inside a report's transaction.
     */
    public ReportletEntity convertToNewEntity(ReportletDto reportletDto) {
        ReportletEntity entity = new ReportletEntity();
        convertToExistingEntity(reportletDto, entity);
        BeanMappingUtils.setDefaultCreatedFields(entity);
        BeanMappingUtils.setDefaultUpdatedFields(entity);
        return entity;
    }

    public ReportletDto convertToDto(ReportletEntity entity) {
        ReportletDto dto = new ReportletDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(entity, dto);
        // Enums are sent as their constant names, or null when unset.
        dto.setChartType(entity.getChartType() != null ? entity.getChartType().name() : null);
        dto.setTitle(entity.getTitle());
        dto.setUserGrouping(entity.getUserGrouping());
        dto.setMinRange(entity.getMinRange());
        dto.setMaxRange(entity.getMaxRange());
        dto.setWarningLow(entity.getWarningLow());
        dto.setWarningHigh(entity.getWarningHigh());
        dto.setErrorLow(entity.getErrorLow());
        dto.setErrorHigh(entity.getErrorHigh());
        dto.setXAxisLabel(entity.getXAxisLabel());
        dto.setYAxis1Label(entity.getYAxis1Label());
        dto.setYAxis2Label(entity.getYAxis2Label());
        dto.setUserData(entity.getUserData());
        // Font data is set only when at least one font field is stored, so a reportlet saved
        // without font data reads back with none.
        if (entity.getFontFamily() != null || entity.getFontColor() != null || entity.getFontSize() != null
                || entity.getFontWeight() != null || entity.getFontStyle() != null) {
            ReportletDto.FontData fontData = new ReportletDto.FontData();
            fontData.setFamily(entity.getFontFamily());
            fontData.setColor(entity.getFontColor());
            fontData.setSize(entity.getFontSize());
            fontData.setWeight(entity.getFontWeight());
            fontData.setStyle(entity.getFontStyle());
            dto.setFontData(fontData);
        }
        dto.setHorizontal(entity.isHorizontal());
        dto.setGroupBy(entity.getGroupBy());
        dto.setSortByField(entity.getSortByField());
        dto.setSortByMethod(entity.getSortByMethod() != null ? entity.getSortByMethod().name() : null);

        List<ReportletDto.DataDefinition> dataDefinitions = new ArrayList<>();
        if (entity.getDataDefinitions() != null) {
            for (ReportletEntity.DataDefinition defEntity : entity.getDataDefinitions()) {
                ReportletDto.DataDefinition def = new ReportletDto.DataDefinition();
                def.setId(defEntity.getId());
                def.setAxis(defEntity.getAxis());
                def.setCategory(defEntity.getCategory());
                // The ids are copied into a new list, so changing the DTO's list does not change
                // the entity's. A null list becomes an empty one.
                def.setCategoryIds(defEntity.getCategoryIds() != null ? new ArrayList<>(defEntity.getCategoryIds()) : new ArrayList<>());
                def.setCategorySelectorLocation(defEntity.getCategorySelectorLocation());
                def.setCategorySelectorRack(defEntity.getCategorySelectorRack());
                def.setCategorySelectorAsset(defEntity.getCategorySelectorAsset());
                def.setCategorySelectorAssetEnclosure(defEntity.getCategorySelectorAssetEnclosure());
                def.setCategorySelectorDevice(defEntity.getCategorySelectorDevice());
                def.setCategorySelectorGroup(defEntity.getCategorySelectorGroup());
                def.setCategorySelectorCircuit(defEntity.getCategorySelectorCircuit());
                def.setCategorySelectorTenant(defEntity.getCategorySelectorTenant());
                def.setCategorySelectorMaintenance(defEntity.getCategorySelectorMaintenance());
                def.setCategorySelectorAlarm(defEntity.getCategorySelectorAlarm());
                def.setCategorySelectorPoint(defEntity.getCategorySelectorPoint());
                def.setCategorySelectorAlarmTimeFrame(defEntity.getCategorySelectorAlarmTimeFrame());
                List<DataSetQuery.EntrySelector> entries = new ArrayList<>();
                if (defEntity.getEntries() != null) {
                    for (ReportletEntity.DataDefinition.Entry entryEntity : defEntity.getEntries()) {
                        // Selector fields are copied one by one; a field left out here is lost
                        // whenever a reportlet is read.
                        DataSetQuery.EntrySelector entry = new DataSetQuery.EntrySelector();
                        entry.setEntryName(entryEntity.getName());
                        entry.setEntryLabel(entryEntity.getLabel());
                        entry.setFunction(entryEntity.getFunction());
                        entry.setTimeframe(entryEntity.getTimeframe());
                        entry.setUserTimeFrameStart(entryEntity.getUserTimeFrameStart());
                        entry.setUserTimeFrameEnd(entryEntity.getUserTimeFrameEnd());
                        entry.setRollUp(entryEntity.getRollUp());
                        entry.setRollUpFunction(entryEntity.getRollUpFunction());
                        entry.setNotDisplayed(entryEntity.isNotDisplayed());
                        entries.add(entry);
                    }
                }
                def.setEntries(entries);
                dataDefinitions.add(def);
            }
        }
        dto.setDataDefinitions(dataDefinitions);
        return dto;
    }

    // Private Methods ========================================================

    private void validateDataDefinition(ReportletDto.DataDefinition dataDefinition) {
        // Checked here on save; ReportletDataService checks it again when reading data.
        if (dataDefinition.getCategory() == null) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_MISSING_CATEGORY);
        }
        // The feature that the category belongs to must be enabled; categories of disabled
        // features are refused.
        if (!systemFeatureService.isFeatureEnabled(dataDefinition.getCategory().getFeature())) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_CATEGORY);
        }
        if (dataDefinition.getEntries() != null) {
            for (DataSetQuery.EntrySelector entry : dataDefinition.getEntries()) {
                // Every entry must set a timeframe, a roll-up and a roll-up function; the first
                // one missing is reported.
                if (entry.getTimeframe() == null) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_TIME_FRAME);
                }
                if (entry.getRollUp() == null) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ROLLUP);
                }
                if (entry.getRollUpFunction() == null) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_INVALID_ROLLUP_FUNCTION);
                }
            }
        }
    }

    /**
     * A null end means that side is open, so such a range is never reversed.
     */
    private static boolean isReversed(Double low, Double high) {
        return low != null && high != null && low > high;
    }

    /**
     * Copies the reportlet's fields; the data definitions are replaced as a whole (the old ones
     * are removed as orphans). Unset numbers are stored as 0.
     */
    private void convertToExistingEntity(ReportletDto dto, ReportletEntity entity) {
        // In createReportlet and updateReportlet, validateCreateUpdate has already checked this
        // type.
        entity.setChartType(CommonUtils.enumLookup(dto.getChartType(), ReportletChartType.class));
        entity.setTitle(dto.getTitle());
        entity.setUserGrouping(dto.getUserGrouping());
        entity.setMinRange(BeanMappingUtils.toDouble(dto.getMinRange()));
        entity.setMaxRange(BeanMappingUtils.toDouble(dto.getMaxRange()));
        entity.setWarningLow(BeanMappingUtils.toDouble(dto.getWarningLow()));
        entity.setWarningHigh(BeanMappingUtils.toDouble(dto.getWarningHigh()));
        entity.setErrorLow(BeanMappingUtils.toDouble(dto.getErrorLow()));
        entity.setErrorHigh(BeanMappingUtils.toDouble(dto.getErrorHigh()));
        entity.setXAxisLabel(dto.getXAxisLabel());
        entity.setYAxis1Label(dto.getYAxis1Label());
        entity.setYAxis2Label(dto.getYAxis2Label());
        entity.setUserData(dto.getUserData());
        ReportletDto.FontData fontData = dto.getFontData();
        // Without font data all five font fields are cleared, which convertToDto reads back as no
        // font data.
        entity.setFontFamily(fontData != null ? fontData.getFamily() : null);
        entity.setFontColor(fontData != null ? fontData.getColor() : null);
        entity.setFontSize(fontData != null ? fontData.getSize() : null);
        entity.setFontWeight(fontData != null ? fontData.getWeight() : null);
        entity.setFontStyle(fontData != null ? fontData.getStyle() : null);
        entity.setHorizontal(dto.isHorizontal());
        entity.setGroupBy(dto.getGroupBy());
        entity.setSortByField(dto.getSortByField());
        entity.setSortByMethod(CommonUtils.enumLookup(dto.getSortByMethod(), ReportletSortMethod.class));

        // The entity's own list is reused when present and cleared in place rather than swapped. A
        // null list is replaced by a new one, set at the end.
        List<ReportletEntity.DataDefinition> defEntities = entity.getDataDefinitions() != null
                ? entity.getDataDefinitions() : new ArrayList<>();
        defEntities.clear();
        if (dto.getDataDefinitions() != null) {
            for (ReportletDto.DataDefinition def : dto.getDataDefinitions()) {
                // Each definition is a new object, so the DTO's definition ids are not carried
                // over.
                ReportletEntity.DataDefinition defEntity = new ReportletEntity.DataDefinition();
                defEntity.setAxis(def.getAxis());
                defEntity.setCategory(def.getCategory());
                // Copied into a new list, so the entity does not share the DTO's list.
                defEntity.setCategoryIds(def.getCategoryIds() != null ? new ArrayList<>(def.getCategoryIds()) : new ArrayList<>());
                defEntity.setCategorySelectorLocation(def.getCategorySelectorLocation());
                defEntity.setCategorySelectorRack(def.getCategorySelectorRack());
                defEntity.setCategorySelectorAsset(def.getCategorySelectorAsset());
                defEntity.setCategorySelectorAssetEnclosure(def.getCategorySelectorAssetEnclosure());
                defEntity.setCategorySelectorDevice(def.getCategorySelectorDevice());
                defEntity.setCategorySelectorGroup(def.getCategorySelectorGroup());
                defEntity.setCategorySelectorCircuit(def.getCategorySelectorCircuit());
                defEntity.setCategorySelectorTenant(def.getCategorySelectorTenant());
                defEntity.setCategorySelectorMaintenance(def.getCategorySelectorMaintenance());
                defEntity.setCategorySelectorAlarm(def.getCategorySelectorAlarm());
                defEntity.setCategorySelectorPoint(def.getCategorySelectorPoint());
                defEntity.setCategorySelectorAlarmTimeFrame(def.getCategorySelectorAlarmTimeFrame());
                List<ReportletEntity.DataDefinition.Entry> entryEntities = new ArrayList<>();
                if (def.getEntries() != null) {
                    for (DataSetQuery.EntrySelector entry : def.getEntries()) {
                        ReportletEntity.DataDefinition.Entry entryEntity = new ReportletEntity.DataDefinition.Entry();
                        entryEntity.setName(entry.getEntryName());
                        entryEntity.setLabel(entry.getEntryLabel());
                        entryEntity.setFunction(entry.getFunction());
                        entryEntity.setTimeframe(entry.getTimeframe());
                        entryEntity.setUserTimeFrameStart(entry.getUserTimeFrameStart());
                        entryEntity.setUserTimeFrameEnd(entry.getUserTimeFrameEnd());
                        entryEntity.setRollUp(entry.getRollUp());
                        entryEntity.setRollUpFunction(entry.getRollUpFunction());
                        entryEntity.setNotDisplayed(entry.isNotDisplayed());
                        entryEntities.add(entryEntity);
                    }
                }
                defEntity.setEntries(entryEntities);
                defEntities.add(defEntity);
            }
        }
        // Needed when a new list was made above; for an existing list it sets the same list back.
        entity.setDataDefinitions(defEntities);
    }
}
