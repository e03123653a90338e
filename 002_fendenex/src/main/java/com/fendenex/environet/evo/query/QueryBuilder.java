package com.fendenex.environet.evo.query;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query.OrderBy;
import com.fendenex.environet.evo.query.Query.QueryBetweenFilter;
import com.fendenex.environet.evo.query.Query.QueryContainsFilter;
import com.fendenex.environet.evo.query.Query.QueryEQFilter;
import com.fendenex.environet.evo.query.Query.QueryEndsWithFilter;
import com.fendenex.environet.evo.query.Query.QueryFilter;
import com.fendenex.environet.evo.query.Query.QueryGEFilter;
import com.fendenex.environet.evo.query.Query.QueryGTFilter;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter;
import com.fendenex.environet.evo.query.Query.QueryInFilter;
import com.fendenex.environet.evo.query.Query.QueryIsNotNullFilter;
import com.fendenex.environet.evo.query.Query.QueryIsNullFilter;
import com.fendenex.environet.evo.query.Query.QueryLEFilter;
import com.fendenex.environet.evo.query.Query.QueryLTFilter;
import com.fendenex.environet.evo.query.Query.QueryNEFilter;
import com.fendenex.environet.evo.query.Query.QueryNotInFilter;
import com.fendenex.environet.evo.query.Query.QueryStartsWithFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds Query objects either through chained calls or from request parameters such as $top,
 * $skip, $orderby, $select, $filter and filterid. It can also turn a Query back into those
 * parameters.
 */
public class QueryBuilder {
    public static final String TOP = "$top";
    public static final String SKIP = "$skip";
    public static final String ORDER_BY = "$orderby";
    public static final String SELECT = "$select";
    public static final String FILTER = "$filter";
    public static final String FILTER_ID = "filterid";
    public static final String APPLY_TEMPLATE = "applyTemplate";

    private static final String DIGIT_REGEX = "[0-9]+";
    private static final Pattern DIGIT_PATTERN = Pattern.compile(DIGIT_REGEX);
    /**
     * The first alternative matches a function-style condition lazily up to its first ')'. The
     * second matches "name op value", where name and value are either dotted words or
     * single-quoted text. Matching is case-insensitive, so operators such as "EQ" or "Contains"
     * are accepted.
     */
    private static final String CONDITION_MATCHER = "(contains|startswith|endswith|between|in|not_in|isnull|isnotnull)\\(.+?\\)|"
            + "([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')";
    private static final Pattern CONDITIONAL_PATTERN = Pattern.compile(CONDITION_MATCHER, Pattern.CASE_INSENSITIVE);

    private final Query query;

    public QueryBuilder() {
        this.query = new Query();
    }

    public QueryBuilder(Query queryToModify) {
        this.query = queryToModify;
    }

    public Query build() {
        return query;
    }

    public QueryBuilder top(long top) {
        query.setTop(top);
        return this;
    }

    public QueryBuilder skip(long skip) {
        query.setSkip(skip);
        return this;
    }

    public QueryBuilder orderBy(String field, OrderBy.OrderDir dir) {
        if (field != null) {
            OrderBy orderBy = new OrderBy();
            orderBy.setOrderBy(field);
            if (dir != null) {
                orderBy.setOrderDir(dir);
            }
            // Each call appends one more sort key. Earlier keys keep their precedence.
            if (query.getOrderByList() != null) {
                query.getOrderByList().add(orderBy);
            } else {
                List<OrderBy> orderByList = new ArrayList<>();
                orderByList.add(orderBy);
                query.setOrderByList(orderByList);
            }
        }
        return this;
    }

    public QueryBuilder filter(QueryFilter... filters) {
        if (filters != null && filters.length > 0) {
            // A single filter on an empty query is stored as it is, with no wrapper. In every
            // other case the new filters and any existing filter are ANDed in one new group, so
            // repeated calls keep narrowing the result.
            if (query.getFilter() == null && filters.length <= 1) {
                // If the query filter internal object has not been initialized and there is only one filter then we just
                // use that one filter object, otherwise we continue to group filters.
                query.setFilter(filters[0]);
            } else {
                // If the query filter internal object has already been initialized or there is more than one filter
                // then we group the new filters along with the possible old query filter.
                QueryGroupFilter queryGroupFilter = new QueryGroupFilter(QueryGroupFilter.QueryGroupJunction.AND, filters);
                if (query.getFilter() != null) {
                    // The existing filter is appended after the new ones, so it ends up last in
                    // the group's filter list.
                    queryGroupFilter.addFilter(query.getFilter());
                }
                query.setFilter(queryGroupFilter);
            }
        }
        return this;
    }

