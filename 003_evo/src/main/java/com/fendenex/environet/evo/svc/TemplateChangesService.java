package com.fendenex.environet.evo.svc;

import java.util.function.Consumer;

import org.springframework.stereotype.Service;

/**
 * Applies a template (a DTO whose null fields mean "leave as it is") to a record, and fills
 * defaults into fields that are not set.
 */
@Service
public class TemplateChangesService {

    /**
     * Passes the template's value to the setter unless it is null.
     */
    public <T> void setValue(T value, Consumer<T> setter) {
        // A template can never clear a field: null means "leave as it is".
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * Passes the default to the setter when the current value is null.
     */
    public <T> void setDefaultValue(Consumer<T> setter, T currentValue, T defaultValue) {
        // Only null counts as unset; an empty string or zero is kept.
        if (currentValue == null) {
            setter.accept(defaultValue);
        }
    }

    /**
     * Applies a nested template: with no template the object to update is returned as it is;
     * otherwise the changes are applied to the object to update, or to the new instance when there
     * is none yet, and that object is returned.
     */
    public <T> T setupDto(T template, T toUpdate, T newInstance, Consumer<T> applyChanges) {
        if (template == null) {
            return toUpdate;
        }
        // newInstance is used only when toUpdate is null, so callers must store the returned
        // object rather than rely on toUpdate.
        T target = toUpdate != null ? toUpdate : newInstance;
        applyChanges.accept(target);
        return target;
    }
}
