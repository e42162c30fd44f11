package io.openim.android.ouicore.utils;

import java.util.regex.Pattern;

public class RegexValid {
    /** 6 to 20 characters without spaces, holding at least one letter and one digit. */
    private static final Pattern PASSWORD =
            Pattern.compile("^(?=.*[A-Za-z])(?=.*\\d)\\S{6,20}$");

    public static boolean isValidPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
