/*
 * Version 1.3.1 update step; runUpdate delegates to a single private tenant kWh step.
 */
package com.fendenex.environet.evo.updateScripts;

import com.fendenex.environet.evo.facilities.svc.CollectionService;
import com.fendenex.environet.evo.facilities.svc.PointService;
import com.fendenex.environet.evo.facilities.svc.TenantService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class Update_1_3_1 implements UpdateScript {

    /**
     * Services supplied through the Lombok-generated constructor.
     */
    private final CollectionService collectionService;
    private final PointService pointService;
    private final TenantService tenantService;

    @Override
    public String getVersion() {
        return "1.3.1";
    }

    @Override
    public void runUpdate() {
        updateTenantKwh();
    }

    private void updateTenantKwh() {
        // currently does nothing
    }
}
