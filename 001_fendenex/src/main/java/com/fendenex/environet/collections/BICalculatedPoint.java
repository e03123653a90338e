/*
 * The contract shared by calculated points, with a pool that runs their start-up work and a
 * default refresh that rebuilds a point's formula state.
 */
package com.fendenex.environet.collections;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.baja.sys.BInterface;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public interface BICalculatedPoint extends BInterface
{
    public static final Type TYPE = Sys.loadType(BICalculatedPoint.class);

    /**
     * Shared by all implementing points: at most five tasks run at once; the rest wait in queue.
     */
    public static final ExecutorService executor = Executors.newFixedThreadPool(5);

    public void execute();

    public void initializeFormulaCalculator();

    public String getFormula();

    public void setFormula(String v);

    public boolean getEnabled();

    public void setEnabled(boolean v);

    public boolean isConstant();

    /**
     * Does nothing for a disabled point; the order matters because subscribing and executing use
     * the calculator just built.
     */
    public default void refresh()
    {
        if (this.getEnabled())
        {
            initializeFormulaCalculator();
            subscribeToEvents();
            execute();
        }
    }

    public default void resetOut() {}

    public void subscribeToEvents();

}
