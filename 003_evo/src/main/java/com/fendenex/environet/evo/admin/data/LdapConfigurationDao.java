/*
 * Fetches and replaces the LDAP configuration through NiagaraClient at /ldap-config. A GET returns
 * the current settings, and a PUT sends the whole DTO and returns what the server sends back.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class LdapConfigurationDao {
    private final NiagaraClient niagaraClient;

    public LdapConfigurationDto getLdapConfiguration() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/ldap-config").build();
        return niagaraClient.sendRequest(niagaraRequest, LdapConfigurationDto.class);
    }

    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        NiagaraRequestDto niagaraRequest;
        try {
            // Marshaling happens inside build(), so a JAXBException is rethrown as a
            // DataSourceException and no request reaches the client.
            niagaraRequest = NiagaraRequestBuilder.put("/ldap-config").entity(ldapConfigurationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling LdapConfiguration", e);
        }
        // Callers should use this returned DTO rather than their argument to see the stored
        // settings.
        return niagaraClient.sendRequest(niagaraRequest, LdapConfigurationDto.class);
    }
}
