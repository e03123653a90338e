/*
 * A Query subtype that adds a data-set category and a list of entry selectors, each naming an
 * entry with its time frame, roll-up interval and roll-up function. The nested enums turn text
 * into constants through lookup methods that return null instead of throwing when nothing matches.
 * Each Category also records the SystemFeature it depends on.
 */
package com.fendenex.environet.evo.query;

import com.fendenex.environet.evo.svc.SystemFeature;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
public class DataSetQuery extends Query
{
	private Category category;
	/**
	 * Starts as an empty list rather than null, so selectors can be added at once; the copy
	 * constructor leaves it empty.
	 */
	private List<EntrySelector> entrySelectors = new ArrayList<>();
	public DataSetQuery(){}
	
	/**
	 * Takes filter, order-by list, top and skip from the given query; category and entry selectors
	 * are not carried over.
	 */
	public DataSetQuery(Query query)
    {
		// Null filter and order-by values are skipped, so this instance keeps what it already
		// holds for them instead of being set to null.
		if (query.getFilter() != null)
        {
			this.setFilter(query.getFilter());
		}
		if (query.getOrderByList() != null)
        {
			this.setOrderByList(query.getOrderByList());
		}
		this.setTop(query.getTop());
		this.setSkip(query.getSkip());
	}
	
	public static enum Category
    {
        ALARM,
        ASSET(SystemFeature.ASSETS),
        CIRCUIT,
        DEVICE,
        GROUP,
        LOCATION,
        MAINTENANCE,
        POINT,
        RACK,
        TENANT(SystemFeature.TENANTS),
        SERVER(SystemFeature.MULTISERVER);
	    
	    private final SystemFeature feature;
	    /**
	     * Constants declared without an argument need only the CORE feature.
	     */
	    Category()
	    {
	        this.feature = SystemFeature.CORE;
	    }
	    Category(SystemFeature systemFeature)
	    {
	        this.feature = systemFeature;
	    }
	    public SystemFeature getFeature()
        {
	        return this.feature;
	    }
		
	    /**
	     * Returns null for null, blank or unknown names; the name is upper-cased but not trimmed,
	     * so "asset" gives ASSET while " asset" gives null. There is no display-name fallback
	     * here.
	     */
	    public static Category lookup(String name)
        {
			Category category = null;
			if (name != null && name.trim().length() > 0)
            {
				try
                {
					category = Category.valueOf(Category.class, name.toUpperCase());
				} catch(Exception e) {} // No problem, the return value will indicate that lookup failed
			}
			return category;
		}
	}
	
	public enum TimeFrame
    {
		NOW("Now"),
        LAST_24_HOURS("Last 24 Hours"),
        TODAY("Today"),
        YESTERDAY("Yesterday"),
        LAST_WEEK("Last Week"),
        LAST_MONTH("Last Month"),
        LAST_YEAR("Last Year"),
        WEEK_TO_DATE("Week To Date"),
        MONTH_TO_DATE("Month To Date"),
        YEAR_TO_DATE("Year To Date"),
        CURRENT_BILLING_CYCLE("Current Billing Cycle"),
        LAST_BILLING_CYCLE("Last Billing Cycle"),
        ALL("All"),
        USER_DEFINED("User Defined");
		
		private final String displayName;
		
		TimeFrame(String displayName)
        {
			this.displayName = displayName;
		}
		
		public String getDisplayName()
        {
			return this.displayName;
		}
		
		/**
		 * Tries the upper-cased constant name first, then an exact, case-sensitive display name:
		 * "last_week" and "Last Week" both give LAST_WEEK, while "last week" matches neither and
		 * gives null.
		 */
		public static TimeFrame lookup(String name)
        {
			TimeFrame timeFrame = null;
			if (name != null && name.trim().length() > 0)
            {
				try
                {
					timeFrame = Enum.valueOf(TimeFrame.class, name.toUpperCase());
				} catch(Exception e) {} // No problem, the return value will indicate that lookup failed
			}
			// Also reached for null or blank input; no display name equals null, so the result
			// stays null.
			if (timeFrame == null)
            { // lookup by display name
				for (TimeFrame tf : TimeFrame.values())
                {
					if (tf.getDisplayName().equals(name))
                    {
						timeFrame = tf;
						break;
					}
				}
			}
			return timeFrame;
		}
	}
	
