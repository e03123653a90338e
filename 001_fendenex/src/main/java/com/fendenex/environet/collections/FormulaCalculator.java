/*
 * Parses a formula string once into a tree of Operand objects, then evaluates that tree on demand
 * into a numeric, boolean or string status value for a calculated point. parseFormula reads
 * CollectionFormulaParser tokens from left to right. Each new operand is folded into the running
 * one with the pending operator, so operators combine strictly left to right, while parameter
 * lists and nested groups recurse. On evaluation, each operand resolves its points through
 * getPointsFromToken, which uses a UUID cache, name patterns or facet lists over the collection's
 * input and read points, and status bits are merged along the way. The previous-value and
 * delta-time operands register points during evaluation, and calculateStatusValue then snapshots
 * those points' values and times into slots on the calculated point for the next run.
 */
package com.fendenex.environet.collections;

import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.EnvironetLogging;
import com.fendenex.environet.evo.facilities.svc.CollectionFormulaParser;
import com.fendenex.environet.evo.facilities.svc.CollectionToken;
import com.fendenex.environet.niagara.analytics.svc.PointDataService;
import com.fendenex.environet.util.PointUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatus;
import javax.baja.status.BStatusBoolean;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusString;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.BBoolean;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.Flags;

import org.apache.commons.collections.CollectionUtils;

import static com.fendenex.environet.util.AlarmUtils.removeAlarmStatus;
import static java.lang.Math.pow;
import static javax.baja.naming.SlotPath.escape;
import static javax.baja.status.BStatus.disabled;
import static javax.baja.status.BStatus.fault;
import static javax.baja.status.BStatus.ok;

public class FormulaCalculator {

    /**
     * Fallback numeric result, used when nothing contributed a value or an input's status is not
     * valid. Because it is NaN, one such input turns a sum or product into NaN.
     */
    private static final double DEFAULT_NUMERIC_VALUE = Double.NaN;
    private static final Boolean DEFAULT_BOOLEAN_VALUE = BBoolean.DEFAULT.getBoolean();
    private static final String DEFAULT_STRING_VALUE = BString.DEFAULT.getString();
    /**
     * Suffix of the per-point slot on the calculated point that holds the snapshot read by the
     * previous-value function.
     */
    private static final String PREVIOUS_VALUE_SLOT = "previous";
    /**
     * Suffix of the per-point slot that holds the time of that snapshot; the delta-time function
     * measures from it.
     */
    private static final String PREVIOUS_VALUE_TIMESTAMP_SLOT = "timestamp";
    /**
     * The point this formula computes. It also owns the snapshot slots, and a formula that
     * references it reads its last good value instead of its live output.
     */
    private final BControlPoint calculatedPoint;
    private final BComponent component;
    private final String formula;
    /**
     * Root of the parsed tree, or null when the formula failed to parse; calculateStatusValue then
     * reports fault.
     */
    private final Operand baseOperand;
    /**
     * Points to snapshot after each evaluation. PreviousValOp and DeltaTimeOp add to it during
     * getValues, and nothing in this class removes entries, so a registered point is snapshotted
     * on every later calculation.
     */
    private final Set<BControlPoint> updatePreviousValuePoints;
    /**
     * UUID-to-point cache, filled by getPointsUsedInFormula and getPointsFromToken.
     * getPointsFromToken evicts an entry when its point is not running, so the next lookup
     * searches again.
     */
    private final Map<String, BControlPoint> cachedPointMap;

    /**
     * The formula is parsed once here; a different formula needs a new calculator. parseFormula
     * does not touch the cache or the snapshot set, so both may be created after it.
     */
    public FormulaCalculator(String formula, BComponent component, BControlPoint calculatedPoint) {
        this.component = component;
        this.calculatedPoint = calculatedPoint;
        this.formula = formula;
        baseOperand = parseFormula(formula);
        cachedPointMap = new HashMap<>();
        updatePreviousValuePoints = new HashSet<>();
    }

    public Operand getBaseOperand() {
        return baseOperand;
    }

    /**
     * The type of the default value is what selects the result type that the operand tree is asked
     * for; the three methods differ only in that.
     */
    BStatusNumeric calculateNumericStatusValue() {
        return calculateStatusValue(new BStatusNumeric(DEFAULT_NUMERIC_VALUE));
    }

    BStatusBoolean calculateBooleanStatusValue() {
        return calculateStatusValue(new BStatusBoolean(DEFAULT_BOOLEAN_VALUE));
    }

    BStatusString calculateStringStatusValue() {
        return calculateStatusValue(new BStatusString(DEFAULT_STRING_VALUE));
    }

    /**
     * Builds the snapshot slot name from the point id with hyphens removed, e.g. id "ab-12" gives
     * "ab12_previous" before escaping. Points without an id all share the plain "previous" slot.
     */
    private String getPreviousValueSlot(BControlPoint point) {
        return PointUtils.getPointId(point) != null ? escape(PointUtils.getPointId(point).replaceAll("-", "") + "_" + PREVIOUS_VALUE_SLOT) : PREVIOUS_VALUE_SLOT;
    }


    /**
     * Same scheme as getPreviousValueSlot, with the timestamp suffix, so each point's value and
     * time slots stay paired.
     */
    private String getTimestampSlot(BControlPoint point) {
        return PointUtils.getPointId(point) != null ? escape(PointUtils.getPointId(point).replaceAll("-", "") + "_" + PREVIOUS_VALUE_TIMESTAMP_SLOT) : PREVIOUS_VALUE_TIMESTAMP_SLOT;
    }

