/*
 * Reads and updates the Niagara configuration and, on a separate sub-path, the trap sender
 * settings, under a versioned niagara-admin path. Each handler is a direct pass-through to
 * NiagaraConfigurationService, and every PUT returns the service's result instead of the request
 * body and is marked with @AuditLog.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fendenex.environet.evo.admin.jaxrs.dto.NiagaraConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.TrapSenderDto;
import com.fendenex.environet.evo.admin.svc.NiagaraConfigurationService;
import com.fendenex.environet.evo.logging.AuditLog;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

@Controller
@Path("/{v: v\\d+}/niagara-admin")
@RequiredArgsConstructor
public class NiagaraAdminResource
{

    private final NiagaraConfigurationService niagaraConfigService;

    @GET
    @Produces(APPLICATION_JSON)
    public NiagaraConfigurationDto getNiagaraConfiguration()
    {
        return niagaraConfigService.getNiagaraConfiguration();
    }

    @PUT
    @AuditLog
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public NiagaraConfigurationDto updateNiagaraConfiguration(
            NiagaraConfigurationDto niagaraConfigurationDto)
    {
        return niagaraConfigService.updateNiagaraConfiguration(niagaraConfigurationDto);
    }


    /**
     * The trap sender has its own resource, so it can be read or replaced without sending the
     * whole Niagara configuration.
     */
    @GET
    @Path("/trap-sender")
    @Produces(APPLICATION_JSON)
    public TrapSenderDto getTrapSender()
    {
        return niagaraConfigService.getTrapSender();
    }

    @PUT
    @AuditLog
    @Path("/trap-sender")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public TrapSenderDto updateTrapSender(TrapSenderDto trapSender)
    {
        // The body is passed to the service without @Valid, and any checks on the trap sender
        // happen there.
        return niagaraConfigService.updateTrapSender(trapSender);
    }
}
