package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.facilities.jaxrs.dto.CollectionDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NiagaraComponentDto;

/**
 * Builds the station component of a collection's owner (device, circuit, rack, tenant or group).
 * The component id is the collection id, and its points are the collection's input and output
 * points; the optional names tell the station which owner the points and alarms belong to.
 */
public class NiagaraComponentBuilder {

    /**
     * Each builder owns one DTO. build returns this same instance, so later builder calls also
     * change a component already built.
     */
    private final NiagaraComponentDto niagaraComponentDto = new NiagaraComponentDto();

    /**
     * @param collectionDto   the owner's collection
     * @param name            the component name in the station
     * @param locationName    the owner's location name, or "" when it has none
     * @param alarmSourceName the name the component's alarms show as their source
     */
    public NiagaraComponentBuilder(CollectionDto collectionDto, String name, String locationName, String alarmSourceName) {
        // The component id equals the collection id, so the component and the collection share one
        // id.
        niagaraComponentDto.setId(collectionDto.getId());
        niagaraComponentDto.setName(name);
        niagaraComponentDto.setLocationName(locationName);
        niagaraComponentDto.setAlarmSourceName(alarmSourceName);
        niagaraComponentDto.setInputPoints(collectionDto.getInputPoints());
        niagaraComponentDto.setOutputPoints(collectionDto.getOutputPoints());
    }

    /**
     * Builder methods that are not called leave their fields null on the component.
     */
    public NiagaraComponentBuilder enabled(Boolean enabled) {
        niagaraComponentDto.setEnabled(enabled);
        return this;
    }

    public NiagaraComponentBuilder networkConfig(NetworkConfigDto networkConfigDto) {
        niagaraComponentDto.setNetworkConfig(networkConfigDto);
        return this;
    }

    /**
     * The component the new one is added under in the station (the collection id of a circuit's
     * device); without it the station uses its default network.
     */
    public NiagaraComponentBuilder parentComponentId(String parentComponentId) {
        niagaraComponentDto.setParentComponentId(parentComponentId);
        return this;
    }

    public NiagaraComponentBuilder deviceName(String deviceName) {
        niagaraComponentDto.setDeviceName(deviceName);
        return this;
    }

    public NiagaraComponentBuilder circuitName(String circuitName) {
        niagaraComponentDto.setCircuitName(circuitName);
        return this;
    }

    public NiagaraComponentBuilder rackName(String rackName) {
        niagaraComponentDto.setRackName(rackName);
        return this;
    }

    /**
     * Id and name are always set together.
     */
    public NiagaraComponentBuilder tenant(String tenantId, String tenantName) {
        niagaraComponentDto.setTenantId(tenantId);
        niagaraComponentDto.setTenantName(tenantName);
        return this;
    }

    public NiagaraComponentBuilder groupPath(String groupPath) {
        niagaraComponentDto.setGroupPath(groupPath);
        return this;
    }

    public NiagaraComponentDto build() {
        return niagaraComponentDto;
    }
}
