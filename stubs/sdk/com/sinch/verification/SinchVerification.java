// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. No SMS or flash call can be sent here, so this plain verification service
// makes a 4-digit code for the number on initiate() and accepts only that code in verify(). As no
// code can be read from an incoming SMS or call, it then reports CodeInterceptionException, which
// makes the app ask for the code by hand. Answers come on the main thread, as the SDK's do.
package com.sinch.verification;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SinchVerification {
    private static final Map<String, String> codes = new ConcurrentHashMap<>();
    private static Logger logger;

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static Config.Builder config() {
        return new Config.Builder();
    }

    public static Verification createSmsVerification(Config config, String number, VerificationListener listener) {
        return new CodeVerification(number, listener);
    }

    public static Verification createFlashCallVerification(Config config, String number, VerificationListener listener) {
        return new CodeVerification(number, listener);
    }

    /** The code made for this number by the last initiate(), i.e. what the SMS would have said. */
    public static String codeSentTo(String number) {
        return codes.get(number);
    }

    private static class CodeVerification implements Verification {
        private final String number;
        private final VerificationListener listener;
        private final Handler main = new Handler(Looper.getMainLooper());

        CodeVerification(String number, VerificationListener listener) {
            this.number = number;
            this.listener = listener;
        }

        @Override
        public void initiate() {
            main.post(new Runnable() {
                public void run() {
                    if (number == null || !number.matches("\\+[1-9][0-9]{6,14}")) {
                        listener.onInitiationFailed(new InvalidInputException("Not an E.164 number: " + number));
                        return;
                    }
                    codes.put(number, String.format("%04d", new SecureRandom().nextInt(10000)));
                    if (logger != null) logger.println(Log.INFO, "SinchVerification", "Code made for " + number);
                    listener.onInitiated(new InitiationResult());
                    listener.onVerificationFailed(new CodeInterceptionException("The code can't be read automatically"));
                }
            });
        }

        @Override
        public void verify(final String code) {
            main.post(new Runnable() {
                public void run() {
                    if (code.equals(codes.get(number))) {
                        codes.remove(number);
                        listener.onVerified();
                    } else {
                        listener.onVerificationFailed(new InvalidInputException("Wrong code"));
                    }
                }
            });
        }
    }
}
