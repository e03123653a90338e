/*
 * Stores rendered report files as archived reports and serves them back. createArchivedReport has
 * convertToNewEntity write the bytes to the file store first, then persists an entity that holds
 * the returned path; the getters reload an entity by id and read its file back from that path. The
 * batch update and delete methods run the caller's query over the DTOs built from everything the
 * DAO's find returns, then apply the single-item update or delete to each match. Each failure is
 * recorded in the BatchResultDto instead of stopping the loop. Single-row writes start and commit
 * their own transaction, and roll back and rethrow on any exception.
 */
package com.fendenex.environet.evo.analytics.svc;

import com.fendenex.environet.evo.EvoContext;
import com.fendenex.environet.evo.FileStore;
import com.fendenex.environet.evo.analytics.data.HibernateArchivedReportDao;
import com.fendenex.environet.evo.analytics.data.entity.ArchivedReportEntity;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ArchivedReportDto;
import com.fendenex.environet.evo.analytics.jaxrs.dto.ReportDto;
import com.fendenex.environet.evo.data.HibernateTransactionManager;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;
import com.fendenex.environet.evo.svc.BeanMappingUtils;
import com.fendenex.environet.evo.svc.OptimisticLockingHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/*
 * Service to handle Static/Archived (generated: Xls/PDF) Report CRUD operations
 */
@Service
@RequiredArgsConstructor
public class ArchivedReportService {
    private final HibernateArchivedReportDao hibernateArchivedReportDao;

    public void createArchivedReport(ReportDto reportDto, byte[] fileContents, FileType fileType) {

        // The converter returns null when reportDto or fileContents is null, so nothing is saved
        // or persisted then; otherwise the file is already written before the transaction below
        // starts.
        var archivedReport = convertToNewEntity(reportDto, fileContents, fileType);
        if (archivedReport != null) {
            EntityManager entityManager = null;
            try {
                entityManager = HibernateTransactionManager.startTransaction();
                hibernateArchivedReportDao.create(archivedReport, entityManager);
                HibernateTransactionManager.commitTransaction(entityManager);
            } catch (Exception t) {
                // entityManager is still null here when startTransaction itself fails; after
                // rolling back, the original exception is rethrown to the caller.
                HibernateTransactionManager.rollbackTransaction(entityManager);
                throw t;
            }
        }
    }

    public ArchivedReportDto getArchivedReport(String archivedReportId) {
        // A missing row gives a null entity, which convertToDto turns into a null DTO rather than
        // an exception.
        var archivedReport = HibernateTransactionManager.executeAndReturn(em -> hibernateArchivedReportDao.findById(archivedReportId,em));

        return convertToDto(archivedReport);
    }

    // NOTE: These getReports Pdf/Xls methods are the only ones that
    // read the byte[] of the saved file back from the file store
    //
    // this method looks up the archived report entity and returns the byte[]
    // of the file saved under its filePath; an empty array when no report is found
    public byte[] getArchivedReportPdf(String archivedReportId) {
        var archivedReport = HibernateTransactionManager.executeAndReturn(em -> hibernateArchivedReportDao.findById(archivedReportId,em));

        // Starts as an empty array, so an unknown id returns zero bytes instead of null.
        var buffer = new byte[0];

        if (archivedReport != null) {
            buffer = FileStore.retrieveFileBytes(archivedReport.getFilePath());
        }

        return buffer;
    }

    // see getArchivedReportPdf comments
    public Map<String,byte[]> getArchivedReportXls(String archivedReportId) {
        var archivedReport = HibernateTransactionManager.executeAndReturn(em -> hibernateArchivedReportDao.findById(archivedReportId,em));

        var buffer = new byte[0];
        var fileName = "";
        // For an unknown id the result is a single-entry map from an empty name to an empty array;
        // otherwise the name is built from the stored title and the extension taken from the
        // stored path.
        if (archivedReport != null) {
            buffer = FileStore.retrieveFileBytes(archivedReport.getFilePath());
            fileName = FileStore.getSafeUniqueFileName(archivedReport.getTitle(),
                    getExtensionFromPath(archivedReport.getFilePath()),
                    "archived-report");
        }
        // return File and name as pair
        return Map.of(fileName,buffer);
    }

