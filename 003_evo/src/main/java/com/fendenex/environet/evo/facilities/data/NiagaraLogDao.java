/*
 * Reads and deletes the station's audit and console log entries by Query, with one
 * NiagaraRequestBuilder request per call sent through NiagaraClient. The two logs have their own
 * paths under /logs and their own element types. Their get and delete methods are otherwise built
 * the same way.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.AuditLogDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.ConsoleLogDto;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

/**
 * The station's audit and console logs through the Niagara /logs endpoint.
 */
@Repository
@RequiredArgsConstructor
public class NiagaraLogDao {

    /**
     * Final field set through the Lombok-generated constructor.
     */
    private final NiagaraClient niagaraClient;

    public QueryResult<AuditLogDto> getAuditLogs(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/logs/audit").withQuery(query).build();

        // AuditLogDto.class gives the element type of the generic QueryResult.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, AuditLogDto.class);
    }

    public BatchResultDto deleteAuditLogs(Query query) {
        // Deletes every audit entry the query selects, and the reply is read as a batch result.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/logs/audit").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }

    public QueryResult<ConsoleLogDto> getConsoleLogs(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/logs/console").withQuery(query).build();

        // Same as getAuditLogs, but for the console log, with ConsoleLogDto as the element type.
        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, ConsoleLogDto.class);
    }

    public BatchResultDto deleteConsoleLogs(Query query) {
        // Same as deleteAuditLogs, but for the console log path.
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/logs/console").withQuery(query).build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
