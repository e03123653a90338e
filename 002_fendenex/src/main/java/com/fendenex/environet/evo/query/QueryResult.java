package com.fendenex.environet.evo.query;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * One page of a query's results. totalCount counts every item that matched the filter, before
 * paging.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@Data
public class QueryResult<T> {
    /**
     * Can exceed results.size() when $skip or $top cut the page: 3 matches may come back as two
     * results.
     */
    private int totalCount;
    /**
     * Starts empty, so a query with no matches yields an empty list.
     */
    private List<T> results = new ArrayList<>();
}
