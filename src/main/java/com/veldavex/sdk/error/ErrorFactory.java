/*
 * Builds an OTException from a code, message and level; HttpClient throws it for error replies.
 */
package com.veldavex.sdk.error;

import com.veldavex.sdk.exception.ErrorLevel;
import com.veldavex.sdk.exception.OTException;

public class ErrorFactory {
    public static OTException create(int code, String message, ErrorLevel level) {
        return new OTException(code, message, level);
    }
}
