// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. The service is not served here; see SinchVerification.
// Formats the number as it is typed for the given country, as the platform's watcher does.
package com.sinch.verification;

public class PhoneNumberFormattingTextWatcher extends android.telephony.PhoneNumberFormattingTextWatcher {
    public PhoneNumberFormattingTextWatcher(String countryIso) {
        super(countryIso);
    }
}
