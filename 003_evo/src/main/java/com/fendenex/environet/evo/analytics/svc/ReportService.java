/*
 * Stores reports and their schedules through the report DAO, with each read or write in its own
 * transaction, and renders a report to PDF or XLSX bytes. Create, update and delete do the
 * database work first. Only after the transaction call returns do they pass the old and new
 * schedules to the scheduler, so an exception thrown inside the transaction leaves the scheduler
 * untouched. Each container's reportlet is either looked up by id or created in the same entity
 * manager as the report. Rendering first validates the DTO, then swaps each reportlet named by id
 * for its stored copy, so a preview draws what a saved report would.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.analytics.data.HibernateReportDao;
import com.fendenex.environet.evo.analytics.data.HibernateReportletDao;
import com.fendenex.environet.evo.analytics.data.entity.ReportEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletContainerEntity;
import com.fendenex.environet.evo.analytics.data.entity.ReportletEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportletContainerDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.EvoIOException;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.LocaleService;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.render.PdfReportRenderer;
import com.fendenex.environet.evo.render.XlsReportRenderer;
import com.fendenex.environet.evo.scheduling.svc.ScheduleType;
import com.fendenex.environet.evo.scheduling.svc.Scheduler;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

/**
 * Reports: pages of reportlet containers, rendered to PDF or XLSX on request and on their
 * schedules (which the scheduler is told about whenever they change). A container names a
 * reportlet kept on its own by its id; a container whose reportlet has no id gets a new reportlet.
 */
@Service
public class ReportService {

    /**
     * Reportlets get their own DAO because saving a report may create a reportlet for a container.
     */
    private final HibernateReportDao hibernateReportDao;
    private final HibernateReportletDao hibernateReportletDao;
    private final ReportletService reportletService;
    /**
     * Both renderers are injected lazily, so each is only created when something is first rendered
     * with it.
     */
    private final PdfReportRenderer pdfReportRenderer;
    private final XlsReportRenderer xlsReportRenderer;

    public ReportService(HibernateReportDao hibernateReportDao, HibernateReportletDao hibernateReportletDao,
            ReportletService reportletService, @Lazy PdfReportRenderer pdfReportRenderer,
            @Lazy XlsReportRenderer xlsReportRenderer) {
        this.hibernateReportDao = hibernateReportDao;
        this.hibernateReportletDao = hibernateReportletDao;
        this.reportletService = reportletService;
        this.pdfReportRenderer = pdfReportRenderer;
        this.xlsReportRenderer = xlsReportRenderer;
    }

    /**
     * Converts each entity while the entity manager is still open, so its schedules and containers
     * can be read. The whole converted list is then handed to Query.executeQuery outside the
     * transaction.
     */
    public QueryResult<ReportDto> getReports(Query query) {
        List<ReportDto> dtos = HibernateTransactionManager.executeAndReturn(em -> {
            List<ReportDto> reportDtos = new ArrayList<>();
            for (ReportEntity entity : hibernateReportDao.find(em)) {
                reportDtos.add(convertToDto(entity));
            }
            return reportDtos;
        });
        return Query.executeQuery(query, dtos);
    }

    /**
     * Returns null rather than throwing when no report has the id. The render methods rely on
     * validateCreateUpdate to turn that null into an error.
     */
    public ReportDto getReport(String reportId) {
        return HibernateTransactionManager.executeAndReturn(em -> {
            ReportEntity entity = hibernateReportDao.findById(reportId, em);
            return entity == null ? null : convertToDto(entity);
        });
    }

    public ReportDto createReport(ReportDto reportDto) {
        validateCreateUpdate(reportDto);
        ReportEntity created = HibernateTransactionManager.executeAndReturn(em -> {
            ReportEntity entity = new ReportEntity();
            // Both lists must exist before convertToExistingEntity runs, because it clears them
            // and adds to them instead of replacing them.
            entity.setSchedules(new ArrayList<>());
            entity.setReportletContainers(new ArrayList<>());
            convertToExistingEntity(reportDto, entity, em);
            BeanMappingUtils.setDefaultCreatedFields(entity);
            BeanMappingUtils.setDefaultUpdatedFields(entity);
            hibernateReportDao.create(entity, em);
            return entity;
        });
        // Removed is null because a new report had no schedules before. The report is then read
        // back in a new transaction, so the caller gets it as stored rather than the entity built
        // here.
        updateScheduler(created.getId(), null, created.getSchedules());
        return getReport(created.getId());
    }

