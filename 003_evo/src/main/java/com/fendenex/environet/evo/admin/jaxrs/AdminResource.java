/*
 * Exposes the server's general administration settings over REST under a versioned admin path,
 * where the path segment must match v followed by digits. Each handler delegates to the
 * ConfigurationService held in the final field, which Lombok injects through the generated
 * constructor. The full configuration, on read and on update, passes through the static
 * hideConfigurationPasswords on the returned object before it is serialized. The memory
 * configuration, audit-log status and multi-server status each have their own GET/PUT pair, and
 * every PUT is marked with @AuditLog.
 */
package com.fendenex.environet.evo.admin.jaxrs;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

import com.fendenex.environet.evo.admin.jaxrs.dto.ConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.MemoryConfigurationDto;
import com.fendenex.environet.evo.admin.jaxrs.dto.MultiServerStatusDTO;
import com.fendenex.environet.evo.admin.jaxrs.dto.ServerAuditLogStatusDTO;
import com.fendenex.environet.evo.admin.svc.ConfigurationService;
import com.fendenex.environet.evo.logging.AuditLog;

import jakarta.validation.Valid;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * REST API for application controller management
 */
@Controller
@Path("/{v: v\\d+}/admin")
@RequiredArgsConstructor
public class AdminResource
{
    private final ConfigurationService configurationService;

    @GET
    @Produces(APPLICATION_JSON)
    public ConfigurationDto getConfiguration()
    {
        ConfigurationDto configurationDto = configurationService.getConfiguration();
        // The service's DTO is passed to hideConfigurationPasswords before returning, so whatever
        // that call changes on the object is what the client receives; the update handler repeats
        // this step.
        ConfigurationService.hideConfigurationPasswords(configurationDto);
        return configurationDto;
    }

    @PUT
    @AuditLog
    @Path("/memoryConfiguration")
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public MemoryConfigurationDto updateMemoryConfiguration(MemoryConfigurationDto memoryConfiguration)
    {
        // Unlike updateConfiguration, this body has no @Valid, so no Bean Validation runs at this
        // layer and any checks rest with the service.
        return configurationService.updateMemoryConfiguration(memoryConfiguration);
    }

    @PUT
    @AuditLog
    @Consumes(APPLICATION_JSON)
    @Produces(APPLICATION_JSON)
    public ConfigurationDto updateConfiguration(@Valid ConfigurationDto dto)
    {
        ConfigurationDto configurationDto = configurationService.updateConfiguration(dto);
        // The result of the update is filtered the same way as the GET response, so the update
        // response is shaped like the read response.
        ConfigurationService.hideConfigurationPasswords(configurationDto);
        return configurationDto;
    }

    @GET
    @Path("/audit-log")
    @Produces(APPLICATION_JSON)
    public ServerAuditLogStatusDTO getServerAuditLogEnabled()
    {
        return configurationService.getServerAuditLogEnabled();
    }

    @PUT
    @AuditLog
    @Path("/audit-log")
    @Produces(APPLICATION_JSON)
    public ServerAuditLogStatusDTO setServerAuditLogEnabled(ServerAuditLogStatusDTO serverAuditLogStatus)
    {
       // There is no @Consumes here, so the accepted body type is not narrowed on this method; the
       // service returns the status DTO that is sent back.
       return configurationService.setServerAuditLogEnabled(serverAuditLogStatus);
    }

    @GET
    @Path("/multi-server")
    @Produces(APPLICATION_JSON)
    public MultiServerStatusDTO getMultiServerEnabled()
    {
        return configurationService.getMultiServerEnabled();
    }

    @PUT
    @AuditLog
    @Path("/multi-server")
    @Produces(APPLICATION_JSON)
    public MultiServerStatusDTO setMultiServer(MultiServerStatusDTO serverAuditLogStatus)
    {
        // The parameter name refers to audit log, but it holds the multi-server status DTO, which
        // is passed to the service unchanged.
        return configurationService.setMultiServer(serverAuditLogStatus);
    }

}
