package com.jalleria.alarm_me.validation;

import java.util.HashSet;
import java.util.Set;

/**
 * Base for single-field checks; subclasses add errors to the set and may return early once later
 * checks would be meaningless.
 */
abstract class Validator<Input> {
    /**
     * Check if any validation error exist with the given input. Empty set indicates that there are no errors
     * found. Non-empty set gives all collected errors.
     * @param inputData input to validate
     * @return set of validation errors, empty if no errors were found.
     */
    public Set<ValidationError> validate(final Input inputData) {
        // A fresh set per call, so one validator instance can be reused, and duplicate errors
        // collapse into one entry.
        final Set<ValidationError> errors = new HashSet<>();
        collectErrors(errors, inputData);
        return errors;
    }

    abstract void collectErrors(final Set<ValidationError> errors, final Input inputData);
}