    public void updateReport(ReportDto reportDto) {
        validateCreateUpdate(reportDto);
        // A local list is used because the lambda cannot reassign a variable. It is filled inside
        // the transaction and read after it.
        List<ReportEntity.ReportSchedule> removed = new ArrayList<>();
        ReportEntity updated = HibernateTransactionManager.executeAndReturn(em -> {
            ReportEntity entity = hibernateReportDao.findById(reportDto.getId(), em);
            if (entity == null) {
                throw new InvalidParameterException(MessageKeys.REPORT_ID_NOT_FOUND, reportDto.getId());
            }
            // Runs before any field is copied, so if the version check throws, the entity has not
            // been changed.
            OptimisticLockingHelper.validateVersion(reportDto, entity);
            // Must come before convertToExistingEntity, which clears this same schedule list.
            // Copied afterwards, removed would be empty and the scheduler would not learn which
            // schedules went away.
            removed.addAll(entity.getSchedules());
            convertToExistingEntity(reportDto, entity, em);
            BeanMappingUtils.setDefaultUpdatedFields(entity);
            // The entity returned by updateAndReturn is the one whose schedules are passed to the
            // scheduler.
            return hibernateReportDao.updateAndReturn(entity, em);
        });
        updateScheduler(updated.getId(), removed, updated.getSchedules());
    }

    public BatchResultDto deleteReports(Query query) {
        // A filter is required, so a query without one cannot select and delete every report.
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        BatchResultDto batchResult = new BatchResultDto();
        QueryResult<ReportDto> reports = getReports(query);
        // numberMatched comes from getTotalCount, while numberProcessed counts only the returned
        // results that were actually deleted.
        batchResult.setNumberMatched(reports.getTotalCount());
        for (ReportDto reportDto : reports.getResults()) {
            // Each report is deleted in its own transaction. A failure is recorded with the
            // report's id, title and message and the loop goes on, so earlier deletions stay done.
            try {
                deleteReport(reportDto.getId());
                batchResult.increaseNumberProcessed();
            } catch (Exception e) {
                batchResult.addErrorMessage(reportDto.getId(), reportDto.getTitle(), e.getMessage());
            }
        }
        return batchResult;
    }

    /**
     * Deletes the report with its schedules and containers; the reportlets stay.
     */
    public void deleteReport(String reportId) {
        List<ReportEntity.ReportSchedule> removed = new ArrayList<>();
        HibernateTransactionManager.execute(em -> {
            ReportEntity entity = hibernateReportDao.findById(reportId, em);
            // An unknown id deletes nothing and is not an error; the scheduler is still called,
            // with an empty removed list.
            if (entity != null) {
                removed.addAll(entity.getSchedules());
                hibernateReportDao.delete(reportId, em);
            }
        });
        // Added is null because a deleted report has no schedules left to run.
        updateScheduler(reportId, removed, null);
    }

    public byte[] getReportPdf(String reportId) {
        // An unknown id gives a null DTO, which validateCreateUpdate rejects with
        // REPORT_NULL_DEFINITION before anything is rendered.
        return getReportPdfPreview(getReport(reportId));
    }

    public byte[] getReportXls(String reportId) {
        return getReportXlsPreview(getReport(reportId));
    }

    public byte[] getReportPdfPreview(ReportDto reportDto) {
        // Validation comes first so that a null DTO fails before useSavedReportlets reads it. Note
        // that useSavedReportlets changes the very DTO the caller passed in.
        validateCreateUpdate(reportDto);
        useSavedReportlets(reportDto);
        try {
            return pdfReportRenderer.createPdfForReport(reportDto);
        } catch (IOException e) {
            // The checked IOException is wrapped in EvoIOException with the cause kept.
            throw new EvoIOException("Cannot render the report to PDF", e);
        }
    }

    public byte[] getReportXlsPreview(ReportDto reportDto) {
        // Same steps as the PDF preview, but with the XLSX renderer.
        validateCreateUpdate(reportDto);
        useSavedReportlets(reportDto);
        try {
            return xlsReportRenderer.createXlsForReport(reportDto);
        } catch (IOException e) {
            throw new EvoIOException("Cannot render the report to XLSX", e);
        }
    }

