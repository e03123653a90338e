/*
 * Turns on Spring AspectJ auto-proxying, so @Aspect beans such as the audit logger wrap annotated
 * methods.
 */
package com.fendenex.environet.evo.logging;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

@Configuration
@EnableAspectJAutoProxy
public class AuditLogConfiguration {
}
