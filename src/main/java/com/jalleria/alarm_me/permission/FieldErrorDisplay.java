/*
 * Shows or hides validation feedback for form fields. Each public method takes a field's
 * collection of ValidationError. When that collection is non-null and non-empty, the method
 * reveals an error view, and some methods also swap a background drawable to an error variant;
 * otherwise the view is hidden. Only the first error in the collection's iteration order supplies
 * the message text. An error whose message is null or empty leaves the TextView's previous text in
 * place.
 */
package com.jalleria.alarm_me.permission;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.jalleria.alarm_me.R;
import com.jalleria.alarm_me.validation.ValidationError;

import java.util.Collection;

public class FieldErrorDisplay {
    public static void showErrorState(TextView container, View borderWrapper, Collection<ValidationError> formFieldErrors) {
        // Here the border wrapper is the view whose background switches between the error and
        // normal left-rounded drawables, while the text view itself is shown or gone.
        applyFieldState(container, borderWrapper, formFieldErrors, R.drawable.rounded_field_left_error, R.drawable.rounded_field_left);
    }

    /**
     * Unlike the other methods, this one changes no background: the wrapper's visibility follows
     * the errors, and the text view only gets new text.
     */
    public static void showFirstErrorMessage(TextView container, View borderWrapper, Collection<ValidationError> formFieldErrors) {
        if (formFieldErrors != null && !formFieldErrors.isEmpty()) {
            ValidationError error = formFieldErrors.iterator().next();
            String message = error.getMessage(container.getContext());
            if (message != null && !message.isEmpty()) container.setText(message);
            borderWrapper.setVisibility(View.VISIBLE);
        } else {
            borderWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Three views are involved: substiveField gets the error or plain rounded background,
     * container receives the message, and borderWrapper is shown or gone.
     */
    public static void applyFieldError(View borderWrapper, TextView container, View substiveField, Collection<ValidationError> formFieldErrors) {
        if (formFieldErrors != null && !formFieldErrors.isEmpty()) {
            substiveField.setBackground(ContextCompat.getDrawable(borderWrapper.getContext(), R.drawable.rounded_field_error));
            ValidationError error = formFieldErrors.iterator().next();
            String message = error.getMessage(container.getContext());
            if (message != null && !message.isEmpty()) container.setText(message);
            borderWrapper.setVisibility(View.VISIBLE);
        } else {
            substiveField.setBackground(ContextCompat.getDrawable(borderWrapper.getContext(), R.drawable.rounded_field));
            borderWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Takes the drawable resource ids for the error and normal states, so the same show/hide logic
     * serves different field shapes.
     */
    private static void applyFieldState(TextView container, View targetField, Collection<ValidationError> errors, Integer errorBackground, Integer normalBackground) {
        if (errors != null && !errors.isEmpty()) {
            targetField.setBackground(
                    ContextCompat.getDrawable(container.getContext(), errorBackground)
            );
            ValidationError error = errors.iterator().next();
            String errorMsg = error.getMessage(container.getContext());
            if (errorMsg != null && !errorMsg.isEmpty()) container.setText(errorMsg);
            container.setVisibility(View.VISIBLE);
        } else {
            targetField.setBackground(
                    ContextCompat.getDrawable(container.getContext(), normalBackground)
            );
            container.setVisibility(View.GONE);
        }
    }

    public static void setVisibleIfInvalid(View container, Collection<ValidationError> errors) {
        if (errors != null && !errors.isEmpty()) {
            container.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
        }
    }
}
