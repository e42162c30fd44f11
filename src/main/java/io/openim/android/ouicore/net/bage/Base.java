package io.openim.android.ouicore.net.bage;

/**
 * The envelope every server reply comes in: errCode 0 means success and data carries the result;
 * otherwise errMsg is the short error and errDlt its detail.
 */
public class Base<T> {
    public int errCode;
    public String errMsg;
    public String errDlt;
    public T data;
}
