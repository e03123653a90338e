package com.fendenex.environet.collections;

import com.fendenex.environet.util.PointUtils;

import java.util.List;

import javax.baja.control.BControlPoint;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponentEvent;
import javax.baja.sys.BComponentEventMask;
import javax.baja.sys.BLink;
import javax.baja.sys.Subscriber;

/** CalculatedPointSubscriber
 * 
 *   A calculated point subscribes to property changes in other points that it reads data from.
 *   For instance, if a Slot points to another point and gets its value, when that other point gets
 *   updated, the execute() method of the calculated point implementation is fired.
 *
 */
public class CalculatedPointSubscriber extends Subscriber
{
	// a reference to the calculated point
	private final BICalculatedPoint calculatedPoint;
	/**
	 * Same object as calculatedPoint, held as a BControlPoint so execute(), isRunning() and
	 * getParent() can be called without casting each time.
	 */
	private final BControlPoint point;
	
	// the formula calculator associated with this point
	private FormulaCalculator formulaCalculator;

	CalculatedPointSubscriber( BICalculatedPoint calculatedPoint )
	{
		this.calculatedPoint = calculatedPoint;
		this.point = (BControlPoint)calculatedPoint;
		// With ALL, every kind of component event is delivered to event(), and the id checks there
		// pick out the ones that matter.
		this.setMask( BComponentEventMask.ALL );
	}
	
	// register a new calculator to use when this point is triggered
	public void subscribe( FormulaCalculator formulaCalculator )
	{
		this.formulaCalculator = formulaCalculator;
		// Clearing first means a repeated call, or a call with a new calculator, never leaves
		// subscriptions from the previous formula in place.
		unsubscribeAll();
		if( calculatedPoint.getEnabled() && formulaCalculator != null )
		{	
			subscribeToPointsInFormula();
			
			// if points are found via ordinals in the formula, we need this to update if new points are added
			if( formulaCalculator.matchesPointsDynamically() )
			{
				// subscribe to the parent folder of this point
				subscribe( point.getParent().getParentComponent() );
			}
		}
	}
	
	/**
	 * This method will be called anytime something is changed, added or removed on a subscribed component
	 */
	public void event( BComponentEvent event )
	{
		// only handle events if this point is enabled and running
		if( calculatedPoint.getEnabled() && point.isRunning() )
		{	
			// the out value of a subscribed point changed:
			if( outValueChanged( event ) )
			{
				// re-run this point
				point.execute();
			}
			else if( pointRemoved( event ) )
			{
				// a point was removed, and another point was calculated using that removed point
				// this prevents null point errors, and updates the output status of the calculated point
				Subscriber subscribers[] = event.getSourceComponent().getSubscribers();
				// Every CalculatedPointSubscriber on the removed point is handled, not only this
				// one, so each dependent point drops the subscription and recalculates.
				for( Subscriber subscriber : subscribers )
				{
					if( subscriber instanceof CalculatedPointSubscriber )
					{
						subscriber.unsubscribe( event.getSourceComponent() );
						
						// need to cast to our Subscriber type, so we can get the point
						((CalculatedPointSubscriber)subscriber).point.execute();
					}
				}
			}
			else if( formulaCalculator != null && ( inputAdded( event ) || inputRemoved( event ) ) && formulaCalculator.matchesPointsDynamically() && event.getSourceComponent().equals( point.getParent() ) )
			{
				// For a removal there is nothing new to subscribe to, so only the re-execute below
				// is needed.
				if( inputAdded( event ) )
				{
					subscribeToPointsInFormula();
				}
				
				// somethings' changed in the points folder of this point's parent:
				// 1. link added indicates input node added
				// 2. some status value removed indicates input node removed
				point.execute();
			}
		}
	}
	
	/**
	 * Throws NullPointerException if no calculator has been set through subscribe().
	 */
	public boolean isNetConsumption()
	{
		return formulaCalculator.isNetConsumption();
	}
	
	/**
	 * Callable more than once, for example after an input is added; both the enabled state and the
	 * calculator are checked again on each call.
	 */
	public void subscribeToPointsInFormula()
	{	
		if( calculatedPoint.getEnabled() && formulaCalculator != null )
		{
			List<BControlPoint> pointsUsedInFormula = formulaCalculator.getPointsUsedInFormula();
			for( BControlPoint pointInFormula : pointsUsedInFormula )
			{
				// no recursion please
				if( !pointInFormula.equals( point ) )
				{
					// only register on the same type as this calculated point
					if( PointUtils.isSameType( point, pointInFormula ) ) 
					{
						// Points of a different type are never subscribed, so changes to them do
						// not trigger a recalculation.
						subscribe( pointInFormula );
					}
				}
			}
		}
	}
	
	private boolean outValueChanged( BComponentEvent event )
	{
		return event.getId() == BComponentEvent.PROPERTY_CHANGED && "out".equalsIgnoreCase( event.getSlotName() );
	}
	
	// event id 20: a component was removed
	private boolean pointRemoved( BComponentEvent event )
	{
		// 20 is the raw event id taken to mean a component was removed; the source must be a
		// control point.
		return event.getId() == 20 && event.getSourceComponent() instanceof BControlPoint;
	}
	
	// event id 1: a property was added
	private boolean inputAdded( BComponentEvent event )
	{
		// Only a BLink counts as an added input; other added properties are ignored.
		return event.getId() == 1 && event.getValue() instanceof BLink;
	}
	
	// event id 2: a property was removed
	private boolean inputRemoved( BComponentEvent event )
	{
		// Only a BStatusValue counts as a removed input, which matches the slot type that
		// addInboundLink adds.
		return event.getId() == 2 && event.getValue() instanceof BStatusValue;
	}
	
	public BControlPoint getPoint()
	{
		return point;
	}
}
