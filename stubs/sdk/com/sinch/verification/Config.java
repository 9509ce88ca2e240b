// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. The service is not served here; see SinchVerification.
package com.sinch.verification;

import android.content.Context;

public class Config {

    public static class Builder {
        public Builder applicationKey(String applicationKey) {
            return this;
        }

        public Builder context(Context context) {
            return this;
        }

        public Config build() {
            return new Config();
        }
    }
}
