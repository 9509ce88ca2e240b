// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. The service is not served here; see SinchVerification.
package com.sinch.verification;

public class InvalidInputException extends Exception {
    public InvalidInputException(String message) {
        super(message);
    }
}
