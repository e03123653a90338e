package com.fendenex.environet.point;

import com.tridium.nd.point.BNiagaraProxyExt;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.driver.point.conv.BLinearConversion;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BRelTime;
import javax.baja.sys.BValue;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BEnvironetNiagaraProxyExt 
    extends BNiagaraProxyExt
    implements BIEnvironetProxyExt
{

/*-
 specProperty(c:0x0,f:0x0,t:baja:Double,av:"-INF",facets:{precision=4}) "Valid Range Min"
-*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x0,f:0x0,t:baja:Double,av:&quot;-INF&quot;,facets:{precision=4}) &quot;Valid Range Min&quot;/"> */
    /*
     Minimum value that the point can read correctly. Any value read by this point that is less than this
     value will be considered an Invalid Value. 
     */
	@Override
	public double getValidRangeMin() {
        return getDouble(validRangeMin);
    }

	@Override
	public void setValidRangeMin(double v) {
        setDouble(validRangeMin, v, null);
    }

    /**
     * Slot for the {@code ValidRangeMin} property.
     * Minimum value that the point can read correctly. Any value read by this point that is less than this
     * value will be considered an Invalid Value.
     * @see #getValidRangeMin
     * @see #setValidRangeMin
     */
    public static final Property validRangeMin = newProperty(0, BDouble.NEGATIVE_INFINITY.getDouble(), BFacets.make("precision", 4));
    /* </editor-fold> */

/*-
 specProperty(c:0x0,f:0x0,t:baja:Double,av:"INF",facets:{precision=4}) "Valid Range Max"
-*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x0,f:0x0,t:baja:Double,av:&quot;INF&quot;,facets:{precision=4}) &quot;Valid Range Max&quot;/"> */
    /*
     Maximum value that the point can read correctly. Any value read by this point that is greater than this
     value will be considered an Invalid Value.
     */
	@Override
	public double getValidRangeMax() {
        return getDouble(validRangeMax);
    }

	@Override
	public void setValidRangeMax(double v) {
        setDouble(validRangeMax, v, null);
    }

    /**
     * Slot for the {@code ValidRangeMax} property.
     * Maximum value that the point can read correctly. Any value read by this point that is greater than this
     * value will be considered an Invalid Value.
     * @see #getValidRangeMax
     * @see #setValidRangeMax
     */
    public static final Property validRangeMax = newProperty(0, BDouble.POSITIVE_INFINITY.getDouble(), BFacets.make("precision", 4));
    /* </editor-fold> */

/*-
 specProperty(c:0x0,f:0x0,t:baja:RelTime,av:"DEFAULT") "Invalid Value Delay"
-*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x0,f:0x0,t:baja:RelTime,av:&quot;DEFAULT&quot;) &quot;Invalid Value Delay&quot;/"> */
    /*
     Amount of time to wait after the point read an invalid value before setting the
     point in exception (0 does not use the delay).
     */
	@Override
	public BRelTime getInvalidValueDelay() {
        return (BRelTime)get(invalidValueDelay);
    }

	@Override
	public void setInvalidValueDelay(BRelTime v) {
        set(invalidValueDelay, v, null);
    }

    /**
     * Slot for the {@code InvalidValueDelay} property.
     * Amount of time to wait after the point read an invalid value before setting the
     * point in exception (0 does not use the delay).
     * @see #getInvalidValueDelay
     * @see #setInvalidValueDelay
     */
    public static final Property invalidValueDelay = newProperty(0, BRelTime.DEFAULT, null);
    /* </editor-fold> */

/*-
 specProperty(c:0x1,f:0x0,t:baja:RelTime,av:"DEFAULT") "Time Out of Valid Range"
-*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x1,f:0x0,t:baja:RelTime,av:&quot;DEFAULT&quot;) &quot;Time Out of Valid Range&quot;/"> */
    /*
     Time the Point has been out of valid range.
     */
    public BRelTime getTimeOutOfValidRange() {
        return (BRelTime)get(timeOutOfValidRange);
    }

    public void setTimeOutOfValidRange(BRelTime v) {
        set(timeOutOfValidRange, v, null);
    }

    /**
     * Slot for the {@code TimeOutOfValidRange} property.
     * Time the Point has been out of valid range.
     * @see #getTimeOutOfValidRange
     * @see #setTimeOutOfValidRange
     */
    public static final Property timeOutOfValidRange = newProperty(Flags.READONLY, BRelTime.DEFAULT, null);
    /* </editor-fold> */

/*-
 specProperty(c:0x1,f:0x0,t:baja:Double,av:"NaN") "Out Of Valid Range Value"
-*/
    /* <editor-fold defaultstate="collapsed" desc="/specProperty(c:0x1,f:0x0,t:baja:Double,av:&quot;NaN&quot;) &quot;Out Of Valid Range Value&quot;/"> */
    /*
     Value at which the point has been out of valid range.
     */
    public double getOutOfValidRangeValue() {
        return getDouble(outOfValidRangeValue);
    }

    public void setOutOfValidRangeValue(double v) {
        setDouble(outOfValidRangeValue, v, null);
    }

    /**
     * Slot for the {@code OutOfValidRangeValue} property.
     * Value at which the point has been out of valid range.
     * @see #getOutOfValidRangeValue
     * @see #setOutOfValidRangeValue
     */
    public static final Property outOfValidRangeValue = newProperty(Flags.READONLY, BDouble.NaN.getDouble(), null);
    /* </editor-fold> */

    @Override
    public Type getType() { return TYPE; }

    public static final Type TYPE = Sys.loadType(BEnvironetNiagaraProxyExt.class);

    /**
     * Range (validRangeMin to validRangeMax) support.
     */
    @Override
    public void readOk(BStatusValue newValue)
    {
        // Null readings are dropped without touching the range-tracking state.
        if (newValue == null)
            return;

        BValue value = newValue.getValueValue();
        BProxyConversion conversion = getConversion();

        if(value instanceof BDouble) {
            // Only linear conversions are applied before the range check, so the limits are
            // compared in proxy units; with any other conversion the raw device value is compared.
            if(conversion instanceof BLinearConversion) {
                BStatusNumeric convertedVal = new BStatusNumeric();

                try {
                    ((BLinearConversion)conversion).convertDeviceToProxy(this, newValue, convertedVal);
                    value = convertedVal.getValueValue();
                } catch (Exception e) {
                    // If conversion fails, the range check falls back to the unconverted device
                    // value.
                    e.printStackTrace();
                }
            }
            // A converted reading outside [validRangeMin, validRangeMax] is held back from the
            // proxy until the invalid value delay has passed; with the defaults of -INF and +INF
            // no number is out of range, but NaN also fails both comparisons and so counts as in
            // range.
            if((((BDouble) value).getDouble() < getValidRangeMin()) || (((BDouble) value).getDouble() > getValidRangeMax())) {
                // The start time is kept only across consecutive out-of-range reads; the first
                // in-range read clears it, so the elapsed time restarts at each new excursion.
                if(outOfValidRangeStartTime == null) {
                    outOfValidRangeStartTime = System.currentTimeMillis();
                }

                // Elapsed time since the first out-of-range read, for example a start 4000 ms ago
                // gives a 4 s value; this is recomputed on every out-of-range read.
                setTimeOutOfValidRange(BRelTime.make(System.currentTimeMillis() - outOfValidRangeStartTime));
                // A delay of zero or less means out-of-range readings are never passed on; they
                // are only recorded in outOfValidRangeValue.
                if(getInvalidValueDelay().getMillis() > 0) {
                    // Strictly greater, so with a 10 s delay a reading exactly 10 s into the
                    // excursion is still held back.
                    if (getTimeOutOfValidRange().getMillis() > getInvalidValueDelay().getMillis()) {
                        setOutOfValidRangeValue(((BDouble) value).getDouble());
                        super.readOk(newValue);
                    }
                    else {
                        setOutOfValidRangeValue(((BDouble) value).getDouble());
                        return;
                    }
                }
                else {
                    setOutOfValidRangeValue(((BDouble) value).getDouble());
                    return;
                }
            }
            else {
                outOfValidRangeStartTime = null;
                setTimeOutOfValidRange(BRelTime.make(0L));
                setOutOfValidRangeValue(BDouble.NaN.getDouble());
                super.readOk(newValue);
            }
        }
        else {
            // Non-double values skip the range check entirely and clear the recorded out-of-range
            // value.
            setOutOfValidRangeValue(BDouble.NaN.getDouble());
            super.readOk(newValue);
        }
    }

    /**
     * Null means the point is not currently out of range; this is plain instance state, not a
     * persisted slot.
     */
    private Long outOfValidRangeStartTime;
}
