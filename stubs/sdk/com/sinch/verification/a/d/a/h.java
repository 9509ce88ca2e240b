// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
// Wraps the caller's callback for the service.
package com.sinch.verification.a.d.a;

import com.sinch.sanalytics.client.HttpRequestCallback;

public class h {
    public h(HttpRequestCallback callback) {
    }
}
