package com.fendenex.environet.collections;

/**
 * A calculated point worker handles creation of the subscriber, and the formula calculator
 * associated with this calculated point. This gets the point ready to continually evaluate a
 * formula whenever some of the points used therein are changed.
 *
 */
public class CalculatedPointWorker implements Runnable
{
	private BICalculatedPoint point = null;
	
	public CalculatedPointWorker( BICalculatedPoint point )
	{
		this.point = point;
	}
	
	@Override
	public void run()
	{
		calculatedPointStartup();
	}
	
	private void calculatedPointStartup()
	{
		// Disabled points never get a calculator or any subscriptions.
		if( point != null && point.getEnabled() )
		{
			// setup formula, etc to get it ready to run
			point.initializeFormulaCalculator();
			
			// sets up subscribers for 'has been changed' type events
			point.subscribeToEvents();
			
			// constant points are run once here to set their value
			if( point.isConstant() )
			{
				// Constant points have no inputs to trigger them, so this single run is what gives
				// them their value.
				point.execute();
			}
		}
	}
}
