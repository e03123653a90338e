package com.fendenex.environet.collections;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.ext.BStatExt;

import javax.baja.control.BNumericPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * A numeric point whose value comes from a formula, with the last valid result kept for startup
 * and errors.
 */
public class BCalculatedNumericPoint extends BNumericPoint implements BICalculatedPoint {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastGoodValue"
  
  /**
   * Slot for the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#getLastGoodValue
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#setLastGoodValue
   */
  public static final Property lastGoodValue = newProperty(1, 0.0, null);
  
  /**
   * Get the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#lastGoodValue
   */
  public double getLastGoodValue() { return getDouble(lastGoodValue); }
  
  /**
   * Set the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#lastGoodValue
   */
  public void setLastGoodValue(double v) { setDouble(lastGoodValue, v, null); }
  
  //endregion Property "lastGoodValue"
  
  //region Property "formula"
  
  /**
   * Slot for the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#getFormula
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#setFormula
   */
  public static final Property formula = newProperty(1, "0.0", null);
  
  /**
   * Get the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#formula
   */
  public String getFormula() { return getString(formula); }
  
  /**
   * Set the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#formula
   */
  public void setFormula(String v) { setString(formula, v, null); }
  
  //endregion Property "formula"

  //region Property "enabled"

  /**
   * Slot for the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#getEnabled
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#setEnabled
   */
  public static final Property enabled = newProperty(1, true, null);

  /**
   * Get the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#enabled
   */
  @Override
  public boolean getEnabled() { return getBoolean(enabled); }

  /**
   * Set the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedNumericPoint#enabled
   */
  @Override
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }

  //endregion Property "enabled"

  //region Type
  
  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalculatedNumericPoint.class);
  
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
        // Unlike the boolean and string points, this waits for steady state, not just station
        // start, before calculating.
        if (!Sys.atSteadyState())
        {
            out.setValueValue(BDouble.make(getLastGoodValue()));
            return;
        }

        // The disabled status covers three cases: the point is switched off, has no calculator
        // yet, or has a blank formula.
        if (!getEnabled() || formulaCalculator == null || StringUtils.isNullOrBlank(getFormula())) {
            out.setValueValue(BDouble.NaN);
            out.setStatus(BStatus.disabled);
            return;
        }

        BStatusNumeric statusNumeric = formulaCalculator.calculateNumericStatusValue();
        boolean propagateErrors = false;
        BValue value = get("StatExt");
        if (value instanceof BStatExt)
        {
            BStatExt statExt = (BStatExt) value;
            propagateErrors = statExt.getPropagateErrors();
        }

        // With propagateErrors set, a bad result keeps the old value but still carries the bad
        // status; otherwise the bad value is both output and stored.
        if (!statusNumeric.getStatus().isValid() && propagateErrors)
        {
            out.setValueValue(BDouble.make(getLastGoodValue()));
        }
        else
        {
            out.setValueValue(statusNumeric.getValueValue());
            setLastGoodValue(statusNumeric.getValue());
        }
        out.setStatus(statusNumeric.getStatus());
    }

    @Override
    public boolean isConstant() {
        return formulaCalculator != null ? formulaCalculator.isConstant() : false;
    }

    /**
     * A blank or null formula gives "NaN"; otherwise the value is returned whatever its status.
     */
    public static String testFormula(BComponent parentComponent, String formula) {
        double result = Double.NaN;
        if(formula != null && !formula.trim().isEmpty()) {
            FormulaCalculator formulaCalculator = new FormulaCalculator(formula, parentComponent, new BCalculatedNumericPoint());
            result = formulaCalculator.calculateNumericStatusValue().getValue();
        }
        return String.valueOf(result);
    }

    @Override
    public void subscribeToEvents()
    {
        subscriber.subscribe(formulaCalculator);
    }

    /**
     * Clears both the output and the stored fallback, so a later startup does not show the old
     * value.
     */
    @Override
    public void resetOut()
    {
        setOut(new BStatusNumeric(0.0));
        setLastGoodValue(0.0);
    }

}