    public QueryBuilder select(String... selectFields) {
        if (selectFields != null) {
            List<String> selectList = new ArrayList<>();
            Collections.addAll(selectList, selectFields);
            if (query.getSelectList() != null) {
                // The new fields come first, followed by those already selected. Duplicates are
                // kept.
                selectList.addAll(query.getSelectList());
            }
            query.setSelectList(selectList);
        }

        return this;
    }

    public static Query buildFromRequestParameters(Map<String, String> requestParams) {
        return buildFromRequestParameters(requestParams, true);
    }

    public static Query buildFromRequestParametersNoPaging(Map<String, String> requestParams) {
        return buildFromRequestParameters(requestParams, false);
    }

    private static Query buildFromRequestParameters(Map<String, String> requestParams, boolean usePaging) {
        Query query = new Query();
        if (requestParams != null) {
            // If the call contained both the filter parameter and the filterid parameter, throw an exception because
            // this is invalid.
            if (requestParams.containsKey(FILTER) && requestParams.containsKey(FILTER_ID)) {
                throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_PARAMETER_SPECIFICATION);
            }
            if (usePaging) {
                if (requestParams.containsKey(TOP)) {
                    // A non-numeric $top or $skip is not caught here, so Long.parseLong's
                    // NumberFormatException propagates.
                    query.setTop(Long.parseLong(requestParams.get(TOP)));
                }

                if (requestParams.containsKey(SKIP)) {
                    query.setSkip(Long.parseLong(requestParams.get(SKIP)));
                }
            }

            if (requestParams.containsKey(ORDER_BY)) {
                String orderBy = requestParams.get(ORDER_BY);
                query.setOrderByList(parseOrderByString(orderBy));
            }

            if (requestParams.containsKey(SELECT)) {
                String select = requestParams.get(SELECT);
                query.setSelectList(parseSelectString(select));
            }

            // Thanks to the check above, at most one of filterid and $filter is present when this
            // line is reached.
            if (requestParams.containsKey(FILTER_ID)) {
                query.setFilter(getCachedFilter(requestParams.get(FILTER_ID)));
            } else if (requestParams.containsKey(FILTER)) {
                String filterString = requestParams.get(FILTER);
                query.setFilter(parseFilterString(filterString));
            }

            if (requestParams.containsKey(APPLY_TEMPLATE)) {
                query.setApplyTemplate(Boolean.parseBoolean(requestParams.get(APPLY_TEMPLATE)));
            }
        }

