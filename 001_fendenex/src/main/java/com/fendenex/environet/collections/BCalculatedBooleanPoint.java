/*
 * A boolean point whose output comes from a formula evaluated by FormulaCalculator against the
 * component two levels up. started hands a CalculatedPointWorker to the shared executor; refresh
 * from BICalculatedPoint builds the calculator, subscribes to its events and executes. onExecute
 * reports the last good value until the station has started, disabled output when there is nothing
 * to compute, and otherwise the calculated value, falling back to the last good value when the
 * result is invalid and the StatExt child asks for errors to propagate. testFormula evaluates a
 * formula outside any live point.
 */
package com.fendenex.environet.collections;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.ext.BStatExt;
import com.fendenex.environet.util.PointUtils;

import javax.baja.control.BBooleanPoint;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BCalculatedBooleanPoint extends BBooleanPoint implements BICalculatedPoint {

/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

  //region Property "lastGoodValue"
  
  /**
   * Slot for the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#getLastGoodValue
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#setLastGoodValue
   */
  public static final Property lastGoodValue = newProperty(1, false, null);
  
  /**
   * Get the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#lastGoodValue
   */
  public boolean getLastGoodValue() { return getBoolean(lastGoodValue); }
  
  /**
   * Set the {@code lastGoodValue} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#lastGoodValue
   */
  public void setLastGoodValue(boolean v) { setBoolean(lastGoodValue, v, null); }
  
  //endregion Property "lastGoodValue"
  
  //region Property "formula"
  
  /**
   * Slot for the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#getFormula
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#setFormula
   */
  public static final Property formula = newProperty(1, "false", null);
  
  /**
   * Get the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#formula
   */
  public String getFormula() { return getString(formula); }
  
  /**
   * Set the {@code formula} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#formula
   */
  public void setFormula(String v) { setString(formula, v, null); }
  
  //endregion Property "formula"
  
  //region Property "enabled"
  
  /**
   * Slot for the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#getEnabled
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#setEnabled
   */
  public static final Property enabled = newProperty(1, true, null);
  
  /**
   * Get the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#enabled
   */
  @Override
  public boolean getEnabled() { return getBoolean(enabled); }
  
  /**
   * Set the {@code enabled} property.
   * @see com.fendenex.environet.collections.BCalculatedBooleanPoint#enabled
   */
  @Override
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  
  //endregion Property "enabled"
  
  //region Type

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BCalculatedBooleanPoint.class);

  //endregion Type

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

    private final CalculatedPointSubscriber subscriber = new CalculatedPointSubscriber(this);
    /**
     * Null until initializeFormulaCalculator runs; onExecute then reports disabled and isConstant
     * reports false.
     */
    private FormulaCalculator formulaCalculator = null;

    @Override
    public void started()
    {
        // Returns at once after queuing a worker on the shared five-thread pool.
        CalculatedPointWorker workerThread = new CalculatedPointWorker(this);
        executor.execute(workerThread);
    }

    @Override
    public void initializeFormulaCalculator()
    {
        // The formula is read now, so later edits apply only after this runs again, e.g. via
        // refresh; the point must have a parent.
        formulaCalculator = new FormulaCalculator(this.getFormula(), this.getParent().getParentComponent(), this);
    }

    public void onExecute(BStatusValue out, Context cx)
    {
        // Before the station starts, the persisted lastGoodValue is output and the status is left
        // as it was.
        if (!Sys.isStationStarted())
        {
            out.setValueValue(BBoolean.make(getLastGoodValue()));
            return;
        }

        // Disabled, not yet initialized, or a blank formula all give false with disabled status.
        if (!getEnabled() || formulaCalculator == null || StringUtils.isNullOrBlank(getFormula())) {
            out.setValueValue(BBoolean.DEFAULT);
            out.setStatus(BStatus.disabled);
            return;
        }

        BStatusBoolean statusBoolean = formulaCalculator.calculateBooleanStatusValue();
        boolean propagateErrors = false;
        // StatExt is an optional child; when it is missing or of another type, errors are not
        // propagated.
        BValue value = get("StatExt");
        if (value instanceof BStatExt)
        {
            BStatExt statExt = (BStatExt) value;
            propagateErrors = statExt.getPropagateErrors();
        }

        // Invalid result with propagation on: output stays at the last good value. Otherwise the
        // calculated value is output and stored as last good, even when its status is invalid.
        if (!statusBoolean.getStatus().isValid() && propagateErrors)
        {
            out.setValueValue(BBoolean.make(getLastGoodValue()));
        }
        else
        {
            out.setValueValue(statusBoolean.getValueValue());
            setLastGoodValue(statusBoolean.getValue());
        }
        // On either branch the status is taken from the calculator, so an invalid result still
        // shows as invalid.
        out.setStatus(statusBoolean.getStatus());
    }

    @Override
    public boolean isConstant() {
        return formulaCalculator != null ? formulaCalculator.isConstant() : false;
    }

    /**
     * Returns "true" or "false". The formula is resolved against parentComponent using a throwaway
     * point. An invalid result falls back to the lastGoodValue of the point found by pointId when
     * it is a BCalculatedBooleanPoint, else false. A null or blank formula gives "false".
     */
    public static String testFormula(BComponent parentComponent, String pointId, String formula) {
        boolean result = false;
        if(formula != null && !formula.trim().isEmpty()) {
            FormulaCalculator formulaCalculator = new FormulaCalculator(formula, parentComponent, new BCalculatedBooleanPoint());
            BStatusBoolean statusBoolean = formulaCalculator.calculateBooleanStatusValue();
            if(statusBoolean.getStatus().isValid())
            {
                result = formulaCalculator.calculateBooleanStatusValue().getValue();
            }
            else
            {
                BComponent point = PointUtils.getPoint(pointId);
                if(point != null && point instanceof BCalculatedBooleanPoint)
                {
                    result = ((BCalculatedBooleanPoint) point).getLastGoodValue();
                }
                else
                {
                    result = false;
                }
            }
        }
        return String.valueOf(result);
    }

    @Override
    public void subscribeToEvents()
    {
        // Uses the current calculator, so it must follow initializeFormulaCalculator, as refresh
        // orders it.
        subscriber.subscribe(formulaCalculator);
    }

}
