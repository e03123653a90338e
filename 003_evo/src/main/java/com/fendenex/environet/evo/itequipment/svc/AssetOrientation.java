package com.fendenex.environet.evo.itequipment.svc;

/**
 * Side of the rack an asset is mounted on; stored by constant name and matched without regard to
 * case on CSV import.
 */
public enum AssetOrientation {
    /**
     * An asset without an orientation is sized against the front rack units.
     */
    FRONT,
    REAR
}