    /**
     * A null paper size becomes null, null schedule or container lists become empty lists, and a
     * container without a reportlet has none in the DTO.
     */
    public ReportDto convertToDto(ReportEntity entity) {
        ReportDto dto = new ReportDto();
        BeanMappingUtils.convertBaseEntityToBaseDto(entity, dto);
        dto.setTitle(entity.getTitle());
        dto.setDescription(entity.getDescription());
        dto.setUserGrouping(entity.getUserGrouping());
        dto.setAutoArchive(entity.isAutoArchive());
        dto.setPaperSize(entity.getPaperSize() != null ? entity.getPaperSize().name() : null);
        dto.setLandscape(entity.isLandscape());

        List<ReportDto.Schedule> schedules = new ArrayList<>();
        if (entity.getSchedules() != null) {
            for (ReportEntity.ReportSchedule scheduleEntity : entity.getSchedules()) {
                ReportDto.Schedule schedule = new ReportDto.Schedule();
                schedule.setId(scheduleEntity.getId());
                schedule.setScheduleType(scheduleEntity.getScheduleType());
                schedule.setTimeofDay(scheduleEntity.getTimeOfDay());
                schedule.setDayOfWeek(scheduleEntity.getDayOfWeek());
                schedule.setDayOfMonth(scheduleEntity.getDayOfMonth());
                schedule.setSaveFileLocation(scheduleEntity.getSaveFileLocation());
                schedule.setEmailRecipient(scheduleEntity.getEmailRecipient());
                schedule.setFileFormat(scheduleEntity.getFileFormat());
                schedules.add(schedule);
            }
        }
        dto.setSchedules(schedules);

        List<ReportletContainerDto> containers = new ArrayList<>();
        if (entity.getReportletContainers() != null) {
            for (ReportletContainerEntity containerEntity : entity.getReportletContainers()) {
                ReportletContainerDto container = new ReportletContainerDto();
                container.setId(containerEntity.getId());
                container.setVersion(containerEntity.getVersion());
                container.setXLocation(containerEntity.getXLocation());
                container.setYLocation(containerEntity.getYLocation());
                container.setHeight(containerEntity.getHeight());
                container.setWidth(containerEntity.getWidth());
                container.setPageNumber(containerEntity.getPageNumber());
                if (containerEntity.getReportlet() != null) {
                    // The reportlet is converted by ReportletService, so a report DTO carries each
                    // full reportlet and not only its id.
                    container.setReportlet(reportletService.convertToDto(containerEntity.getReportlet()));
                }
                containers.add(container);
            }
        }
        dto.setReportletContainers(containers);
        return dto;
    }

    // Private Methods ========================================================

