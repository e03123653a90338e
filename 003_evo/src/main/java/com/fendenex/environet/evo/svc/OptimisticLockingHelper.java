package com.fendenex.environet.evo.svc;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.data.entity.BaseEntity;
import com.fendenex.environet.evo.jaxrs.dto.BaseDto;

import javax.persistence.OptimisticLockException;

public class OptimisticLockingHelper {
    // Ensure that java doesn't automatically set the constructor because we want this to be a util class that just has static methods
    private OptimisticLockingHelper() { throw new IllegalStateException("Utility class"); }

    public static void validateVersion( BaseDto dto, BaseEntity existingEntity ) {

        // If the version has already been validated or the existing entity is null or not existing, don't bother checking
        if (!dto.isVersionValidated() && existingEntity != null && !StringUtils.isNullOrBlank(existingEntity.getId())) {
            int requestedVersion = dto.getVersion();
            int dbVersion = existingEntity.getVersion();
            validateVersion( requestedVersion, dbVersion );

            dto.setVersionValidated(true);
        }
    }

    private static void validateVersion( int requestedVersion, int expectedVersion ) {
        if (requestedVersion != expectedVersion) {
            // Any version mismatch, older or newer, fails the update.
            throw new OptimisticLockException("Requested version: " + requestedVersion + ".  Expected version: " + expectedVersion);
        }
    }
}
