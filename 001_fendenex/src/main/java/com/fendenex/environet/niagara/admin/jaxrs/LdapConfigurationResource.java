/*
 * Serves the station's LDAP configuration under /ldap-config as XML: GET returns the current
 * settings, and PUT applies a DTO and returns what the service reports afterwards. A null body on
 * PUT is rejected with InvalidParameterException before the service is touched.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.LdapConfigurationDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.admin.svc.LdapConfigurationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/ldap-config")
public class LdapConfigurationResource implements BaseResource {

    /**
     * Built once in the constructor, so both handlers of an instance share it.
     */
    private LdapConfigurationService configurationSvc;

    public LdapConfigurationResource(){
        configurationSvc = new LdapConfigurationService();
    }

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public LdapConfigurationDto getConfiguration(){
        return configurationSvc.getLdapConfiguration();
    }

    @PUT
    @Produces(MediaType.APPLICATION_XML)
    public LdapConfigurationDto updateConfiguration(LdapConfigurationDto ldapConfigurationDto) {
        if (ldapConfigurationDto == null) {
            throw new InvalidParameterException(MessageKeys.LDAP_NULL_DEFINITION);
        }
        // Returns the service's result rather than echoing the request body.
        return configurationSvc.updateLdapConfiguration(ldapConfigurationDto);
    }
}