	public enum RollUp
    {
		NONE("As Recorded"),
        ONE_MIN("One Minute"),
        FIVE_MIN("Five Minute"),
        FIFTEEN_MIN("Fifteen Minute"),
        THIRTY_MIN("Thirty Minute"),
        HOURLY("Hourly"),
        DAILY("Daily"),
        WEEKLY("Weekly"),
        MONTHLY("Monthly"),
        YEARLY("Yearly"),
        ALL("All");
		
		private final String displayName;
		
		RollUp(String displayName)
        {
			this.displayName = displayName;
		}
		
		public String getDisplayName()
        {
			return this.displayName;
		}
		
		/**
		 * Same two-step match as TimeFrame.lookup: "hourly" gives HOURLY by constant name, and "As
		 * Recorded" reaches NONE only through its display name.
		 */
		public static RollUp lookup(String name)
        {
			RollUp rollUp = null;
			if (name != null && name.trim().length() > 0)
            {
				try
                {
					rollUp = Enum.valueOf(RollUp.class, name.toUpperCase());
				} catch(Exception e) {} // No problem, the return value will indicate that lookup failed
			}
			if (rollUp == null) { // lookup by display name
				for (RollUp ru : RollUp.values())
                {
					if (ru.getDisplayName().equals(name))
                    {
						rollUp = ru;
						break;
					}
				}
			}
			return rollUp;
		}
	}
	
	public enum RollUpFunction
    {
		AVG("Average"),
        MIN("Minimum"),
        MAX("Maximum"),
        SUM("Sum"),
        NET_CONSUMPTION("Net Consumption"),
        NONE("None");
		
		private final String displayName;
		
		RollUpFunction(String displayName)
        {
			this.displayName = displayName;
		}
		
		public String getDisplayName()
        {
			return this.displayName;
		}
		
		/**
		 * "net_consumption" gives NET_CONSUMPTION by constant name and "Average" gives AVG by
		 * display name.
		 */
		public static RollUpFunction lookup(String name)
        {
			RollUpFunction rollUpFunction = null;
            if (name != null && name.trim().length() > 0)
            {
				try
                {
					rollUpFunction = Enum.valueOf(RollUpFunction.class, name.toUpperCase());
                } catch(Exception e) {} // No problem, the return value will indicate that lookup failed
            }
            if (rollUpFunction == null)
            { // lookup by display name
                for (RollUpFunction ruFunc : RollUpFunction.values())
                {
                    if (ruFunc.getDisplayName().equals(name))
                    {
                        rollUpFunction = ruFunc;
                        break;
                    }
                }
            }
            return rollUpFunction;
		}
	}
	
	/**
	 * Equality, hash code and text form are built from all of its fields.
	 */
	@EqualsAndHashCode
	@ToString
	public static class EntrySelector
    {
		/**
		 * True only when the name is null or empty, both custom bounds are zero and the time
		 * frame, roll-up, roll-up function and function are all null; the label and display flag
		 * are ignored. A newly built selector starts with NOW and NONE, so it reports false until
		 * those fields are set to null.
		 */
		public boolean isEmpty()
        {
		    return  (this.entryName == null || this.entryName.length() <= 0) &&
                    this.timeframe == null &&
                    this.userTimeFrameStart == 0 &&
                    this.userTimeFrameEnd == 0 &&
                    this.rollUp == null &&
			        this.rollUpFunction == null &&
			        this.function == null;
		}

		@Getter @Setter private String entryLabel;
		@Getter @Setter private String entryName;
		@Getter @Setter private TimeFrame timeframe = TimeFrame.NOW;
		/**
		 * Zero counts as unset for both bounds in isEmpty.
		 */
		@Getter @Setter private long userTimeFrameStart;
		@Getter @Setter private long userTimeFrameEnd;
		@Getter @Setter private RollUp rollUp = RollUp.NONE;
		@Getter @Setter private RollUpFunction rollUpFunction = RollUpFunction.NONE;
		@Getter @Setter private String function;
		@Getter @Setter private boolean isNotDisplayed;
	}
}
