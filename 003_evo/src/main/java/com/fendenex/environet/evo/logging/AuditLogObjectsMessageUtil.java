/*
 * Builds audit text from a method result that is a QueryResult of job batches, flattening each
 * batch and its jobs into one string. Batches are joined with ';', and each batch embeds its own
 * jobs, also joined with ';', inside square brackets.
 */
package com.fendenex.environet.evo.logging;

import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobBatchDto;
import com.fendenex.environet.evo.jobbatch.jaxrs.dto.JobDto;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.List;
import java.util.stream.Collectors;

public class AuditLogObjectsMessageUtil {
    private AuditLogObjectsMessageUtil() {
    }

    public static String getMessageFromBatchObjects(Object methodReturnObject) {
        String customMessage = null;
        // Only the first result is type-checked, so an empty list or a non-batch first item leaves
        // the message null.
        if (methodReturnObject instanceof QueryResult && !((QueryResult) methodReturnObject).getResults().isEmpty()
                && ((QueryResult) methodReturnObject).getResults().get(0) instanceof JobBatchDto) {
            try {
                customMessage = getCustomMessageForJobBatchDtoList(((QueryResult) methodReturnObject).getResults());
            } catch (ClassCastException e) {
                return null;
            }
        }
        return customMessage;
    }

    public static String getCustomMessageForJobBatchDtoList(List<JobBatchDto> jobs) {
        // An empty list yields an empty string, not null.
        return jobs.stream()
                .map(AuditLogObjectsMessageUtil::getCustomMessageForJobBatchDto)
                .collect(Collectors.joining(";"));
    }

    public static String getCustomMessageForJobBatchDto(JobBatchDto jobBatchDto) {
        String message = "";
        message += "Batch Type: " + jobBatchDto.getBatchType() + "Batch Name: " + jobBatchDto.getBatchName() + " Status: " + jobBatchDto.getStatus() +
                " Jobs:[ " + getCustomMessageForJobDtoList(jobBatchDto.getJobs()) + "]";
        return message;
    }

    public static String getCustomMessageForJobDtoList(List<? extends JobDto> jobDtos) {
        return jobDtos.stream()
                .map(AuditLogObjectsMessageUtil::getCustomMessageForJobDto)
                .collect(Collectors.joining(";"));
    }

    public static String getCustomMessageForJobDto(JobDto jobDto) {
        return "Id: " + jobDto.getId() + "Created by: " + jobDto.getCreatedBy() + " Status: " + jobDto.getStatus();
    }

}
