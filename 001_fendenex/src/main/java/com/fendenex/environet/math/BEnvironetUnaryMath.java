package com.fendenex.environet.math;

import com.tridium.kitControl.math.BUnaryMath;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

 /**
  * BEnvironetUnaryMath is implemented like BEnvironetQuadMath but with minor
  * changes since this is unary: it only has one input, which is required.
  */

public abstract class BEnvironetUnaryMath
  extends BUnaryMath
{
  
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BEnvironetUnaryMath.class);
  
  /*---------------------------------------------------------------------------
  Member variables
  ---------------------------------------------------------------------------*/
  // Stores the last "good" value the block has calculated for output in case
  // the block receives some invalid input.  If no "good" value has been
  // calculated, the result will be Double.NaN.
  private double lastGoodValue = Double.NaN;
  
  /*---------------------------------------------------------------------------
  Abstract Methods
  ---------------------------------------------------------------------------*/
  /**
   * calculate is the where the logic of the math operation is performed.
   */
  protected abstract double calculate();
  
  /**
   * @deprecated We only override the version above instead
   */
  @Override
  @Deprecated
  protected double calculate(double valueA)
  {
    // Always NaN. Subclasses implement calculate() and read getInA themselves.
    return Double.NaN; //this should not be called, we override and dont' use t
  }

  /**
   * Each block keeps its own instance, because processInputs changes shared status and values.
   */
  private MathBlocksInputs inputs  = new MathBlocksInputs();

  /*---------------------------------------------------------------------------
  Subclass Overides
  ---------------------------------------------------------------------------*/
  public void onExecute(BStatusValue statusValue, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)statusValue;
    // Does nothing until the station is started. This class has no started() call to
    // calculateConstant.
    if(Sys.isStationStarted()==false)return;

    //set the inputs
    BStatusNumeric[] numericStats = new BStatusNumeric[] {
        getInA()
    };
    // The one input is required, so when it is null the output status is fault.
    inputs.processInputs(numericStats,1);
    out.setStatus(inputs.getOutStatus());
    //calculate the output. The subclass will define the operation that is 
    //performed by implementing calculate.  Note that this block only propagates
    //the status information from its inputs.
    if (out.getStatus().isOk() == true)
    {
      // Runs only when the input status is ok.
      double value = calculate();
      if (Double.isNaN(value))
      {
        //most likely caused by an improper math operation
        out.setStatus(BStatus.fault);
      }
      else
      {
        lastGoodValue = value;
      }
    }
    // The last good value is written even on fault, or NaN if there has been none.
    out.setValue(lastGoodValue);
    
  }
  
 

}
