package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Says on which side a DTO class or field is filled in. A side that filters a list can exclude
 * the fields of the other side's group, and filters on excluded fields then match every item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface QueryExtensionGroup {

    enum Group {
        /** filled in by the evo web app */
        EVO,
        /** filled in by the station */
        NIAGARA,
        /** filled in on both sides */
        EVO_NIAGARA
    }

    // There is no default, so every use must name its side.
    Group value();
}
