package com.fendenex.environet.collections;

import com.fendenex.environet.Environet;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.naming.UnresolvedException;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BLink;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;

/**
 * Helpers for finding a calculated point's candidate inputs and for managing the input slots and
 * links on a component.
 */
public class CalculatedPointUtils
{
	/**
	 * Returns a map, keyed by point id, of the control points of the same type in the folder
	 * containing this point, plus the points in the device's points folder if the folder
	 * belongs to a device.
	 */
	static Map<String, BControlPoint> getComponentPointMap( BControlPoint calculatedPoint )
	{
		// When the point has no parent, the returned map is empty rather than null.
		Map<String, BControlPoint> cachedPointMap = new HashMap<String, BControlPoint>();
		List<BControlPoint> points;
		
		// can't do much if this guy doesn't have a parent!
		if( calculatedPoint.getParent() != null )
		{
			// need to get the Baja class of the point, incase it's not a generic BControlPoint
			// this way, if it is one of the other types, we can then get points of the *right* type
			Class<? extends BControlPoint> classToFind;
			// Order matters: the most specific known point class is tested first, and plain
			// BControlPoint is the fallback.
			if( calculatedPoint instanceof BNumericPoint )
			{
				classToFind = BNumericPoint.class;
			}
			else if( calculatedPoint instanceof BBooleanPoint )
			{
				classToFind = BBooleanPoint.class;
			}
			else if( calculatedPoint instanceof BStringPoint )
			{
				classToFind = BStringPoint.class;
			}
			else
			{
				classToFind = BControlPoint.class;
			}
			
			// add all the points in the same folder as this point:
			BComponent parentPointFolder = calculatedPoint.getParent().getParentComponent();
			// Copied into an ArrayList because the list from Arrays.asList has a fixed size and
			// would reject the addAll below.
			points = new ArrayList<BControlPoint>( Arrays.asList(parentPointFolder.getChildren(classToFind)) );
			
			// check the grand parent .. if it is a device, pull in points in the folder of the same type:
			BComplex device = parentPointFolder.getParent().getParent();
			// A grandparent counts as a device only when it is a BComponent with a "DeviceData"
			// slot; that device is then assumed to have a "points" child.
			if( device instanceof BComponent && device.get("DeviceData") != null )
			{
				// add point in the points folder of the device
				BComponent devicePointsFolder = (BComponent)device.get( "points" );
				points.addAll( Arrays.asList( devicePointsFolder.getChildren( classToFind ) ) );
			}
						
			// add all points to the map with their IDs as the key:
			for( BControlPoint point : points )
			{
				String pointId = PointUtils.getPointId( point );
				// Points without an id are left out. When two points share an id, the later one in
				// the list replaces the earlier one, so device points win over folder points.
				if( pointId!= null )
				{
					cachedPointMap.put(pointId, point);
				}
			}
		}

		return cachedPointMap;
	}
	
	/**
	 * Gets the control points linked into the given component
	 */
	static List<BControlPoint> getInputPoints( BComponent component )
	{
		List<BControlPoint> result = new ArrayList<BControlPoint>();
		
		BLink inLinks[] = component.getLinks();
	
		// collect the linked point inputs into this component
		for( BLink link : inLinks )
		{
			// need to attempt to activate the link (can be inactive because nodes deserialize out of order during station startup), if it can't be activated it's not a good link
			if( !link.isActive() )
			{
				// An inactive link that cannot be resolved is skipped, so one bad link does not
				// stop the other inputs from being collected.
				try
				{
					link.activate();
				}
				catch( UnresolvedException ue )
				{
					continue;
				}
			}
			
			BComponent linkedSourceComponent = link.getSourceComponent();
			if( linkedSourceComponent instanceof BControlPoint )
			{
				// The source is leased before it is used as an input.
				Environet.lease( linkedSourceComponent );
				result.add( (BControlPoint)linkedSourceComponent );
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the direct child control points, excluding calculated points.
	 */
	static List<BControlPoint> getReadPoints( BComponent component )
	{
		List<BControlPoint> components = new ArrayList<BControlPoint>();
		
		  // collect the child control points that are not calculated points
        BControlPoint[] readPoints = (BControlPoint[])component.getChildren(BControlPoint.class);
        for (BControlPoint readPoint : readPoints )
        {
			if( readPoint instanceof BICalculatedPoint )
			{
				continue;
			}
			else
			{
				components.add( readPoint );
			}	        	
        }
        
        return components;
	}
	
	
	public static void addInboundLink(BComponent component, BControlPoint controlPoint) 
	{
		if( controlPoint != null )
		{
			// The slot name comes from the source point's handle, so each source gets at most one
			// input slot; an existing slot is removed and then re-added.
			String slotName = SlotPath.escape( controlPoint.getHandle().toString() );
			if( component.get( slotName ) != null )
			{
				component.remove( slotName );
			}
			
			// add the slot to the component
			component.add( slotName, controlPoint.get( controlPoint.getOutProperty() ).newCopy(), 1 );
			Slot slot = component.getSlot( slotName );
			
			// make the link to the control point
			BLink link = component.makeLink( controlPoint, controlPoint.getOutProperty(), slot, null );
			// The link source is the handle ORD, which stays valid when the source point is
			// renamed or moved.
			link.setSourceOrd( getSourceOrd( controlPoint ) );

			// add the link
			component.add( null, link );
		}
	}

	public static void removeInboundLinks(BComponent component) 
	{
		SlotCursor c = component.getSlots();
		// Names are collected first and removed afterwards, because removing slots while the
		// cursor is still iterating would disturb it.
		Stack<String> names = new Stack<String>();
		
		// first accumulate all the dynamic slots, so we can delete them safely
		while( c.next() )
		{
			// don't remove components
			if( c.slot().isDynamic() )
			{
				// Only dynamic non-component slots are removed: input values and links. Child
				// components stay in place.
				if( !( c.get() instanceof BComponent ) )
				{	
					names.push( c.slot().getName() );
				}
			}
		}
		
		String poppedName;
		while( !names.isEmpty() )
		{
			poppedName = names.pop();
			
			component.remove( poppedName );
		}
	}
	
	private static BOrd getSourceOrd( BComponent c )
	{
		// use the handle ORD of the control point as the link source
		return c.getHandleOrd();
	}
}
