/*
 * Holds a rich message's text together with its layout entries and media items. Both lists start
 * empty and are never reassigned.
 */
package io.openim.android.ouicore.entity;

import java.util.ArrayList;
import java.util.List;

public class RichMediaPayload {
    public String text;

    public final List<String> layout = new ArrayList<>();

    public final List<RichMediaAttachment> media = new ArrayList<>();
}