    /**
     * True only when the formula has no tokens of types 9, 4 or 37, the token types that
     * getPointsUsedInFormula treats as point references. A missing or empty list counts as none,
     * because isNotEmpty is false on null.
     */
    boolean isConstant() {
        boolean isConstant = true;
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(formula,
                9, 4, 37);
        if (!formulaTokens.isEmpty()) {
            for (List<CollectionToken> tokens : formulaTokens.values()) {
                if (CollectionUtils.isNotEmpty(tokens)) {
                    isConstant = false;
                    break;
                }
            }
        }
        return isConstant;
    }

    /**
     * True only when the whole formula is a single net-month-to-date call. If that call is
     * combined with another operator, the root becomes a different operand and this returns false.
     */
    boolean isNetConsumption() {
        return 	baseOperand instanceof NetMonthToDateOp;
    }

    /**
     * Name and facet tokens are matched against the collection's current inputs on every
     * evaluation, unlike UUID tokens, which name fixed points.
     */
    boolean matchesPointsDynamically() {
        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(formula,
                9, 4, 37);

        List<CollectionToken> nameTokens = formulaTokens.get(4);
        List<CollectionToken> facetTokens = formulaTokens.get(37);

        return CollectionUtils.isNotEmpty(nameTokens) || CollectionUtils.isNotEmpty(facetTokens);
    }

