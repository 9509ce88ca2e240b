// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
package com.sinch.sanalytics.client;

import java.util.Map;

public interface HttpClient {
    void sendHttpRequest(String method, String url, Map headers, byte[] data, HttpRequestCallback callback);
}
