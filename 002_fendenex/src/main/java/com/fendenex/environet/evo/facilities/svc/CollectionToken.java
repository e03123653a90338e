package com.fendenex.environet.evo.facilities.svc;

import lombok.Data;

/**
 * One token of a collection formula, as read by {@link CollectionFormulaParser}. The token type
 * and sub type numbers are the ones listed there. name is the token's text (for a group its inner
 * text, for a point reference the uuid or name pattern, for a string literal the unquoted text),
 * value the number of a numeric literal and bvalue the value of a boolean literal.
 */
@Data
public class CollectionToken {
    /**
     * These three final fields make up the Lombok constructor; value and bvalue are set
     * afterwards, only for literals.
     */
    private final int tokenType;
    private final int tokenSubType;
    private final String name;
    private double value;
    private boolean bvalue;

    /**
     * Written out so the accessor is getBvalue rather than the isBvalue Lombok would give a
     * boolean field.
     */
    public boolean getBvalue() {
        return bvalue;
    }
}
