// Stand-in for the IM SDK model of the same name (plain data, serialised with Gson/fastjson).
package io.openim.android.sdk.models;

import java.util.List;

public class AtTextElem {
    private String text;
    private List<String> atUserList;
    private boolean atMe;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<String> getAtUserList() {
        return atUserList;
    }

    public void setAtUserList(List<String> atUserList) {
        this.atUserList = atUserList;
    }

    public boolean isAtMe() {
        return atMe;
    }

    public void setAtMe(boolean atMe) {
        this.atMe = atMe;
    }
}
