package io.openim.android.ouicore.net.RXRetrofit.Exception;

import android.text.TextUtils;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

/**
 * A business failure reported by the server (a non-zero errCode) or a reply that could not be
 * used. The message is the readable text for the codes the account flows know, otherwise the
 * server's own text.
 */
public class RXRetrofitException extends Exception {
    private final int code;
    private final String detail;

    public RXRetrofitException(int code, String message) {
        super(message);
        this.code = code;
        this.detail = message;
    }

    public RXRetrofitException(String message) {
        this(-1, message);
    }

    /** The server's errCode; -1 for a reply that could not be used. */
    public int getCode() {
        return code;
    }

    /**
     * Known codes read as their string resource; the comparison of failure texts in the login
     * flows relies on it (20001 gives R.string.wrong_password). Without an application the
     * server's text is kept.
     */
    @Override
    public String getMessage() {
        int text = text(code);
        BaseApp app = BaseApp.inst();
        if (text != 0 && app != null) return app.getString(text);
        if (!TextUtils.isEmpty(detail)) return detail;
        return code == -1 ? "" : "errCode " + code;
    }

    private static int text(int code) {
        switch (code) {
            case 1101:
                return R.string.token_expired;
            case 20001:
                return R.string.wrong_password;
            case 20002:
                return R.string.account_not_exist;
            case 20003:
                return R.string.phone_num_registered;
            case 20004:
                return R.string.account_registered;
            case 20005:
                return R.string.get_codes_frequently;
            case 20006:
                return R.string.vq_err;
            case 20007:
                return R.string.vq_expired;
            case 20008:
                return R.string.vq_failed_num_too_many;
            case 20012:
                return R.string.restrict_login_registration;
            case 20015:
                return R.string.account_deactivated_no_reregister;
            default:
                return 0;
        }
    }
}
