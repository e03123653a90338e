/*
 * Filters, orders, pages and prunes an in-memory list of objects according to a query. The filter
 * is a tree of nested filter classes: groups combine children with AND or OR, and leaves test one
 * field value reached through a path that QueryFieldService resolves. execute runs filterList,
 * orderList, pageList and selectList in that order, and records the match count before paging. Two
 * maps on the instance cache, per field name, the resolved path and whether that path is excluded.
 * Comparisons convert the filter value to the target value's type and throw
 * InvalidParameterException when the types cannot be reconciled.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.common.util.DateTimeUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.Query.OrderBy.OrderDir;
import com.fendenex.environet.evo.query.Query.QueryGroupFilter.QueryGroupJunction;
import com.fendenex.environet.evo.query.QueryExtensionGroup.Group;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.time.DateUtils;

public class Query {

	/**
	 * Page size used by pageList. A value of 0 means no limit, and skip is then ignored too;
	 * negative values are rejected only when pageList runs.
	 */
	private long top = 0;
	private long skip = 0;
	/**
	 * Sort keys applied in list order; a later entry only breaks ties left by the earlier ones.
	 */
	private List<OrderBy> orderByList;
	/**
	 * Root of the filter tree; null lets every item through. addFilter grows it into groups.
	 */
	private QueryFilter filter;
	/**
	 * Field names that selectList keeps; null, empty or a lone "*" leaves items untouched.
	 */
	private List<String> selectList;
	private boolean applyTemplate;

	/**
	 * Cache from field name to the path resolved against the class of the first non-null item that
	 * asked for it. It is never cleared, so later items and later calls on this Query reuse that
	 * path.
	 */
	private Map<String, List<FieldEntry>> fieldEntryPathMap = new HashMap<>();
	/**
	 * Cache from field name to whether its path is excluded. filterList replaces it on each call
	 * because the answer depends on the exclusions passed there.
	 */
	private Map<String, Boolean> fieldPathExclusions = new HashMap<>();

	public Query() {
		super();
	}

	public long getTop() {
		return top;
	}

	public void setTop(long top) {
		this.top = top;
	}

	public long getSkip() {
		return skip;
	}

	public void setSkip(long skip) {
		this.skip = skip;
	}

	public List<OrderBy> getOrderByList() {
		return orderByList;
	}

	public void setOrderByList(List<OrderBy> orderByList) {
		this.orderByList = orderByList;
	}

	public QueryFilter getFilter() {
		return filter;
	}

	public void setFilter(QueryFilter filter) {
		this.filter = filter;
	}

	public List<String> getSelectList() {
		return selectList;
	}

	public void setSelectList(List<String> selectList) {
		this.selectList = selectList;
	}

	public boolean getApplyTemplate() {
		return applyTemplate;
	}

	public void setApplyTemplate(boolean applyTemplate) {
		this.applyTemplate = applyTemplate;
	}

	/**
	 * Delegates to the filter tree. It returns null rather than an empty list when no filter is
	 * set; the callers here cope through CollectionUtils.isEmpty or a null check.
	 */
	public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
		List<QueryFilter> matchingFilters = null;
		if (this.filter != null) {
			matchingFilters = this.filter.getFiltersForPrefiltering(searchFieldName);
		}

		return matchingFilters;

	}

	/**
	 * Gathers the values that EQ and IN filters on the field allow, keeping only values of
	 * valueType. E.g. EQ(id, 5L) and IN(id, [7L, "x"]) with Long.class give [5L, 7L]. The result
	 * is empty when there is no such filter.
	 */
	public <T> List<T> getAllowedPrefilterValues(String fieldName, Class<T> valueType) {

		List<QueryFilter> queryFilters = getFiltersForPrefiltering(fieldName);
		List<T> prefilterValues = new ArrayList<T>();

		if (CollectionUtils.isEmpty(queryFilters)) {
			return new ArrayList<>();
		}

		for (QueryFilter filter : queryFilters) {

			// QueryNotInFilter extends QueryInFilter, so it has to be excluded explicitly; its
			// values belong to getNOTAllowedPrefilterValues.
			if (filter instanceof QueryInFilter && !(filter instanceof QueryNotInFilter)) {
				QueryInFilter inFilter = (QueryInFilter) filter;
				for (Object filterValue : inFilter.getList()) {
					if (valueType.isInstance(filterValue)) {
						prefilterValues.add(valueType.cast(filterValue));
					}
				}
			} else if (filter instanceof QueryEQFilter) {
				QueryEQFilter eqFilter = (QueryEQFilter) filter;
				if (valueType.isInstance(eqFilter.fieldValue)) {
					prefilterValues.add(valueType.cast(eqFilter.getFieldValue()));
				}
			}
		}


		return prefilterValues;

	}

	/**
	 * Counterpart for NOT IN: collects the listed values of valueType from QueryNotInFilter
	 * instances on the field, and ignores EQ and plain IN filters.
	 */
	public <T> List<T> getNOTAllowedPrefilterValues(String fieldName, Class<T> valueType) {

		List<QueryFilter> queryFilters = getFiltersForPrefiltering(fieldName);
		List<T> prefilterValues = new ArrayList<T>();

		if (CollectionUtils.isEmpty(queryFilters)) {
			return new ArrayList<>();
		}

		for (QueryFilter filter : queryFilters) {

			if (filter instanceof QueryNotInFilter) {
				// The cast to the parent type works because QueryNotInFilter inherits its list
				// from QueryInFilter.
				QueryInFilter inFilter = (QueryInFilter) filter;
				for (Object filterValue : inFilter.getList()) {
					if (valueType.isInstance(filterValue)) {
						prefilterValues.add(valueType.cast(filterValue));
					}
				}
			}
		}

		return prefilterValues;

	}

	public boolean hasFilterForPreFiltering(String searchFieldName) {
		boolean hasFilter = false;

		List<QueryFilter> matchingFilters = getFiltersForPrefiltering(searchFieldName);
		// A null result from getFiltersForPrefiltering counts as no filter.
		if (matchingFilters != null && !matchingFilters.isEmpty()) {
			hasFilter = true;
		}

		return hasFilter;
	}

	/**
	 * Combines a new filter with the current root; a null filter or null junction is ignored. E.g.
	 * root F1 with addFilter(F2, AND) gives AND(F1, F2); addFilter(F3, AND) then appends to give
	 * AND(F1, F2, F3); addFilter(F4, OR) wraps that to OR(AND(F1, F2, F3), F4).
	 */
	public void addFilter(QueryFilter filter, QueryGroupJunction junction) {
		if (filter != null && junction != null) {
			if (this.filter == null) {
				this.filter = filter;
			} else {
				if (this.filter instanceof QueryGroupFilter) {
					// Only a group with the same junction can take the filter as a sibling; adding
					// it to a group of the other junction would change what the existing children
					// mean together.
					if (((QueryGroupFilter) this.filter).getJunction().equals(junction)) {
						((QueryGroupFilter) this.filter).addFilter(filter);
					} else {
						QueryGroupFilter groupFilter = new QueryGroupFilter(junction);
						groupFilter.addFilter(this.filter);
						groupFilter.addFilter(filter);
						this.filter = groupFilter;
					}
				} else {
					QueryGroupFilter groupFilter = new QueryGroupFilter(junction);
					groupFilter.addFilter(this.filter);
					groupFilter.addFilter(filter);
					this.filter = groupFilter;
				}
			}

		}
	}

	/**
	 * A null query becomes a default Query with no filter, ordering, paging or selection, so every
	 * item comes back along with the full count.
	 */
	public static <T> QueryResult<T> executeQuery(Query query, List<T> items) {
		query = (query == null) ? new Query() : query;

		return query.execute(items);
	}

	/**
	 * Returns the same list instance when there is no filter, a new list when filtering, and a new
	 * empty list for null input.
	 */
	public <T> List<T> filterList(List<T> unfilteredList, Group... exclusions) {
		List<T> filteredList = null;

		// Reset on every call because the cached exclusion answers hold only for this call's
		// exclusion groups.
		fieldPathExclusions = new HashMap<>();
		
		if (unfilteredList == null) {
			filteredList = new ArrayList<T>();
		} else {
			if (filter == null) {
				filteredList = unfilteredList;
			} else {
				// keep only the items that match the filter
				filteredList = unfilteredList.stream()
						.filter(item -> filter.matchesFilter(item, exclusions, fieldEntryPathMap, fieldPathExclusions))
						.collect(Collectors.toList());
			}
		}

		return (filteredList);
	}

	/**
	 * Sends the single object through filterList, so it shares the path cache and resets the
	 * exclusion cache exactly as a list filter does.
	 */
	public <T> boolean isFilterMatch( T obj, Group... exclusions) {
		boolean isFilterMatch = false;

		List<T> unfilteredList = new ArrayList<T>();
		unfilteredList.add(obj);

		final List<T> filteredList = this.filterList(unfilteredList, exclusions);

		if (filteredList != null && !filteredList.isEmpty()) {
			isFilterMatch = true;
		}

		return isFilterMatch;
	}

	/**
	 * Sorts by the orderBy keys. Each item's value for each key index is computed once up front
	 * and stored in a map keyed by the item itself, so equal items share one entry. A sorted
	 * result is a fixed-size list over a new array, and the input list keeps its order. Lists of
	 * zero or one item, or no keys, come back unchanged.
	 */
	public <T> List<T> orderList(List<T> list) {
		if (orderByList != null && !orderByList.isEmpty() && list != null && list.size() > 1) {
			Map<Object, Map<Integer, Object>> itemOrderByFieldValueMap = new HashMap<Object, Map<Integer, Object>>();
			for (Object item : list) {
				for (int i = 0; i < orderByList.size(); i++) {
					OrderBy orderBy = orderByList.get(i);
					OrderDir orderDir = orderBy.getOrderDir();

					// putIfAbsent together with the containsKey check avoids recomputing when the
					// list holds an equal item more than once.
					itemOrderByFieldValueMap.putIfAbsent(item, new HashMap<Integer, Object>());
					if (!itemOrderByFieldValueMap.get(item).containsKey(i)) {
						itemOrderByFieldValueMap.get(item).put(i,
								getOrderByComparisonFieldValue(orderBy.getOrderBy(), item, orderDir));
					}
				}
			}
			Object[] data = list.toArray();
			// The comparator starts at key index 0 and recurses to the next index on ties.
			Arrays.parallelSort(data, (a, b) -> compareItemsForOrderBy(a, b, itemOrderByFieldValueMap, 0));

			list = Arrays.asList((T[]) data);
		}
		return list;
	}

	/**
	 * Cuts out one page. E.g. 10 items with skip 8 and top 5 give start 8 and end min(13, 10) =
	 * 10, so 2 items. A skip at or beyond the size gives a new empty list; otherwise the result is
	 * a subList view backed by the input list.
	 */
	public <T> List<T> pageList(List<T> unpagedList) {
		List<T> pagedList = new ArrayList<>();

		if (skip < 0) {
			throw new InvalidParameterException(MessageKeys.QUERY_INVALID_SKIP);
		}

		if (top < 0) {
			throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TOP);
		}

		// A top of 0 returns the whole list, whatever skip holds.
		if (top == 0) {
			pagedList = unpagedList;
		} else {
			if (unpagedList != null && !unpagedList.isEmpty()) {
				if (skip < unpagedList.size()) {
					// Because skip < size here, the min always yields skip.
					int start = (int) Math.min(skip, unpagedList.size() - 1);
					int end = (int) Math.min(skip + top, unpagedList.size());
					pagedList = unpagedList.subList(start, end);
				}
			}
		}

		return pagedList;
	}

	/**
	 * Prunes unselected fields of each item in place through QueryFieldService, unless the
	 * selection is a lone "*". The same list instance is returned in every case.
	 */
	public <T> List<T> selectList(List<T> unprunedList) {
		if (unprunedList != null) {
			if (selectList != null && !selectList.isEmpty()) {
				if ((selectList.size() == 1) && ("*".equals(selectList.get(0).trim()))) {
					return unprunedList;
				} else {
					for (T item : unprunedList) {
						try {
							QueryFieldService.unsetUnselectedFields(selectList, item);
						} catch (Exception e) {
							// just continue and ignore the exception
						}
					}
				}
			}
		}
		return unprunedList;
	}

	/**
	 * Resolves a field name to its FieldEntry path for the item's class and caches it by name. A
	 * null item with no cached entry gives null and caches nothing, so a later non-null item still
	 * resolves the path.
	 */
	private static <T> List<FieldEntry> getFieldEntryPath(String fieldName, T item,
			Map<String, List<FieldEntry>> fieldEntryPathMap) {

		List<FieldEntry> fieldEntryPath = null;

		if (fieldEntryPathMap.containsKey(fieldName)) {
			fieldEntryPath = fieldEntryPathMap.get(fieldName);
		} else {
			if (item != null) {
				fieldEntryPath = QueryFieldService.buildFieldPathToTargetField(fieldName, item.getClass());
				fieldEntryPathMap.put(fieldName, fieldEntryPath);
			}
		}
		return fieldEntryPath;
	}

	/**
	 * Answers, and caches per field name, whether QueryFieldService treats the path as excluded
	 * for the given groups. A null item with no cached answer gives false and leaves the cache
	 * unchanged.
	 */
	private static <T> boolean isFieldPathExcluded(String fieldName, T item, Group[] exclusions,
			Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {

		boolean isFieldPathExcluded = false;

		// Called first so the path is cached even when the exclusion answer is already cached.
		List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, item, fieldEntryPathMap);


		if (fieldPathExclusions.containsKey(fieldName)) {
			isFieldPathExcluded = Boolean.TRUE.equals(fieldPathExclusions.get(fieldName));
		} else {
			if (item != null) {
				isFieldPathExcluded = QueryFieldService.isFieldPathExcluded(fieldEntryPath, item.getClass(),
						exclusions);
				fieldPathExclusions.put(fieldName, isFieldPathExcluded);
			}
		}
		return isFieldPathExcluded;
	}

	/**
	 * The total count is taken after filtering and before paging, so it reports all matches.
	 * Paging follows ordering so that pages follow the sort.
	 */
	private <T> QueryResult<T> execute(List<T> unprocessedList) {

		QueryResult<T> queryResult = new QueryResult<>();
		List<T> processedList = this.filterList(unprocessedList);

		queryResult.setTotalCount(processedList.size());

		// An empty list skips ordering, paging and field selection.
		if (processedList.size() > 0) {
			processedList = this.orderList(processedList);
			processedList = this.pageList(processedList);
			processedList = this.selectList(processedList);
		}

		queryResult.setResults(processedList);

		return queryResult;
	}

	/**
	 * Compares items by their precomputed key values. Null items come first for ASC and last for
	 * DESC, and items equal by equals compare as 0 without their keys being read. A tie on key
	 * orderByIndex moves on to the next key; past the last key the result is 0.
	 */
	private <T> int compareItemsForOrderBy(T a, T b, Map<T, Map<Integer, Object>> itemOrderByFieldValueMap,
			int orderByIndex) {
		int result = 0;

		if (this.orderByList != null && orderByIndex < this.orderByList.size()) {
			OrderBy orderBy = this.orderByList.get(orderByIndex);
			OrderDir orderDir = orderBy.getOrderDir();

			if (a == null && b == null) {
				result = 0;
			} else if (a == null) {
				result = ((orderDir == OrderDir.ASC) ? -1 : 1);
			} else if (b == null) {
				result = ((orderDir == OrderDir.ASC) ? 1 : -1);
			} else if (a.equals(b)) {
				result = 0;
			} else {
				Object aFieldValue = getItemOrderByFieldValue(itemOrderByFieldValueMap, a, orderByIndex);
				Object bFieldValue = getItemOrderByFieldValue(itemOrderByFieldValueMap, b, orderByIndex);

				result = compareValuesForOrderBy(aFieldValue, bFieldValue);
				// Negating here also moves null key values, which compareValues puts first, to the
				// end for DESC.
				if (orderDir == OrderDir.DESC) {
					result = -result;
				}

				if (result == 0) {
					result = compareItemsForOrderBy(a, b, itemOrderByFieldValueMap, orderByIndex + 1);
				}
			}
		}

		return result;
	}

	/**
	 * Returns null when nothing is stored for the item or index, and compareValues then ranks that
	 * as the smallest value.
	 */
	private <T> Object getItemOrderByFieldValue(Map<T, Map<Integer, Object>> itemOrderByFieldValueMap, T item,
			int orderByIndex) {
		Object value = null;

		if (itemOrderByFieldValueMap.containsKey(item)) {
			Map<Integer, Object> map = itemOrderByFieldValueMap.get(item);
			if (map.containsKey(orderByIndex)) {
				value = map.get(orderByIndex);
			}
		}
		return value;
	}

	/**
	 * Reads every value the field path yields for the item and reduces them to one sort key: the
	 * smallest for ASC and the largest for DESC. E.g. values [3, 1, 2] give 1 for ASC and 3 for
	 * DESC. No path or no values give null.
	 */
	private <T> Object getOrderByComparisonFieldValue(String fieldName, T item, OrderDir orderDir) {
		Object comparisonValue = null;
		List<FieldEntry> fieldEntryPath = getFieldEntryPath(fieldName, item, fieldEntryPathMap);

		if (fieldEntryPath != null && !fieldEntryPath.isEmpty()) {
			List<Object> fieldValues = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, item, ValueTransformer.Operation.ORDER);
			if (fieldValues != null) {
				for (Object fieldValue : fieldValues) {
					if (comparisonValue == null) {
						comparisonValue = fieldValue;
					} else if (orderDir == OrderDir.ASC) {
						if (compareValuesForOrderBy(fieldValue, comparisonValue) < 0) {
							comparisonValue = fieldValue;
						}
					} else {
						if (compareValuesForOrderBy(fieldValue, comparisonValue) > 0) {
							comparisonValue = fieldValue;
						}
					}
				}
			}
		}
		return comparisonValue;
	}

	/**
	 * Both filter and order comparisons pass caseSensitive false, so strings compare without
	 * regard to case.
	 */
	private static int compareValuesForFilter(Object targetValue, Object queryFilterValue) {
		return compareValues(targetValue, queryFilterValue, false);
	}
	
	private static int compareValuesForOrderBy(Object targetValue, Object queryFilterValue) {
		return compareValues(targetValue, queryFilterValue, false);
	}
	
	/**
	 * Three-way comparison used by range filters and ordering, with null smaller than any value.
	 * Two values of the same Comparable class other than String use their own compareTo. Otherwise
	 * the filter value is converted to the target's type family (integers to Long, Double or Float
	 * to Double, Date, String, Boolean) before comparing. A type that still differs, or one
	 * outside these families, raises InvalidParameterException.
	 */
	private static int compareValues(Object targetValue, Object queryFilterValue, boolean caseSensitive) {
		int result = 0;

		if (targetValue == null && queryFilterValue == null) {
			result = 0;
		} else if (targetValue == null) {
			result = -1;
		} else if ((queryFilterValue == null)) {
			result = 1;
		} else if (targetValue.getClass().equals(queryFilterValue.getClass())
				&& !(targetValue instanceof String) && (targetValue instanceof Comparable)) {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Comparable<Object> objVal = (Comparable) targetValue;
			result = objVal.compareTo(queryFilterValue);
		} else {
			if (targetValue instanceof Long || targetValue instanceof Integer || targetValue instanceof Short || targetValue instanceof Byte) {
				// E.g. target Integer 5 against filter "7" becomes 5L against 7L, giving a
				// negative result; a Double filter of 5.9 becomes 5L because the conversion
				// truncates.
				targetValue = convertValueToLong(targetValue);
				queryFilterValue = convertValueToLong(queryFilterValue);
			} else if (targetValue instanceof Double || targetValue instanceof Float) {
				targetValue = convertValueToDouble(targetValue);
				queryFilterValue = convertValueToDouble(queryFilterValue);
			} else if (targetValue instanceof Date) {
				// targetValue is a Date so convert queryFilterValue to a
				// Date if necessary
				queryFilterValue = convertValueToDate(queryFilterValue);
			} else if (targetValue instanceof String || targetValue instanceof Character) {
				// convert targetValue and queryFilterValue both to String
				targetValue = targetValue.toString();
				queryFilterValue = queryFilterValue.toString();
			} else if (targetValue instanceof Boolean) {
				// convert queryFilterValue to Boolean
				queryFilterValue = convertValueToBoolean(queryFilterValue);
			}

			// perform comparison of converted types
			if (targetValue.getClass() != queryFilterValue.getClass()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISMATCHED_TYPE, targetValue.getClass(),
						queryFilterValue.getClass(), targetValue, queryFilterValue);
			}

			if (targetValue instanceof Long) {
				result = ((Long) targetValue).compareTo(((Long) queryFilterValue));
			} else if (targetValue instanceof Double) {
				result = ((Double) targetValue).compareTo(((Double) queryFilterValue));
			} else if (targetValue instanceof String) {
				// strings are compared with numeric parts ordered by value
				result = lexicalCompareTo((String)targetValue, (String)queryFilterValue, caseSensitive);
			} else if (targetValue instanceof Date) {
				result = ((Date) targetValue).compareTo(((Date) queryFilterValue));
			} else if (targetValue instanceof Boolean) {
				result = ((Boolean) targetValue).compareTo(((Boolean) queryFilterValue));
			} else {
				throw new InvalidParameterException(MessageKeys.QUERY_UNSUPPORTED_TYPE, targetValue.getClass(),
						targetValue, queryFilterValue);
			}
		}

		return result;
	}
	
	/**
	 * Compares strings so that embedded numbers order by value. Strings that are equal (ignoring
	 * case unless caseSensitive) give 0. If str1 ends in a digit and both strings parse as
	 * doubles, they compare as numbers, e.g. "9.5" before "10". Otherwise the strings are walked
	 * char by char, and runs of digits that do not start with '0' compare by length first, then
	 * digit by digit.
	 */
	private static int lexicalCompareTo(String str1, String str2, boolean caseSensitive) {
		if (caseSensitive && str1.equals(str2)) {
			return 0;
		}
		if (!caseSensitive && str1.equalsIgnoreCase(str2)) {
			return 0;
		}
		
		char[] char1 = str1.toCharArray();
		char[] char2 = str2.toCharArray();
		
		// check if the strings can be compared as numbers
		if (char1.length > 0 && Character.isDigit(char1[char1.length - 1])) {
			try {
				double i1 = Double.parseDouble(str1);
				double i2 = Double.parseDouble(str2);
				int result = Double.compare(i1, i2);
				if (result != 0) {
					return result;
				}
				// equal numbers: the one with more leading zeros sorts first
				int tlz1 = countLeadingZeros(char1);
				int tlz2 = countLeadingZeros(char2);
				return Integer.compare(tlz2, tlz1);
			} catch (NumberFormatException e) {
				/* NOOP */
			}
		}
		
		// compare string lexicographical and respect pointwise numerical comparison
		//     e. g. "A2" < "A10" and "A02" < "A10")
		
		// min length
		int len = Math.min(char1.length, char2.length);
		boolean followsInverted = false;  // if the preceding character is a leading '-'
		boolean followsNonSpace = false;  // if the preceding character is not a space

		int j = 0;
		// i and j advance together and stay equal, because a digit run only skips ahead when both
		// runs have the same length.
		for (int i = 0; i < len && j < len; i++, j++) {
			char ch1 = char1[i];
			char ch2 = char2[j];
			
			// A run that starts with '0' takes the plain char path instead, so for "A02" against
			// "A10" '0' meets '1' and "A02" sorts first.
			if (Character.isDigit(ch1) && Character.isDigit(ch2) && ch1 != '0' && ch2 != '0') {
				int _i = i + 1;
				int _j = j + 1;
				// count right sequence of digits
				while (_i < char1.length && Character.isDigit(char1[_i])) {
					_i++;
				}
				while (_j < char2.length && Character.isDigit(char2[_j])) {
					_j++;
				}
				
				int len1 = _i - i;
				int len2 = _j - j;
				
				// A longer run is the larger number: for "A2" against "A10", runs of length 1 and
				// 2 give -1. After a sign '-' the result flips, so "x -2" against "x -10" gives 1.
				if (len1 > len2) {
					return followsInverted ? -1 : 1;
				}
				if (len1 < len2) {
					return followsInverted ? 1 : -1;
				}
				// sequence length is identical
				for (int k = 0; k < len1; k++) {
					ch1 = char1[i+k];
					ch2 = char2[j+k];
				
					if (ch1 != ch2) {
						// For runs of the same length the first differing digit decides, e.g.
						// "A23" against "A25" gives '3' - '5' = -2.
						return followsInverted ? ch2 - ch1 : ch1 - ch2;
					}
				}
				
				followsNonSpace = true;
				// Jumps to the last digit of the run so that the loop increment lands on the next
				// character.
				i = _i - 1;
				j = _j - 1;
			} else {
			
				if (!caseSensitive) {
					ch1 = Character.toLowerCase(ch1);
					ch2 = Character.toLowerCase(ch2);
				}
	
				if (ch1 != ch2) {
					// Non-digit characters, and a digit facing a non-digit, compare by char code
					// after lowercasing.
					return ch1 - ch2;
				}
				
				// A '-' counts as a sign only at the start or after a space; in "a-2" it follows
				// 'a', so followsInverted stays false.
				followsInverted = !followsNonSpace && ch1 == '-';
				followsNonSpace = ch1 != ' ';
			}
		}
		
		// All compared positions matched, so the shorter string is smaller, e.g. "ab" before
		// "abc".
		return char1.length - char2.length;
	}
	
	/**
	 * Counts '0' characters from the start: "007" gives 2, while "-05" gives 0 because the sign
	 * stops the count.
	 */
	private static int countLeadingZeros(final char[] charArray) {
        int count = 0;
        for (char c : charArray) {
            if (c == '0') {
                count++;
            } else {
            	break;
            }
        }
        return count;
    }
	
	/**
	 * Equality test for the EQ, NE, IN and NOT IN filters. Two nulls are equal, and a null target
	 * equals nothing else. The filter value is converted to the target's type family as in
	 * compareValues; strings compare ignoring case and the other supported types use equals. E.g.
	 * target Short 3 against filter "3" becomes 3L against 3L and matches.
	 */
	private static boolean compareValuesForEquality(Object targetValue, Object queryFilterValue) {
		boolean result = false;
		
		if (targetValue == null && queryFilterValue == null) {
			return true;
		} else if (targetValue == null) {
			return false;
		} else if (targetValue instanceof Long || targetValue instanceof Integer || targetValue instanceof Short
				|| targetValue instanceof Byte) {
			targetValue = convertValueToLong(targetValue);
			queryFilterValue = convertValueToLong(queryFilterValue);
		} else if (targetValue instanceof Double || targetValue instanceof Float) {
			targetValue = convertValueToDouble(targetValue);
			queryFilterValue = convertValueToDouble(queryFilterValue);
		} else if (targetValue instanceof Date) {
			// targetValue is a Date so convert queryFilterValue to a
			// Date if necessary; the target date is truncated to the minute
			targetValue = DateUtils.truncate(targetValue, Calendar.MINUTE);
			// Only the target side is truncated; the converted filter date keeps its seconds and
			// milliseconds.
			queryFilterValue = convertValueToDate(queryFilterValue);
		} else if (targetValue instanceof String || targetValue instanceof Character) {
			// convert targetValue and queryFilterValue both to String
			targetValue = targetValue.toString();
			queryFilterValue = queryFilterValue.toString();
		} else if (targetValue instanceof Boolean) {
			// convert queryFilterValue to Boolean
			queryFilterValue = convertValueToBoolean(queryFilterValue);
		}

		// perform comparison of converted types
		if (targetValue.getClass() != queryFilterValue.getClass()) {
			throw new InvalidParameterException(MessageKeys.QUERY_MISMATCHED_TYPE, targetValue.getClass(),
					queryFilterValue.getClass(), targetValue, queryFilterValue);
		}

		if (targetValue instanceof String) {
			result = ((String) targetValue).equalsIgnoreCase((String) queryFilterValue);
		} else if (targetValue instanceof Long || targetValue instanceof Double || targetValue instanceof Date
				|| targetValue instanceof Boolean) {
			result = targetValue.equals(queryFilterValue);
		} else {
			throw new InvalidParameterException(MessageKeys.QUERY_UNSUPPORTED_TYPE, targetValue.getClass(),
					targetValue, queryFilterValue);
		}

		return result;
	}

	@Override
	public String toString() {
		return "Query [top=" + top + ", skip=" + skip + ", selectList=" + selectList + ", orderByList=" + orderByList
				+ ", filter=" + filter + "]";
	}

	/**
	 * Widens integer types, truncates Double and Float toward zero, parses a String as a base-10
	 * long and converts a Character through its string form. Anything else, null included, raises
	 * InvalidParameterException.
	 */
	private static Long convertValueToLong(Object value) {
		Long result = null;

		if (value instanceof Long) {
			result = (Long) value;
		} else if (value instanceof Byte) {
			result = Long.valueOf(((Byte) value).longValue());
		} else if (value instanceof Short) {
			result = Long.valueOf(((Short) value).longValue());
		} else if (value instanceof Integer) {
			result = Long.valueOf(((Integer) value).longValue());
		} else if (value instanceof Double) {
			result = Long.valueOf(((Double) value).longValue());
		} else if (value instanceof Float) {
			result = Long.valueOf(((Float) value).longValue());
		} else if (value instanceof String) {
			try {
				result = Long.valueOf(Long.parseLong((String) value));
			} catch (NumberFormatException e) {
				throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
			}
		} else if (value instanceof Character) {
			result = Long.parseLong(((Character) value).toString());
		}

		if (result == null) {
			throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
		}

		return result;
	}

	/**
	 * Widens any boxed number and parses a String or Character. Anything else, null included,
	 * raises InvalidParameterException.
	 */
	private static Double convertValueToDouble(Object value) {
		Double result = null;

		if (value instanceof Double) {
			result = (Double) value;
		} else if (value instanceof Float) {
			result = Double.valueOf(((Float) value).doubleValue());
		} else if (value instanceof Byte) {
			result = Double.valueOf(((Byte) value).doubleValue());
		} else if (value instanceof Short) {
			result = Double.valueOf(((Short) value).doubleValue());
		} else if (value instanceof Integer) {
			result = Double.valueOf(((Integer) value).doubleValue());
		} else if (value instanceof Long) {
			result = Double.valueOf(((Long) value).doubleValue());
		} else if (value instanceof String) {
			try {
				result = Double.valueOf(Double.parseDouble((String) value));
			} catch (NumberFormatException e) {
				throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DOUBLE, value);
			}
		} else if (value instanceof Character) {
			result = Double.parseDouble(((Character) value).toString());
		}

		if (result == null) {
			throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DOUBLE, value);
		}

		return result;
	}

	/**
	 * Takes a Date as it is or parses an ISO 8601 string through DateTimeUtils. A string that
	 * yields null, or any other type, raises InvalidParameterException.
	 */
	private static Date convertValueToDate(Object value) {
		Date result = null;

		if (value instanceof Date) {
			result = (Date) value;
		} else if (value instanceof String) {
			result = DateTimeUtils.getDateFromIso8601String((String) value);
		}

		if (result == null) {
			throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_DATE, value);
		}

		return result;
	}

	/**
	 * Only the strings "true" and "false", in any case, convert; "yes" or "1" raise
	 * InvalidParameterException.
	 */
	private static Boolean convertValueToBoolean(Object value) {
		Boolean result = null;

		if (value instanceof Boolean) {
			result = (Boolean) value;
		} else if (value instanceof String) {
			if ("true".equalsIgnoreCase((String) value)) {
				result = Boolean.TRUE;
			} else if ("false".equalsIgnoreCase((String) value)) {
				result = Boolean.FALSE;
			}
		}

		if (result == null) {
			throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_BOOLEAN, value);
		}

		return result;
	}

	/**
	 * One sort key: a field name, resolved the same way as filter field names, and a direction
	 * that defaults to ASC.
	 */
	public static class OrderBy {

		public enum OrderDir {
			ASC, DESC
		};

		private String orderBy;
		private OrderDir orderDir = OrderDir.ASC;

		public String getOrderBy() {
			return orderBy;
		}

		public void setOrderBy(String orderBy) {
			this.orderBy = orderBy;
		}

		public OrderDir getOrderDir() {
			return orderDir;
		}

		public void setOrderDir(OrderDir orderDir) {
			this.orderDir = orderDir;
		}

		@Override
		public String toString() {
			return "OrderBy [orderBy=" + orderBy + ", orderDir=" + orderDir + "]";
		}
	}

	/**
	 * Base of the filter tree. Leaf subclasses set fieldName and implement doMatchesFilter for one
	 * resolved value; matchesFilter wraps that test with path resolution, exclusions and
	 * multi-valued fields.
	 */
	public static abstract class QueryFilter {
		protected String fieldName;

		public String getFieldName() {
			return fieldName;
		}

		/**
		 * An item matches when its field path is excluded, or when any value along the path passes
		 * doMatchesFilter. A path that cannot be resolved fails. A path that yields no values is
		 * tested as a single null, so IS NULL matches it and EQ does not.
		 */
		public <T> boolean matchesFilter(T item, Group[] exclusions,
				Map<String, List<FieldEntry>> fieldEntryPathMap, Map<String, Boolean> fieldPathExclusions) {
			boolean isFilterMatch = false;

			List<FieldEntry> fieldEntryPath = getFieldEntryPath(this.fieldName, item, fieldEntryPathMap);
			boolean isFieldPathExcluded = Query.isFieldPathExcluded(this.fieldName, item, exclusions, fieldEntryPathMap, fieldPathExclusions);
			if (isFieldPathExcluded) {
				// an excluded field path always counts as a match
				isFilterMatch = true;
			} else if (fieldEntryPath != null && !fieldEntryPath.isEmpty()) {
				List<Object> fieldValues = QueryFieldService.getValuesFromFieldPath(fieldName, fieldEntryPath, 0, item, ValueTransformer.Operation.FILTER);
				if (fieldValues != null && !fieldValues.isEmpty()) {
					for (Object targetValue : fieldValues) {
						boolean doMatchesFilter = doMatchesFilter(targetValue);
						if (doMatchesFilter) {
							isFilterMatch = true;
							break;
						}
					}
				} else {
					isFilterMatch = doMatchesFilter(null);
				}
			}

			return isFilterMatch;
		}

		public abstract boolean doMatchesFilter(Object targetValue);

		/**
		 * Leaf version: returns this filter when its field name equals the search name, and an
		 * empty list otherwise.
		 */
		public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
			List<QueryFilter> matchingFilters = new ArrayList<>();

			if (this.fieldName != null && this.fieldName.equals(searchFieldName)) {
				matchingFilters.add(this);
			}

			return matchingFilters;
		}

	}

	/**
	 * Combines child filters with AND or OR. Its fieldName is never set, so a group never matches
	 * a search name itself.
	 */
	public static class QueryGroupFilter extends QueryFilter {

		public enum QueryGroupJunction {
			AND, OR
		}

		private final List<QueryFilter> filterList = new ArrayList<>();
		private final QueryGroupJunction junction;

		public QueryGroupFilter(QueryGroupJunction junction, QueryFilter... filters) {

			this.junction = junction;
			// Null varargs entries are copied as given; only addFilter rejects null.
			Collections.addAll(this.filterList, filters);
		}

		public List<QueryFilter> getFilterList() {
			return filterList;
		}

		public QueryGroupJunction getJunction() {
			return junction;
		}

		public void addFilter(QueryFilter filter) {
			if (filter == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_NULL_FILTER);
			}

			filterList.add(filter);
		}

		@Override
		public <T> boolean matchesFilter(T item, Group[] exclusions,
				Map<String, List<FieldEntry>> fieldPathMap, Map<String, Boolean> fieldPathExclusions) {
			boolean isFilterMatch = false;

			// An empty group matches nothing, for AND and for OR alike.
			if (filterList.isEmpty()) {
				return isFilterMatch;
			}

			boolean isCurrentFilterMatch;
			boolean isAllFilterMatchesTrue = true;
			boolean isAnyFilterMatchesTrue = false;

			for (QueryFilter filter : filterList) {

				isCurrentFilterMatch = filter.matchesFilter(item, exclusions, fieldPathMap, fieldPathExclusions);
				if (isCurrentFilterMatch) {
					isAnyFilterMatchesTrue = true;
					if (junction == QueryGroupJunction.OR) {
						break; // got "OR" match so no need to evaluate more filters
					}
				} else {
					isAllFilterMatchesTrue = false;
					if (junction == QueryGroupJunction.AND) {
						break; // not an "AND" match so no need to evaluate more filters
					}
				}

			}

			if (junction == QueryGroupJunction.AND && isAllFilterMatchesTrue) {
				isFilterMatch = true;
			} else if (junction == QueryGroupJunction.OR && isAnyFilterMatchesTrue) {
				isFilterMatch = true;
			}

			return isFilterMatch;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return false;
		}

		@Override
		public List<QueryFilter> getFiltersForPrefiltering(String searchFieldName) {
			List<QueryFilter> matchingFilters = new ArrayList<>();

			//If there is no filter list then just return the empty list
			if (filterList.isEmpty()) {
				return matchingFilters;
			}

			for (QueryFilter filter : filterList) {
				if (junction == QueryGroupJunction.OR) {
					//If it is an OR filter, ensure ALL nested filters are eligible for pre-filtering. If they're not then return empty list
					if (isAllFilterNamesMatch(searchFieldName) == false) {
						continue;
					}
				}
				matchingFilters.addAll(filter.getFiltersForPrefiltering(searchFieldName));
			}

			return matchingFilters;
		}

		/**
		 * Checks direct children only, so a nested group, whose name is null, makes the answer
		 * false. An empty group or a null or empty search name also gives false.
		 */
		private boolean isAllFilterNamesMatch(String searchFieldName) {
			boolean isAllMatch = true;

			if (filterList.isEmpty() || searchFieldName == null || searchFieldName.isEmpty()) {
				isAllMatch = false;
				return isAllMatch;
			}
			//These filters are nested. Iterate all of them to see if they match.
			for (QueryFilter filter : filterList) {
				if (!searchFieldName.equals(filter.getFieldName())) {
					isAllMatch = false;
					break;
				}

			}

			return isAllMatch;
		}

		@Override
		public String toString() {
			// Produces e.g. "QueryGroupFilter [Filter [A] Junction [AND] Filter [B]]", with the
			// junction written between the children.
			StringBuilder out = new StringBuilder();
			out.append("QueryGroupFilter [");
			int i = 0;
			for (QueryFilter filter : filterList) {
				if (i > 0) {
					out.append(" Junction [");
					out.append(junction);
					out.append("] ");
				}
				out.append("Filter [");
				out.append(filter);
				out.append("]");
				i++;
			}
			out.append("]");
			return out.toString();
		}
	}

	/**
	 * Equality leaf. The constructor rejects an empty name or a null value, so testing for null
	 * needs QueryIsNullFilter.
	 */
	public static class QueryEQFilter extends QueryFilter {

		private final Object fieldValue;

		public QueryEQFilter(String fieldName, Object fieldValue) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			validateParams();
		}

		public Object getFieldValue() {
			return fieldValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForEquality(targetValue, fieldValue);
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.fieldValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryEQFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Negates compareValuesForEquality, so a null target value counts as not equal and matches.
	 */
	public static class QueryNEFilter extends QueryFilter {

		private final Object fieldValue;

		public QueryNEFilter(String fieldName, Object fieldValue) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			validateParams();
		}

		public Object getFieldValue() {
			return fieldValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return !compareValuesForEquality(targetValue, fieldValue);
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.fieldValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryNEFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Strictly below highValue under compareValues; since null sorts lowest, an item with no value
	 * for the field matches.
	 */
	public static class QueryLTFilter extends QueryFilter {

		private final Object highValue;

		public QueryLTFilter(String fieldName, Object highValue) {
			this.fieldName = fieldName;
			this.highValue = highValue;
			validateParams();
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForFilter(targetValue, highValue) < 0;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.highValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryLTFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Strictly above lowValue; a null target never matches because null sorts lowest.
	 */
	public static class QueryGTFilter extends QueryFilter {

		private final Object lowValue;

		public QueryGTFilter(String fieldName, Object lowValue) {
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForFilter(targetValue, lowValue) > 0;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.lowValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryGTFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Below or equal to highValue; like LT, a null target matches.
	 */
	public static class QueryLEFilter extends QueryFilter {

		private final Object highValue;

		public QueryLEFilter(String fieldName, Object highValue) {
			this.fieldName = fieldName;
			this.highValue = highValue;
			validateParams();
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForFilter(targetValue, highValue) <= 0;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.highValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryLEFilter [highValue=" + highValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Above or equal to lowValue; a null target fails.
	 */
	public static class QueryGEFilter extends QueryFilter {

		private final Object lowValue;

		public QueryGEFilter(String fieldName, Object lowValue) {
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForFilter(targetValue, lowValue) >= 0;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.lowValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryGEFilter [lowValue=" + lowValue + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Matches when the target equals any listed value under compareValuesForEquality; the list
	 * must not be empty. A null target matches only if the list holds null.
	 */
	public static class QueryInFilter extends QueryFilter {

		private final List<?> list;

		public QueryInFilter(String fieldName, List<?> list) {
			this.fieldName = fieldName;
			this.list = list;
			validateParams();
		}

		public List<?> getList() {
			return list;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			boolean isFilterMatch = false;
			for (Object fieldValue : list) {
				if (compareValuesForEquality(targetValue, fieldValue)) {
					isFilterMatch = true;
					break;
				}
			}

			return isFilterMatch;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.list == null || this.list.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_VALUE_LIST, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryInFilter [list=" + list + ", fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Inverse of IN: matches when the target equals no listed value, so a null target matches
	 * unless the list holds null. The non-empty list check comes from the parent constructor.
	 */
	public static class QueryNotInFilter extends QueryInFilter {

		public QueryNotInFilter(String fieldName, List<?> list) {
			super(fieldName, list);
		}
		
		@Override
		public boolean doMatchesFilter(Object targetValue) {
			boolean isFilterMatch = true;
			for (Object fieldValue : super.list) {
				if (compareValuesForEquality(targetValue, fieldValue)) {
					isFilterMatch = false;
					break;
				}
			}

			return isFilterMatch;
		}

		@Override
		public String toString() {
			return "QueryNotInFilter [list=" + super.list + ", fieldName=" + this.fieldName + "]";
		}
		
	}


	/**
	 * Inclusive at both ends: low 1 and high 5 accept 1 and 5. A null target fails the low bound
	 * because null sorts lowest.
	 */
	public static class QueryBetweenFilter extends QueryFilter {

		private final Object lowValue;
		private final Object highValue;

		public QueryBetweenFilter(String fieldName, Object lowValue, Object highValue) {
			this.fieldName = fieldName;
			this.lowValue = lowValue;
			this.highValue = highValue;
			validateParams();
		}

		public Object getLowValue() {
			return lowValue;
		}

		public Object getHighValue() {
			return highValue;
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return compareValuesForFilter(targetValue, lowValue) >= 0
					&& compareValuesForFilter(targetValue, highValue) <= 0;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.lowValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_LOW_FIELD_VALUE, this.fieldName);
			} else if (this.highValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_HIGH_FIELD_VALUE, this.fieldName);
			}
		}

		@Override
		public String toString() {
			return "QueryBetweenFilter [lowValue=" + lowValue + ", highValue=" + highValue + ", fieldName="
					+ fieldName + "]";
		}
	}

	/**
	 * Matches a null value, which includes a path that yields no values at all.
	 */
	public static class QueryIsNullFilter extends QueryFilter {

		public QueryIsNullFilter(String fieldName) {
			this.fieldName = fieldName;
			validateParams();
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return targetValue == null;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			}
		}

		@Override
		public String toString() {
			return "QueryIsNullFilter [fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Matches any non-null value; a path that yields no values is tested as null and fails.
	 */
	public static class QueryIsNotNullFilter extends QueryFilter {

		public QueryIsNotNullFilter(String fieldName) {
			this.fieldName = fieldName;
			validateParams();
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			return targetValue != null;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			}
		}

		@Override
		public String toString() {
			return "QueryIsNotNullFilter [fieldName=" + fieldName + "]";
		}
	}

	/**
	 * Base for case-insensitive text filters. The pattern is a plain substring rather than a
	 * wildcard expression, and it must not be null.
	 */
	protected static abstract class QueryLikeFilter extends QueryFilter {

		protected final String fieldValue;

		public QueryLikeFilter(String fieldName, String fieldValue) {
			this.fieldName = fieldName;
			this.fieldValue = fieldValue;
			validateParams();
		}

		public String getFieldValue() {
			return fieldValue;
		}

		private void validateParams() {
			if (this.fieldName == null || this.fieldName.isEmpty()) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_NAME);
			} else if (this.fieldValue == null) {
				throw new InvalidParameterException(MessageKeys.QUERY_MISSING_FIELD_VALUE, this.fieldName);
			}
		}
	}

	public static class QueryStartsWithFilter extends QueryLikeFilter {

		public QueryStartsWithFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			boolean isFilterMatch = false;

			if (targetValue != null) {
				// The cast needs a String target; any other type raises ClassCastException.
				String stringVal = (String) targetValue;
				// Both sides are lowercased, so "Alpha" starts with "al".
				if (stringVal.toLowerCase().startsWith(this.fieldValue.toLowerCase())) {
					isFilterMatch = true;
				}
			}

			return isFilterMatch;
		}

		@Override
		public String toString() {
			return "QueryStartsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

	public static class QueryEndsWithFilter extends QueryLikeFilter {

		public QueryEndsWithFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			boolean isFilterMatch = false;

			if (targetValue != null) {
				String stringVal = (String) targetValue;
				// Lowercased on both sides, so "FILE.TXT" ends with ".txt".
				if (stringVal.toLowerCase().endsWith(this.fieldValue.toLowerCase())) {
					isFilterMatch = true;
				}
			}

			return isFilterMatch;
		}

		@Override
		public String toString() {
			return "QueryEndsWithFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}

	public static class QueryContainsFilter extends QueryLikeFilter {

		public QueryContainsFilter(String fieldName, String fieldValue) {
			super(fieldName, fieldValue);
		}

		@Override
		public boolean doMatchesFilter(Object targetValue) {
			boolean isFilterMatch = false;

			if (targetValue != null) {
				String stringVal = (String) targetValue;
				// Lowercased on both sides, so "Metadata" contains "TAD".
				if (stringVal.toLowerCase().contains(this.fieldValue.toLowerCase())) {
					isFilterMatch = true;
				}
			}

			return isFilterMatch;
		}

		@Override
		public String toString() {
			return "QueryContainsFilter [fieldValue=" + fieldValue + ", fieldName=" + fieldName + "]";
		}
	}
}