    /**
     * UUID tokens are looked up first in the calculated point's component point map and then
     * globally. Each point found is cached for later getPointsFromToken calls. Name and facet
     * tokens go through getPointsFromToken. The list is not de-duplicated, so a point referenced
     * twice appears twice.
     */
    List<BControlPoint> getPointsUsedInFormula() {
        List<BControlPoint> pointsUsedInFormula = new ArrayList<>();

        Map<Integer, List<CollectionToken>> formulaTokens = CollectionFormulaParser.getTokenValuesByType(formula,
                9, 4, 37);
        List<CollectionToken> uuidTokens = formulaTokens.get(9);
        List<CollectionToken> nameTokens = formulaTokens.get(4);
        List<CollectionToken> facetTokens = formulaTokens.get(37);

        if (CollectionUtils.isNotEmpty(uuidTokens)) {
            Map<String, BControlPoint> pointMap = CalculatedPointUtils.getComponentPointMap(calculatedPoint);
            for (CollectionToken uuidToken : uuidTokens) {
                BControlPoint point = pointMap.get(uuidToken.getName());
                if (point == null) {
                    point = PointUtils.getPoint(uuidToken.getName());
                }
                if (point != null) {
                    cachedPointMap.put(uuidToken.getName(), point);
                    pointsUsedInFormula.add(point);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(nameTokens)) {
            for (CollectionToken nameToken : nameTokens) {
                pointsUsedInFormula.addAll(getPointsFromToken(nameToken));
            }
        }

        if (CollectionUtils.isNotEmpty(facetTokens)) {
            for (CollectionToken facetToken : facetTokens) {
                pointsUsedInFormula.addAll(getPointsFromToken(facetToken));
            }
        }

        return pointsUsedInFormula;
    }

    /**
     * Asks the root operand for values of the default's class and returns the first value that
     * class accepts; otherwise it returns the default itself. Calculation errors become the
     * default value with the exception's status. A missing root gives fault.
     */
    private <T extends BStatusValue> T calculateStatusValue(T defaultStatusValue) {
        if (baseOperand != null) {
            try {
                List<BStatusValue> values = baseOperand.getValues(defaultStatusValue.getClass());
                // The snapshot runs only after the tree has read the previous values and
                // timestamps, so the formula sees the values from the previous run. If getValues
                // throws, this line is skipped and the old snapshot and timestamp stay, so
                // deltaTime keeps growing until a run succeeds.
                updatePreviousValuePoints();
                if (CollectionUtils.isNotEmpty(values)) {
                    for (BStatusValue value : values) {
                        if (value != null && defaultStatusValue.getClass().isAssignableFrom(value.getClass())) {
                            // This unchecked cast is safe only because of the isAssignableFrom
                            // test just above it.
                            return (T) value;
                        }
                    }
                }
                return defaultStatusValue;
            } catch (CalculationException calcException) {
                // Only fault outcomes are logged. A disabled input still sets the status here, but
                // without a warning.
                if (calcException.exceptionStatus.isFault()) {
                    EnvironetLogging.coreWarning(FormulaCalculator.class, "Error while processing formula '" + formula + "' for for point: " + calculatedPoint.getSlotPath(), calcException);
                }
                defaultStatusValue.setStatus(calcException.getExceptionStatus());
                return defaultStatusValue;
            } catch (Exception e) {
                EnvironetLogging.coreWarning(FormulaCalculator.class, "Error while processing formula '" + formula + "' for for point: " + calculatedPoint.getSlotPath(), e);
                defaultStatusValue.setStatus(fault);
                return defaultStatusValue;
            }
        }
        defaultStatusValue.setStatus(fault);
        return defaultStatusValue;
    }

    /**
     * For each registered point, writes its current converted value and the current time into that
     * point's two slots on the calculated point. Both slots are added read-only the first time
     * they are needed and overwritten on later runs.
     */
    private void updatePreviousValuePoints() {
        for (BControlPoint point : updatePreviousValuePoints) {
            String previousValueSlot = getPreviousValueSlot(point);
            if(calculatedPoint.get(previousValueSlot) == null) {
                calculatedPoint.add(previousValueSlot, getStatusValueFromPoint(point), Flags.READONLY);
            } else {
                calculatedPoint.set(getPreviousValueSlot(point), getStatusValueFromPoint(point));
            }
            String timestampSlot = getTimestampSlot(point);
            if(calculatedPoint.get(timestampSlot) == null) {
                calculatedPoint.add(timestampSlot, BAbsTime.now(), Flags.READONLY);
            } else {
                calculatedPoint.set(getTimestampSlot(point), BAbsTime.now());
            }
        }
    }

    /**
     * operation holds the pending operator code, with 0 meaning none. A token of type 0, an
     * operand following another operand without an operator, or a leading operator that is not
     * code 12 before a numeric literal makes the whole parse return null. Because folding is left
     * to right, a code-11 then a code-13 operator on a, b, c builds NumericFuncOp(13, PlusOp(a,
     * b), c).
     */
    private Operand parseFormula(String formula) {
        Operand operand = null;
        CollectionFormulaParser parser = new CollectionFormulaParser(formula);
        CollectionToken token = null;
        int operation = 0;
        while ((token = parser.getNextToken()) != null) {
            if (token.getTokenType() == 0) {
                return null;
            }
            // Once an operand exists and no operator is pending, only an operator token may come
            // next.
            if (operand != null && operation == 0 && token.getTokenType() != 1) {
                return null;
            }
            switch (token.getTokenType()) {
                case 1:
                    operation = token.getTokenSubType();
                    if (operand == null) {
                        // a leading operator is only allowed as the minus sign of a number
                        final CollectionToken nextToken = parser.peekNextToken();
                        if (!(nextToken != null && operation == 12 && nextToken.getTokenType() == 3)) {
                            return null;
                        }
                    }
                    break;
                case 2:
                    // A type-2 token carries a nested sub-formula as text, parsed recursively and
                    // then folded in like any single operand.
                    operand = performSingleOperation(operand, operation, parseFormula(token.getName()));
                    break;
                case 3:
                    NumericLiteralOp numericLiteralOp = new NumericLiteralOp(token);
                    // A unary minus becomes 0 minus the literal, e.g. "-5" yields
                    // NumericFuncOp(12, 0, 5), which evaluates to -5.
                    if (operand == null && operation == 12) {
                        operand = performSingleOperation(new NumericLiteralOp(0d), operation, numericLiteralOp);
                    } else {
                        operand = performSingleOperation(operand, operation, numericLiteralOp);
                    }
                    break;
                case 9:
                    operand = performSingleOperation(operand, operation, new UuidOp(token));
                    break;
                case 4:
                    operand = performSingleOperation(operand, operation, new PointQueryOp(token));
                    break;
                case 5:
                    // For subtype 37, the following parameter token is kept unparsed inside a
                    // PointQueryOp. getPointsFromToken resolves a type-2 token as a facet list.
                    if (token.getTokenSubType() == 37) {
                        operand = performSingleOperation(operand, operation, new PointQueryOp(parser.getNextToken()));
                    } else {
                        // Any other function consumes the next token as its parameter list.
                        operand = performSingleOperation(operand, operation, evaluateFunction(token, parser.getNextToken()));
                    }
                    break;
                case 6:
                    operand = performSingleOperation(operand, operation, new BoolLiteralOp(token));
                    break;
                case 8:
                    operand = performSingleOperation(operand, operation, new StringLiteralOp(token));
                    break;
            }

            if (token.getTokenType() != 1) {
                operation = 0;
            }
        }
        return operand;
    }

    /**
     * With no pending operator, the second operand simply becomes the result. Otherwise both sides
     * must exist. A null side, or an operator code not listed here, yields null, which then fails
     * any further folding.
     */
    private Operand performSingleOperation(Operand op1, int operation, Operand op2) {
        if ((op1 != null || operation == 0) && op2 != null) {
            switch (operation) {
                case 0:
                    return op2;
                case 11:
                    return new PlusOp(op1, op2);
                case 12:
                case 13:
                case 14:
                    return new NumericFuncOp(operation, op1, op2);
                case 15:
                    return new CaretOp(op1, op2);
                case 16:
                case 17:
                    return new BoolFuncOp(operation, op1, op2);
            }
        }
        return null;
    }

    /**
     * Parameters must come as a type-2 group. They are split with paramSplit and each part is
     * parsed on its own, so a part that fails to parse becomes a null operand and later evaluation
     * ends as a fault. Without a group, the function itself becomes null.
     */
    private Operand evaluateFunction(CollectionToken functionToken, CollectionToken paramToken) {
        if (paramToken != null && paramToken.getTokenType() == 2) {
            List<Operand> nestedOperands = new ArrayList<>();
            List<String> parts = CollectionFormulaParser.paramSplit(paramToken.getName());
            for (String part : parts) {
                Operand operand = parseFormula(part);
                nestedOperands.add(operand);
            }
            Operand[] operands = nestedOperands.toArray(new Operand[]{});
            switch (functionToken.getTokenSubType()) {
                case 31:
                case 41:
                    return new PlusOp(operands);
                case 32:
                    // Subtype 32 reuses the product code 13, so it multiplies its parameters.
                    return new NumericFuncOp(13, operands);
                case 33:
                case 34:
                case 35:
                case 36:
                    return new NumericFuncOp(functionToken.getTokenSubType(), operands);
                case 38:
                    return new BoolFuncOp(16, operands);
                case 39:
                    return new BoolFuncOp(17, operands);
                case 43:
                    return new DeltaTimeOp(functionToken.getTokenSubType(), operands);
                case 42:
                    // Only the first parameter is passed on, so the previous-value function keeps
                    // just one operand.
                    return new PreviousValOp(functionToken.getTokenSubType(), operands[0]);
                case 44:
                    return new NetMonthToDateOp(operands);
            }
        }
        return null;
    }

    /**
     * Node of the evaluation tree. Leaf operands keep the token that names their point or literal,
     * while composite operands pass null. getValues may return several values, e.g. one per
     * matched point, and a request for BStatusValue.class accepts any value type.
     */
    public static abstract class Operand {
        CollectionToken token;

        Operand(CollectionToken token) {
            this.token = token;
        }

        abstract List<BStatusValue> getValues(Class<? extends BStatusValue> valueType) throws CalculationException;

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + "]";
        }
    }

    /**
     * Resolves exactly one point by UUID. A missing or not-running point, or one whose output type
     * the request does not accept, throws fault. A disabled point throws with disabled status,
     * except when it is the calculated point itself.
     */
    private class UuidOp extends Operand {
        UuidOp(CollectionToken token) {
            super(token);
        }

        @Override
        public List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            List<BControlPoint> pointsFromToken = getPointsFromToken(token);
            if (CollectionUtils.isEmpty(pointsFromToken)) {
                throw new CalculationException(fault, "Point with UUID '" + token.getName() + "' was not found");
            }
            if (!matchesValueType(pointsFromToken.get(0).getOutStatusValue(), statusClass)) {
                throw new CalculationException(fault, "Point with UUID '" + token.getName() + "' has unexpected point type '" + pointsFromToken.get(0).getOutStatusValue().getClass() + "', expected '" + statusClass + "'");
            }
            if (pointsFromToken.get(0) != calculatedPoint && pointsFromToken.get(0).getStatus().isDisabled()) {
                throw new CalculationException(disabled);
            }
            return Collections.singletonList(getStatusValueFromPoint(pointsFromToken.get(0)));
        }
    }


