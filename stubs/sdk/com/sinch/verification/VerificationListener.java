// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. The service is not served here; see SinchVerification.
package com.sinch.verification;

public interface VerificationListener {
    void onInitiated(InitiationResult result);

    void onInitiationFailed(Exception e);

    void onVerified();

    void onVerificationFailed(Exception e);
}
