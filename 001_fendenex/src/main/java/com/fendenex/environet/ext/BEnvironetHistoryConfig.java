/*
 * History configuration that declares its own capacity property, so new histories default to
 * holding 40,000 records.
 */
package com.fendenex.environet.ext;

import javax.baja.history.BCapacity;
import javax.baja.history.BHistoryConfig;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetHistoryConfig extends BHistoryConfig {


    /**
     * Flags 0 and no facets; the getter and setter below read and write this property.
     */
    public static final Property capacity = newProperty(0, BCapacity.makeByRecordCount(40000), null);

    public BCapacity getCapacity() {
        return (BCapacity) get(capacity);
    }

    public void setCapacity(BCapacity v) {
        set(capacity, v, null);
    }

    public Type getType() {
        return TYPE;
    }
    public static final Type TYPE = Sys.loadType(BEnvironetHistoryConfig.class);
}
