package com.fendenex.common.protocol.snmp.svc;

import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpObject {
    /**
     * The numeric factories unbox their argument, so a null value throws a NullPointerException.
     */
    public static SnmpObject makeCounter32(final Long value) {
        return new SnmpObject(new Counter32(value));
    }

    public static SnmpObject makeCounter64(final Long value) {
        return new SnmpObject(new Counter64(value));
    }

    public static SnmpObject makeGauge32(final Long value) {
        return new SnmpObject(new Gauge32(value));
    }

    public static SnmpObject makeInteger(final Integer value) {
        return new SnmpObject(new Integer32(value));
    }

    public static SnmpObject makeInteger(final Long value) {
        // Only the low 32 bits are kept; for example 4294967297L becomes 1.
        return new SnmpObject(new Integer32(value.intValue()));
    }

    public static SnmpObject makeTimeTicks(final Long value) {
        return new SnmpObject(new TimeTicks(value));
    }

    public static SnmpObject makeUInteger32(final Long value) {
        return new SnmpObject(new UnsignedInteger32(value));
    }

    public static SnmpObject makeBitString(final String str) {
        // A bit string is stored as a plain OctetString, so it is indistinguishable from
        // makeOctetString afterwards.
        return new SnmpObject(new OctetString(str));
    }

    public static SnmpObject makeIPAddress(final String str) {
        return new SnmpObject(new IpAddress(str));
    }

    public static SnmpObject makeObjectIdentifier(final String oid) {
        return new SnmpObject(new OID(oid));
    }

    public static SnmpObject makeOctetString(final String str) {
        return new SnmpObject(new OctetString(str));
    }

    // class
    private Variable var = null;

    // constructor
    SnmpObject(final Variable var) {
        this.var = var;
    }

    // methods
    public Variable getVar() {
        return var;
    }

    public String getSnmpType() {
        // A missing variable reports the literal type "null", not a Java null.
        String type = "null";
        if (var != null) {
            type = var.getClass().getSimpleName();
        }
        return type;
    }

    public boolean isStringVar() {
        // The type checks test against the concrete SNMP classes; a null variable is neither
        // string nor numeric.
        return (var instanceof IpAddress) ||
                (var instanceof OID) ||
                (var instanceof OctetString);
    }

    public boolean isNumericVar() {
        return (var instanceof Counter32) ||
                (var instanceof Counter64) ||
                (var instanceof Gauge32) ||
                (var instanceof Integer32) ||
                (var instanceof TimeTicks) ||
                (var instanceof UnsignedInteger32);
    }

    /**
     * @return true if the value of this object is a time type.
     */
    public boolean isTimeVar() {
        return var instanceof TimeTicks;
    }

    public Long getNumericValue() {
        Long value = null;
        if (var != null) {
            try {
                // Non-numeric variable types throw UnsupportedOperationException from toLong,
                // which is mapped to null so callers can fall back to the string form.
                value = var.toLong();
            }
            catch (UnsupportedOperationException ex) {
                value = null;
            }
        }

        return value;
    }

    /**
     * Get the value of this object as a numeric string value if possible and
     * a string value otherwise. The numeric value will preserve long
     * values. Use this method if the caller does not care about the type
     * and desires to get the value as a string.
     *
     * @return the value of this object. If this object's type is
     * numeric, then the numeric value. Otherwise, the string value.
     */
    public String getNumericValueDefaultStr() {
        String valueStr;

        Long value = getNumericValue();
        if (value != null) {
            valueStr = value.toString();
        }
        else {
            // An OctetString or OID value, or a missing variable, falls through to the string
            // form, which is empty for a missing variable.
            valueStr = getStringValue();
        }

        return valueStr;
    }

    public String getStringValue() {
        // An empty string, unlike toString, is returned when there is no variable.
        String value = "";
        if (var != null) {
            value = var.toString();
        }
        return value;
    }

    /**
     * Get the value of this object as either the numeric value or the
     * string value based on the passed in flag.
     *
     * @param numericThenStr true for the numeric value to be returned
     *                       or a string version of it (use getNumericValueDefaultStr) and false
     *                       for the string value to be returned.
     * @return the numeric value if numericThenStr is true otherwise
     * the value as a string.
     */
    public String getValue(final boolean numericThenStr) {
        String value = "";
        if (numericThenStr) {
            value = getNumericValueDefaultStr();
        }
        else {
            value = getStringValue();
        }

        return value;
    }

    @Override
    public String toString() {
        // Unlike getStringValue, a missing variable prints as "null".
        String str = "null";
        if (var != null) {
            str = var.toString();
        }
        return str;
    }
}
