/*
 * Serves the station's BACnet settings as a JAX-RS resource under /bacnet-config. It reads and
 * updates the IP port configuration, lists, adds and removes router table entries keyed by DNET,
 * and starts device discovery. The handlers that take a body or path value reject a null one with
 * InvalidParameterException before delegating. Every handler forwards to the one
 * BacnetConfigurationService this instance creates in its constructor.
 */
package com.fendenex.environet.niagara.admin.jaxrs;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterTableDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.niagara.admin.svc.BacnetConfigurationService;
import com.fendenex.environet.niagara.jaxrs.BaseResource;

import javax.baja.sys.Context;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/bacnet-config")
public class BacnetConfigurationResource implements BaseResource {

    /**
     * The service has no fields of its own, so every call here reads or writes the live station
     * components again rather than cached values.
     */
    private BacnetConfigurationService configurationSvc;

    public BacnetConfigurationResource() {configurationSvc = new BacnetConfigurationService();}

    @GET
    @Produces(MediaType.APPLICATION_XML)
    public BacnetConfigurationDto getConfiguration(){
        // May be null when the station has no BBacnetNetwork under its Drivers container.
        return configurationSvc.getBacnetConfiguration();
    }

    @GET
    @Path("/routing-table")
    @Produces(MediaType.APPLICATION_XML)
    public BacnetRouterTableDto getBacnetRoutingTable(){
        return configurationSvc.getBacnetRoutingTable();
    }

    @POST
    @Path("/routing-table")
    public BacnetRouterEntryDto addRoutingTable(BacnetRouterEntryDto routerEntryDto){
        if (routerEntryDto == null) {
            throw new InvalidParameterException(MessageKeys.BACNET_NULL_DEFINITION);
        }
        // The service echoes the given DTO back, so the response does not show what the router
        // table itself recorded.
        return configurationSvc.addBacnetRoutingEntity(routerEntryDto);
    }

    @DELETE
    @Path("/routing-table/{bacnet-router-dnet}")
    public void deleteRoutingTable(@PathParam("bacnet-router-dnet") String routerDnet){
        if (routerDnet == null) {
            throw new InvalidParameterException(MessageKeys.BACNET_NULL_DEFINITION);
        }
        // The DNET arrives as path text; the service converts it to an integer before removing the
        // entry.
        configurationSvc.deleteBacnetRouterEntity(routerDnet);
    }

    @POST
    @Path("/routing-table/device-discovery")
    public void triggerDeviceDiscovery(@javax.ws.rs.core.Context Context context){
        // The Niagara context injected for the caller is handed to the discovery job's run.
        configurationSvc.triggerDeviceDiscovery(context);
    }

    @PUT
    @Produces(MediaType.APPLICATION_XML)
    public BacnetConfigurationDto updateConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        if (bacnetConfigurationDto == null) {
            throw new InvalidParameterException(MessageKeys.BACNET_NULL_DEFINITION);
        }

        // The service re-reads the configuration after applying it, so this result carries the
        // port's fault cause as it stands after the change.
        BacnetConfigurationDto bacnetConfiguration = configurationSvc.updateBacnetConfiguration(bacnetConfigurationDto);
        // With no fault cause the first pass is returned; otherwise the result of the second pass
        // below is returned whatever it reports, and there is no third attempt.
        if(StringUtils.isNullOrBlank(bacnetConfiguration.getFaultCause())){
            return bacnetConfiguration;
        } else {
            // the port reported a fault, apply the configuration once more
            return configurationSvc.updateBacnetConfiguration(bacnetConfigurationDto);
        }

    }
}
