package com.fendenex.environet.math;

import com.tridium.kitControl.math.BQuadMath;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BEnvironetQuadMath is the base definition for a four-input math block which
 * requires at least minInputs() of the four inputs to be connected.  The output
 * is the result of the subclass' implementation of the calculate() method.
 */
public abstract class BEnvironetQuadMath
    extends BQuadMath
{
  
  public Type getType() { return TYPE; } 
  public static final Type TYPE = Sys.loadType(BEnvironetQuadMath.class);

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
   * calculate is the where the logic of the math operation is performed.
   */
  //already have the inputs, no need to ask for them in new method
  protected abstract double calculate();
  
  @Override
  protected double calculate(BStatusNumeric inA, BStatusNumeric inB,
                             BStatusNumeric inC, BStatusNumeric inD)
  {
    // Always NaN. Subclasses compute through calculate(), which reads the inputs already processed
    // in onExecute.
    return Double.NaN; //this should not be called,, we override and dont' use it
  }

  /*---------------------------------------------------------------------------
  Subclass Overides
  ---------------------------------------------------------------------------*/
  public void started()
      throws Exception
  {
    super.started();
    // Runs the block once at start when all links come from writables, or when unlinked inputs
    // hold values.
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
    // Does nothing until the station is started. The output keeps its earlier value and status.
    if(Sys.isStationStarted()==false)return;

    //set the inputs
    BStatusNumeric[] numericStats = new BStatusNumeric[] {
        getInA(),
        getInB(),
        getInC(),
        getInD()
    };
    // Fewer than minInputs used inputs makes the status fault. Unused null inputs are skipped, not
    // treated as zero.
    inputs.processInputs(numericStats, minInputs());
    // The status must be set first, because calculate is reached only when the status is ok.
    out.setStatus(inputs.getOutStatus());
    
    //calculate the output. The subclass will define the operation that is 
    //performed by implementing calculate.  Note that this block only propagates
    //the status information from its inputs.
    if (out.getStatus().isOk() == true)
    {
      // Subclasses read the values gathered by processInputs, so this must follow that call.
      double value = calculate();
      if (Double.isNaN(value))
      {
        //most likely caused by an invalid math operation
        out.setStatus(BStatus.fault);
      }
      else
      {
        lastGoodValue = value;
      }
    }
    // Always writes the last good value, so a fault still shows the previous result, or NaN before
    // any good result.
    out.setValue(lastGoodValue);
  }
  
/****************************************************************************
 * Common helper methods
 ****************************************************************************/  
  public double getInputTotal()
  {
    // Returns NaN when no input is valid.
    return  inputs.getTotal();
  }
  
  public double getInputMax()
  {
    return inputs.getMax();
  }
  
  
  public double getInputMin()
  {
   return inputs.getMin();
  }
  
  public double[] getInputValues()
  {
    return inputs.getValues();
  }

  public boolean hasMinimumInputs()
  {
    // Counts valid values only, not linked slots.
    return inputs.hasMinimumInputs(minInputs());
  }
  
  public int getNumberOfInputs()
  {
    return inputs.getNumberOfInputs();
  }
}
