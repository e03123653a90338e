package com.fendenex.environet.evo.query;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a DTO field for query processing: name adds an alias that queries may use for the field,
 * and valueTransformer names the class that turns the field's value into comparable values.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface QueryExtension {

    /**
     * The alias; the default marker means none, as with XmlElement.
     */
    String name() default "##default";

    /**
     * The default passes the value through, so a field that only needs an alias can leave this
     * out.
     */
    Class<? extends ValueTransformer> valueTransformer() default DefaultValueTransformer.class;
}
