/*
 * Exposes two parts of station administration under /niagara-admin: the general configuration at
 * the root and the trap sender at /trap-sender, each read with GET and replaced with PUT. Both PUT
 * handlers reject a null body with InvalidParameterException, then return what
 * NiagaraConfigurationService reports after the update.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.admin.svc.NiagaraConfigurationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/niagara-admin")
public class NiagaraAdminResource implements BaseResource {

    /**
     * Final and created in the constructor, so one service instance backs all four handlers of
     * this resource.
     */
    private final NiagaraConfigurationService configurationSvc;


    public NiagaraAdminResource() {
        configurationSvc = new NiagaraConfigurationService();
    }


    @GET
    @Produces(MediaType.APPLICATION_XML)
    public NiagaraConfigurationDto getConfiguration(){
        return configurationSvc.getConfiguration();
    }

    @GET
    @Path("/trap-sender")
    @Produces(MediaType.APPLICATION_XML)
    public TrapSenderDto getTrapSender(){
        return configurationSvc.getTrapSender();
    }

    @PUT
    @Produces(MediaType.APPLICATION_XML)
    public NiagaraConfigurationDto updateConfiguration(NiagaraConfigurationDto niagaraConfigurationDto) {
        if (niagaraConfigurationDto == null) {
            throw new InvalidParameterException(MessageKeys.CONFIGURATION_NULL_DEFINITION);
        }
        // The returned DTO comes from the service, not the request body.
        return configurationSvc.updateConfiguration(niagaraConfigurationDto);
    }

    @PUT
    @Path("/trap-sender")
    @Produces(MediaType.APPLICATION_XML)
    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender){
        if (trapSender == null) {
            // Uses the same message key as the configuration update, so the error text alone does
            // not tell which of the two bodies was missing.
            throw new InvalidParameterException(MessageKeys.CONFIGURATION_NULL_DEFINITION);
        }
        return configurationSvc.updateTrapSender(trapSender);
    }
}
