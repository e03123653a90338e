/*
 * Contract for proxy extensions that carry a valid-range minimum and maximum, an invalid-value
 * delay and a proxy conversion, so callers can read and change these settings without knowing the
 * concrete class.
 */
package com.fendenex.environet.point;

import javax.baja.driver.point.BProxyConversion;
import javax.baja.sys.BInterface;
import javax.baja.sys.BRelTime;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BIEnvironetProxyExt
    extends BInterface
{
    double getValidRangeMin();

    void setValidRangeMin(double v);

    double getValidRangeMax();

    void setValidRangeMax(double v);

    BRelTime getInvalidValueDelay();

    void setInvalidValueDelay(BRelTime v);

    BProxyConversion getConversion();

    public static final Type TYPE = Sys.loadType(BIEnvironetProxyExt.class);
}
