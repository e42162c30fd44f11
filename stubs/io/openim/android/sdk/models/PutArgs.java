// Stand-in for the IM SDK's upload arguments: the local file to put on the IM server.
package io.openim.android.sdk.models;

public class PutArgs {
    public String filepath;
    public String name;
    public String contentType;

    public PutArgs(String filepath) {
        this.filepath = filepath;
    }
}
