package com.fendenex.environet.evo.query;

import lombok.Data;

/**
 * A $filter kept on the server, so a request can name it by its id (filterid) instead of sending
 * it.
 */
@Data
public class CachedQueryFilter {
    /**
     * The $filter text a request stands in for by naming the id.
     */
    private String filterString;
}
