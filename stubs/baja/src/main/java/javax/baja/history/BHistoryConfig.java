// Stand-in for the station host framework: written from the calls made by the station module, not the framework's own code.
package javax.baja.history;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BFacets;
import javax.baja.sys.BStruct;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BTypeSpec;

/**
 * Configuration of a history: its id, record type, capacity and the ords of its sources.
 * Subclasses may declare their own capacity property; it is read here by name.
 */
public class BHistoryConfig
  extends BStruct
{
  public static final Property id = newProperty(0, BHistoryId.NULL, null);
  public BHistoryId getId() { return (BHistoryId)get(id); }
  public void setId(BHistoryId v) { set(id, v, null); }

  public static final Property source = newProperty(0, BOrdList.NULL, null);
  public BOrdList getSource() { return (BOrdList)get(source); }
  public void setSource(BOrdList v) { set(source, v, null); }

  public static final Property recordType = newProperty(0, BTypeSpec.NULL, null);
  public BTypeSpec getRecordType() { return (BTypeSpec)get(recordType); }
  public void setRecordType(BTypeSpec v) { set(recordType, v, null); }

  public static final Property capacity = newProperty(0, BCapacity.DEFAULT, null);
  public BCapacity getCapacity() { return (BCapacity)get("capacity"); }
  public void setCapacity(BCapacity v) { set("capacity", v, null); }

  /** Facets of the recorded values (units, precision), from the source point. */
  public static final Property valueFacets = newProperty(0, BFacets.NULL, null);
  public BFacets getValueFacets() { return (BFacets)get(valueFacets); }
  public void setValueFacets(BFacets v) { set(valueFacets, v, null); }

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BHistoryConfig.class);

  public BHistoryConfig() {}

  public BHistoryConfig(BHistoryId id, BTypeSpec recordType)
  {
    setId(id);
    setRecordType(recordType);
  }
}
