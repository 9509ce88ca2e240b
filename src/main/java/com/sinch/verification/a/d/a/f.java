/*
 * Supplies the analytics library with HTTP clients that pass requests to a verification service
 * held only by weak reference. Each client made in newInstance shares this provider's service
 * reference and its q instance.
 */
package com.sinch.verification.a.d.a;

import com.sinch.a.q;
import com.sinch.sanalytics.client.spi.Provider;

import java.lang.ref.WeakReference;
import java.net.URL;

class f implements Provider {
    WeakReference<com.sinch.verification.a.c.f> a;
    q b;

    // Configuration requests get a higher priority than all other requests.
    static int a(URL url) {
        if (url.toString().toLowerCase().contains("configuration")) {
            return 1;
        } else {
            return -1;
        }
    }

    static boolean a(String headerId) {
        // Null and empty strings both count as an absent header value.
        return headerId != null && !headerId.isEmpty();
    }

    f(com.sinch.verification.a.c.f service) {
        this.a = new WeakReference<>(service);
        this.b = new q(new com.sinch.verification.a.d.e());
    }

    @Override
    public Object newInstance(Object key) {
        return new g(this);
    }
}
