/*
 * Extracts a title and an address for a location card from message fields that may hold JSON or
 * delimited plain text.
 */
package io.openim.android.ouicore.entity;

import com.alibaba.fastjson2.JSONObject;

public final class LocationCardData {
    public final String title;
    public final String address;

    public LocationCardData(String title, String address) {
        this.title = clean(title);
        this.address = clean(address);
    }

    /**
     * Each argument starting with "{" is parsed as JSON, and the first with a non-empty title or
     * address wins. Parse errors skip that candidate. A missing title takes the address, and an
     * address equal to the title is blanked.
     */
    public static LocationCardData parse(String content, Object title, Object address) {
        String[] candidates = new String[] {content,
                title instanceof String ? (String) title : null,
                address instanceof String ? (String) address : null};
        for (String candidate : candidates) {
            if (candidate == null || !candidate.trim().startsWith("{")) continue;
            try {
                JSONObject object = JSONObject.parseObject(candidate);
                String cardTitle = clean(object.getString("title"));
                String cardAddress = clean(object.getString("address"));
                if (!cardTitle.isEmpty() || !cardAddress.isEmpty()) {
                    return new LocationCardData(cardTitle.isEmpty() ? cardAddress : cardTitle,
                            cardTitle.isEmpty() || cardAddress.equals(cardTitle) ? "" : cardAddress);
                }
            } catch (RuntimeException ignored) {
            }
        }
        // Plain-text fallback splits at the first " · " or "|". Example: "Cafe|Main St" gives
        // title "Cafe" and address "Main St".
        String[] primary = clean(content).split(" · |\\|", 2);
        return new LocationCardData(primary[0], primary.length > 1 ? primary[1] : "");
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
