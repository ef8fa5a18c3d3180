/*
 * Three consent answers: not yet known, given, or refused.
 */
package io.display.sdk.consent;

public enum ConsentState {
    UNKNOWN,
    GRANTED,
    DENIED
}
