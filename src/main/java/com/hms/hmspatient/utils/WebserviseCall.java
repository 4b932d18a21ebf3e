package com.hms.hmspatient.utils;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.hms.hmspatient.NetralayaPatient;
import com.hms.hmspatient.interfaces.WebserviceCallback;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Volley form requests whose replies go to a WebserviceCallback. Each request is tagged with
 * this object, so cancelRequest() drops the ones it still has pending.
 */
public class WebserviseCall {

    private RequestQueue requestQueue;

    public WebserviseCall() {
    }

    /**
     * @param url         web service url (passed through Global_variable.serverUrl)
     * @param method      a Volley Request.Method, e.g. 1 = POST
     * @param requestCode handed back with the reply
     * @param listener    gets (body, true, "", requestCode) or (null, false, message, requestCode)
     * @param params      sent as form fields
     * @param shouldCache whether Volley may cache the reply
     */
    public void withParameter(String url, int method, final int requestCode, final WebserviceCallback listener,
                              final Map<String, String> params, boolean shouldCache) {
        StringRequest request = new StringRequest(method, Global_variable.serverUrl(url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.WebserviceResponse(response, true, "", requestCode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.WebserviceResponse(null, false, errorMessage(error), requestCode);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        request.setShouldCache(shouldCache);
        request.setTag(this);
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(NetralayaPatient.mContext);
        }
        requestQueue.add(request);
    }

    public void cancelRequest() {
        if (requestQueue != null) {
            requestQueue.cancelAll(this);
        }
    }

    private static String errorMessage(VolleyError error) {
        if (error.networkResponse != null) {
            return "HTTP " + error.networkResponse.statusCode;
        }
        if (error.getMessage() != null) {
            return error.getMessage();
        }
        return error.toString();
    }

    /**
     * The UTF-8 text of a base64 string.
     */
    public static String decodeBase64(String input) {
        return new String(Base64.decode(input, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
