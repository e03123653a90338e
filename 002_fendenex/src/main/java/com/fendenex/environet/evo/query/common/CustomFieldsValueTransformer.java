package com.fendenex.environet.evo.query.common;

import com.fendenex.environet.evo.query.ValueTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An implementation of {@link ValueTransformer} for a map of custom fields: the query names the
 * custom field after the map field, e.g. "customFields.Secondary Contact", and gets its value.
 */
public class CustomFieldsValueTransformer implements ValueTransformer {

   /**
    * {@inheritDoc}
    */
   @Override
   public List<Object> transformValue(final Object value, final Object parent, final String remainingPath,
                                      Operation operation) {

      List<Object> values = new ArrayList<>();
      Object fieldValue = null;

      // A non-map value or a missing sub-path yields a single null.
      if (value instanceof Map && remainingPath != null) {
         Map<?, ?> customFields = (Map<?, ?>) value;
         // The exact key is tried first so it wins over a case-insensitive match, and a key mapped
         // to null still counts as found.
         if (customFields.containsKey(remainingPath)) {
            fieldValue = customFields.get(remainingPath);
         }
         else {
            // Custom field names are matched ignoring case when there is no exact match.
            for (Map.Entry<?, ?> entry : customFields.entrySet()) {
               // When several keys differ only by case, the first in the map's iteration order is
               // taken.
               if (entry.getKey() != null && remainingPath.equalsIgnoreCase(entry.getKey().toString())) {
                  fieldValue = entry.getValue();
                  break;
               }
            }
         }
      }

      // A missing custom field counts as a null value.
      values.add(fieldValue);
      return values;
   }

   @Override
   public boolean validatePath(String remainingPath, Class<?> fieldType) {
      // The custom field name is required; the map itself cannot be compared.
      return remainingPath != null && !remainingPath.trim().isEmpty();
   }
}
