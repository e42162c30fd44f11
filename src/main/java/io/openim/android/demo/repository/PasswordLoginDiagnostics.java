/*
 * Builds a one-line key=value log message for a failed password login, mapping four known business
 * error codes to an action tag.
 */
package io.openim.android.demo.repository;

/** Diagnostic messages for password-login business failures. */
public final class PasswordLoginDiagnostics {

    private PasswordLoginDiagnostics() {
    }

    public static String businessFailure(int errCode) {
        String action;
        switch (errCode) {
            case 1001:
                action = "use_alternate_identifier_or_sms";
                break;
            case 20001:
                action = "check_existing_credentials";
                break;
            case 20012:
                action = "check_account_restriction";
                break;
            case 20015:
                action = "account_deactivated_do_not_retry";
                break;
            default:
                // Any other code gets the generic tag; for example, 20015 yields "...
                // errCode=20015 action=account_deactivated_do_not_retry".
                action = "inspect_business_error";
        }
        return "password_login_failure endpoint=account/login selector=identifier errCode="
                + errCode + " action=" + action;
    }
}
