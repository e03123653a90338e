package com.fendenex.environet.evo.data;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;

import java.util.Set;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;

/**
 * Checks an entity's constraints before it is written, as a JPA provider with bean validation does
 * (Hibernate 5 knows only javax.validation, the constraints are jakarta's): the default entity
 * listener of META-INF/orm.xml, called before each insert and update. A violation is thrown as
 * ConstraintViolationException.
 */
public class EntityValidationListener {

    /** The web app's validator: the texts of the messages' keys are in ValidationMessages.properties. */
    private static final Validator VALIDATOR = Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator();

    /**
     * Bound by name as a JPA callback, so it must stay public and void with a single Object
     * argument.
     */
    public void validate(Object entity) {
        Set<ConstraintViolation<Object>> violations = VALIDATOR.validate(entity);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }
}
