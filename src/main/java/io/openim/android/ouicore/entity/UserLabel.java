/*
 * A data holder for a user label: its ID and name, nested child labels that can form a tree, and
 * the users attached to it. The getters return the stored list objects themselves, so changes made
 * through them alter this label.
 */
package io.openim.android.ouicore.entity;

import java.util.List;

public class UserLabel {
    private String tagID;
    private String tagName;
    private List<UserLabel> tags;

    private List<UserLabelChild> userList;

    public String getTagID() {
        return tagID;
    }

    public String getTagName() {
        return tagName;
    }

    public List<UserLabel> getTags() {
        return tags;
    }

    public List<UserLabelChild> getUserList() {
        return userList;
    }

    public void setTagID(String tagID) {
        this.tagID = tagID;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public void setTags(List<UserLabel> tags) {
        this.tags = tags;
    }

    public void setUserList(List<UserLabelChild> userList) {
        this.userList = userList;
    }
}
