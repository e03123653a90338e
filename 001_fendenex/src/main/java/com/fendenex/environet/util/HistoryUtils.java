/*
 * Reads station histories and turns their records into transfer objects. Every history lookup,
 * cursor and record clear opens a HistorySpaceConnection on the database from getHistoryDb or the
 * history service. getCursor keeps its connection open until the returned cursor is read to its
 * end; the other methods close theirs before returning. createHistory combines the value,
 * precision, unit, flag and status helpers into one HistoryDto per record, and the query helpers
 * read a Query's prefilters on the summary id and timestamp fields.
 */
package com.fendenex.environet.util;

import com.fendenex.environet.Environet;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.jaxrs.dto.HistoryDto;
import com.fendenex.environet.evo.facilities.svc.PointType;
import com.fendenex.environet.evo.query.Query;
import com.tridium.history.db.BLocalDbHistory;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.history.BBooleanTrendRecord;
import javax.baja.history.BEnumTrendRecord;
import javax.baja.history.BHistoryId;
import javax.baja.history.BHistoryRecord;
import javax.baja.history.BHistoryService;
import javax.baja.history.BIHistory;
import javax.baja.history.BNumericTrendRecord;
import javax.baja.history.BStringTrendRecord;
import javax.baja.history.BTrendFlags;
import javax.baja.history.BTrendRecord;
import javax.baja.history.HistorySpaceConnection;
import javax.baja.history.db.BHistoryDatabase;
import javax.baja.history.ext.BHistoryExt;
import javax.baja.naming.BOrd;
import javax.baja.naming.BOrdList;
import javax.baja.naming.OrdTarget;
import javax.baja.naming.UnresolvedException;
import javax.baja.space.BComponentSpace;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;

public class HistoryUtils {

    /**
     * Appended to "/" plus the station name to form the history ids that getAuditHistory and
     * getLogHistory look up.
     */
    private static final String AUDIT_HISTORY_BASE_NAME = "AuditHistory";
    private static final String LOG_HISTORY_BASE_NAME = "LogHistory";

    public static BHistoryDatabase getHistoryDb() {
        BHistoryService historyService = null;
        // Inside a running station the service is fetched directly; with no station the same
        // service is resolved by its slot path in the system component space.
        if (Sys.getStation() != null) {
            historyService = (BHistoryService) Sys.getService(BHistoryService.TYPE);
        } else {
            BOrd historyServiceOrd = BOrd.make("station:|slot:/Services/HistoryService");
            BComponentSpace space = Environet.getSysComponentSpace(null);
            OrdTarget historyServiceTarget = historyServiceOrd.resolve(space);
            historyService = (BHistoryService)historyServiceTarget.get();
        }
        // Throws NullPointerException if the service could not be found by either route.
        return historyService.getDatabase();
    }

    /**
     * Needs a running station, because the station name is part of the id, e.g. station "S1" gives
     * "/S1/AuditHistory".
     */
    public static BIHistory getAuditHistory() {
        String auditHistoryId = "/" + Sys.getStation().getStationName() + "/" + AUDIT_HISTORY_BASE_NAME;
       return getHistory(auditHistoryId);
    }

    public static BIHistory getLogHistory() {
        String logHistoryId = "/" + Sys.getStation().getStationName() + "/" + LOG_HISTORY_BASE_NAME;
        return getHistory(logHistoryId);
    }

    private static BIHistory getHistory(String historyId) {
        BHistoryId id = BHistoryId.make(historyId);
        return getHistory(id);
    }

    /**
     * The connection is closed by try-with-resources before the history is returned, so each call
     * opens a new one.
     */
    private static BIHistory getHistory(BHistoryId historyId) {
        BHistoryDatabase historyDb = getHistoryDb();
        try (HistorySpaceConnection conn = historyDb.getConnection(Context.NULL)) {
            return conn.getHistory(historyId);
        }
    }

    /**
     * Uses the history service directly and not getHistoryDb, so it needs a running station.
     */
    public static Cursor getCursor(BIHistory history) {
        Cursor cursor = null;

        BHistoryDatabase db = ((BHistoryService) Sys.getService(BHistoryService.TYPE)).getDatabase();
        // The connection is left open so the returned cursor can still be iterated; it is closed
        // here if building the cursor fails, and otherwise once the cursor is read to its end.
        HistorySpaceConnection conn = db.getConnection(Context.NULL);
        try {
            // Local database histories get a time query from their first to their last timestamp;
            // any other history, or a time query that returns a null cursor, falls back to a full
            // scan.
            if (history instanceof BLocalDbHistory)
            {
                cursor = (Cursor) conn.timeQuery(history
                        , conn.getFirstTimestamp(history)
                        , conn.getLastTimestamp(history))
                        .cursor();
            }

            if (cursor == null)
            {
                cursor = conn.scan(history);
            }
        } catch (RuntimeException e) {
            conn.close();
            throw e;
        }

        // The cursor is returned while its connection is still open, so callers use it within
        // that connection's lifetime.
        Cursor records = cursor;
        return new Cursor() {
            public boolean next() {
                boolean more = records.next();
                // Closing on the first false from next means the connection stays open only while
                // records remain to be read.
                if (!more) conn.close();
                return more;
            }

            public Object get() {
                return records.get();
            }
        };
    }

