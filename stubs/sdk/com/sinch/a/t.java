// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
// A request's settings: priority, an unused part, and the provider's q.
package com.sinch.a;

public class t {
    public t(int priority, Object unused, q provider) {
    }
}
