/*
 * Manages LDAP user prototypes through NiagaraClient at /ldap-user-prototypes. Listing and bulk
 * deletion take a Query, while single reads, updates and deletes address one prototype by name in
 * the path. Every method builds one request with NiagaraRequestBuilder and sends it at once.
 * Bodies are marshaled during the build, and a marshaling failure becomes a DataSourceException
 * before any call is made.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.common.UserPermission;
import com.fendenex.environet.evo.admin.jaxrs.dto.LdapUserPrototypeDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.BatchResultDto;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import javax.xml.bind.JAXBException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class LdapUserPrototypeDao {
    private final NiagaraClient niagaraClient;

    /**
     * withQuery attaches the query to the request, and LdapUserPrototypeDto is passed next to the
     * raw QueryResult class, so the typed result depends on the client reading items as that
     * class, which the compiler cannot check.
     */
    @SuppressWarnings("unchecked")
    public QueryResult<LdapUserPrototypeDto> getLdapUserPrototypes(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.get("/ldap-user-prototypes")
                .withQuery(query)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, QueryResult.class, LdapUserPrototypeDto.class);
    }

    public LdapUserPrototypeDto getLdapUserPrototype(String prototypeName) {
        // The name goes into the path unchanged, so "operators" reads
        // /ldap-user-prototypes/operators.
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/ldap-user-prototypes/" + prototypeName).build();
        return niagaraClient.sendRequest(niagaraRequest, LdapUserPrototypeDto.class);
    }

    /**
     * The name in the path picks the prototype to replace; the DTO body is its new content, and
     * the server's copy is returned.
     */
    public LdapUserPrototypeDto updateLdapUserPrototype(String prototypeName, LdapUserPrototypeDto ldapUserPrototypeDto) {
        NiagaraRequestDto niagaraRequest;
        try {
            niagaraRequest = NiagaraRequestBuilder.put("/ldap-user-prototypes/" + prototypeName).entity(ldapUserPrototypeDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling LdapUserPrototype", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, LdapUserPrototypeDto.class);
    }

    /**
     * A POST to the collection itself with no name in the path; the created prototype comes back
     * as the server stores it.
     */
    public LdapUserPrototypeDto createLdapUserPrototype(LdapUserPrototypeDto ldapUserPrototypeDto) {
        NiagaraRequestDto niagaraRequestDto;
        try {
            niagaraRequestDto = NiagaraRequestBuilder.post("/ldap-user-prototypes").entity(ldapUserPrototypeDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling LDAP User Prototype", e);
        }

        return niagaraClient.sendRequest(niagaraRequestDto, LdapUserPrototypeDto.class);
    }

    /**
     * Deletes every prototype the query matches in one request and returns a BatchResultDto;
     * LdapUserPrototypeDto and UserPermission are passed as further classes for reading that
     * result.
     */
    @SuppressWarnings("unchecked")
    public BatchResultDto deleteLdapUserPrototypes(Query query) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/ldap-user-prototypes")
                .withQuery(query)
                .build();

        return niagaraClient.sendRequest(niagaraRequestDto, BatchResultDto.class, LdapUserPrototypeDto.class, UserPermission.class);
    }

    public void deleteLdapUserPrototype(String prototypeName) {
        NiagaraRequestDto niagaraRequestDto = NiagaraRequestBuilder.delete("/ldap-user-prototypes/" + prototypeName).build();

        // null is passed as the response type because nothing is read back from a single delete.
        niagaraClient.sendRequest(niagaraRequestDto, null);
    }
}