    /**
     * Unlike UuidOp, this skips disabled points and points of another type without error. It can
     * return an empty list, which a sum turns into NaN and a concatenation into an empty string.
     */
    private class PointQueryOp extends Operand {
        PointQueryOp(CollectionToken token) {
            super(token);
        }

        @Override
        public List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) {
            List<BStatusValue> values = new ArrayList<>();
            List<BControlPoint> pointsFromToken = getPointsFromToken(token);
            for (BControlPoint point : pointsFromToken) {
                if (!point.getStatus().isDisabled() && matchesValueType(point.getOutStatusValue(), statusClass)) {
                    values.add(getStatusValueFromPoint(point));
                }
            }
            return values;
        }
    }


    /**
     * Gathers every value from every operand, then either adds them numerically or concatenates
     * them as strings. It concatenates when strings are requested, or when any type is requested
     * and the first value is a string. If the chosen result type does not fit the request, it
     * throws fault; a boolean request therefore always fails.
     */
    private class PlusOp extends Operand {
        List<Operand> operands;

        PlusOp(Operand... operands) {
            super(null);
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            List<BStatusValue> values = new ArrayList<>();
            for (Operand operand : operands) {
                values.addAll(operand.getValues(statusClass));
            }

            boolean isNumericOperation = true;
            if (statusClass == BStatusString.class) {
                isNumericOperation = false;
            } else if (statusClass == BStatusValue.class && CollectionUtils.isNotEmpty(values) && values.get(0).getClass() == BStatusString.class) {
                isNumericOperation = false;
            }
            if (!matchesValueType(isNumericOperation ? BStatusNumeric.class : BStatusString.class, statusClass)) {
                throw new CalculationException(fault, "Unexpected value class '" + (isNumericOperation ? BStatusNumeric.class : BStatusString.class) + "', expected '" + statusClass + "'");
            }

            return isNumericOperation ? getNumericValues(values) : getStringValues(values);
        }

        /**
         * Seeds with the first value and adds the rest. An input whose status is not valid
         * contributes NaN, e.g. 2 plus an invalid 3 gives NaN. Every input's status bits are kept
         * in the output.
         */
        private List<BStatusValue> getNumericValues(List<BStatusValue> values) {
            BStatus outputStatus = ok;
            Double result = null;
            for (BStatusValue value : values) {
                outputStatus = addToOutputStatus(outputStatus, value);
                Double pointValue = getStatusValue((BStatusNumeric) value);
                if (result == null) {
                    result = pointValue;
                } else {
                    result += pointValue;
                }
            }
            BStatusNumeric output = new BStatusNumeric(result != null ? result : DEFAULT_NUMERIC_VALUE, outputStatus);
            return Collections.singletonList(output);
        }

        /**
         * Invalid inputs contribute the default string, while their status bits still mark the
         * result.
         */
        private List<BStatusValue> getStringValues(List<BStatusValue> values) {
            BStatus outputStatus = ok;
            StringBuilder result = new StringBuilder();
            for (BStatusValue value : values) {
                outputStatus = addToOutputStatus(outputStatus, value);
                String pointValue = getStatusValue((BStatusString) value);
                result.append(pointValue);
            }
            BStatusString output = new BStatusString(result.toString(), outputStatus);
            return Collections.singletonList(output);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", nested=" + operands + "]";
        }
    }


    /**
     * Folds its values with exponentiation for numbers or exclusive-or for booleans. The type is
     * chosen as in PlusOp, with boolean taking the place of string.
     */
    private class CaretOp extends Operand {
        List<Operand> operands;

        CaretOp(Operand... operands) {
            super(null);
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            List<BStatusValue> values = new ArrayList<>();
            for (Operand operand : operands) {
                values.addAll(operand.getValues(statusClass));
            }

            boolean isNumericOperation = true;
            if (statusClass == BStatusBoolean.class) {
                isNumericOperation = false;
            } else if (statusClass == BStatusValue.class && CollectionUtils.isNotEmpty(values) && values.get(0).getClass() == BStatusBoolean.class) {
                isNumericOperation = false;
            }
            if (!matchesValueType(isNumericOperation ? BStatusNumeric.class : BStatusBoolean.class, statusClass)) {
                throw new CalculationException(fault, "Unexpected value class '" + (isNumericOperation ? BStatusNumeric.class : BStatusBoolean.class) + "', expected '" + statusClass + "'");
            }

            return isNumericOperation ? getNumericValues(values) : getBooleanValues(values);
        }

        private List<BStatusValue> getNumericValues(List<BStatusValue> values) {
            BStatus outputStatus = ok;
            Double result = null;
            for (BStatusValue value : values) {
                outputStatus = addToOutputStatus(outputStatus, value);
                Double pointValue = getStatusValue((BStatusNumeric) value);
                if (result == null) {
                    result = pointValue;
                } else {
                    // Left fold: 2, 3, 2 gives pow(pow(2, 3), 2) = 64.
                    result = pow(result, pointValue);
                }
            }
            BStatusNumeric output = new BStatusNumeric(result != null ? result : DEFAULT_NUMERIC_VALUE, outputStatus);
            return Collections.singletonList(output);
        }

        private List<BStatusValue> getBooleanValues(List<BStatusValue> values) {
            BStatus outputStatus = ok;
            Boolean result = null;
            for (BStatusValue value : values) {
                outputStatus = addToOutputStatus(outputStatus, value);
                Boolean pointValue = getStatusValue((BStatusBoolean) value);
                if (result == null) {
                    result = pointValue;
                } else {
                    result = result ^ pointValue;
                }
            }
            BStatusBoolean output = new BStatusBoolean(result != null ? result : DEFAULT_BOOLEAN_VALUE, outputStatus);
            return Collections.singletonList(output);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", nested=" + operands + "]";
        }
    }


    /**
     * Shared numeric fold for subtraction, product, division, min, max, average and count; the
     * operation code picks the step. The first value seeds the result and each later value is
     * combined with it, e.g. 10, 3, 2 under code 12 gives 5.
     */
    private class NumericFuncOp extends Operand {
        int operation;
        List<Operand> operands;

        NumericFuncOp(int operation, Operand... operands) {
            super(null);
            this.operation = operation;
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            // Only numeric output is produced, so any request that cannot accept a BStatusNumeric
            // fails before the operands are evaluated.
            if (!matchesValueType(BStatusNumeric.class, statusClass)) {
                throw new CalculationException(fault, "Unexpected value class '" + BStatusNumeric.class + "', expected '" + statusClass + "'");
            }
            List<BStatusValue> values = new ArrayList<>();
            for (Operand operand : operands) {
                // Count asks its operands for values of any type, because it counts them rather
                // than reading them.
                values.addAll(operand.getValues(operation == 36 ? BStatusValue.class : BStatusNumeric.class));
            }
            Double result = null;
            BStatus outputStatus = ok;
            if (operation == 36) {
                // The count ignores input statuses and always reports ok.
                return Collections.singletonList(new BStatusNumeric(0d + values.size(), outputStatus));
            } else {
                for (BStatusValue value : values) {
                    outputStatus = addToOutputStatus(outputStatus, value);
                    Double pointValue = getStatusValue((BStatusNumeric) value);
                    if (result == null) {
                        result = pointValue;
                    } else {
                        switch (operation) {
                            case 35:
                                result = result + pointValue;
                                break;
                            case 32:
                            case 13:
                                result = result * pointValue;
                                break;
                            case 12:
                                result = result - pointValue;
                                break;
                            case 14:
                                // Java double division, so dividing by zero gives infinity or NaN
                                // and does not throw.
                                result = result / pointValue;
                                break;
                            case 33:
                                result = Math.min(result, pointValue);
                                break;
                            case 34:
                                result = Math.max(result, pointValue);
                                break;
                        }
                    }
                }
                // The average divides the sum by the number of values, e.g. 2, 4, 6 gives 12 / 3 =
                // 4. The isEmpty test also keeps result from being null when it is unboxed.
                if (operation == 35 && !values.isEmpty() && !result.isNaN()) {
                    result /= values.size();
                }
                BStatusNumeric output = new BStatusNumeric(result != null ? result : DEFAULT_NUMERIC_VALUE, outputStatus);
                return Collections.singletonList(output);
            }
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", operation=" + operation + ", nested=" + operands + "]";
        }
    }

    /**
     * Returns the snapshot stored on the calculated point for one numeric point, or an empty
     * BStatusNumeric on the first run. It registers the point so the snapshot is refreshed once
     * this evaluation finishes.
     */
    private class PreviousValOp extends Operand {
        int operation;
        List<Operand> operands;

        PreviousValOp(int operation, Operand... operands) {
            super(null);
            this.operation = operation;
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            if (operands.size() > 1) {
                throw new CalculationException(fault, "Unexpected number of parameters in previousValue function.  Found: " + operands.size());
            }
            // The point comes from the operand's own token, so the parameter must be a leaf
            // operand such as a UUID reference.
            CollectionToken prevValToken = operands.get(0).token;
            List<BControlPoint> pointsFromToken = getPointsFromToken(prevValToken);
            if (CollectionUtils.isEmpty(pointsFromToken)) {
                throw new CalculationException(fault, "Point with UUID '" + prevValToken.getName() + "' was not found");
            }
            if (pointsFromToken.get(0) != calculatedPoint && pointsFromToken.get(0).getStatus().isDisabled()) {
                throw new CalculationException(disabled);
            }
            BControlPoint point = pointsFromToken.get(0);
            if (!(point instanceof BNumericPoint)) {
                throw new CalculationException(fault, "Can only get previous value of a BNumericPoint.");
            }
            final BStatusValue previousVal;
            String previousValueSlot = getPreviousValueSlot(point);
            if (calculatedPoint.get(previousValueSlot) == null) {
                previousVal = new BStatusNumeric();
            } else {
                // A copy is returned so later arithmetic cannot change the stored slot value.
                previousVal = (BStatusValue) calculatedPoint.get(previousValueSlot).newCopy();
            }

            updatePreviousValuePoints.add(point);

            return Collections.singletonList(previousVal);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", operation=" + operation + ", nested=" + operands + "]";
        }
    }

    /**
     * Reports the whole seconds since the point was last snapshotted, or 0 on the first run. It
     * shares the timestamp slot with the previous-value function, so both refer to the same
     * moment.
     */
    private class DeltaTimeOp extends Operand {
        int operation;
        List<Operand> operands;

        DeltaTimeOp(int operation, Operand... operands) {
            super(null);
            this.operation = operation;
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            if (operands.size() > 1) {
                throw new CalculationException(fault, "Unexpected number of parameters in deltaTime function.  Found: " + operands.size() + ". Expected deltaTime({point})");
            }
            CollectionToken deltaTimePointToken = operands.get(0).token;
            List<BControlPoint> pointsFromToken = getPointsFromToken(deltaTimePointToken);
            if (CollectionUtils.isEmpty(pointsFromToken)) {
                throw new CalculationException(fault, "Point with UUID '" + deltaTimePointToken.getName() + "' was not found");
            }
            if (pointsFromToken.get(0) != calculatedPoint && pointsFromToken.get(0).getStatus().isDisabled()) {
                throw new CalculationException(disabled);
            }
            BControlPoint point = pointsFromToken.get(0);
            if (!(point instanceof BNumericPoint)) {
                throw new CalculationException(fault, "Can only get delta time of a BNumericPoint.");
            }
            long deltaTime = 0;
            String timestampSlot = getTimestampSlot(point);
            if (calculatedPoint.get(timestampSlot) != null) {
                // Elapsed milliseconds since the stored timestamp; the integer division below
                // truncates, so 2500 ms becomes 2 s.
                deltaTime = BAbsTime.now().getMillis() - ((BAbsTime) calculatedPoint.get(timestampSlot)).getMillis();
            }
            // Convert milliseconds to seconds
            deltaTime = deltaTime / 1000;
            final BStatusNumeric deltaTimeStatusValue = new BStatusNumeric(deltaTime);

            updatePreviousValuePoints.add(point);

            return Collections.singletonList(deltaTimeStatusValue);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", operation=" + operation + ", nested=" + operands + "]";
        }
    }


    /**
     * Folds boolean values with AND (code 16) or OR (code 17), always asking its operands for
     * booleans. Invalid inputs contribute the default boolean, and an empty input list yields the
     * default.
     */
    private class BoolFuncOp extends Operand {
        int operation;
        List<Operand> operands;

        BoolFuncOp(int operation, Operand... operands) {
            super(null);
            this.operation = operation;
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            if (!matchesValueType(BStatusBoolean.class, statusClass)) {
                throw new CalculationException(fault, "Unexpected value class '" + BStatusBoolean.class + "', expected '" + statusClass + "'");
            }

            List<BStatusValue> values = new ArrayList<>();
            for (Operand operand : operands) {
                values.addAll(operand.getValues(BStatusBoolean.class));
            }

            Boolean result = null;
            BStatus outputStatus = ok;
            for (BStatusValue value : values) {
                outputStatus = addToOutputStatus(outputStatus, value);
                Boolean pointValue = getStatusValue((BStatusBoolean) value);
                if (result == null) {
                    result = pointValue;
                } else {
                    switch (operation) {
                        case 16:
                            result = result & pointValue;
                            break;
                        case 17:
                            result = result | pointValue;
                            break;
                    }
                }
            }
            BStatusBoolean output = new BStatusBoolean(result != null ? result : DEFAULT_BOOLEAN_VALUE, outputStatus);
            return Collections.singletonList(output);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", operation=" + operation + ", nested=" + operands + "]";
        }
    }


    /**
     * Only UUID operands are used; any other operand is ignored. The sum comes from
     * PointDataService and is always reported as numeric with ok status, whatever type was
     * requested.
     */
    private class NetMonthToDateOp extends Operand {
        List<Operand> operands;

        NetMonthToDateOp(Operand... operands) {
            super(null);
            this.operands = Arrays.asList(operands);
        }

        @Override
        List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            List<BControlPoint> points = new ArrayList<>();
            for (Operand operand : operands) {
                if(operand instanceof UuidOp) {
                    points.addAll(getPointsFromToken(operand.token));
                }
            }
            final double result = new PointDataService().getNetMonthToDateSum(points);
            BStatusNumeric output = new BStatusNumeric(result, ok);
            return Collections.singletonList(output);
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", nested=" + operands + "]";
        }
    }

    /**
     * Holds a fixed value built once at parse time. Each call returns the same list after checking
     * that the requested type accepts the literal's type.
     */
    private abstract class LiteralOp extends Operand {
        protected final List<BStatusValue> value;
        final Class<? extends BStatusValue> valueType;

        LiteralOp(CollectionToken token, BStatusValue value) {
            super(token);
            this.value = Collections.singletonList(value);
            this.valueType = value.getClass();
        }

        @Override
        public List<BStatusValue> getValues(Class<? extends BStatusValue> statusClass) throws CalculationException {
            if (!matchesValueType(valueType, statusClass)) {
                throw new CalculationException(fault, "Unexpected value class '" + valueType + "', expected '" + statusClass + "'");
            }
            return value;
        }

        @Override
        public String toString() {
            return "Operand [type=" + getClass() + ", value=" + value + "]";
        }
    }

    private class NumericLiteralOp extends LiteralOp {
        NumericLiteralOp(CollectionToken token) {
            super(token, BStatusNumeric.make(BDouble.make(token.getValue())));
        }
        /**
         * Used for the implicit zero of a unary minus.
         */
        NumericLiteralOp(double value) {
            super(null, BStatusNumeric.make(BDouble.make(value)));
        }
    }

    private class BoolLiteralOp extends LiteralOp {
        BoolLiteralOp(CollectionToken token) {
            super(token, BStatusBoolean.make(BBoolean.make(token.getBvalue())));
        }
    }

    private class StringLiteralOp extends LiteralOp {
        StringLiteralOp(CollectionToken token) {
            super(token, BStatusString.make(BString.make(token.getName())));
        }
    }

    /**
     * Returns a copy of the point's status value with alarm bits stripped and numbers converted to
     * the point's display units. A reference to the calculated point itself instead reads its last
     * good value with ok status, so its own fault status is not fed back into the result.
     */
    private BStatusValue getStatusValueFromPoint(BControlPoint point) {
        BStatusValue statusValue = ((BStatusValue) point.getStatusValue().newCopy());
        if(calculatedPoint == point) {
            if (calculatedPoint instanceof BCalculatedNumericPoint) {
                statusValue.setValueValue(BDouble.make(((BCalculatedNumericPoint)calculatedPoint).getLastGoodValue()));
            } else if (calculatedPoint instanceof BCalculatedBooleanPoint) {
                statusValue.setValueValue(BBoolean.make(((BCalculatedBooleanPoint)calculatedPoint).getLastGoodValue()));
            } else if (calculatedPoint instanceof BCalculatedStringPoint) {
                statusValue.setValueValue(BString.make(((BCalculatedStringPoint)calculatedPoint).getLastGoodValue()));
            }
            statusValue.setStatus(ok);
        }
        statusValue.setStatus(removeAlarmStatus(statusValue.getStatus()));
        if(statusValue instanceof BStatusNumeric) {
            ((BStatusNumeric) statusValue).setValue(PointUtils.convertValueToDisplayUnits(
                    PointUtils.getUnits(point), ((BStatusNumeric) statusValue).getNumeric()));
        }
        return statusValue;
    }

    /**
     * Combines statuses by OR-ing their bits and merging facets, e.g. ok with fault gives fault. A
     * disabled input contributes plain disabled, and its other bits and facets are dropped.
     */
    private BStatus addToOutputStatus(BStatus outputStatus, BStatusValue statusValue) {
        if (statusValue == null) {
            return outputStatus;
        }
        BStatus status = statusValue.getStatus();
        if (statusValue.getStatus().isDisabled()) {
            status = disabled;
        }
        status = removeAlarmStatus(status);
        if (outputStatus == null) {
            outputStatus = status;
        } else {
            BFacets concatFacets = BFacets.make(outputStatus.getFacets(), status.getFacets());
            outputStatus = BStatus.make(outputStatus.getBits() | status.getBits(), concatFacets);
        }
        return outputStatus;
    }

    /**
     * Inputs whose status is not valid fall back to the default, so they cannot supply a stale
     * value.
     */
    private Double getStatusValue(BStatusNumeric output) {
        if (output.getStatus().isValid()) {
            return output.getValue();
        }
        return DEFAULT_NUMERIC_VALUE;
    }

    private Boolean getStatusValue(BStatusBoolean output) {
        if (output.getStatus().isValid()) {
            return output.getValue();
        }
        return DEFAULT_BOOLEAN_VALUE;
    }

    private String getStatusValue(BStatusString output) {
        if (output.getStatus().isValid()) {
            return output.getValue();
        }
        return DEFAULT_STRING_VALUE;
    }

    private boolean matchesValueType(BStatusValue value, Class<? extends BStatusValue> expectedType) {
        return matchesValueType(value.getClass(), expectedType);
    }

    /**
     * Type check used by every operand. BStatusValue.class as the expected type accepts any value.
     */
    private boolean matchesValueType(Class<? extends BStatusValue> valueType, Class<? extends BStatusValue> expectedType) {
        return expectedType.isAssignableFrom(valueType);
    }

    /**
     * Type 9 looks up a UUID, first in the cache and then globally, and returns the point only if
     * its parent component is running; otherwise the cache entry is dropped. Type 4 resolves a
     * name pattern, type 2 a facet list, and any other type gives an empty list.
     */
    private List<BControlPoint> getPointsFromToken(CollectionToken collectionToken) {
        List<BControlPoint> valuesFromToken = new ArrayList<>();
        if (9 == collectionToken.getTokenType()) {
            String pointUuid = collectionToken.getName();
            BControlPoint point = cachedPointMap.get(pointUuid);
            if (point == null) {
                point = PointUtils.getPoint(pointUuid);
                if (point != null) {
                    cachedPointMap.put(pointUuid, point);
                }
            }
            if (point != null && point.getParent() != null && ((BComponent)point.getParent()).isRunning()) {
                valuesFromToken.add(point);
            } else {
                cachedPointMap.remove(pointUuid);
            }
        } else if (4 == collectionToken.getTokenType()) {
            valuesFromToken.addAll(resolveNamePatternToPoints(collectionToken.getName()));
        } else if (2 == collectionToken.getTokenType()) {
            valuesFromToken.addAll(resolveFacetListToPoints(collectionToken));
        }
        return valuesFromToken;
    }

    /**
     * A Collection Expression can contain name patterns indicating points to use in the formula.
     * A name pattern resolves to the input points of the collection matching the pattern.
     * @param namePattern exact name or wildcard pattern using '*' and '?'
     * @return list of input points matching the name pattern
     */
    private List<BControlPoint> resolveNamePatternToPoints(String namePattern) {
        List<BControlPoint> matchingValues = new ArrayList<>();
        if (component == null || namePattern == null) {
            return matchingValues;
        }

        //get the input and read points of the collection
        List<BControlPoint> collectionComps = CalculatedPointUtils.getInputPoints(component);
        collectionComps.addAll(CalculatedPointUtils.getReadPoints(component));
        if (CollectionUtils.isNotEmpty(collectionComps)) {
            for (BControlPoint collectionComp : collectionComps) {
                if (collectionComp != null) {
                    // Wildcards are tested against the display name and the raw slot name, while
                    // exact names are compared with the display name and the unescaped slot name.
                    if (namePattern.contains("*") || namePattern.contains("?")) { //wildcard based name pattern - match wildcard against each input
                        if (StringUtils.wildMatch(collectionComp.getDisplayName(null), namePattern)
                            || StringUtils.wildMatch(collectionComp.getName(), namePattern)) {
                            matchingValues.add(collectionComp);
                        }
                    } else { //no wildcards - match against the individual names directly
                        if (namePattern.equals(collectionComp.getDisplayName(null)) || namePattern.equals(SlotPath.unescape(collectionComp.getName()))) {
                            matchingValues.add(collectionComp);
                        }
                    }
                }
            }

            if (matchingValues.isEmpty()) {
                EnvironetLogging.coreMessage(FormulaCalculator.class, "No points matching name pattern '" + namePattern + "' in formula '" + formula + "' for collection: " + component.getSlotPath());
            }
        } else {
            EnvironetLogging.coreMessage(FormulaCalculator.class, "No inputs to resolve name pattern '" + namePattern + "' in formula '" + formula + "' for collection: " + component.getSlotPath());
        }

        return matchingValues;
    }

    /**
     * Facet based list is a comma separated list in formula
     *   - Key value pairs separated by comma
     *   - Each pair := key name, value name
     * @param paramToken token holding the comma separated facet list
     * @return list of input points matching one or more of the facet pairs
     */
    private List<BControlPoint> resolveFacetListToPoints(CollectionToken paramToken) {
        List<BControlPoint> matchingValues = new ArrayList<>();
        String[] keyValues = paramToken.getName().split(",");
        //get the input and read points of the collection
        List<BControlPoint> collectionComps = CalculatedPointUtils.getInputPoints(component);
        collectionComps.addAll(CalculatedPointUtils.getReadPoints(component));

        if (CollectionUtils.isEmpty(collectionComps)) {
            EnvironetLogging.coreMessage(FormulaCalculator.class, "No inputs to resolve facets '" + paramToken + "' in formula '" + formula + "' for collection with no inputs: " + component.getSlotPath());
        } else {
            if (keyValues.length % 2 == 0) {
                for (int i = 0; i < keyValues.length; i += 2) {
                    String facetKey = keyValues[i].trim();
                    // Lowercasing is not needed for the match, since pointHasMatchingFacet
                    // compares without regard to case anyway.
                    String facetValue = keyValues[i + 1].trim().toLowerCase();
                    matchingValues.addAll(resolveFacetToPoints(facetKey, facetValue, collectionComps));
                }
            }
            if (matchingValues.isEmpty()) {
                EnvironetLogging.coreMessage(FormulaCalculator.class, "No points matching facets '" + paramToken + "' in formula '" + formula + "' for collection: " + component.getSlotPath());
            }
        }

        return matchingValues;
    }

    private List<BControlPoint> resolveFacetToPoints(String facetKey, String facetValue, List<BControlPoint> collectionComps){
        final List<BControlPoint> matchingPoints = new ArrayList<>();
        for (BControlPoint collectionComp : collectionComps) {
            if (pointHasMatchingFacet(collectionComp, facetKey, facetValue)) {
                matchingPoints.add(collectionComp);
            }
        }
        return matchingPoints;
    }

    /**
     * Matches when the point has the facet key and the facet value's text, trimmed, equals the
     * wanted value regardless of case.
     */
    private boolean pointHasMatchingFacet(BControlPoint controlPoint, String facetKey, String facetValue) {
        boolean isMatchingFacet = false;
        final BFacets facets = controlPoint.getFacets();
        final BObject facetVal = facets.get(facetKey);
        if (facetVal != null && facetValue != null && facetVal.toString().trim().equalsIgnoreCase(facetValue.trim())) {
            isMatchingFacet = true;
        }
        return isMatchingFacet;
    }

    /**
     * Carries the status to report on the result. The form without a message is used for disabled
     * inputs, and calculateStatusValue does not log it.
     */
    private static class CalculationException extends Exception {
        private final BStatus exceptionStatus;

        CalculationException(BStatus exceptionStatus, String message) {
            super(message);
            this.exceptionStatus = exceptionStatus;
        }

        CalculationException(BStatus exceptionStatus) {
            this.exceptionStatus = exceptionStatus;
        }

        BStatus getExceptionStatus() {
            return exceptionStatus;
        }
    }

}
