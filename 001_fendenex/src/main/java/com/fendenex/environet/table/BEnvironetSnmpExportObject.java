package com.fendenex.environet.table;

import com.fendenex.common.protocol.snmp.svc.SnmpObject;
import com.fendenex.environet.Environet;

import javax.baja.control.BControlPoint;
import javax.baja.naming.BOrd;
import javax.baja.status.BIStatus;
import javax.baja.status.BStatus;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.ui.BWidget;

/**
 * This represents a point in the export table.
 */
public abstract class BEnvironetSnmpExportObject extends BComponent implements BIStatus
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "status"

  /**
   * Slot for the {@code status} property.
   * @see #getStatus
   * @see #setStatus
   */
  public static final Property status = newProperty(0, BStatus.ok, null);

  /**
   * Get the {@code status} property.
   * @see #status
   */
  public BStatus getStatus() { return (BStatus)get(status); }

  /**
   * Set the {@code status} property.
   * @see #status
   */
  public void setStatus(BStatus v) { set(status, v, null); }

  //endregion Property "status"

  //region Property "faultCause"

  /**
   * Slot for the {@code faultCause} property.
   * @see #getFaultCause
   * @see #setFaultCause
   */
  public static final Property faultCause = newProperty(0, "", null);

  /**
   * Get the {@code faultCause} property.
   * @see #faultCause
   */
  public String getFaultCause() { return getString(faultCause); }

  /**
   * Set the {@code faultCause} property.
   * @see #faultCause
   */
  public void setFaultCause(String v) { setString(faultCause, v, null); }

  //endregion Property "faultCause"

  //region Property "objectOrd"

  /**
   * Slot for the {@code objectOrd} property.
   * @see #getObjectOrd
   * @see #setObjectOrd
   */
  public static final Property objectOrd = newProperty(0, BOrd.DEFAULT, null);

  /**
   * Get the {@code objectOrd} property.
   * @see #objectOrd
   */
  public BOrd getObjectOrd() { return (BOrd)get(objectOrd); }

  /**
   * Set the {@code objectOrd} property.
   * @see #objectOrd
   */
  public void setObjectOrd(BOrd v) { set(objectOrd, v, null); }

  //endregion Property "objectOrd"

  //region Property "objectIdentifier"

  /**
   * Slot for the {@code objectIdentifier} property.
   * @see #getObjectIdentifier
   * @see #setObjectIdentifier
   */
  public static final Property objectIdentifier = newProperty(0, "", null);

  /**
   * Get the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public String getObjectIdentifier() { return getString(objectIdentifier); }

  /**
   * Set the {@code objectIdentifier} property.
   * @see #objectIdentifier
   */
  public void setObjectIdentifier(String v) { setString(objectIdentifier, v, null); }

  //endregion Property "objectIdentifier"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Base type for every export table entry; subclasses supply the value conversion and the
   * accepted point type.
   */
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpExportObject.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	//Export types
	public static enum ExportType
	{
		/**
		 * Selects what getExportedValue returns: the converted point value, the status text or the
		 * fault cause.
		 */
		POINT_VALUE,
		POINT_STATUS,
		FAULT_CAUSE
	}
	
	//Console helper - points to the point container.
	private SnmpExportObjectContainer pointContainer = null;
	/**
	 * Remembered ord and identifier let the container find the entry's old registration after
	 * either property changes.
	 */
	private BOrd previousObjectOrd = BOrd.NULL;
	private String previousObjectIdentifier = "";	
	/**
	 * True while changed() swaps the registration after an ord edit, so an identifier change made
	 * during it does not trigger a second refresh.
	 */
	private boolean reRegistering = false;
	/**
	 * Once set, a duplicate-identifier fault is kept: setPointFail and setStatus(BControlPoint)
	 * will not overwrite it.
	 */
	private boolean registrationFault = false;
	
