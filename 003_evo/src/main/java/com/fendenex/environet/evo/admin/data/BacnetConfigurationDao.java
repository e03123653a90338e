/*
 * Reads and changes BACnet settings, the BACnet routing table and device discovery by sending
 * requests through the injected NiagaraClient, with every path under /bacnet-config. Each method
 * builds one NiagaraRequestDto with NiagaraRequestBuilder and sends it at once, so the class keeps
 * no state beyond the client. Methods that carry a body marshal the DTO while the request is
 * built, and a JAXBException there becomes a DataSourceException before anything is sent.
 */
package com.fendenex.environet.evo.admin.data;

import com.fendenex.environet.evo.admin.jaxrs.dto.BacnetConfigurationDto;
import com.fendenex.environet.evo.data.NiagaraClient;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterEntryDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.BacnetRouterTableDto;
import com.fendenex.environet.evo.jaxrs.DataSourceException;
import com.fendenex.environet.evo.jaxrs.NiagaraRequestBuilder;
import com.fendenex.environet.evo.jaxrs.dto.NiagaraRequestDto;

import javax.xml.bind.JAXBException;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor
public class BacnetConfigurationDao {
    /**
     * Final and set once by the Lombok-generated constructor, through which Spring injects the
     * client.
     */
    private final NiagaraClient niagaraClient;

    public BacnetConfigurationDto getBacnetConfiguration() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/bacnet-config").build();
        return niagaraClient.sendRequest(niagaraRequest, BacnetConfigurationDto.class);
    }

    public BacnetRouterTableDto getBacnetRoutingTable() {
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.get("/bacnet-config/routing-table").build();
        return niagaraClient.sendRequest(niagaraRequest, BacnetRouterTableDto.class);
    }

    /**
     * POSTs the new entry to the routing table and returns the entry as the server answers it, not
     * the argument that was passed in.
     */
    public BacnetRouterEntryDto addBacnetRoutingTable(BacnetRouterEntryDto routerEntryDto) {
        NiagaraRequestDto niagaraRequest;
        try {
            niagaraRequest =
                    NiagaraRequestBuilder.post("/bacnet-config/routing-table").entity(routerEntryDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Bacnet for adding new router", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, BacnetRouterEntryDto.class);
    }

    public void deleteBacnetRouterEntry(String routerDnet) {
        // The DNET is appended to the path as given, so "5" targets
        // /bacnet-config/routing-table/5; the response is read as a router entry but discarded.
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.delete("/bacnet-config/routing-table/" + routerDnet).build();
        niagaraClient.sendRequest(niagaraRequest, BacnetRouterEntryDto.class);
    }

    public void triggerDeviceDiscovery() {
        // A POST with no body whose response is discarded, so callers learn only of failures
        // raised by the client.
        NiagaraRequestDto niagaraRequest = NiagaraRequestBuilder.post("/bacnet-config/routing-table/device-discovery").build();
        niagaraClient.sendRequest(niagaraRequest, BacnetRouterEntryDto.class);
    }

    public BacnetConfigurationDto updateBacnetConfiguration(BacnetConfigurationDto bacnetConfigurationDto) {
        NiagaraRequestDto niagaraRequest;
        try {
            // The whole configuration DTO is the PUT body, and the server's copy is returned so
            // callers see the values as stored.
            niagaraRequest = NiagaraRequestBuilder.put("/bacnet-config").entity(bacnetConfigurationDto).build();
        } catch (JAXBException e) {
            throw new DataSourceException("Error marshaling Bacnet", e);
        }
        return niagaraClient.sendRequest(niagaraRequest, BacnetConfigurationDto.class);
    }
}
