// Stand-in for the IM SDK model of the same name (plain data, serialised with Gson/fastjson).
package io.openim.android.sdk.models;

public class FaceElem {
    private int index;
    private String data;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
