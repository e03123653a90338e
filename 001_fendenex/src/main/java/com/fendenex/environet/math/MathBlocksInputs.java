/*
 * Gathers the statuses of a math block's inputs into one merged status and a list of usable values
 * for the block's calculation. The blocks call processInputs on each execute, then read
 * getOutStatus and the values or the total, max and min built from them. outStatus and valuesList
 * carry state from one processInputs call to those getters and are overwritten on the next call.
 * calculateConstant runs a block once at start when its inputs come only from writables or from
 * set values with no links.
 */
package com.fendenex.environet.math;

import com.tridium.kitControl.math.BMath;

import java.util.ArrayList;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.sys.BLink;

public class MathBlocksInputs
{

  /*******************************************************************************
   * Executes the math block once when its inputs are constant: either every
   * link comes from a BNumericWritable, or there are no links and at least
   * one input holds a non-null value.
   *  
   * @param mathBlock
   *******************************************************************************/
  public static void calculateConstant(BMath mathBlock) 
  {
    // The loop stops at the first link from a non-writable source; for example, a writable link
    // followed by another link leaves totalInputs 2 and numWritable 1, so nothing executes.
    int numWritable = 0;
    int totalInputs = 0;
    for(BLink link : mathBlock.getLinks())
    {
      totalInputs ++;
      if(link.getSourceComponent() instanceof BNumericWritable)
      {
        numWritable++;
      }
      else
      {
        break;
      }
    }
    if(totalInputs >0 && numWritable ==totalInputs)
    {
      mathBlock.execute();
    }
    else if(totalInputs == 0)
    { 
      //Find whether any inputs are set to allow the execution
      for(BStatusNumeric status : mathBlock.getChildren(BStatusNumeric.class))
      {
        // With no links, the first non-null child status triggers a single execute, and the return
        // stops any further executions.
        if(status.isNull()==false)
        {
          mathBlock.execute();
          return;
        }
      }
    }
  }
  
  /**
   * Holds the null status until processInputs first runs.
   */
  private BStatus               outStatus    = BStatus.nullStatus;

  public BStatus getOutStatus()
  {
    return outStatus;
  }

  /**
   ****************************************************************************
   * MEMBER VARIABLES
   ****************************************************************************
   */
  // Values used in the calculation as input
  private final ArrayList<Double> valuesList = new ArrayList<Double>();

  /**
   * Copies into a fresh array that keeps input order and skips unused and invalid inputs.
   */
  public double[] getValues()
  {
    double[] values = new double[valuesList.size()];
    for (int i = 0; i < valuesList.size(); i++)
    {
      values[i] = valuesList.get(i).doubleValue();
    }
    return values;
  }

  public boolean hasMinimumInputs(int number)
  {
    return (valuesList != null && valuesList.size() >= number);
  }
  
  public int getNumberOfInputs()
  {
    return valuesList == null ? 0 : valuesList.size();
  }

  private BStatus concatStatus(BStatus dest, BStatus src)
  {
    return BStatus.make(dest.getBits() | src.getBits());
  }

  /**
   * XOR flips a bit only after the check shows it is set, so this clears both alarm bits and keeps
   * the others, such as fault.
   */
  private BStatus removeAlarmStatus(BStatus status)
  {
    int bits = status.getBits();
    if (status.isAlarm())
    {
      bits = bits ^ BStatus.alarm.getBits();
    }
    if (status.isUnackedAlarm())
    {
      bits = bits ^ BStatus.unackedAlarm.getBits();
    }
    return BStatus.make(bits);
  }

  /**
   * Inputs whose status is null or carries the null bit are skipped and do not count toward the
   * minimum.
   */
  private boolean inputUsed(BStatusNumeric numericStat) {
    return numericStat.getStatus() != null && !numericStat.getStatus().isNull();    
  }
  
  public void processInputs(BStatusNumeric[] numericStats, int minNumInputs)
  {
    // Resetting here keeps values from the previous call out of this one.
    outStatus = null;
    valuesList.clear();
    
    if (numericStats == null || numericStats.length == 0)
    {
      outStatus = BStatus.fault;
    }
    else
    {
      int numValid = 0;
      int numUsed =0;
      
      for (BStatusNumeric numericStat : numericStats)
      {
        if (!inputUsed(numericStat))
        {
          continue;
        }
        numUsed++;                
        
        BStatus status = numericStat.getStatus();
        // The first non-ok status is taken as is and later ones are ORed in, so a fault input plus
        // a stale input yields both bits.
        if (outStatus == null && status.isOk() == false)
        {
          outStatus = status;
        }
        else if (status.isOk() == false)
        {
          outStatus = concatStatus(outStatus, status);
        }
        if (status.isValid() == true)
        {
          numValid++;
          valuesList.add(numericStat.getValue());
        }
      }
      // For example, A ok at 3, B fault and a minimum of 1 give numUsed 2 and numValid 1, so
      // outStatus stays fault and the values are [3].
      if (numUsed< minNumInputs)
      {
        outStatus = BStatus.fault;
      }
      else if (numValid == numUsed)
      {
        outStatus = BStatus.ok;
      }
      else
      {
        outStatus = removeAlarmStatus(outStatus);
      }
    }
  }
  
  public double getTotal()
  {
    double result = 0;
    double[] values = getValues();
    // An empty list returns NaN, not 0, which the calling block turns into a fault status.
    if (values.length == 0)
    {
      return Double.NaN;
    }
    else
    {
      for (double value : values)
      {
        result += value;
      }
    }

    return result;
  }
  
  public double getMax()
  {
    // Starting at NaN lets the first value always replace it, and an empty list leaves NaN; for
    // example, [2, 5, -1] gives 5.
    double result = Double.NaN;
    if (getValues() == null)
    {
      return result;
    }
    else
    {      
      for (double value : getValues())
      {
        if (Double.isNaN(result) || value > result)
        {
          result = value;
        }
      }
    }
    return result;
  }
  
  public double getMin()
  {
    // Mirrors getMax, so [2, 5, -1] gives -1.
    double result = Double.NaN;
    if (getValues() == null)
    {
      return result;
    }
    else
    {      
      for (double value : getValues())
      {
        if (Double.isNaN(result) || value < result)
        {
          result = value;
        }
      }
    }
    return result;
  }
  
}
