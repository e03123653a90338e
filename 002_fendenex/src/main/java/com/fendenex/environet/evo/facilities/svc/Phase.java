package com.fendenex.environet.evo.facilities.svc;

/**
 * The phases a circuit or enclosure is wired to, in the order they are named.
 */
public enum Phase {
    A, B, C,
    AB, BA, BC, CB, CA, AC,
    ABC, BCA, CAB;

    /**
     * The number of phases, the length of the name; a missing phase counts as one.
     */
    public static int getPhaseCount(Phase phase) {
        // A gives 1, BC gives 2, CAB gives 3; null counts as single phase.
        return (phase == null) ? 1 : phase.name().length();
    }
}
