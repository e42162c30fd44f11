/*
 * Checks and normalizes the input for a password login and packs it into a request Parameter.
 * build trims the identifier and checks it with isValidIdentifier. It then requires a non-empty
 * password and adds identifier, password, platform and deviceID. areaCode is added only when a
 * non-blank value normalizes to a plus sign and one to three digits. Bad input throws
 * IllegalArgumentException before anything is returned, so callers never get a partly filled
 * Parameter.
 */
package io.openim.android.demo.auth;

import io.openim.android.ouicore.net.RXRetrofit.Parameter;

public final class PasswordLoginRequest {
    /**
     * Checked before any regex runs. The separator in the two-part phone form may be any amount of
     * whitespace, and this cap is what bounds it.
     */
    private static final int MAX_IDENTIFIER_LENGTH = 128;

    private PasswordLoginRequest() {
    }

    public static Parameter build(String identifier, String areaCode, String password,
                                  int platform, String deviceId) {
        final String normalizedIdentifier = normalizeIdentifier(identifier);
        if (!isValidIdentifier(normalizedIdentifier)) {
            throw new IllegalArgumentException("Invalid login identifier");
        }
        // The password is not trimmed, so a password made only of spaces passes this check.
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Password is required");
        }

        Parameter parameters = new Parameter()
                .add("identifier", normalizedIdentifier)
                .add("password", password)
                .add("platform", platform)
                .add("deviceID", deviceId);

        // A null or blank area code leaves the areaCode key out of the request entirely.
        if (areaCode != null && !areaCode.trim().isEmpty()) {
            final String normalizedAreaCode = normalizeAreaCode(areaCode);
            if (normalizedAreaCode == null) {
                throw new IllegalArgumentException("Invalid login area code");
            }
            parameters.add("areaCode", normalizedAreaCode);
        }
        return parameters;
    }

    public static String normalizeIdentifier(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Accepts three forms: an account name, a +86 mobile number, or a country code and a national
     * number separated by whitespace.
     */
    public static boolean isValidIdentifier(String value) {
        final String identifier = normalizeIdentifier(value);
        if (identifier.isEmpty() || identifier.length() > MAX_IDENTIFIER_LENGTH) {
            return false;
        }
        // A plain name of up to 64 letters, digits, underscores or hyphens, for example "user_01".
        if (identifier.matches("[A-Za-z0-9_-]{1,64}")) {
            return true;
        }
        // For example "+8613812345678": +86, then 1, then a digit from 3 to 9, then nine more
        // digits.
        if (identifier.matches("\\+861[3-9][0-9]{9}")) {
            return true;
        }
        // For example "+44 2071234567" splits into "+44" and "2071234567". That is 2 + 10 = 12
        // digits, within the limit of 15; the minus one leaves out the plus sign. Trimming already
        // ran, so the split never yields an empty first part.
        final String[] parts = identifier.split("\\s+");
        return parts.length == 2
                && parts[0].matches("\\+[1-9][0-9]{0,2}")
                && parts[1].matches("[0-9]{4,14}")
                && parts[0].length() - 1 + parts[1].length() <= 15;
    }

    /**
     * "86" becomes "+86". "+0" and "1234" give null, which build turns into an exception.
     */
    private static String normalizeAreaCode(String value) {
        String trimmed = value.trim();
        if (!trimmed.startsWith("+")) {
            trimmed = "+" + trimmed;
        }
        return trimmed.matches("\\+[1-9][0-9]{0,2}") ? trimmed : null;
    }
}
