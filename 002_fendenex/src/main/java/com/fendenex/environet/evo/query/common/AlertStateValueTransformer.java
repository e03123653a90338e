/*
 * Turns an alert state into a sort key when the operation is ORDER and passes any other value
 * through unchanged, each time as a one-element list.
 */
package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An implementation of {@link ValueTransformer} that handles providing ordered values for alert states.
 */
public class AlertStateValueTransformer implements ValueTransformer {

   /**
    * The list position of each state is its sort key, so reordering these entries changes alert
    * ordering.
    */
   private final static List<String> STATE_SORT_ORDER = new ArrayList<>(Arrays.asList(
         "OFF_NORMAL_UNACKED",
         "INFO_UNACKED",
         "OFF_NORMAL_ACKED",
         "NORMAL_UNACKED",
         "NORMAL_ACKED",
         "INFO_ACKED"));

   /**
    * {@inheritDoc}
    */
   @Override
   public List<Object> transformValue(final Object value, final Object parent, final String remainingPath,
                                      Operation operation) {

      List<Object> values = new ArrayList<>();

      if (ValueTransformer.Operation.ORDER.equals(operation)) {
         if (value instanceof String) {
            final String stringValue = value.toString().toUpperCase();
            // The state is upper-cased before lookup, so "info_unacked" yields 1; an unlisted
            // string yields -1.
            values.add(STATE_SORT_ORDER.indexOf(stringValue));
         }
         else {
            // Non-string values, null included, get -1, the same key as an unlisted state.
            values.add(-1);
         }
      }
      else {
         values.add(value);
      }

      return values;
   }

   @Override
   public boolean validatePath(String remainingPath, Class<?> fieldType) {
      // Accepts the field only when no path remains after it.
      return remainingPath == null;
   }
}
