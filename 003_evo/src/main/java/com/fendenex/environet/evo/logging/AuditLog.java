/*
 * Runtime method annotation whose flags and strings steer the audit aspect: login-failure
 * detection, job-batch result messages, which argument properties to log, and a format text.
 */
package com.fendenex.environet.evo.logging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditLog {

    boolean isLogIn() default false;

    boolean isBatchObjectReturned() default false;

    String[] loggedProperties() default {};

    String logText() default "";

}
