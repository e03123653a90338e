/*
 * Sends tenant create, read, list, update and delete requests to a remote server through
 * NiagaraClient, building each one with NiagaraRequestBuilder against the "/tenants" path. Every
 * method builds a request, sends it, and, where the reply carries tenants, passes each tenant's
 * links to addNiagaraServerToExternalLinks before returning. Marshaling failures for requests that
 * carry a body surface as DataSourceException.
 */
package com.fendenex.environet.evo.facilities.data;

import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.TenantDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@RequiredArgsConstructor
public class NiagaraTenantDao {
    /**
     * The one client that both sends every request here and rewrites links on returned tenants;
     * Lombok's constructor injects it.
     */
    private final NiagaraClient niagaraClient;

    private static final String REQUEST_PATH = "/tenants";

    public TenantDto createTenant(TenantDto tenantDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .post(REQUEST_PATH)
                    .entity(tenantDto)
                    .build();

        } catch (JAXBException e) {
            // The builder's entity step throws the checked JAXBException; wrapping it in
            // DataSourceException keeps it off this method's signature.
            throw new DataSourceException("Error marshaling Tenant", e);
        }

        TenantDto createdTenantDto = niagaraClient.sendRequest(niagaraRequestDto, TenantDto.class);

        // When no tenant comes back, link rewriting is skipped and null is returned to the caller.
        if (createdTenantDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(createdTenantDto.getLinks());
        }

        return createdTenantDto;
    }

    /**
     * The id is joined to the path as given, so id "42" requests "/tenants/42".
     */
    public TenantDto getTenant(String id) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(REQUEST_PATH + "/" + id)
                .build();

        TenantDto tenantDto = niagaraClient.sendRequest(niagaraRequestDto, TenantDto.class);

        if (tenantDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(tenantDto.getLinks());
        }

        return tenantDto;
    }

    /**
     * Adds the query's terms plus a filtertargetonly parameter set to the text "true" or "false".
     */
    public QueryResult<TenantDto> getTenants(Query query, boolean filterTargetOnly) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .get(REQUEST_PATH)
                .withQuery(query)
                .setParam("filtertargetonly", String.valueOf(filterTargetOnly))
                .build();

        // This overload names both the container and its element type, so the results are read as
        // TenantDto.
        QueryResult<TenantDto> queryResult = niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, TenantDto.class);

        for (TenantDto tenantDto : queryResult.getResults()) {
            niagaraClient.addNiagaraServerToExternalLinks(tenantDto.getLinks());
        }

        return queryResult;
    }

    /**
     * The target path comes from the tenant's own id. The server's reply gets its links rewritten
     * but is not returned.
     */
    public void updateTenant(TenantDto tenantDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder
                    .put(REQUEST_PATH + "/" + tenantDto.getId())
                    .entity(tenantDto)
                    .build();

        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Tenant", e);
        }

        TenantDto updatedTenantDto = niagaraClient.sendRequest(niagaraRequestDto, TenantDto.class);
        if (updatedTenantDto != null) {
            niagaraClient.addNiagaraServerToExternalLinks(updatedTenantDto.getLinks());
        }
    }

    public void deleteTenant(String id) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete(REQUEST_PATH + "/" + id)
                .build();

        // Passing null as the response type means no reply body is read, and the result is
        // discarded.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }

    /**
     * Deletes every tenant matching the query in one request and returns the server's batch
     * summary.
     */
    public BatchResultDto deleteTenants(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder
                .delete(REQUEST_PATH)
                .withQuery(query)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class);
    }
}
