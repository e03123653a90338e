/*
 * Shared base for the Niagara data-set builders, keeping the Niagara context passed in at
 * construction. It also pulls category ids out of a query's prefilters so subclasses can narrow
 * their object lookups.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.environet.evo.analytics.svc.DtoBuilder;
import com.fendenex.environet.evo.query.Query;

import java.util.List;

import javax.baja.sys.Context;

public abstract class NiagaraDtoBuilder<T> extends DtoBuilder<T> {

    protected Context cx;

    NiagaraDtoBuilder(Context cx) {
        this.cx = cx;
    }

    /**
     * Returns the list only when the query has exactly one categoryId prefilter and that filter is
     * an IN filter, not a NOT IN. A null query, no filter, several filters or another filter kind
     * all give null.
     */
    List<String> getCategoryIdsFromQuery(Query query) {
        List<String> categoryIds = null;
        if (query != null) {
            List<Query.QueryFilter> categoryIdFilters = query.getFiltersForPrefiltering("categoryId");
            if (categoryIdFilters != null && categoryIdFilters.size() == 1 &&
                    categoryIdFilters.get(0) instanceof Query.QueryInFilter
                    && !(categoryIdFilters.get(0) instanceof Query.QueryNotInFilter)) {
                Query.QueryInFilter filter = (Query.QueryInFilter) categoryIdFilters.get(0);
                categoryIds = (List<String>) filter.getList();
            }
        }

        return categoryIds;
    }

}
