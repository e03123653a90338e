package com.fendenex.environet.evo.itequipment.svc;

/**
 * Life-cycle status of an asset; stored by constant name and matched without regard to case on
 * CSV import.
 */
public enum AssetStatus {
    /**
     * Renaming a constant leaves stored statuses that no longer match.
     */
    PLANNED,
    ACTIVE,
    INACTIVE,
    DECOMMISSIONED
}
