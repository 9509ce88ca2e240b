// Stand-in for an internal type of the Sinch verification SDK, holding only what the
// first-commit files com/sinch/verification/a/d/a/f.java and g.java use, so they compile.
// The HTTP service that g hands each request to.
package com.sinch.verification.a.c;

import com.sinch.a.r;
import com.sinch.a.t;
import com.sinch.verification.a.d.a.h;

public interface f {
    void a(r request, h callback, t settings);
}