    private void validateCreateUpdate(ReportDto reportDto) {
        // Shared by create, update and both previews.
        if (reportDto == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_NULL_DEFINITION);
        }
        // A blank paper size passes and is later stored as US_LETTER. Only a non-blank name that
        // enumLookup cannot match to a PaperSize constant is rejected.
        if (!StringUtils.isNullOrBlank(reportDto.getPaperSize())
                && CommonUtils.enumLookup(reportDto.getPaperSize(), ReportEntity.PaperSize.class) == null) {
            throw new InvalidParameterException(MessageKeys.REPORT_INVALID_PAPER_SIZE);
        }
        if (reportDto.getSchedules() != null) {
            for (ReportDto.Schedule schedule : reportDto.getSchedules()) {
                // Other schedule types need no day. A weekly schedule must name its day. A monthly
                // one needs a day of the month from 1 to 31, so 0 or 32 fails, while 31 passes for
                // every month.
                if (schedule.getScheduleType() == ScheduleType.WEEKLY && schedule.getDayOfWeek() == null) {
                    throw new InvalidParameterException(MessageKeys.SCHEDULE_MISSING_WEEK_DAY);
                }
                if (schedule.getScheduleType() == ScheduleType.MONTHLY
                        && (schedule.getDayOfMonth() < 1 || schedule.getDayOfMonth() > 31)) {
                    throw new InvalidParameterException(MessageKeys.SCHEDULE_INVALID_DAY_OF_MONTH, schedule.getDayOfMonth());
                }
            }
        }
        if (reportDto.getReportletContainers() != null) {
            for (ReportletContainerDto container : reportDto.getReportletContainers()) {
                // Page numbers start at 0; only negative numbers fail.
                if (container.getPageNumber() < 0) {
                    throw new InvalidParameterException(MessageKeys.REPORTLET_CONTAINER_INVALID_PAGE);
                }
                // Only a reportlet without an id is validated in full, because it will be created.
                // One with an id is checked for existence later, by getReportletEntity on save or
                // by useSavedReportlets on render.
                if (container.getReportlet() != null && StringUtils.isNullOrBlank(container.getReportlet().getId())) {
                    reportletService.validateCreateUpdate(container.getReportlet());
                }
            }
        }
    }

    /**
     * Copies the report's fields; the schedules and containers are replaced as a whole. The locale
     * the report is rendered in on its schedules is the current user's.
     */
    private void convertToExistingEntity(ReportDto dto, ReportEntity entity, EntityManager em) {
        // Called on a new entity by createReport and on the stored entity by updateReport.
        entity.setTitle(dto.getTitle());
        entity.setDescription(dto.getDescription());
        entity.setUserGrouping(dto.getUserGrouping());
        entity.setAutoArchive(dto.isAutoArchive());
        ReportEntity.PaperSize paperSize = CommonUtils.enumLookup(dto.getPaperSize(), ReportEntity.PaperSize.class);
        // When enumLookup finds no constant, for example for a blank size, US_LETTER is stored.
        entity.setPaperSize(paperSize != null ? paperSize : ReportEntity.PaperSize.US_LETTER);
        entity.setLandscape(dto.isLandscape());
        // Set on every save, so whoever saves the report last decides its locale.
        entity.setLocale(LocaleService.getUserLocale());

        // The DTO's schedule ids are not read, so each save stores all schedules as new objects.
        entity.getSchedules().clear();
        if (dto.getSchedules() != null) {
            for (ReportDto.Schedule schedule : dto.getSchedules()) {
                ReportEntity.ReportSchedule scheduleEntity = new ReportEntity.ReportSchedule();
                scheduleEntity.setScheduleType(schedule.getScheduleType());
                scheduleEntity.setTimeOfDay(schedule.getTimeofDay());
                scheduleEntity.setDayOfWeek(schedule.getDayOfWeek());
                scheduleEntity.setDayOfMonth(schedule.getDayOfMonth());
                scheduleEntity.setSaveFileLocation(schedule.getSaveFileLocation());
                scheduleEntity.setEmailRecipient(schedule.getEmailRecipient());
                scheduleEntity.setFileFormat(schedule.getFileFormat());
                entity.addSchedule(scheduleEntity);
            }
        }

        // Containers are rebuilt the same way; the DTO's container ids and versions are ignored.
        entity.getReportletContainers().clear();
        if (dto.getReportletContainers() != null) {
            for (ReportletContainerDto container : dto.getReportletContainers()) {
                ReportletContainerEntity containerEntity = new ReportletContainerEntity();
                containerEntity.setXLocation(container.getXLocation());
                containerEntity.setYLocation(container.getYLocation());
                containerEntity.setHeight(container.getHeight());
                containerEntity.setWidth(container.getWidth());
                containerEntity.setPageNumber(container.getPageNumber());
                // May create a new reportlet or link a stored one by id; see getReportletEntity.
                containerEntity.setReportlet(getReportletEntity(container, em));
                entity.addReportletContainer(containerEntity);
            }
        }
    }

    /** A container that names a saved reportlet by its id is rendered with that reportlet, as a saved report is. */
    private void useSavedReportlets(ReportDto reportDto) {
        // Without containers there is nothing to replace.
        if (reportDto.getReportletContainers() == null) {
            return;
        }
        for (ReportletContainerDto container : reportDto.getReportletContainers()) {
            if (container.getReportlet() != null && !StringUtils.isNullOrBlank(container.getReportlet().getId())) {
                String reportletId = container.getReportlet().getId();
                // The stored reportlet replaces whatever the caller sent under that id, so any
                // edits to it in the DTO are not rendered.
                container.setReportlet(reportletService.getReportlet(reportletId));
                if (container.getReportlet() == null) {
                    // An id that names no stored reportlet stops rendering with
                    // REPORTLET_ID_NOT_FOUND.
                    throw new InvalidParameterException(MessageKeys.REPORTLET_ID_NOT_FOUND, reportletId);
                }
            }
        }
    }

    private ReportletEntity getReportletEntity(ReportletContainerDto container, EntityManager em) {
        // A container without a reportlet is stored with none.
        if (container.getReportlet() == null) {
            return null;
        }
        String reportletId = container.getReportlet().getId();
        // With no id, the reportlet is built from the DTO and persisted with the same entity
        // manager as the report it belongs to.
        if (StringUtils.isNullOrBlank(reportletId)) {
            ReportletEntity reportletEntity = reportletService.convertToNewEntity(container.getReportlet());
            hibernateReportletDao.create(reportletEntity, em);
            return reportletEntity;
        }
        // JPA's getReference may return a proxy without reading the row. Without this check, a
        // wrong id would only fail later, when the proxy is used or the container is flushed.
        if (!hibernateReportletDao.existsById(reportletId, em)) {
            throw new InvalidParameterException(MessageKeys.REPORTLET_ID_NOT_FOUND, reportletId);
        }
        // A reference is enough to link the container, without loading the reportlet's fields.
        return em.getReference(ReportletEntity.class, reportletId);
    }

    private static void updateScheduler(String reportId, List<ReportEntity.ReportSchedule> removed,
            List<ReportEntity.ReportSchedule> added) {
        // Nothing is sent while the scheduler is not started.
        Scheduler scheduler = Scheduler.getInstance();
        if (scheduler.isStarted()) {
            scheduler.update(reportId, removed, added);
        }
    }
}