////////////////////////////////////////////////////////////////
// Component Overrides
////////////////////////////////////////////////////////////////
	
	@Override
	public void started()
	{
		// An empty identifier is filled from the container before the "previous" values are
		// captured, so startup does not count as a change.
		updateObjectIdentifier();
		//Property changes
		previousObjectOrd = BOrd.make(getObjectOrd().toString(null));
		previousObjectIdentifier = getObjectIdentifier();
	}
	
    @Override
    public void changed(Property property, Context context)
    {
    	super.changed(property, context);
    	// Edits made before start or while stopped cause no registration work.
    	if(!isRunning()) return;
    	SnmpExportObjectContainer pointContainer = getPointContainer();
    	if(pointContainer == null) return;
    	String propName = property.getName();
    	
    	boolean refresh = propName.equals("objectIdentifier");
    	// An identifier change only refreshes the existing registration; previous identifier is
    	// updated afterwards so the container can still see the old one.
    	if(refresh && !isReregistering())
    	{
    		pointContainer.refreshExportObjectRegistration(this);
    		previousObjectIdentifier = getObjectIdentifier();
    	}
    	else if(propName.equals("objectOrd"))
    	{
    		// An ord change fully unregisters and re-registers; previousObjectOrd is updated only
    		// after, so unregister can locate the old entry.
    		reRegistering = true;
    		pointContainer.unRegisterExportObject(this);
    		pointContainer.registerExportObject(this);
			previousObjectOrd = BOrd.make(getObjectOrd().toString(null));
    		reRegistering = false;
    	}
    }
    
///////////////////////////////
// Registration helpers
///////////////////////////////
    
    public boolean isReregistering()
    {
    	return reRegistering;
    }
  
    public void setReregistering(boolean registering)
    {
    	reRegistering = registering;
    }
    
    public BOrd getPreviousObjectOrd()
    {
    	return previousObjectOrd;
    }
    
    public String getPreviousObjectIdentifier()
    {
    	return previousObjectIdentifier;
    }
    
    public boolean getRegistrationFault()
    {
    	return registrationFault;
    }
    
    public void setRegistrationFault(boolean fault)
    {
    	registrationFault = fault;
    }
    
    /**
     * True only when a non-blank identifier existed before and differs from the current one; a
     * first assignment from blank is not a change.
     */
    public boolean oidChanged()
    {
    	boolean prevOidNotBlank = previousObjectIdentifier.trim().length() > 0;
    	boolean oidDiffThanPrev = !getObjectIdentifier().equals(previousObjectIdentifier);
    	return (prevOidNotBlank && oidDiffThanPrev);
    } 
    
///////////////////////////////
// OID Validation Methods
///////////////////////////////
    public synchronized void updateObjectIdentifier()
	{
		String oid = getObjectIdentifier();
		
		if(oid == null || oid.trim().length() == 0)
		{
			SnmpExportObjectContainer pointContainer = getPointContainer(); 
			if(pointContainer != null)
			{
				previousObjectIdentifier = getObjectIdentifier();
				setObjectIdentifier(pointContainer.getObjectIdentifier(this));
			}
		}
	}
	
	