        return query;
    }

    public static Map<String, String> toRequestParameters(Query query) {
        Map<String, String> requestParameters = new HashMap<>();

        if (query != null) {
            String paramValue;
            // $top and $skip are always written, even when the query never set them.
            requestParameters.put(TOP, String.valueOf(query.getTop()));
            requestParameters.put(SKIP, String.valueOf(query.getSkip()));

            List<OrderBy> orderByList = query.getOrderByList();
            if (orderByList != null && !orderByList.isEmpty()) {
                paramValue = "";

                for (int i = 0; i < orderByList.size(); i++) {
                    OrderBy orderBy = orderByList.get(i);

                    if (i > 0) {
                        paramValue += ",";
                    }

                    String orderByField = orderBy.getOrderBy();
                    // Dotted field paths are written in single quotes. parseOrderByString accepts
                    // quoted names and strips the quotes, so the value parses back to the same
                    // path.
                    if (orderByField.contains(".")) {
                        orderByField = '\'' + orderByField + '\'';
                    }
                    // The direction is written through OrderDir's toString. parseOrderByString
                    // reads it back with enumLookup.
                    paramValue += orderByField + ' ' + orderBy.getOrderDir();
                }
                requestParameters.put(ORDER_BY, paramValue);
            }

            List<String> selectList = query.getSelectList();
            if (selectList != null && !selectList.isEmpty()) {
                requestParameters.put(SELECT, StringUtils.join(query.getSelectList(), ",", true));
            }

            QueryFilter queryFilter = query.getFilter();
            if (queryFilter != null) {
                requestParameters.put(FILTER, getFilterString(queryFilter));
            }
        }

        return requestParameters;
    }

    public static String addParametersToUri(String uriStr, Map<String, String> parameters) {
        if (uriStr == null || parameters == null || parameters.isEmpty()) {
            return uriStr;
        }

        List<String> params = new ArrayList<>();

        // Other parameters come first, followed by $top, $skip, $orderby, $select and $filter in that order.
        String top = null, skip = null, orderBy = null, select = null, filter = null;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            // Only the key used for matching is lowercased, so "$TOP" is also recognized.
            // Unrecognized keys are appended with their original case. Values are appended exactly
            // as given.
            switch (entry.getKey().toLowerCase()) {
                case QueryBuilder.TOP:
                    top = QueryBuilder.TOP + "=" + entry.getValue();
                    break;
                case QueryBuilder.SKIP:
                    skip = QueryBuilder.SKIP + "=" + entry.getValue();
                    break;
                case QueryBuilder.ORDER_BY:
                    orderBy = QueryBuilder.ORDER_BY + "=" + entry.getValue();
                    break;
                case QueryBuilder.SELECT:
                    select = QueryBuilder.SELECT + "=" + entry.getValue();
                    break;
                case QueryBuilder.FILTER:
                    filter = QueryBuilder.FILTER + "=" + entry.getValue();
                    break;
                default:
                    params.add(entry.getKey() + "=" + entry.getValue());
                    break;
            }
        }

        if (top != null) {
            params.add(top);
        }
        if (skip != null) {
            params.add(skip);
        }
        if (orderBy != null) {
            params.add(orderBy);
        }
        if (select != null) {
            params.add(select);
        }
        if (filter != null) {
            params.add(filter);
        }

        // If the URI already has a query part, the new parameters are joined to it with '&'.
        if (uriStr.contains("?")) {
            uriStr += "&";
        } else {
            uriStr += "?";
        }

        uriStr += StringUtils.join(params, "&", true);

        return uriStr;
    }

    public static Map<String, String> toSingleValueMap(Map<String, List<String>> requestParams) {
        Map<String, String> map = new HashMap<>();
        // Only the first value of each parameter is kept. Parameters whose value list is empty are
        // left out entirely.
        for (Map.Entry<String, List<String>> entry : requestParams.entrySet()) {
            List<String> values = entry.getValue();
            if (!values.isEmpty()) {
                map.put(entry.getKey(), values.get(0));
            }
        }
        return map;
    }

    private static QueryFilter getCachedFilter(String filterIdAsString) {
        long filterId;
        try {
            filterId = Long.parseLong(filterIdAsString);
        }
        catch (NumberFormatException e) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_ID, e, filterIdAsString);
        }
        // The cached filter is removed when it is read, so each filter id can be used only once. A
        // second request with the same id gets FILTER_ID_NOT_FOUND.
        CachedQueryFilter filter = CachedQueryFilterService.getAndRemoveCachedFilter(filterId);
        if (filter == null) {
            throw new InvalidParameterException(MessageKeys.QUERY_FILTER_ID_NOT_FOUND, filterIdAsString);
        }
        // A cached filter is stored as text and goes through the same parsing and validation as an
        // inline $filter.
        return parseFilterString(filter.getFilterString());
    }

    /**
     * Takes a comma separated list of order by clauses and creates a list of OrderBy objects from the data.
     * Field name paths are validated.
     *
     * @param orderByString Example: orderBy=col_1 desc, col_2
     * @return A list of OrderBy objects, or null if orderByString is null.
     */
    private static List<OrderBy> parseOrderByString(String orderByString) {
        List<OrderBy> orderByList = null;
        if (orderByString != null) {
            // An empty string still produces one empty segment. That segment fails the pattern
            // below and is rejected as an invalid segment.
            String[] orderBySegments = orderByString.split("\\s*,\\s*"); // splits on commas, dropping the white space around them.
            if (orderBySegments.length > 0) {
                orderByList = new ArrayList<>();

                for (String orderBySegment : orderBySegments) {
                    // The order by name path is either a sequence of word characters and dots, or a single-quoted
                    // name that may also contain white space and dashes.
                    // It can be followed by a white space and the optional constants 'asc' or 'desc'.
                    String orderByParamsMatcher = "([\\w\\.]+|'[\\w\\.\\s\\-]+')(?:\\s(asc|desc))?"; // optional second group
                    List<String> orderByParams = getRegexGroups(orderBySegment, orderByParamsMatcher);

                    if (orderByParams.isEmpty() || orderByParams.size() > 2) {
                        throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ORDER_BY_SEGMENT, orderBySegment);
                    }

                    // Quotes are only delimiters, so they are removed before the path is validated
                    // and stored.
                    String orderByNamePath = orderByParams.get(0).replace("'", "");
                    validateFieldNamePath(orderByNamePath);
                    OrderBy orderBy = new OrderBy();
                    orderBy.setOrderBy(orderByNamePath);

                    // An ORDER_BY may be formed with a simple field name path, set the OrderDir if the optional
                    // capture group is present.
                    if (orderByParams.size() > 1 && orderByParams.get(1) != null) {
                        // A null result from enumLookup is treated as an unknown direction. The
                        // pattern only lets "asc" or "desc" through, in any case.
                        OrderBy.OrderDir orderDir = CommonUtils.enumLookup(orderByParams.get(1), OrderBy.OrderDir.class);

                        if (orderDir == null) {
                            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ORDER_BY_DIRECTION,
                                    orderByParams.get(1));
                        }
                        orderBy.setOrderDir(orderDir);
                    }
                    orderByList.add(orderBy);
                }
            }
        }
        return orderByList;
    }

    private static List<String> parseSelectString(String selectString) {
        List<String> selectList = null;
        if (selectString != null) {
            String[] selectSegments = selectString.split("\\s*,\\s*"); // splits on commas, dropping the white space around them.
            if (selectSegments.length > 0) {
                selectList = new ArrayList<>();

                for (String selectSegment : selectSegments) {
                    // Select fields may be quoted. The quotes are stripped and the path is
                    // validated, but no pattern check is applied.
                    String selectField = selectSegment.replace("'", "");
                    validateFieldNamePath(selectField);
                    selectList.add(selectField);
                }
            }
        }
        return selectList;
    }

    /**
     * Given a filter string creates a list of QueryFilter objects and step-by-step creates a QueryGroupFilter.
     *
     * @param filterString Example: filter=(name eq 'Tom' or name eq 'Jerry') and (status eq 1 or status eq 3) and (age gt 12)
     * @return The QueryFilter object, or null if the filter string is null or blank.
     */
    private static QueryFilter parseFilterString(String filterString) {

        if (filterString == null) {
            return null;
        }

        filterString = filterString.trim();
        if (filterString.isEmpty()) {
            return null;
        }

        // Get The list of name-value filters.
        List<String> filters = getRegexMatches(filterString, CONDITIONAL_PATTERN);
        // A non-blank filter that contains no recognizable condition is rejected rather than
        // yielding no filter.
        if (filters.isEmpty()) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_PARAMETER, filterString);
        }

        // Extract the list of name-value filters.
        List<QueryFilter> queryFilters = new ArrayList<>();
        for (String filter : filters) {
            QueryFilter qf = getQueryFilterFromFilterSegment(filter);
            if (qf != null) {
                queryFilters.add(qf);
            }
        }

        // Replace the conditional filter strings with series of 0-N digits representing the filters in queryFilters,
        // this conveniently collapses the filterString into a grouping of filter digits and OR, AND, '(', ')'
        // terms only.
        // Example: ((0 and 1) or 2)
        filterString = replaceWithIndex(filterString, CONDITION_MATCHER);

        // Validate the filter string of indexes and conjunctions against the queryFilters, ensuring:
        //  - there are no stray characters (anything other than white space, digits, 'and' or 'or').
        //  - parentheses are balanced.
        //  - there are no mixed and/or conjunctions inside a set of parentheses.
        String regexFilter = "\\d|\\s|and|or";

        // After the conditions are collapsed, only digits, white space, "and" and "or" may remain.
        // With a single condition any parenthesis is therefore left over and rejected, so "(0)"
        // fails here.
        if (queryFilters.size() == 1) {
            // In the case of only one filter, ensure that it is not in parentheses, and there are no stray characters.
            String checkFilterString = filterString.replaceAll(regexFilter, "");
            if (!"".equals(checkFilterString)) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_PARAMETER, checkFilterString);
            }
            return queryFilters.get(0);
        }
        else {
            // Process all groups of conjunctions delimited by parentheses, if there are no groups then
            // there could still be a mixed conjunction for the top, no-parentheses level.

            boolean testNextLevel = true;
            while (testNextLevel) {
                String groupString;
                // The first ')' and the nearest '(' before it always enclose an innermost group,
                // so groups are reduced from the inside out. The group text is replaced by
                // queryFilters.size(), which is the index its filter will get when it is appended
                // at the end of this pass. Example with three conditions: "(0 and 1) or 2" becomes
                // "3 or 2", and index 3 is AND(0, 1). The next pass sees no ')' and builds index 4
                // as OR(3, 2).
                int closeParenIndex = filterString.indexOf(")");
                if (closeParenIndex != -1) {
                    int openParenIndex = filterString.lastIndexOf("(", closeParenIndex);
                    groupString = filterString.substring(openParenIndex + 1, closeParenIndex);

                    // Replace the group with the index of the newly added group filter.
                    filterString = filterString.substring(0, openParenIndex) + queryFilters.size() +
                            filterString.substring(closeParenIndex + 1);
                }
                else {
                    // The string left must be the top level with possibly more than one conditional filter.
                    groupString = filterString;
                    testNextLevel = false;
                }

                String checkGroupString = groupString.replaceAll(regexFilter, "");
                if (!"".equals(checkGroupString)) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_GROUPING_CHARACTERS, checkGroupString);
                }

                // Raise an exception if the conjunction is mixed.
                if (groupString.contains("and") && groupString.contains("or")) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_GROUPING);
                }
                // Check for just one condition inside a group of parentheses.
                List<String> filterIndexes = getRegexMatches(groupString, DIGIT_PATTERN);
                // A group holding one index, such as "(2)", still used up the new placeholder
                // index. The same filter is appended again so the indexes in the string stay
                // aligned with the list.
                if (filterIndexes.size() == 1) {
                    // Add the single condition filter to the list of filters.
                    queryFilters.add(queryFilters.get(Integer.parseInt(filterIndexes.get(0))));
                }
                else {
                    QueryGroupFilter.QueryGroupJunction junction;
                    // A group with no "or" is treated as AND. This includes a top level that holds
                    // a single index left over from earlier reductions.
                    if (groupString.contains("or")) {
                        junction = QueryGroupFilter.QueryGroupJunction.OR;
                    }
                    else {
                        junction = QueryGroupFilter.QueryGroupJunction.AND;
                    }
                    QueryGroupFilter group = new QueryGroupFilter(junction);
                    for (String filterIndex : filterIndexes) {
                        group.addFilter(queryFilters.get(Integer.parseInt(filterIndex)));
                    }
                    queryFilters.add(group);
                }
            }

            // The query filter, possibly consisting of several levels of group filters, will be
            // the last element in the list.
            return queryFilters.get(queryFilters.size() - 1);
        }
    }

    private static QueryFilter getQueryFilterFromFilterSegment(String filterSegment) {
        QueryFilter queryFilter;
        // Any segment that starts with a word immediately followed by '(' is treated as a
        // function-style condition. Unknown function names then fail at the final else below.
        String complexFilterMatcher = "^\\w+\\(.*";
        if (filterSegment.matches(complexFilterMatcher)) {
            int parenIndex = filterSegment.indexOf("(");
            String operator = filterSegment.substring(0, parenIndex);
            int start = parenIndex + 1;
            // The arguments end at the first ')' after the operator.
            int end = filterSegment.indexOf(")");

            if (end < start) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_UNBALANCED_PARENTHESES,
                        filterSegment);
            }

            // The regular expression selects the parameter values between the open and closed parentheses.
            // Anything inside matching single quotes is returned as one group.
            // Example: startswith(myField, 'x,y') => myField, 'x,y'
            String groupName = "param";
            List<String> filterParams =
                    StringUtils.getRegexNamedGroup(filterSegment.substring(start, end),
                            "(?<" + groupName + ">'.*?'|[^',\\s]+)(,|$)",
                            groupName);

            if (filterParams.isEmpty()) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_EMPTY_PARENTHESES, filterSegment);
            }

            // The first argument is the field path. All further arguments are values.
            String filterNamePath = filterParams.get(0).replace("'", "");
            validateFieldNamePath(filterNamePath);
            List<Object> convertedToTypeList = new ArrayList<>();
            if (filterParams.size() > 1) {
                // Validate and convert all the field filter parameters passed into a list of objects.
                for (int i = 1; i < filterParams.size(); i++) {
                    validateFilterValue(filterParams.get(i));
                    convertedToTypeList.add(convertValueToType(filterParams.get(i)));
                }
            }

            if ("startswith".equalsIgnoreCase(operator)) {
                if (convertedToTypeList.size() != 1) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
                }
                // startswith, endswith and contains cast their value to String, so their argument
                // is expected to be quoted. An unquoted number would become a Long here.
                queryFilter = new QueryStartsWithFilter(filterNamePath, (String) convertedToTypeList.get(0));
            }
            else if ("endswith".equalsIgnoreCase(operator)) {
                if (convertedToTypeList.size() != 1) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
                }
                queryFilter = new QueryEndsWithFilter(filterNamePath, (String) convertedToTypeList.get(0));
            }
            else if ("contains".equalsIgnoreCase(operator)) {
                if (convertedToTypeList.size() != 1) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 1, filterSegment);
                }
                queryFilter = new QueryContainsFilter(filterNamePath, (String) convertedToTypeList.get(0));
            }
            else if ("between".equalsIgnoreCase(operator)) {
                if (convertedToTypeList.size() != 2) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 2, filterSegment);
                }
                queryFilter = new QueryBetweenFilter(filterNamePath, convertedToTypeList.get(0), convertedToTypeList.get(1));
            }
            else if ("in".equalsIgnoreCase(operator) || "not_in".equalsIgnoreCase(operator)) {
                // in and not_in accept any positive number of values, while isnull and isnotnull
                // accept none.
                if (convertedToTypeList.isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, filterSegment);
                }
                if ("in".equalsIgnoreCase(operator)) {
                    queryFilter = new QueryInFilter(filterNamePath, convertedToTypeList);
                }
                else {
                    queryFilter = new QueryNotInFilter(filterNamePath, convertedToTypeList);
                }
            }
            else if ("isnull".equalsIgnoreCase(operator)) {
                if (!convertedToTypeList.isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 0, filterSegment);
                }
                queryFilter = new QueryIsNullFilter(filterNamePath);
            }
            else if ("isnotnull".equalsIgnoreCase(operator)) {
                if (!convertedToTypeList.isEmpty()) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INCORRECT_VALUE_COUNT, 0, filterSegment);
                }
                queryFilter = new QueryIsNotNullFilter(filterNamePath);
            }
            else {
                // None of the above operators matched.
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_OPERATOR, filterSegment);
            }
        }
        else {
            // Get conditional filters like: x eq 99 or name ne 'Foo Bar'.
            // The filter name is either a sequence of word characters and dots, or a single-quoted name that
            // may also contain white space.
            // There must be a white space between the filter name and the conditional operator, and between
            // the conditional operator and the value.
            String filterParamsMatcher = "([\\w\\.]+|'[\\w\\.\\s]+')\\s(eq|ne|gt|ge|lt|le)\\s([\\w\\.]+|'.*?')";
            List<String> filterParams = getRegexGroups(filterSegment, filterParamsMatcher);

            // The pattern has three groups, so any full match yields exactly three entries. Any
            // other count means the segment did not match.
            if (filterParams.size() != 3) {
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_INCORRECT_COUNT, filterSegment);
            }

            String filterNamePath = filterParams.get(0).replace("'", "");
            validateFieldNamePath(filterNamePath);
            String operator = filterParams.get(1);
            String value = filterParams.get(2);
            validateFilterValue(value);
            Object convertedToType = value != null ? convertValueToType(value) : null;

            if ("eq".equalsIgnoreCase(operator)) {
                queryFilter = new QueryEQFilter(filterNamePath, convertedToType);
            }
            else if ("ne".equalsIgnoreCase(operator)) {
                queryFilter = new QueryNEFilter(filterNamePath, convertedToType);
            }
            else if ("gt".equalsIgnoreCase(operator)) {
                queryFilter = new QueryGTFilter(filterNamePath, convertedToType);
            }
            else if ("ge".equalsIgnoreCase(operator)) {
                queryFilter = new QueryGEFilter(filterNamePath, convertedToType);
            }
            else if ("lt".equalsIgnoreCase(operator)) {
                queryFilter = new QueryLTFilter(filterNamePath, convertedToType);
            }
            else if ("le".equalsIgnoreCase(operator)) {
                queryFilter = new QueryLEFilter(filterNamePath, convertedToType);
            }
            else {
                // None of the above operators matched.
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_OPERATOR, filterSegment);
            }
        }
        return queryFilter;
    }


    private static String getFilterString(QueryFilter queryFilter) {
        String filterString = "";

        String fieldName = queryFilter.getFieldName();
        // Dotted field paths are quoted so the filter pattern reads them as one name. Group
        // filters have no field name of their own.
        if (fieldName != null && fieldName.contains(".")) {
            fieldName = '\'' + fieldName + '\'';
        }

        if (queryFilter instanceof QueryGroupFilter) {
            List<QueryFilter> filterList = ((QueryGroupFilter) queryFilter).getFilterList();
            // If the group only contains a single filter then we don't bother putting it in parentheses.
            if (filterList.size() > 1) {
                filterString += "(";
            }
            for (int i = 0; i < filterList.size(); i++) {
                QueryFilter filter = filterList.get(i);
                if (i > 0) {
                    // The junction is written in lower case, matching the "and" and "or" words
                    // that parseFilterString looks for.
                    filterString += " " + ((QueryGroupFilter) queryFilter).getJunction().toString().toLowerCase() + " ";
                }
                filterString += getFilterString(filter);
            }
            if (filterList.size() > 1) {
                filterString += ")";
            }
        }
        else if (queryFilter instanceof QueryEQFilter) {
            filterString = fieldName + " eq " + convertValueToString(((QueryEQFilter) queryFilter).getFieldValue());
        }
        else if (queryFilter instanceof QueryNEFilter) {
            filterString = fieldName + " ne " + convertValueToString(((QueryNEFilter) queryFilter).getFieldValue());
        }
        else if (queryFilter instanceof QueryLTFilter) {
            filterString = fieldName + " lt " + convertValueToString(((QueryLTFilter) queryFilter).getHighValue());
        }
        else if (queryFilter instanceof QueryGTFilter) {
            filterString = fieldName + " gt " + convertValueToString(((QueryGTFilter) queryFilter).getLowValue());
        }
        else if (queryFilter instanceof QueryLEFilter) {
            filterString = fieldName + " le " + convertValueToString(((QueryLEFilter) queryFilter).getHighValue());
        }
        else if (queryFilter instanceof QueryGEFilter) {
            filterString = fieldName + " ge " + convertValueToString(((QueryGEFilter) queryFilter).getLowValue());
        }
        else if (queryFilter instanceof QueryNotInFilter) {
            List<?> values = ((QueryInFilter) queryFilter).getList();
            filterString += "not_in(" + fieldName;
            for (Object value : values) {
                filterString += ", " + convertValueToString(value);
            }
            filterString += ")";
        }
        else if (queryFilter instanceof QueryInFilter) {
            List<?> values = ((QueryInFilter) queryFilter).getList();
            filterString += "in(" + fieldName;
            for (Object value : values) {
                filterString += ", " + convertValueToString(value);
            }
            filterString += ")";
        }
        else if (queryFilter instanceof QueryBetweenFilter) {
            filterString += "between(" + fieldName + ", " +
                    convertValueToString(((QueryBetweenFilter) queryFilter).getLowValue()) + ", " +
                    convertValueToString(((QueryBetweenFilter) queryFilter).getHighValue()) + ")";
        }
        else if (queryFilter instanceof QueryIsNullFilter) {
            filterString += "isnull(" + fieldName + ")";
        }
        else if (queryFilter instanceof QueryIsNotNullFilter) {
            filterString += "isnotnull(" + fieldName + ")";
        }
        else if (queryFilter instanceof QueryStartsWithFilter) {
            // These values are wrapped in quotes directly, without convertValueToString, so they
            // always parse back as quoted text.
            filterString += "startswith(" + fieldName + ", '" + ((QueryStartsWithFilter) queryFilter).getFieldValue() + "')";
        }
        else if (queryFilter instanceof QueryEndsWithFilter) {
            filterString += "endswith(" + fieldName + ", '" + ((QueryEndsWithFilter) queryFilter).getFieldValue() + "')";
        }
        else if (queryFilter instanceof QueryContainsFilter) {
            filterString += "contains(" + fieldName + ", '" + ((QueryContainsFilter) queryFilter).getFieldValue() + "')";
        }
        return filterString;
    }

    private static String replaceWithIndex(String input, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);
        StringBuffer output = new StringBuffer();
        int count = 0;
        while (matcher.find()) {
            // Each matched condition is replaced, at its own position, with its sequence number.
            // The numbers follow the same order as getRegexMatches, so number N refers to
            // queryFilters.get(N). This holds only while every segment yields a filter, which
            // getQueryFilterFromFilterSegment always does or else throws.
            matcher.appendReplacement(output, Integer.toString(count));
            count++;
        }
        matcher.appendTail(output);

        return output.toString();
    }

    private static List<String> getRegexMatches(String input, String regex) {
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return getRegexMatches(input, pattern);
    }

    private static List<String> getRegexMatches(String input, Pattern pattern) {
        List<String> matches = new ArrayList<>();

        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            matches.add(input.substring(matcher.start(), matcher.end()));
        }

        return matches;
    }

    private static List<String> getRegexGroups(String input, String regex) {
        List<String> matches = new ArrayList<>();
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(input);

        if (matcher.matches()) {
            for (int i = 1; i <= matcher.groupCount(); i++) {
                matches.add(matcher.group(i));
            }
        }
        return matches;
    }

    private static void validateFieldNamePath(String fieldNamePath) {
        boolean isValid = true;
        if (fieldNamePath != null) {
            // Paths that start or end with a dot, or contain an empty segment such as "a..b", are
            // rejected. A null path passes.
            if (fieldNamePath.startsWith(".") || fieldNamePath.endsWith(".") || fieldNamePath.contains("..")) {
                isValid = false;
            }
        }
        if (!isValid) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FIELD_NAME_PATH, fieldNamePath);
        }
    }

    private static void validateFilterValue(String value) {
        boolean isValid = true;
        if (value == null) {
            return;
        }
        // Quoted values are not checked here. convertValueToType decides whether they become a
        // Date or a String. Unquoted values must be true, false, a decimal number (if they contain
        // a dot), or an integer number.
        if (!value.contains("'")) {
            //noinspection ReplaceAllDot
            String valueNoQuotes = value.replace("'", "");
            if ("true".equalsIgnoreCase(valueNoQuotes)) {
                isValid = true;
            }
            else if ("false".equalsIgnoreCase(valueNoQuotes)) {
                isValid = true;
            }
            else if (valueNoQuotes.contains(".")) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Double.valueOf(valueNoQuotes);
                    isValid = true;
                }
                catch (NumberFormatException nfe) {
                    isValid = false;
                }
            }
            else {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    Long.valueOf(valueNoQuotes);
                    isValid = true;
                }
                catch (NumberFormatException nfe) {
                    isValid = false;
                }
            }
        }
        if (!isValid) {
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
        }
    }

    @SuppressWarnings({"unchecked", "ReplaceAllDot"})
    private static <T> T convertValueToType(String value) {
        if (value.contains("'")) {
            String trimmedString = value.replace("'", "");
            // A quoted value is first tried as an ISO 8601 timestamp and becomes a Date if that
            // succeeds. Otherwise it becomes the text without its quotes.
            T result = (T) DateTimeUtils.getDateFromIso8601String(trimmedString);
            if (result == null) {
                result = (T) trimmedString;
            }
            return result;
        }
        else if ("true".equalsIgnoreCase(value)) {
            return (T) Boolean.TRUE;
        }
        else if ("false".equalsIgnoreCase(value)) {
            return (T) Boolean.FALSE;
        }
        else if (value.contains(".")) {
            try {
                return (T) Double.valueOf(value);
            }
            catch (NumberFormatException nfe) {
                // The validation for unquoted values should have never allowed this exception, but just in case
                throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
            }
        }

        try {
            return (T) Long.valueOf(value);
        }
        catch (NumberFormatException nfe) {
            // The validation for unquoted values should have never allowed this exception, but just in case
            throw new InvalidParameterException(MessageKeys.QUERY_INVALID_FILTER_VALUE_UNQUOTED, value);
        }
    }

    private static String convertValueToString(Object object) {
        String stringValue;
        if (object instanceof Long) {
            stringValue = String.valueOf(object);
        }
        else if (object instanceof Double) {
            stringValue = String.valueOf(object);
        }
        else if (object instanceof Boolean) {
            stringValue = String.valueOf(object);
        }
        else if (object instanceof Date) {
            // Dates are written as quoted ISO 8601 text, so convertValueToType turns them back
            // into a Date when parsing.
            stringValue = '\'' + DateTimeUtils.getIso8601TimeStamp((Date) object) + '\'';
        }
        else {
            // Every other value, including strings, is written in single quotes so it parses back
            // as a quoted value.
            stringValue = "'" + object + '\'';
        }
        return stringValue;
    }
}
