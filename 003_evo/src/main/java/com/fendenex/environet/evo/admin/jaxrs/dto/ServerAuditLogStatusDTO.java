/*
 * Wraps the single server audit log flag, with Lombok accessors and both constructors.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerAuditLogStatusDTO {

    private boolean serverAuditLogEnabled;
}
