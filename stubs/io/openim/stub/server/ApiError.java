// Part of the stand-in for the app's business HTTP server (not available here): a business error,
// answered as the envelope {errCode, errMsg, errDlt} with HTTP 200.
package io.openim.stub.server;

/** Error codes are the ones the app's callers test for. */
public final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    /** Bad or missing input. */
    public static final int ARGS = 1001;
    /** Not allowed for this user (also a missing review scope). */
    public static final int NO_PERMISSION = 1002;
    /** No such record. */
    public static final int NOT_FOUND = 1004;
    /** The record changed since the caller read it (stale version, taken by someone else). */
    public static final int CONFLICT = 1009;
    /** A chat (or appeal) token that has ended: kicked, replaced, expired, password changed. */
    public static final int TOKEN_EXPIRED = 1501;
    /** A missing or unknown chat (or appeal) token. */
    public static final int TOKEN_UNKNOWN = 1503;
    /** Wrong password. */
    public static final int PASSWORD_WRONG = 20001;
    /** No such account. */
    public static final int ACCOUNT_NOT_FOUND = 20002;
    /** The phone number is already taken. */
    public static final int PHONE_REGISTERED = 20003;
    /** The account (email, name) is already taken. */
    public static final int ACCOUNT_REGISTERED = 20004;
    /** Wrong verification code. */
    public static final int CODE_WRONG = 20006;
    /** Expired (or never sent) verification code. */
    public static final int CODE_EXPIRED = 20007;
    /** Too many wrong tries; the code is void. */
    public static final int CODE_TOO_MANY = 20008;
    /** Login refused: the account is banned (data carries the appeal session). */
    public static final int LOGIN_RESTRICTED = 20012;
    /** Login refused: the account was deactivated. */
    public static final int DEACTIVATED = 20015;

    public final int code;
    /** Optional envelope data (the ban notice of a refused login). */
    public final Object data;

    public ApiError(int code, String message) {
        this(code, message, null);
    }

    public ApiError(int code, String message, Object data) {
        super(message);
        this.code = code;
        this.data = data;
    }
}