////////////////////////////////////////////////////////////////
// Point information methods
////////////////////////////////////////////////////////////////
	
	public boolean isParentLegal(BComponent comp)
	{
		return comp instanceof BEnvironetSnmpExportTable;
	}
	
	/**
	 * A null ord returns false here, but getObjectOrd yields the property value, which defaults to
	 * BOrd.DEFAULT.
	 */
	private boolean objectOrdIsNull()
	{
		boolean isNull = false;
		BOrd ord = getObjectOrd();
		if(ord == null){ return isNull; }
		String ordStr = ord.toString(null);
		
		if(ord.equals(BOrd.NULL) || (ordStr == null) || (ordStr.trim().length() == 0))
		{ isNull = true; }
		
		return isNull;
	}
	
	//returns the point in the station that this exports
	public BControlPoint getObject()
	{
		BControlPoint point = null;
		try
		{
			if(!objectOrdIsNull())
			{
				// A resolved component that is not a control point throws ClassCastException,
				// which lands in the catch and faults the entry.
				point = (BControlPoint)getObjectOrd().get(getComponentSpace());
				setStatus(point);
			}
		}
		catch(Exception ex)
		{
			String eName = ex.getClass().getName();
			String eMess = ex.getMessage();
			String mess = String.format("Unable to resolve objectOrd due to %s exception: %s ", eName, eMess);
			setFail(mess);
			point = null;
		}
		
		return point;
	}
    
	/**
	 * The entry's own fault takes precedence; the point's status is reported only while the entry
	 * is ok.
	 */
	private BStatus getExportedStatus()
    {
    	BStatus status = getStatus();
    	if(status.isOk())
    	{
    		BControlPoint point = getObject();
    		if(point != null)
    		{
    			point.lease();
    			status = point.getStatus();
    		}
    	}
        return status;
    }
    
    /**
     * Every call first computes the point value, so faults from resolution and type checks are
     * updated even when status or fault cause is asked for.
     */
    public SnmpObject getExportedValue(ExportType exportedType)
    {
    	SnmpObject val = SnmpObject.makeOctetString("");
    	this.lease();
    	val = this.getPointValue();
    	
	  	//Get appropriate parameter
	  	switch(exportedType)
	  	{
		  	case POINT_VALUE:
		  	{				
	  			break;  	
		  	}  	
		  	case POINT_STATUS:
		  	{
		  		val = SnmpObject.makeOctetString(getExportedStatus().toString(null));
		  		break;	  		
		  	}
		  	case FAULT_CAUSE:
		  	{
		  		val = SnmpObject.makeOctetString(this.getFaultCause());
		  		break;
		  	}
		  	default:
		  	{
		  		String mess = String.format("Unknown Export Type: " + exportedType);
		  		setFail(mess);
		  		break;
		  	}
	  	}
	  	return val;
    }
    
    /**
     * Resolves through the widget's context rather than the component space; returns an empty
     * string when the ord is blank or the target is not usable.
     */
    public BValue getStatusString(BWidget src)
    {
    	BValue result = BString.make("");
    	if(objectOrdIsNull()){ return result; }
    	
    	//Get points out status
    	BOrd ord = getObjectOrd();
    	BComponent exportComp = Environet.resolveOrd(ord.toString(null), src);
    	if(exportComp == null)
    	{
    		setFaultCause("can not resolved export component for: " + this.getSlotPath());
    	}
    	else if(!isExportType(exportComp))
    	{
    		// Called only for its side effect: the subclass's type check sets the wrong-type
    		// fault.
    		getPointValue();
    	}
    	else if(exportComp instanceof BControlPoint)
    	{
    		BControlPoint point = (BControlPoint)exportComp;
    		point.lease();
    		result = BString.make(point.getOutStatusValue().toString(null));
    		setStatus(point);
    	}
    	else
    	{
    		String path = exportComp == null ? "null" : exportComp.getSlotPath() + "";
    		setFaultCause("resolved component is not a point: " + path);
    	}
    	return result;
    }
    
    /**
     * Looks up the Snmp Agent component that this export point is mapped to,
     * through the parent export table. If no mapping is found, the point
     * is set to fault.
     * 
     * **/
    private void setPointContainer()
    {
    	BComplex parent = getParent();
    	if(parent instanceof BEnvironetSnmpExportTable)
    	{
    		pointContainer = ((BEnvironetSnmpExportTable)parent).getPointContainer();
    	}
    	
    	if(pointContainer == null)
    	{
    		this.setFail("Snmp Agent component not found");
    	}
    }

    //Retreives the Snmp agent this device is mapped to.
    public SnmpExportObjectContainer getPointContainer()
    {
    	if(pointContainer == null) setPointContainer();
    	return pointContainer;
    }
    
    public boolean isSettablePoint()
    {
    	BControlPoint point = getObject();
    	return((point != null) && point.isWritablePoint());
    }

    public abstract SnmpObject getPointValue();
    public abstract boolean isExportType(BComponent comp);
    
    @Override
    public String toString(Context context)
    {
    	return getName() + " (" + getObjectIdentifier() + ")" ;
    }
    
////////////////////////////////////////////////////////////////
// Status methods
////////////////////////////////////////////////////////////////
    
    public void setOk()
    {
    	this.setStatus(BStatus.ok);
    	this.setFaultCause("");
    }
    
    public void setFail(String mess)
    {
    	this.setStatus(BStatus.fault);
    	this.setFaultCause(mess);
    }
    
    /**
     * A failed registration means the identifier is already taken in the agent; the fault is
     * marked sticky until a later successful registration.
     */
    public void setRegistrationStatus(boolean registered)
    {
		if(registered)
		{
			setOk();
			setRegistrationFault(false);
		}
		else
		{
			String mess = String.format("OId '%s' already registered in agent.", getObjectIdentifier());
			setFail(mess);
			setRegistrationFault(true);
		}
    }
    
    public void setPointFail(String mess)
    {
    	//If the point has been marked for registration failure, don't override it.
    	if(getRegistrationFault()) return;

    	//Otherwise set the failure mess.
    	setFail(mess);
    }
    
    /**
     * Copies a non-ok point status onto this entry with a readable cause; skipped while a
     * registration fault is held.
     */
    public void setStatus(BControlPoint point)
    {
    	//If the point has been marked for registration failure, don't override it.
    	if(getRegistrationFault()) return;
    	
    	//Otherwise set status and use other methods to set values as required
    	BStatus status = point.getStatus();
		if(status.isOk())
		{
			setOk();
		}
		else
		{
			this.setStatus(status);
			this.setFaultCause("Target status is: " + status.toString(null));
		}
    }
    
}
