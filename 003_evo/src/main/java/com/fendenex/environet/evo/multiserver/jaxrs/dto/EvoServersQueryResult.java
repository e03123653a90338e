/*
 * Extends the query result with a count of evo servers that answered successfully and a string map
 * of the servers that failed. executeQuery reruns the generic query over the results already held
 * and replaces both the results and the total count.
 */
package com.fendenex.environet.evo.multiserver.jaxrs.dto;

import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
public class EvoServersQueryResult<T>  extends QueryResult<T> {
    private int successEvoServersCount;
    Map<String, String> failedEvoServers;


    public EvoServersQueryResult(int successEvoServersCount, Map<String, String> failedEvoServers, List<T> t, int totalCount) {
        super.setResults(t);
        super.setTotalCount(totalCount);
        this.successEvoServersCount = successEvoServersCount;
        this.failedEvoServers = failedEvoServers;
    }

    public void executeQuery(final Query query){
        // The current results are the input, so calling this again applies the query to output
        // that was already narrowed.
        final QueryResult<T> result = Query.executeQuery(query, getResults());

        super.setResults(result.getResults());
        // Overwrites the total that the constructor set with the count from the query result,
        // leaving the two server counts unchanged.
        super.setTotalCount(result.getTotalCount());
    }
}
