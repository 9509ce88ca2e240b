// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
// A request: id, URL, method, headers, body.
package com.sinch.a;

import java.net.URL;
import java.util.Map;

public class r {
    public r(String id, URL url, String method, Map headers, byte[] body) {
    }
}
