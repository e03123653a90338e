package com.fendenex.environet.math;

import com.tridium.kitControl.math.BBinaryMath;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetBinaryMath is the base definition for a two-input math block whose
 * output is the result of the subclass' implementation of the calculate()
 * method.
 * <p>
 * If invalid input is passed to this block, it propagates the status
 * down the network.
 *
 *
 */
public abstract class BEnvironetBinaryMath
  extends BBinaryMath
{
  
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BEnvironetBinaryMath.class);

  /*---------------------------------------------------------------------------
  Member variables
  ---------------------------------------------------------------------------*/
  // Stores the last "good" value the block has calculated for output in case
  // the block receives some invalid input.  If no "good" value has been
  // calculated, the result will be Double.NaN.
  private double lastGoodValue = Double.NaN;
  private final MathBlocksInputs inputs = new MathBlocksInputs();

  /*---------------------------------------------------------------------------
  Abstract Methods
  ---------------------------------------------------------------------------*/
  /**
   * calculate is where the logic of the math operation is performed.
   */
  protected abstract double calculate(double[] values);
  
  @Override
  protected double calculate(double valueA, double valueB)
  {
    // Always NaN. This block computes through calculate(double[]), and NaN would mark the output
    // fault.
    return Double.NaN; //illegal method. Use calculate(double[] values)
  }
  


  /*---------------------------------------------------------------------------
  Subclass Overides
  ---------------------------------------------------------------------------*/
  public void started()
      throws Exception
  {
    super.started();
    // Runs the block once at start when its inputs are constant, so the output is not left empty
    // until an input changes.
    MathBlocksInputs.calculateConstant(this);
  }
  /**
   * onExecute is the main run method for the execution thread of the 
   * block. It is executed in a new thread whenever the execute method of 
   * BComponent is invoked.
   *
   * @param statusValue Value to write to the out property of the block
   * @param cx Additional context information about what's writing to the property 
   */
  public void onExecute(BStatusValue statusValue, Context cx)
  {
    BStatusNumeric out = (BStatusNumeric)statusValue;
    // Skips work until the station is started. The output then keeps whatever value and status it
    // had.
    if(Sys.isStationStarted()==false)return;

    //set the inputs
    BStatusNumeric[] numericStats = new BStatusNumeric[] {
        getInA(),
        getInB()
    };
    // Both inputs are required. If either is null, the status is set to fault.
    inputs.processInputs(numericStats, 2);
    // Status is set before calculate, so calculate runs only when every used input is valid.
    out.setStatus(inputs.getOutStatus());
    //calculate the output. The subclass will define the operation that is 
    //performed by implementing calculate.  Note that this block only propagates
    //the status information from its inputs.
    if (out.getStatus().isOk() == true)
    {
      double value = calculate(inputs.getValues());
      // NaN is reported as a fault, and the output keeps the previous good value.
      if (Double.isNaN(value))
      {
        //most likely caused by a Math.pow failure
        out.setStatus(BStatus.fault);
      }
      else
      {
        lastGoodValue = value;
      }
    }
    // Written on every execution, fault or not. Before any good result it stays NaN.
    out.setValue(lastGoodValue);
  }
}
