/*
 * Reads and saves the system HTTPS configuration through HttpsConfigService at the versioned
 * https-config path. GET returns the current config as JSON. PUT rejects a missing body, then lets
 * the service's return value decide the status code.
 */
package com.fendenex.environet.evo.system.jaxrs;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.logging.AuditLog;
import com.fendenex.environet.evo.system.jaxrs.dto.HttpsConfigDto;
import com.fendenex.environet.evo.system.svc.HttpsConfigService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Controller;

/**
 * Resource for the {@link HttpsConfigDto}.
 *
 */
@Path("/{v: v\\d+}/https-config")
@Controller
@RequiredArgsConstructor
public class HttpsConfigResource {
    private final HttpsConfigService httpsConfigService;

    /**
     * Returns the system's actual https config.
     *
     * @return {@link HttpsConfigDto}
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public HttpsConfigDto getHttpsConfig() {

        return httpsConfigService.getHttpsConfig();
    }

    /**
     * Saves system's https config.
     *
     * @return A Response
     */
    @PUT
    @AuditLog
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response updateHttpsConfig(HttpsConfigDto httpsConfigDto, @Context UriInfo uriInfo) {
        // An absent body fails with a localized message key before the service is called.
        if (httpsConfigDto == null) {
            throw new InvalidParameterException(MessageKeys.HTTPS_CONFIG_NULL_DTO);
        }
        HttpsConfigDto dto = httpsConfigService.updateHttpsConfig(httpsConfigDto);
        Response response;
        // A returned config is sent back with 200 OK; a null result yields 202 Accepted with no
        // body.
        if (dto != null) {
            response = Response.ok(dto).build();
        } else {
            response = Response.accepted().build();
        }

        return response;
    }
}
