package com.fendenex.environet.evo.multiserver.jaxrs.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The answer of one evo server to a query: the server, whether the call succeeded, the message
 * of the failure, and the results with their total count.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class EvoServerQueryResult<T> {
    private EvoServerDto evoServer;
    private EvoServerStatus status;
    /**
     * Only meaningful when status tells of a failed call.
     */
    private String exceptionMessage;
    private List<T> results;
    private int totalCount;
}
