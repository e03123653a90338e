package com.fendenex.environet.evo.facilities.svc;

// Panel/Branch circuit type with its number of poles
public enum CircuitType {
    /**
     * Pole count is the number of line conductors; a neutral adds no pole, so LLN and LLLN match
     * LL and LLL.
     */
    LN(1),    // Line-Neutral (single-pole)
    LL(2),    // Line-Line (two-pole)
    LLN(2),   // Line-Line-Neutral (two-pole)
    LLL(3),   // Line-Line-Line (three-pole)
    LLLN(3);  // Line-Line-Line-Neutral (three-pole)

    private final int poles;

    CircuitType(int poles) {
        this.poles = poles;
    }

    public int getPoles() {
        return poles;
    }

}
