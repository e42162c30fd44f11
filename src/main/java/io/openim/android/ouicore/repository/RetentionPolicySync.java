/*
 * Reads every page of an account's retention policies through a Reader the caller supplies, and
 * reports either one snapshot or one failure to the Callback. A Scan follows the nextAfterPairID
 * cursor from an empty start and checks each page and each policy strictly. It fails the whole
 * scan on the first bad page, on a read failure, or past 1,000 pages. The finished flag and a
 * per-page consumed flag make sure each page's answer is handled once and the final callback fires
 * once.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RetentionPolicySync {
    public interface PageCallback {
        void success(JSONObject page);
        void failure(String message);
    }

    public interface Reader {
        void read(JSONObject request, PageCallback callback);
    }

    public interface Callback {
        void success(List<RetentionPolicy> snapshot);
        void failure(String message);
    }

    public static void scan(String actor, Reader reader, Callback callback) {
        new Scan(actor, reader, callback).next("");
    }

    private static final class Scan {
        private final String actor;
        private final Reader reader;
        private final Callback callback;
        private final List<RetentionPolicy> policies = new ArrayList<>();
        /**
         * Cursors already requested, seeded with the empty start cursor.
         */
        private final Set<String> visited = new HashSet<>();
        /**
         * Counts page requests; the 1,001st request fails the scan.
         */
        private int pageCount;
        private boolean finished;

        Scan(String actor, Reader reader, Callback callback) {
            this.actor = actor;
            this.reader = reader;
            this.callback = callback;
            visited.add("");
        }

        void fail(String message) {
            if (
                finished
            ) return;
            finished = true;
            callback.failure(message);
        }

        /**
         * The actor check runs before every page, so a null or empty actor fails at once.
         */
        void next(String afterPairID) {
            if (
                actor == null ||
                actor.isEmpty() ||
                ++pageCount > 1_000
            ) {
                fail("策略扫描未完成，请重新刷新");
                return;
            }
            // Asks for 100 policies per page but accepts up to 200 in an answer.
            reader.read(new JSONObject().fluentPut("afterPairID", afterPairID).fluentPut("limit", 100), new PageCallback() {
                private boolean consumed;

                @Override
                public void success(JSONObject response) {
                    // A second answer to the same page, or one that arrives after the scan ended,
                    // is ignored.
                    if (
                        consumed ||
                        finished
                    ) return;
                    consumed = true;
                    boolean hasMore;
                    String cursor;
                    try {
                        // The serverTime clause groups as (not Integer and not Long) or out of
                        // range, and defaultDays must be the Integer 7. Any failed check throws
                        // into the catch below.
                        if (
                            response == null ||
                            !(response.get("policies") instanceof List) ||
                            response.getJSONArray("policies").size() > 200 ||
                            !(response.get("hasMore") instanceof Boolean) ||
                            !(response.get("nextAfterPairID") instanceof String) ||
                            !(response.get("executionReady") instanceof Boolean) ||
                            !Integer.valueOf(7).equals(response.get("defaultDays")) ||
                            !(response.get("serverTime") instanceof Integer) &&
                            !(response.get("serverTime") instanceof Long) ||
                            ((Number) response.get("serverTime")).longValue() < 0 ||
                            ((Number) response.get("serverTime")).longValue() >= 1L << 62
                        ) throw new IllegalArgumentException();
                        for (int index = 0; index < response.getJSONArray("policies").size(); index++) {
                            JSONObject data = response.getJSONArray("policies").getJSONObject(index);
                            if (
                                data == null ||
                                !(data.get("peerUserID") instanceof String) ||
                                actor.equals(data.getString("peerUserID"))
                            ) throw new IllegalArgumentException();
                            // Any exception from RetentionPolicy.parse or from the scope check
                            // reaches the catch and fails the scan.
                            RetentionPolicy policy = RetentionPolicy.parse(data, data.getString("peerUserID"));
                            RetentionExchange.validateScope(policy, actor, policy.peerUserID);
                            policies.add(policy);
                        }
                        hasMore = response.getBooleanValue("hasMore");
                        cursor = response.getString("nextAfterPairID");
                        // Cursors must be well-formed and never repeat, to avoid paging loops.
                        if (
                            hasMore &&
                            (
                                !cursor.matches("[0-9a-f]{64}") ||
                                !visited.add(cursor)
                            )
                        ) throw new IllegalArgumentException();
                    } catch (Exception ignored) {
                        fail("策略分页数据无效，请重新刷新");
                        return;
                    }
                    // Pages are requested one after another, each from the previous page's
                    // callback; when hasMore is false the cursor is not checked.
                    if (
                        hasMore
                    ) next(cursor);
                    else {
                        finished = true;
                        // The snapshot is a read-only copy, so later changes to the internal list
                        // do not reach the receiver.
                        callback.success(Collections.unmodifiableList(
                            new ArrayList<>(policies)
                        ));
                    }
                }

                @Override
                public void failure(String message) {
                    // A failure reported after this page has already succeeded is dropped.
                    if (
                        !consumed
                    ) {
                        consumed = true;
                        fail(message);
                    }
                }
            });
        }
    }
}
