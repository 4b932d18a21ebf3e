// Stand-in for Fast Android Networking's AndroidNetworking (com.amitshekhar.android:android-networking), not served here.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
