/*
 * Parses request parameters ($filter, $orderby, $skip, $top) with QueryBuilder and runs the result
 * through Query.executeQuery over five fixed racks. The tests check filtering, ordering, paging,
 * the total count and which bad input is rejected.
 */
package com.fendenex.environet.evo.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class QueryTest {

	/**
	 * The query names name, power and row match these field names. Any other field, such as
	 * weight, is refused.
	 */
	static class Rack {
		private String name;
		private Double power;
		private Integer row;

		Rack(String name, Double power, Integer row) {
			this.name = name;
			this.power = power;
			this.row = row;
		}
	}

	private static final List<Rack> RACKS = Arrays.asList(
			new Rack("Rack 10", 4.0, 1),
			new Rack("Rack 2", 7.5, 1),
			new Rack("Rack 1", 1.0, 2),
			new Rack("Rack 7", 9.0, 3),
			new Rack("Spare", 8.0, 1));

	private static List<String> names(QueryResult<Rack> result) {
		return result.getResults().stream().map(rack -> rack.name).collect(Collectors.toList());
	}

	private static QueryResult<Rack> run(Map<String, String> params) {
		return Query.executeQuery(QueryBuilder.buildFromRequestParameters(params), RACKS);
	}

	@Test
	void filterOrderAndPageFromRequestParameters() {
		Map<String, String> params = new HashMap<>();
		params.put("$filter", "(power gt 2 and startswith(name, 'rack')) or row eq 3");
		// The three matches are Rack 7 (9.0), Rack 2 (7.5) and Rack 10 (4.0), in descending power.
		// $skip 1 drops Rack 7 and $top 2 keeps the other two.
		params.put("$orderby", "power desc");
		params.put("$skip", "1");
		params.put("$top", "2");

		QueryResult<Rack> result = run(params);

		// Rack 10, Rack 2 and Rack 7 match; the total counts them before paging.
		assertEquals(3, result.getTotalCount());
		assertEquals(Arrays.asList("Rack 2", "Rack 10"), names(result));

		// a single match is paged too
		params.put("$filter", "row eq 3");
		// Only Rack 7 matches. Skipping one passes over it, so the page is empty while the total
		// stays 1.
		result = run(params);
		assertEquals(1, result.getTotalCount());
		assertEquals(Arrays.asList(), names(result));
	}

	@Test
	void ordersTextWithNumbersByValueAndBreaksTiesWithTheNextField() {
		Map<String, String> params = new HashMap<>();
		params.put("$orderby", "row asc, name");

		// Row 1 gives Rack 2, Rack 10 and Spare, since 2 sorts before 10 and Spare after both.
		// Then come row 2 (Rack 1) and row 3 (Rack 7).
		assertEquals(Arrays.asList("Rack 2", "Rack 10", "Spare", "Rack 1", "Rack 7"), names(run(params)));
	}

	@Test
	void inFilterAndNoPagingKeepEveryMatch() {
		Map<String, String> params = new HashMap<>();
		params.put("$filter", "in(row, 2, 3)");

		// Rows 2 and 3 give Rack 1 and Rack 7 in list order. Without $skip or $top, both are
		// returned.
		QueryResult<Rack> result = run(params);
		assertEquals(2, result.getTotalCount());
		assertEquals(Arrays.asList("Rack 1", "Rack 7"), names(result));
	}

	@Test
	void conditionContainedInALaterConditionKeepsItsOwnPlace() {
		Map<String, String> params = new HashMap<>();
		// "row eq 1" is also the start of "row eq 12"
		params.put("$filter", "row eq 1 or row eq 12");

		// Only row 1 matches, so the result is the three row-1 racks in list order.
		assertEquals(Arrays.asList("Rack 10", "Rack 2", "Spare"), names(run(params)));
	}

	@Test
	void unknownFieldAndNegativePagingAreRejected() {
		Map<String, String> unknownField = new HashMap<>();
		unknownField.put("$filter", "weight gt 2");
		assertThrows(InvalidParameterException.class, () -> run(unknownField));

		Map<String, String> negativeSkip = new HashMap<>();
		negativeSkip.put("$skip", "-1");
		negativeSkip.put("$top", "2");
		// A negative $skip is refused even when $top is valid.
		assertThrows(InvalidParameterException.class, () -> run(negativeSkip));
	}
}
