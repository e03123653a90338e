package com.fendenex.environet.table;

import com.fendenex.environet.EnvironetLogging;

import javax.baja.batchJob.BValueList;
import javax.baja.control.BBooleanPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BStringPoint;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFolder;

/**
 * This class contains the export devices for all mapped points.
 */
public class BEnvironetSnmpExportTable 
  extends BFolder
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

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

  //region Action "getPoints"

  /**
   * Slot for the {@code getPoints} action.
   * @see #getPoints()
   */
  public static final Action getPoints = newAction(0, null);

  /** Invoke the {@code getPoints} action. */
  public BValueList getPoints() { return (BValueList)invoke(getPoints, null, null); }

  //endregion Action "getPoints"

  //region Type

  @Override
  public Type getType() { return TYPE; }
  /**
   * Folder holding export entries; it keeps the entries registered with the SNMP agent container
   * found above it.
   */
  public static final Type TYPE = Sys.loadType(BEnvironetSnmpExportTable.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/
	
	private SnmpExportObjectContainer pointContainer = null;
	/**
	 * Set at the end of started(), so entries loaded with the station are not registered again
	 * through added().
	 */
	private boolean hasStarted = false;
	
////////////////////////////////////////////////////////////////
// Component Overrides
////////////////////////////////////////////////////////////////
	
	@Override
	public void started()
	{
		String oid = getObjectIdentifier().trim();
		if(oid.length() == 0)
		{
			SnmpExportObjectContainer pointContainer = getPointContainer(); 
			if(pointContainer != null)
			{
				// A blank table identifier is assigned by the container on start; a non-blank one
				// is kept.
				this.setObjectIdentifier(pointContainer.getTableObjectIdentifier(this));
			}
		}
		hasStarted = true;
	}
	
    @Override
    public void added(Property property, Context context)
    {
    	// Only entries added after start are registered here; during load the container is
    	// expected to register existing entries itself.
    	if(!hasStarted) return;
    	BValue slotObj = get(property);
    	if(slotObj instanceof BEnvironetSnmpExportObject)
    	{
    		SnmpExportObjectContainer pointContainer = getPointContainer();
    		if(pointContainer == null) return;
   			pointContainer.registerExportObject((BEnvironetSnmpExportObject)slotObj);
    	}
    }
    
    @Override
    public void removed(Property property, BValue oldValue, Context context)
    {
    	// Removal unregisters even before start, unlike added().
    	if(oldValue instanceof BEnvironetSnmpExportObject)
    	{
    		SnmpExportObjectContainer pointContainer = getPointContainer();
    		if(pointContainer == null) return;
   			pointContainer.unRegisterExportObject((BEnvironetSnmpExportObject)oldValue);
    	}
    }
    
////////////////////////////////////////////////////////////////
// Support Methods
////////////////////////////////////////////////////////////////
    
    private BValueList getExportObjects(BValueList list, BComponent comp)
    {
    	// Walks the whole subtree depth-first, leasing each component, so entries in nested
    	// folders are included.
    	if(list == null) list = BValueList.DEFAULT;
    	if(comp == null) return list;
    	comp.lease(); 
    	
    	if(comp instanceof BEnvironetSnmpExportObject)
    	{
    		list = BValueList.add(list, comp);
    	}
    	
    	BComponent[] kids = comp.getChildComponents();
    	if(kids == null) return list;
    	for(BComponent c : kids)
    	{  		
    		list = getExportObjects(list, c);	
    	}
    	
    	return list;
    }

////////////////////////////////////////////////////////////////
// Action Override Methods
////////////////////////////////////////////////////////////////
    
    public BValueList doGetPoints()
    {
    	BValueList result = BValueList.DEFAULT;
    	result = getExportObjects(result, this);
    	return result;
    }
    
    ////////////////////////////////////////////////////////////////
// Action Methods
////////////////////////////////////////////////////////////////
    
    public void addObject(Object obj)
    {
    	// Picks the export type from the point class; objects of any other type are silently
    	// ignored.
    	if(obj instanceof BNumericPoint)
    	{
    		BEnvironetSnmpNumericExport exp = new BEnvironetSnmpNumericExport((BNumericPoint)obj);
    		// A null name lets the framework generate a unique slot name; the added() hook then
    		// registers the new entry.
    		add(null, exp);
    	}
    	else if(obj instanceof BBooleanPoint)
    	{
    		BEnvironetSnmpBooleanExport exp = new BEnvironetSnmpBooleanExport((BBooleanPoint)obj);
    		add(null, exp);
    	}
    	else if(obj instanceof BEnumPoint)
    	{
    		BEnvironetSnmpEnumExport exp = new BEnvironetSnmpEnumExport((BEnumPoint)obj);
    		add(null, exp);
    	}
    	else if(obj instanceof BStringPoint)
    	{
    		BEnvironetSnmpStringExport exp = new BEnvironetSnmpStringExport((BStringPoint)obj);
    		add(null, exp);
    	}
    }
    
    //Retreives the Snmp agent this device is mapped to.
    public SnmpExportObjectContainer getPointContainer()
    {
    	if(pointContainer == null) setPointContainer();
    	return pointContainer;
    }
    
    /**
     * Looks up the Snmp Agent component that this export point table is mapped to
     * by walking up the parent chain. Logs an error if none is found.
     * 
     * **/
    private void setPointContainer()
    {
    	// Takes the nearest container ancestor; a table with none stays unmapped and each lookup
    	// logs again.
    	BComplex parent = getParent();
    	while(parent != null)
    	{
    		if(parent instanceof SnmpExportObjectContainer)
    		{
    			pointContainer = (SnmpExportObjectContainer)parent;
    			break;
    		}
    		parent = parent.getParent();
    	}
    	
    	if(pointContainer == null)
    	{
    		EnvironetLogging.coreError(this, "Snmp Agent component not found");
    	}
    }
}
