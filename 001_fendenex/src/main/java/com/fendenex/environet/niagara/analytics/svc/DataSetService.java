/*
 * Answers a data set query by choosing a builder for the query's category. Device, maintenance,
 * alarm and point categories each get a new builder bound to the caller's context. That builder's
 * list is then wrapped in a QueryResult.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.evo.query.QueryResult;

import java.util.List;

import javax.baja.sys.Context;

public class DataSetService
{
    /**
     * A new builder is created on every call, so no builder state carries over from one request to
     * the next.
     */
    public QueryResult<DataSetDto> getDataSets(DataSetQuery dataSetQuery, Context context)
    {
        DataSetQuery.Category category = dataSetQuery.getCategory();
        List<DataSetDto> dataSets;

        if (category == DataSetQuery.Category.DEVICE)
        {
            dataSets = new DeviceDtoBuilder(context).getDataSets(dataSetQuery);
        }
        else if (category == DataSetQuery.Category.MAINTENANCE)
        {
            dataSets = new MaintenanceDtoBuilder(context).getDataSets(dataSetQuery);
        }
        else if (category == DataSetQuery.Category.ALARM)
        {
            dataSets = new AlarmDtoBuilder(context).getDataSets(dataSetQuery);
        }
        else if (category == DataSetQuery.Category.POINT)
        {
            dataSets = new PointDtoBuilder(context).getDataSets(dataSetQuery);
        }
        else
        {
            // A null category also ends up here, because every equality test above is false for
            // null.
            throw(new InvalidParameterException(MessageKeys.ANALYTICS_INVALID_DATA_SET_CATEGORY));
        }

        // Use Query.executeQuery() without a query to create a QueryResult
        // object from the built list.
        return(Query.executeQuery(null, dataSets));
    }
}
