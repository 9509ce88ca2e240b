// Stand-in for the Sinch verification SDK (com.sinch.verification), used by GetPhoneNumber and
// VerificationActivity. The service is not served here; see SinchVerification.
// Number checks through libphonenumber.
package com.sinch.verification;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class PhoneNumberUtils {

    /** The SIM's or network's country, else the device locale's, as an upper-case ISO code. */
    public static String getDefaultCountryIso(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm == null ? "" : tm.getSimCountryIso();
        if (iso == null || iso.isEmpty()) iso = tm == null ? "" : tm.getNetworkCountryIso();
        if (iso == null || iso.isEmpty()) iso = Locale.getDefault().getCountry();
        return iso.toUpperCase(Locale.US);
    }

    public static boolean isPossibleNumber(String number, String countryIso) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isPossibleNumber(util.parse(number, countryIso));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /** The number in E.164 form (+ and digits), or null when it can't be read for that country. */
    public static String formatNumberToE164(String number, String countryIso) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.format(util.parse(number, countryIso), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
