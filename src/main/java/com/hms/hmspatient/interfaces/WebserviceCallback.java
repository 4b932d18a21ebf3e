/*
 * Receives a web service call's reply, success flag, failure message and the caller's request
 * code.
 */
package com.hms.hmspatient.interfaces;

public interface  WebserviceCallback {
    public abstract  void WebserviceResponse(String response, Boolean isSuccess, String failedMessage, int requestCode);
}
