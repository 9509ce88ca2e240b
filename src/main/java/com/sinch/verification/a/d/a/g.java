/*
 * Turns one analytics HTTP request into a verification service call. It parses the URL, gets the
 * service through the provider's weak reference, picks a request id, and submits the request with
 * a priority taken from the URL and the provider's shared q. Failures before submission go
 * straight to the callback, and the service is not called.
 */
package com.sinch.verification.a.d.a;

import com.sinch.a.r;
import com.sinch.a.t;
import com.sinch.sanalytics.client.HttpClient;
import com.sinch.sanalytics.client.HttpRequestCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

final class g implements HttpClient {
    private f a;

    g(f provider) {
        this.a = provider;
    }

    @Override
    public final void sendHttpRequest(String method, String url, Map headers,
            byte[] data, HttpRequestCallback callback) {
        URL realUrl;
        try {
            realUrl = new URL(url);
        } catch (MalformedURLException e2) {
            // A malformed URL ends the request here, before the service reference is read.
            callback.completeExceptionally(e2);
            return;
        }
        final com.sinch.verification.a.c.f service = a.a.get();
        if (service != null) {
            assert headers != null;
            // Reuse the request id from the headers, trying the common spellings of the header name.
            String callIdViaCapitalI = null;
            if (headers != null) {
                String headerValue = (String) headers.get("X-Request-Id");
                if (f.a(headerValue))
                    callIdViaCapitalI = headerValue;
                else {
                    headerValue = (String) headers.get("X-Request-ID");
                    if (f.a(headerValue))
                        callIdViaCapitalI = headerValue;
                    else {
                        headerValue = (String) headers.get("x-request-id");
                        if (f.a(headerValue)) {
                            callIdViaCapitalI = headerValue;
                        }
                    }
                }
            }

            // If none of the three header spellings holds a non-empty value, a fresh random UUID
            // becomes the id, so every submitted request carries one.
            final String callId = callIdViaCapitalI != null ? callIdViaCapitalI
                    : UUID.randomUUID().toString();

            r request = new r(callId, realUrl, method,
                    headers, data);


            // Configuration URLs get priority 1 and all others get -1.
            int priority = f.a(realUrl);
            t settings = new t(priority, null, a.b);

            service.a(request, new h(callback), settings);
        } else {
            // The weak reference has been cleared, so the request fails with an
            // IllegalStateException rather than being dropped without notice.
            callback.completeExceptionally(new IllegalStateException("The " +
                    "verification http service reference is no longer valid."));
        }

    }
}