    /**
     * Returns null when no source ord resolves to a history extension.
     */
    public static BControlPoint getHistorySourcePoint(BIHistory history) {
        BControlPoint point = null;

        BHistoryExt historySourceExtension = getHistoryExtension(history);
        if (historySourceExtension != null) {
            point = historySourceExtension.getParentPoint();
        }

        return point;
    }

    /**
     * Walks the history config's source ords in order and returns the first one that resolves to a
     * BHistoryExt; null if none does.
     */
    private static BHistoryExt getHistoryExtension(BIHistory history) {
        BHistoryExt ext = null;

        BOrdList historySource = history.getConfig().getSource();
        for (int i=0; i<historySource.size(); i++)
        {
            BOrd historySourceOrd = historySource.get(i);
            BObject obj = null;
            try {
                obj = historySourceOrd.resolve(Sys.getStation()).get();
            } catch (UnresolvedException ue) {
                // An ord that no longer resolves is skipped so the remaining sources are still
                // tried.
                continue;
            }
            if (obj instanceof BHistoryExt) {
                ext = (BHistoryExt) obj;
                return ext;
            }
        }

        return ext;
    }

    /**
     * Matches on the record type's name, so only the four trend record kinds map to a PointType;
     * any other record type gives null.
     */
    public static PointType getHistoryPointType(BIHistory history) {
        PointType pointType = null;

        String typeName = history.getRecordType().getTypeName();
        if (BNumericTrendRecord.TYPE.getTypeName().equals(typeName)) {
            pointType = PointType.NUMERIC;
        } else if (BBooleanTrendRecord.TYPE.getTypeName().equals(typeName)) {
            pointType = PointType.BOOLEAN;
        } else if (BEnumTrendRecord.TYPE.getTypeName().equals(typeName)) {
            pointType = PointType.ENUM;
        } else if (BStringTrendRecord.TYPE.getTypeName().equals(typeName)) {
            pointType = PointType.STRING;
        }

        return pointType;
    }

    /**
     * Returns null for trend record kinds other than numeric, string, boolean and enum.
     */
    private static String getHistoryValue(BIHistory biHistory, BTrendRecord trendRecord, Context cx) {
        String value = null;

        if (trendRecord instanceof BNumericTrendRecord) {
            double val = ((BNumericTrendRecord) trendRecord).getValue();
            // NaN is passed through as the text "NaN" and is never handed to the precision
            // formatter.
            if (Double.isNaN(val)) {
                value = "NaN";
            } else {
                // The precision is -1 when the history has no usable precision facet, and that
                // value is passed on as is.
                int historyValuePrecision = getHistoryValuePrecision(biHistory);
                value = PointUtils.formatContinuousValue(val, historyValuePrecision);
            }
        } else if (trendRecord instanceof BStringTrendRecord) {
            value = ((BStringTrendRecord) trendRecord).getValue();
        } else if (trendRecord instanceof BBooleanTrendRecord) {
            value = Boolean.toString(((BBooleanTrendRecord) trendRecord).getValue());
        } else if (trendRecord instanceof BEnumTrendRecord) {
            // Enum values use the display tag for the given context.
            value = ((BEnumTrendRecord) trendRecord).getValue().getDisplayTag(cx);
        }
        return value;
    }

    /**
     * Reads the "precision" entry of the history's "valueFacets" property and parses its text; a
     * facet "2" gives 2, and a missing property or facet leaves -1.
     */
    public static int getHistoryValuePrecision(BIHistory bIHistory) {
        int precision = -1;
        try {
            BValue valueFacets = bIHistory.get("valueFacets");
            if (valueFacets instanceof BFacets) {
                BFacets facets = ((BFacets) valueFacets);
                BObject precisionFacet = facets.get("precision");
                if (precisionFacet != null) {
                    precision = Integer.valueOf(precisionFacet.toString());
                }
            }
        } catch (NumberFormatException nfe) {
            // Text that does not parse as an integer lands here, and the method still returns -1.
            EnvironetLogging.coreWarning(bIHistory, "Unable to find a precision facet for history: " + bIHistory.getId().encodeToString());
        }
        return precision;
    }

