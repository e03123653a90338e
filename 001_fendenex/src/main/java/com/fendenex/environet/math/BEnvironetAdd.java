package com.fendenex.environet.math;

import javax.baja.sys.BIcon;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Adds two or more inputs together. Requires that at least 1 value to 
 * add together. 
 * <p>
 * If invalid input is passed to this block, it propagates the status down 
 * the network.
 * 
 *
 */
public class BEnvironetAdd
    extends BEnvironetQuadMath
{ 
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnvironetAdd.class);

  /*---------------------------------------------------------------------------
  Abstract Method Implementations
  ---------------------------------------------------------------------------*/
  protected double calculate()
  {
    // NaN is the fallback; once onExecute sees it, it marks the output fault and keeps the last
    // good value.
    double result = Double.NaN;
    if (hasMinimumInputs())
    {
      // The total comes only from inputs whose status is valid. Unlinked or null inputs are not
      // counted as zero.
      result = getInputTotal();
    }
    return result;
  }

  public int minInputs()
  {
    return 1;
  }

  /*---------------------------------------------------------------------------
  Overriden member methods (named same as in BComponent)
  ---------------------------------------------------------------------------*/
  public BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("control/math/add.png");
  
}
