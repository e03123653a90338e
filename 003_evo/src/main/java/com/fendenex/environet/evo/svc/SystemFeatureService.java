/*
 * Reports the enabled system features. The list is fixed, so isFeatureEnabled is true only for
 * CORE, ASSETS, TENANTS and MULTISERVER.
 */
package com.fendenex.environet.evo.svc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class SystemFeatureService {

    public List<SystemFeature> getEnabledFeatures() {
        // All features are always enabled
        return new ArrayList<>(Arrays.asList(SystemFeature.CORE, SystemFeature.ASSETS, SystemFeature.TENANTS, SystemFeature.MULTISERVER));
    }

    public boolean isFeatureEnabled(SystemFeature feature) {
        return getEnabledFeatures().contains(feature);
    }
}
