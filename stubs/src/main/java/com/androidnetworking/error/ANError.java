// Stand-in for Fast Android Networking's com.androidnetworking.error.ANError, not served here.
package com.androidnetworking.error;

public class ANError extends Exception {

    public ANError(String message, Throwable cause) {
        super(message, cause);
    }
}
