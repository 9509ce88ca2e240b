// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
package com.sinch.sanalytics.client;

public interface HttpRequestCallback {
    void completeExceptionally(Throwable t);
}
