// Stand-in for the IM SDK core's (gomobile) plain result callback.
package open_im_sdk_callback;

public interface Base {
    void onError(int code, String error);

    void onSuccess(String data);
}
