package com.fendenex.environet.evo.query.common;

import com.fendenex.common.util.CommonUtils;
import com.fendenex.environet.evo.facilities.svc.ComponentStatus;
import com.fendenex.environet.evo.facilities.svc.ComponentStatusService;
import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of {@link ValueTransformer} that handles providing ordered values for statuses
 * (ALARM, DOWN, WARNING, ...): ordering sorts the most severe status first.
 */
public class StatusValueTransformer implements ValueTransformer {

   /**
    * {@inheritDoc}
    */
   @Override
   public List<Object> transformValue(final Object value, final Object parent, final String remainingPath,
                                      Operation operation) {

      List<Object> values = new ArrayList<>();

      // Filters compare the raw status text; only ordering maps it to a rank.
      if (ValueTransformer.Operation.ORDER.equals(operation)) {
         // The position in the component status roll-up's order (most severe first) is the sort key; a value that names no
         // status gets -1 and sorts before every known status.
         ComponentStatus status = (value instanceof String)
               ? CommonUtils.enumLookup((String) value, ComponentStatus.class) : null;
         // A non-String value gets a null status and so takes the same key as a name that matches
         // no status.
         values.add(ComponentStatusService.STATUS_PRIORITY_ORDER.indexOf(status));
      }
      else {
         values.add(value);
      }

      return values;
   }

   @Override
   public boolean validatePath(String remainingPath, Class<?> fieldType) {
      // A status has no sub-paths to query.
      return remainingPath == null;
   }
}
