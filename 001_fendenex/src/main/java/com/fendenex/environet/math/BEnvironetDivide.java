package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Divides the value of the A input by the value of the B input. If the B
 * input is zero, divide returns zero when A is zero, otherwise positive or
 * negative infinity. 
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetDivide
    extends BEnvironetBinaryMath 
{
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetDivide.class);


  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  @Override
  protected double calculate(double[] values)
  {
    double result = Double.NaN;
    // Any other length gives NaN, which the base class turns into a fault.
    if (values != null && values.length == 2)
    {
      double a = values[0];
      double b = values[1];
    //handle division by zero explicitly
      if (b == 0)
      {
        if (a == 0)
        {
          // a is zero here, so this returns 0. If a is -0.0, the sign is kept.
          result = a;
        }
        else
        if (a > 0)
        {
          result = Double.POSITIVE_INFINITY;
        }
        else
        {
          result = Double.NEGATIVE_INFINITY;
        }
      }
      else
      {
        result = a / b;
      }
    }
    return result;
  }
  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/divide.png");
}