    /**
     * Returns an empty string, never null, when there is no units facet.
     */
    public static String getUnitFacetString(BIHistory bIHistory) {
        String units = "";
        BValue valueFacets = bIHistory.get("valueFacets");
        if (valueFacets instanceof BFacets) {
            BFacets facets = ((BFacets) valueFacets);
            BObject unitsFacet = facets.get("units");
            // A units facet whose text is "null" is treated as absent.
            if (unitsFacet != null && !"null".equals(unitsFacet.toString())) {
                units = unitsFacet.toString();
            }
        }
        return units;
    }

    public static boolean isTrend(BIHistory history) {
        boolean isTrend = false;
        // Any record type whose text contains "Trend" counts; a null history gives false.
        if (history != null && history.getConfig().getRecordType().toString().contains("Trend")) {
            isTrend = true;
        }
        return isTrend;
    }

    /**
     * True only if at least one "historySummaryCategoryId" prefilter matches the id; no such
     * filters gives false.
     */
    public static boolean isHistorySummaryCatIdFilterMatch(Query query, String historySummaryCatId) {
        boolean isMatch = false;

        List<Query.QueryFilter> filters = query.getFiltersForPrefiltering("historySummaryCategoryId");
        if (filters != null && !filters.isEmpty()) {
            for (Query.QueryFilter filter : filters) {
                if (filter.doMatchesFilter(historySummaryCatId)) {
                    isMatch = true;
                    break;
                }
            }
        }

        return isMatch;
    }

    /**
     * The category id joins the history id and record millis, e.g. "/S1/Temp" at 5000 ms gives
     * "/S1/Temp-5000"; the summary id is the history id alone.
     */
    public static HistoryDto createHistory(BIHistory bIHistory, BHistoryRecord historyRecord, Context cx) {
        HistoryDto historyDto = new HistoryDto();
        String historySummaryCatId = bIHistory.getId().encodeToString();
        historyDto.setCategoryId(historySummaryCatId + "-" + historyRecord.getTimestamp().getMillis());
        historyDto.setHistorySummaryCategoryId(historySummaryCatId);
        historyDto.setTimestamp(new Date(historyRecord.getTimestamp().getMillis()));
        historyDto.setUnits(getUnitFacetString(bIHistory));

        if (historyRecord instanceof BTrendRecord) {
            BTrendRecord trendRec = (BTrendRecord) historyRecord;
            historyDto.setValue(getHistoryValue(bIHistory, trendRec, cx));

            BTrendFlags trendFlags = trendRec.getTrendFlags();
            // Flags are set on the DTO only when the record has at least one trend flag bit set.
            if (trendFlags != null && !trendFlags.isEmpty()) {
                HistoryDto.Flags flags = new HistoryDto.Flags();
                // Bit masks 1, 2, 4, 8 and 16 map to the start, out-of-order, hidden, modified and
                // interpolated flags.
                flags.setStart(trendFlags.getBit(1));
                flags.setOutOfOrder(trendFlags.getBit(2));
                flags.setHidden(trendFlags.getBit(4));
                flags.setModified(trendFlags.getBit(8));
                flags.setInterpolated(trendFlags.getBit(16));

                historyDto.setFlags(flags);
            }

            BStatus status = trendRec.getStatus();
            if (status != null) {
                historyDto.setStatus(status.flagsToString(cx));
            }
        } else {
            // Records that are not trend records use their data summary text as the value, and
            // they get a status only if they implement BIStatus.
            historyDto.setValue(historyRecord.toDataSummary(cx));
            if (historyRecord instanceof BIStatus) {
                BStatus status = ((BIStatus) historyRecord).getStatus();
                if (status != null) {
                    historyDto.setStatus(status.flagsToString(cx));
                }
            }
        }

        return historyDto;
    }

    /**
     * A null query counts as not time based.
     */
    public static boolean isTimeBasedQuery(Query query) {
        return query != null  && query.hasFilterForPreFiltering("timestamp");
    }

    /**
     * A time-based query deletes records older than its cutoff; otherwise every record of the
     * history is deleted. The connection is closed when the method returns.
     */
    public static void clearHistoryRecords(Query query, BHistoryDatabase historyDb, BIHistory history, Context context) {
        try (HistorySpaceConnection conn = historyDb.getConnection(context)) {
            if (isTimeBasedQuery(query)) {
                List<Query.QueryFilter> filters = query.getFiltersForPrefiltering("timestamp");
                // Only the first timestamp prefilter is used, and it must be a less-than filter
                // whose high value is a Date, or the casts throw ClassCastException.
                Query.QueryLTFilter filter = (Query.QueryLTFilter) filters.get(0);

                Date beforeDate = (Date) filter.getHighValue();
                conn.clearOldRecords(history.getId(), BAbsTime.make(beforeDate.getTime()));
            } else {
                conn.clearAllRecords(history.getId());
            }
        }
    }
}
