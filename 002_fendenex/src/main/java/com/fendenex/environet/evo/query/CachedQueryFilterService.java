package com.fendenex.environet.evo.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the cached query filters by id.
 */
public class CachedQueryFilterService {

    /**
     * Shared by all requests; concurrent so parallel reads and removals need no locking.
     */
    private static final Map<Long, CachedQueryFilter> CACHED_FILTERS = new ConcurrentHashMap<>();

    /**
     * A cached filter can be used once: it is removed as it is read. Null when no filter has the
     * id.
     */
    public static CachedQueryFilter getAndRemoveCachedFilter(long filterId) {
        // remove is atomic: of two requests naming the same id, only one gets the filter.
        return CACHED_FILTERS.remove(filterId);
    }
}
