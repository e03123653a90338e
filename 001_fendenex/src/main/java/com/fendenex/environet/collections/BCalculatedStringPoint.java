package com.fendenex.environet.collections;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.ext.BStatExt;

import javax.baja.control.BStringPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A string point whose value comes from a formula, with the last valid result kept for startup and
 * errors.
 */
public class BCalculatedStringPoint extends BStringPoint implements BICalculatedPoint {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastGoodValue"
  
  /**
   * Slot for the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#getLastGoodValue
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#setLastGoodValue
   */
  public static final Property lastGoodValue = newProperty(1, "", null);
  
  /**
   * Get the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#lastGoodValue
   */
  public String getLastGoodValue() { return getString(lastGoodValue); }
  
  /**
   * Set the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#lastGoodValue
   */
  public void setLastGoodValue(String v) { setString(lastGoodValue, v, null); }
  
  //endregion Property "lastGoodValue"
  
  //region Property "formula"
  
  /**
   * Slot for the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#getFormula
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#setFormula
   */
  public static final Property formula = newProperty(1, "", null);
  
  /**
   * Get the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#formula
   */
  public String getFormula() { return getString(formula); }
  
  /**
   * Set the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#formula
   */
  public void setFormula(String v) { setString(formula, v, null); }
  
  //endregion Property "formula"
  
  //region Property "enabled"
  
  /**
   * Slot for the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#getEnabled
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#setEnabled
   */
  public static final Property enabled = newProperty(1, true, null);
  
  /**
   * Get the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#enabled
   */
  @Override
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedStringPoint#enabled
   */
  @Override
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  //endregion Property "enabled"
  
  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalculatedStringPoint.class);
  
  //endregion Type
  
/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    private final CalculatedPointSubscriber subscriber = new CalculatedPointSubscriber(this);
    private FormulaCalculator formulaCalculator = null;

    @Override
    public void started()
    {
        // The formula is set up on the shared pool, not on the thread that starts the point.
        CalculatedPointWorker workerThread = new CalculatedPointWorker(this);
        executor.execute(workerThread);
    }

    @Override
    public void initializeFormulaCalculator()
    {
        formulaCalculator = new FormulaCalculator(this.getFormula(), this.getParent().getParentComponent(), this);
    }

    public void onExecute(BStatusValue out, Context cx)
    {
        // Before the station has started, the stored last good value is output and the status is
        // left as it was.
        if (!Sys.isStationStarted())
        {
            out.setValueValue(BString.make(getLastGoodValue()));
            return;
        }

        // The disabled status covers three cases: the point is switched off, has no calculator
        // yet, or has a blank formula.
        if (!getEnabled() || formulaCalculator == null || StringUtils.isNullOrBlank(getFormula())) {
            out.setValueValue(BString.DEFAULT);
            out.setStatus(BStatus.disabled);
            return;
        }

        BStatusString statusString = formulaCalculator.calculateStringStatusValue();
        boolean propagateErrors = false;
        BValue value = get("StatExt");
        if (value instanceof BStatExt)
        {
            BStatExt statExt = (BStatExt) value;
            propagateErrors = statExt.getPropagateErrors();
        }

        // With propagateErrors set, a bad result keeps the old value but still carries the bad
        // status; otherwise the bad value is both output and stored.
        if (!statusString.getStatus().isValid() && propagateErrors)
        {
            out.setValueValue(BString.make(getLastGoodValue()));
        }
        else
        {
            out.setValueValue(statusString.getValueValue());
            setLastGoodValue(statusString.getValue());
        }
        out.setStatus(statusString.getStatus());
    }

    @Override
    public boolean isConstant() {
        return formulaCalculator != null ? formulaCalculator.isConstant() : false;
    }

    /**
     * A blank or null formula gives an empty string; otherwise the value is returned whatever its
     * status.
     */
    public static String testFormula(BComponent parentComponent, String formula) {
        String result = "";
        if(formula != null && !formula.trim().isEmpty()) {
            FormulaCalculator formulaCalculator = new FormulaCalculator(formula, parentComponent, new BCalculatedStringPoint());
            result = formulaCalculator.calculateStringStatusValue().getValue();
        }
        return result;
    }

    @Override
    public void subscribeToEvents()
    {
        subscriber.subscribe(formulaCalculator);
    }

}
