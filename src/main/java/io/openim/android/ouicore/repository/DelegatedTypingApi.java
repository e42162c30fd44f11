package io.openim.android.ouicore.repository;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

/**
 * Who acts for requests made on the user's behalf: the signed-in account and its business-server
 * token. Both are empty while signed out, so a value captured earlier can be compared with the
 * live one to tell that the account changed.
 */
public final class DelegatedTypingApi {
    private DelegatedTypingApi() {
    }

    /** The signed-in user's ID, or "". */
    public static String actor() {
        LoginCertificate certificate = certificate();
        return certificate == null || certificate.userID == null ? "" : certificate.userID;
    }

    /** The signed-in user's chat token, or "". */
    public static String token() {
        LoginCertificate certificate = certificate();
        return certificate == null || certificate.chatToken == null ? "" : certificate.chatToken;
    }

    private static LoginCertificate certificate() {
        BaseApp app = BaseApp.inst();
        return app == null ? null : app.loginCertificate;
    }
}
