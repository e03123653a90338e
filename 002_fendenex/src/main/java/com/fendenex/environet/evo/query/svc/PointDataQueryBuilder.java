/*
 * toRequestParameters gives each query an index in list order and writes its fields through put.
 * put skips null fields and writes enums by constant name. buildFromRequestParameters reads the
 * indexes back until one has no point id. For each index it turns the texts into enums with lookup
 * and into numbers with parseTime. Text that does not convert throws InvalidParameterException, so
 * the request fails as a whole and no partial list is returned.
 */
package com.fendenex.environet.evo.query.svc;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.jaxrs.dto.PointDataQueryDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flattens a list of point data queries into request parameters and back. Query i is sent as
 * the parameters "queryId.i", "pointId.i", "timeframe.i", "rollUp.i", "rollUpFunction.i",
 * "userTimeFrameStart.i" and "userTimeFrameEnd.i", i counting from 0; the enums go by constant
 * name and the user time frame in milliseconds.
 */
public class PointDataQueryBuilder {

    /**
     * Each name gets a dot and the query index appended by key, and both directions use the same
     * names.
     */
    public static final String QUERY_ID = "queryId";
    public static final String POINT_ID = "pointId";
    public static final String TIMEFRAME = "timeframe";
    public static final String ROLL_UP = "rollUp";
    public static final String ROLL_UP_FUNCTION = "rollUpFunction";
    public static final String USER_TIME_FRAME_START = "userTimeFrameStart";
    public static final String USER_TIME_FRAME_END = "userTimeFrameEnd";

    /**
     * A null list gives an empty map. The two time frame fields are primitive longs, so they are
     * always written, as 0 when unset.
     */
    public static Map<String, String> toRequestParameters(List<PointDataQueryDto> pointDataQueryDtos) {
        Map<String, String> requestParameters = new HashMap<>();
        if (pointDataQueryDtos != null) {
            int i = 0;
            for (PointDataQueryDto queryDto : pointDataQueryDtos) {
                // For example, a first query with point p1, timeframe LAST_24_HOURS and no roll-up
                // gives pointId.0=p1 and timeframe.0=LAST_24_HOURS, but no rollUp.0 key.
                put(requestParameters, QUERY_ID, i, queryDto.getQueryId());
                put(requestParameters, POINT_ID, i, queryDto.getPointId());
                put(requestParameters, TIMEFRAME, i, queryDto.getTimeframe());
                put(requestParameters, ROLL_UP, i, queryDto.getRollUp());
                put(requestParameters, ROLL_UP_FUNCTION, i, queryDto.getRollUpFunction());
                put(requestParameters, USER_TIME_FRAME_START, i, queryDto.getUserTimeFrameStart());
                put(requestParameters, USER_TIME_FRAME_END, i, queryDto.getUserTimeFrameEnd());
                i++;
            }
        }
        return requestParameters;
    }

    /**
     * Reads queries 0, 1, ... until one has no point id.
     */
    public static List<PointDataQueryDto> buildFromRequestParameters(Map<String, String> requestParams) {
        List<PointDataQueryDto> pointDataQueryDtos = new ArrayList<>();
        if (requestParams == null) {
            return pointDataQueryDtos;
        }
        // The loop stops at the first missing point id. If indexes 0 and 2 are present but 1 is
        // not, only query 0 is read.
        for (int i = 0; requestParams.containsKey(key(POINT_ID, i)); i++) {
            PointDataQueryDto queryDto = new PointDataQueryDto();
            // Without a queryId parameter, the dto keeps the random UUID its field initializer
            // made.
            if (requestParams.containsKey(key(QUERY_ID, i))) {
                queryDto.setQueryId(requestParams.get(key(QUERY_ID, i)));
            }
            queryDto.setPointId(requestParams.get(key(POINT_ID, i)));

            String value = requestParams.get(key(TIMEFRAME, i));
            if (value != null) {
                DataSetQuery.TimeFrame timeFrame = DataSetQuery.TimeFrame.lookup(value);
                // A null from lookup means the text named no time frame, and the bad text goes
                // into the error message.
                if (timeFrame == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_TIMEFRAME, value);
                }
                queryDto.setTimeframe(timeFrame);
            }
            value = requestParams.get(key(ROLL_UP, i));
            if (value != null) {
                DataSetQuery.RollUp rollUp = DataSetQuery.RollUp.lookup(value);
                if (rollUp == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP, value);
                }
                queryDto.setRollUp(rollUp);
            }
            value = requestParams.get(key(ROLL_UP_FUNCTION, i));
            if (value != null) {
                DataSetQuery.RollUpFunction rollUpFunction = DataSetQuery.RollUpFunction.lookup(value);
                if (rollUpFunction == null) {
                    throw new InvalidParameterException(MessageKeys.QUERY_INVALID_ROLLUP_FUNCTION, value);
                }
                queryDto.setRollUpFunction(rollUpFunction);
            }
            // When absent, the field stays 0.
            value = requestParams.get(key(USER_TIME_FRAME_START, i));
            if (value != null) {
                queryDto.setUserTimeFrameStart(parseTime(value));
            }
            value = requestParams.get(key(USER_TIME_FRAME_END, i));
            if (value != null) {
                queryDto.setUserTimeFrameEnd(parseTime(value));
            }
            pointDataQueryDtos.add(queryDto);
        }
        return pointDataQueryDtos;
    }

    /**
     * Enums are written with name() rather than toString(), so an overridden toString cannot
     * change the text that lookup reads back.
     */
    private static void put(Map<String, String> parameters, String name, int index, Object value) {
        if (value != null) {
            parameters.put(key(name, index), (value instanceof Enum) ? ((Enum<?>) value).name() : value.toString());
        }
    }

    /**
     * key("rollUp", 2) gives "rollUp.2".
     */
    private static String key(String name, int index) {
        return name + "." + index;
    }

    /**
     * Long.parseLong allows a leading sign but no spaces or decimals, so "1.5" and " 7" both raise
     * the GENERAL_INVALID_LONG error.
     */
    private static long parseTime(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new InvalidParameterException(MessageKeys.GENERAL_INVALID_LONG, value);
        }
    }
}
