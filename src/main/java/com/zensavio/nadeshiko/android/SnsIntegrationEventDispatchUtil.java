/*
 * Declares a native method that passes an SNS integration result and its error details to native
 * code.
 */
package com.zensavio.nadeshiko.android;

public class SnsIntegrationEventDispatchUtil {
    public static native void dispatchIntegrationResultEvent(
            String snsService,
            String integrationType,
            int errorType,
            int errorCode,
            String errorName,
            String errorMessage
    );
}
