package io.openim.android.ouicore.ex;

/**
 * One selectable entry of a user, member or group picker. key is the user or group ID, name the
 * shown name and icon the avatar URL; a finished picker hands back the chosen entries.
 */
public class MultipleChoice extends Ex {
    public String name;
    public String icon;
    /**
     * Whether the entry is currently ticked in the picker.
     */
    public boolean isSelect;
    /**
     * False for entries that are shown but cannot be picked (for example members already in the
     * group).
     */
    public boolean isEnabled = true;

    public MultipleChoice(String key) {
        super(key);
    }

    public MultipleChoice(String key, String name, String icon) {
        super(key);
        this.name = name;
        this.icon = icon;
    }
}
