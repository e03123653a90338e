/*
 * Reads and replaces the LDAP configuration over REST under a versioned ldap-config path. The GET
 * returns the LdapConfigurationService result as is, and the PUT passes the request DTO to the
 * service and returns its result, with no password masking or validation at this layer.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.admin.svc.LdapConfigurationService;
import com.fendenex.environet.evo.logging.AuditLog;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/ldap-config")
@RequiredArgsConstructor
public class LdapConfigurationResource
{
    private final LdapConfigurationService ldapConfigService;

    @GET
    @Produces(APPLICATION_JSON)
    public LdapConfigurationDto getLdapConfiguration()
    {
        return ldapConfigService.getLdapConfiguration();
    }

    @PUT
    @AuditLog
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public LdapConfigurationDto updateLdapConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        // The returned DTO comes from the service rather than echoing the request, so the response
        // shows what the service actually stored.
        return ldapConfigService.updateLdapConfiguration(ldapConfigurationDto);
    }

}