    public QueryResult<ArchivedReportDto> getArchivedReports(Query query) {
        // retrieve all archived reports from repository
        List<ArchivedReportDto> archivedReportDtoList = new ArrayList<>();

        List<ArchivedReportEntity> archivedReportEntityList = HibernateTransactionManager.executeAndReturn(em -> hibernateArchivedReportDao.find(em));

        for (var er : archivedReportEntityList) {
            var dto = convertToDto(er);
            archivedReportDtoList.add(dto);
        }

        // The query is applied to the already-converted DTO list rather than in the database, so
        // every stored row is loaded and mapped first.
        return Query.executeQuery(query, archivedReportDtoList);
    }

    public BatchResultDto updateArchivedReports(ArchivedReportDto updateDefinition, Query query) {
        BatchResultDto batchResult = new BatchResultDto();

        // make sure filter exists
        if (query == null || query.getFilter() == null) {
            // A null query or a query with no filter is rejected before anything is loaded or
            // changed.
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        else {
            var archivedReportDtoQueryResult = getArchivedReports(query);
            // Matched comes from the query's total count, processed only from items that updated
            // without error; for example 5 matched with 1 failure gives 4 processed and one error
            // message keyed by that report's id.
            batchResult.setNumberMatched(archivedReportDtoQueryResult.getTotalCount());

            for (var archivedReportDto : archivedReportDtoQueryResult.getResults()) {
                try {
                    // The template is merged into the matched DTO, which then drives
                    // updateArchivedReport; each item gets its own transaction, so one failure
                    // does not undo earlier ones.
                    applyTemplateChangesToArchivedReport(archivedReportDto, updateDefinition);
                    updateArchivedReport(archivedReportDto);
                    batchResult.increaseNumberProcessed();
                } catch (Exception e) {
                    batchResult.addErrorMessage(String.valueOf(archivedReportDto.getId()), archivedReportDto.getTitle(), e.getMessage());
                }
            }

            return batchResult;
        }
    }

    public void updateArchivedReport(ArchivedReportDto archivedReportDtoToUpdate) {
        EntityManager entityManager = null;

        // Checked before the transaction opens, so a null definition never reaches the rollback
        // path.
        if (archivedReportDtoToUpdate == null) {
            throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NULL_DEFINITION);
        }

        try {
            entityManager = HibernateTransactionManager.startTransaction();

            // Retrieve existing row with id
            var archivedReport = hibernateArchivedReportDao.findById(archivedReportDtoToUpdate.getId(), entityManager);
            // This exception is caught below, which rolls back the open transaction and rethrows
            // it.
            if (archivedReport == null) {
                throw new InvalidParameterException(MessageKeys.ARCHIVED_REPORT_NOT_FOUND, archivedReportDtoToUpdate.getId());
            }

            // Set audit fields, title, description, etc
            archivedReport.setLastUpdatedBy(EvoContext.getUserPrincipal().getName());
            // Updated time is epoch milliseconds from the current clock; only title, description
            // and grouping are copied from the DTO, while file path, file type and original report
            // id keep their stored values.
            archivedReport.setUpdatedDateTime((new Date().getTime()));
            archivedReport.setTitle(archivedReportDtoToUpdate.getTitle());
            archivedReport.setDescription(archivedReportDtoToUpdate.getDescription());
            archivedReport.setUserGrouping(archivedReportDtoToUpdate.getUserGrouping());

            // Runs after the fields are set but before the DAO update, comparing the DTO's version
            // with the loaded entity; if it throws, the same rollback and rethrow apply.
            OptimisticLockingHelper.validateVersion(archivedReportDtoToUpdate, archivedReport);

            hibernateArchivedReportDao.update(archivedReport, entityManager);
            HibernateTransactionManager.commitTransaction(entityManager);
        } catch (Exception t) {
            HibernateTransactionManager.rollbackTransaction(entityManager);
            throw t;
        }
    }

