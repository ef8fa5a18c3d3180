/*
 * Checked exception for library failures, carrying only a message.
 */
package io.display.sdk;

public class DioSdkException extends Exception {
    public DioSdkException(String message) {
        super(message);
    }
}
