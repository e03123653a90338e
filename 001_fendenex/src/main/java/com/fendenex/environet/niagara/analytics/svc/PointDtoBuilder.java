/*
 * Supplies NiagaraDtoBuilder with the control-point details. Points are found by the ids taken
 * from the query, identified by the PointUtils point id, and named by their display name in the
 * builder's context, under the POINT category. createDataSet always returns an empty DataSetDto.
 * buildEntry fills only the history state and history fault cause entries, read from the point's
 * "HistoryExt" slot.
 */
package com.fendenex.environet.niagara.analytics.svc;

import com.fendenex.common.CategoryEntry;
import com.fendenex.environet.evo.analytics.jaxrs.dto.DataSetDto;
import com.fendenex.environet.evo.query.DataSetQuery;
import com.fendenex.environet.evo.query.Query;
import com.fendenex.environet.util.PointUtils;

import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.sys.Context;

public class PointDtoBuilder extends NiagaraDtoBuilder<BControlPoint>
{
    /**
     * Package-private, so only code in this package creates it. The given context is the cx used
     * for display names.
     */
    PointDtoBuilder(Context cx) {
        super(cx);
    }

    @Override
    protected DataSetDto createDataSet(BControlPoint point) {
        return new DataSetDto();
    }

    @Override
    protected DataSetQuery.Category getCategory() {
        return DataSetQuery.Category.POINT;
    }

    @Override
    public String getCategoryId(BControlPoint point) {
        return PointUtils.getPointId(point);
    }

    @Override
    public String getDisplayName(BControlPoint point) {
        return point.getDisplayName(cx);
    }

    @Override
    public List<BControlPoint> getAllInstances(Query dataSetQuery) {
        List<String> categoryIds = getCategoryIdsFromQuery(dataSetQuery);
        return PointUtils.getPoints(categoryIds);
    }

    @Override
    protected void buildEntry(DataSetDto.Entry entryDto, BControlPoint point, DataSetQuery.EntrySelector entrySelector) {
        // Values stays null for any entry name other than the two handled, so such entries get
        // null values.
        List<DataSetDto.Entry.Value> values = null;
        String entryName = entrySelector.getEntryName();
        BHistoryExt historyExt = (BHistoryExt)point.get("HistoryExt");

        // TODO: handle more data set types

        if (CategoryEntry.POINT.HISTORY_STATE.equalsName(entryName)) {
            values = createSingleValueList(PointUtils.getHistoryState(historyExt));
        } else if (CategoryEntry.POINT.HISTORY_FAULT_CAUSE.equalsName(entryName)) {
            values = createSingleValueList(PointUtils.getHistoryFaultCause(historyExt));
        }

        entryDto.setValues(values);
    }
}