    // delete all archived reports matching the query
    public BatchResultDto deleteArchivedReports(Query query) {
        BatchResultDto batchResult = new BatchResultDto();
        if (query == null || query.getFilter() == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
        }
        else {
            // Same pattern as the batch update: every match is deleted by id in its own call, and
            // a failing delete only adds an error entry.
            var archivedReportDtoQueryResult = getArchivedReports(query);
            batchResult.setNumberMatched(archivedReportDtoQueryResult.getTotalCount());

            for (var archivedReportDto : archivedReportDtoQueryResult.getResults()) {
                try {
                    deleteArchivedReport(archivedReportDto.getId());
                    batchResult.increaseNumberProcessed();
                } catch (Exception e) {
                    batchResult.addErrorMessage(String.valueOf(archivedReportDto.getId()), archivedReportDto.getTitle(), e.getMessage());
                }
            }
        }

        return batchResult;
    }

    // delete by id
    public void deleteArchivedReport(String archivedReportId) {
        // No lookup happens first; the raw id goes straight to the DAO inside the helper's
        // transaction.
        HibernateTransactionManager.execute(em -> hibernateArchivedReportDao.delete(archivedReportId, em));
    }

    // helper to update the archivedReportDto with the values from template (not nulls)
    private static void applyTemplateChangesToArchivedReport(ArchivedReportDto archivedReportDto, ArchivedReportDto templateDto) {
        // Only non-null template fields overwrite, so a template holding just a title renames
        // every match and keeps description and grouping; an empty string is not null and still
        // overwrites.
        if (archivedReportDto != null && templateDto != null) {
            if (templateDto.getTitle() != null) {
                archivedReportDto.setTitle(templateDto.getTitle());
            }

            if (templateDto.getDescription() != null) {
                archivedReportDto.setDescription(templateDto.getDescription());
            }

            if (templateDto.getUserGrouping() != null) {
                archivedReportDto.setUserGrouping(templateDto.getUserGrouping());
            }
        }
    }

    // this is a conversion helper
    // saves the file contents to the file store and creates a new entity
    // from the report Dto fields and the saved file path
    private static ArchivedReportEntity convertToNewEntity(ReportDto reportDto, byte[] fileByteContents, FileType fileType) {
        ArchivedReportEntity newEntity = null;
        if (reportDto != null && fileByteContents != null) {

            // The extension passed to the file store is the FileType constant name lowercased, so
            // PDF becomes pdf.
            var filePath = FileStore.saveArchivedReportFile(reportDto.getTitle(), fileType.name().toLowerCase(), fileByteContents);
            newEntity = new ArchivedReportEntity();

            // Set standard audit fields
            BeanMappingUtils.setDefaultCreatedFields(newEntity);
            BeanMappingUtils.setDefaultUpdatedFields(newEntity);

            newEntity.setTitle(reportDto.getTitle());
            newEntity.setDescription(reportDto.getDescription());
            newEntity.setUserGrouping(reportDto.getUserGrouping());
            // Keeps the id of the report this file was rendered from.
            newEntity.setOriginalReportId(reportDto.getId());
            newEntity.setFilePath(filePath);
            newEntity.setFileType(fileType);
        }

        return newEntity;
    }

    // Field Mapping helper for converting entity to DTO
    private ArchivedReportDto convertToDto(ArchivedReportEntity entity) {
        ArchivedReportDto dto = null;

        if (entity != null) {
            dto = new ArchivedReportDto();

            // Map standard fields in base DTO class
            BeanMappingUtils.convertBaseEntityToBaseDto(entity, dto);

            dto.setTitle(entity.getTitle());
            dto.setDescription(entity.getDescription());
            dto.setUserGrouping(entity.getUserGrouping());
            dto.setOriginalReportId(entity.getOriginalReportId());
            dto.setFilePath(entity.getFilePath());
            // The file type goes out as the enum's name string, or null when the entity has none.
            dto.setFileType(entity.getFileType() != null ? entity.getFileType().name() : null);
        }

        return dto;
    }

    private String getExtensionFromPath(String filePath) {
        // The extension is whatever follows the last dot, so "/store/a.b.xlsx" gives "xlsx"; a
        // path with no dot returns the whole path.
        var split = filePath.split("\\.");
        return split[split.length - 1];
    }


}
