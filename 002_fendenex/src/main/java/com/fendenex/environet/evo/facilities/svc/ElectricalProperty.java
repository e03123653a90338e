package com.fendenex.environet.evo.facilities.svc;

/**
 * The electrical quantity a circuit point measures. Names ending in _A, _B or _C belong to one
 * phase; VOLTS_AB etc. are line-to-line and VOLTS_AN etc. line-to-neutral voltages.
 */
public enum ElectricalProperty {
    AMPS, AMPS_N, AMPS_EARTH, AMPS_DEMAND, AMPS_DEMAND_MAX, AMPS_MAX, AMPS_AVG, AMPS_UNBALANCE,
    BREAKER_SIZE, LOAD_PERCENT,
    VOLTS_LN, VOLTS_LL, VOLTS_LL_AVG, VOLTS_LN_AVG, VOLTS_UNBALANCE,
    PF, PHASE_ANGLE,
    KW, KW_DEMAND, KW_DEMAND_MAX, KW_MAX, KWH, KVA, KVAR,
    FREQUENCY,
    /**
     * Each phase block lists the same eleven quantities in the same order; a new per-phase
     * quantity belongs in all three blocks at the same place.
     */
    AMPS_A, LOAD_PERCENT_A, VOLTS_AB, VOLTS_AN, PF_A, PHASE_ANGLE_A, KW_A, KWH_A, KVA_A, KVAR_A, FREQUENCY_A,
    AMPS_B, LOAD_PERCENT_B, VOLTS_BC, VOLTS_BN, PF_B, PHASE_ANGLE_B, KW_B, KWH_B, KVA_B, KVAR_B, FREQUENCY_B,
    AMPS_C, LOAD_PERCENT_C, VOLTS_CA, VOLTS_CN, PF_C, PHASE_ANGLE_C, KW_C, KWH_C, KVA_C, KVAR_C, FREQUENCY_C
}
