/*
 * Runs a block or unblock toggle through a Gateway, which reads and writes the state and answers
 * session and permission checks, and a Listener, which draws the UI and opens or closes the
 * confirmation. A click re-reads the state first and asks for confirmation only if the fresh value
 * still differs from the request and is still permitted. Acceptance reads once more and then
 * writes. A generation counter stamps every read, so that pause, cancellation or a newer read
 * turns older callbacks and accept handlers into no-ops. After any write finishes, the state is
 * queried again instead of taken from the write result.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.AuditAccountBlock;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

/** Reads the account block state, asks for confirmation, then writes the block or unblock. */
final class AuditAccountBlockController {
    interface Gateway {
        boolean current();
        boolean allowed(boolean blocked);
        void read(CustomerServiceRepository.Callback<AuditAccountBlock> callback);
        void write(boolean blocked, CustomerServiceRepository.Callback<AuditAccountBlock> callback);
    }

    interface Listener {
        void render();
        void stateChanged(AuditAccountBlock state);
        void confirm(boolean blocked, Runnable onAccept, Runnable onCancel);
        void dismissConfirmation();
        void notice(String message);
    }

    private final Gateway gateway;
    private final Listener listener;
    private boolean active;
    private boolean reading;
    private boolean writing;
    /**
     * Raised by each read, by pause and by cancelling a confirmation; a callback or accept holding
     * a smaller value is ignored.
     */
    private long generation;
    /**
     * Text shown to the user for the last failure; it is empty when there is none.
     */
    private String problem = "";
    private AuditAccountBlock state;
    /**
     * The blocked value awaiting the user's answer, or null when no confirmation is open.
     */
    private Boolean confirming;

    AuditAccountBlockController(Gateway gateway, Listener listener) {
        this.gateway = gateway;
        this.listener = listener;
    }

    /**
     * An action is offered only when the state is known, nothing is in flight, and the caller may
     * apply the opposite of the current state.
     */
    boolean canAct() {
        return active && gateway.current() && !busy() && state != null
                && gateway.allowed(!state.blocked);
    }

    void resume() {
        active = true;
        // While a write is still running, resume only redraws, and the write's completion performs
        // the refresh.
        if (writing) {
            listener.render();
        } else {
            refresh();
        }
    }
    void pause() {
        active = false;
        // The increment makes any read started before the pause stale; a write in flight still
        // finishes, but its completion stops early while inactive.
        generation++;
        reading = false;
        confirming = null;
        listener.dismissConfirmation();
    }

    void permissionsChanged() {
        // An open confirmation is withdrawn if the session changed or the pending action is no
        // longer permitted.
        if (confirming != null && (!gateway.current() || !gateway.allowed(confirming))) {
            cancelConfirmation();
        }
        listener.render();
    }
    void refresh() {
        // Refresh is skipped during a write or an open confirmation, since a new read would
        // invalidate the pending request.
        if (active && !writing && confirming == null) query(null, false);
    }

    void click() {
        // The requested value is the opposite of the current state, and it is checked against a
        // fresh read before anything is confirmed or written.
        if (canAct()) query(!state.blocked, false);
        else if (state == null && !busy()) refresh();
    }

    private void query(Boolean requested, boolean alreadyConfirmed) {
        if (!active || !gateway.current()) {
            state = null;
            problem = "登录状态已变化，请重新进入";
            listener.render();
            return;
        }
        // Example: with generation at 4 this read takes request 5; a later pause raises generation
        // to 6, and this callback then does nothing.
        long request = ++generation;
        reading = true;
        state = null;
        problem = "";
        listener.render();
        gateway.read(new CustomerServiceRepository.Callback<AuditAccountBlock>() {
            @Override
            public void onSuccess(AuditAccountBlock result) {
                // onError drops a stale read and reports a login change.
                if (!valid(request)) {
                    onError(-1, "");
                    return;
                }
                reading = false;
                if (result == null) {
                    onError(-1, "封禁状态返回不完整");
                    return;
                }
                state = result;
                listener.stateChanged(result);
                listener.render();
                // A plain refresh, with requested null, ends here; otherwise the fresh state
                // decides what happens to the request.
                if (requested == null) return;
                if (!gateway.allowed(requested)) {
                    listener.notice("操作权限已变化，请刷新后重试");
                } else if (result.blocked == requested) {
                    listener.notice("封禁状态已被更新，请按当前状态重新选择操作");
                } else if (alreadyConfirmed) {
                    mutate(requested);
                } else {
                    confirming = requested;
                    listener.render();
                    // The accept handler carries this read's generation, so an answer given after
                    // pause or cancel is ignored.
                    listener.confirm(requested, () -> accept(request, requested),
                            () -> cancelConfirmation());
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!active || request != generation) return;
                reading = false;
                state = null;
                // A failed read leaves state null, so a later click retries through refresh; a
                // changed session gets its own message instead.
                problem = gateway.current() ? "状态未确认：" + message + "；点击重试"
                        : "登录状态已变化，请重新进入";
                listener.stateChanged(null);
                listener.render();
            }
        });
    }

    private void accept(long request, boolean requested) {
        // Both generation and the pending value must match, so a duplicate or late accept cannot
        // start a second write.
        if (!valid(request) || confirming == null || confirming != requested) return;
        confirming = null;
        // Permission is checked again because it may have changed while the dialog was open.
        if (!gateway.allowed(requested)) {
            listener.render();
            return;
        }
        // Acceptance re-reads with alreadyConfirmed true rather than writing at once, so the write
        // acts on freshly read state.
        query(requested, true);
    }

    private void cancelConfirmation() {
        confirming = null;
        // Raising generation invalidates the accept handler of the dismissed confirmation.
        generation++;
        listener.dismissConfirmation();
        listener.render();
    }

    private void mutate(boolean blocked) {
        if (!active || !gateway.current() || !gateway.allowed(blocked) || writing) return;
        writing = true;
        // State is cleared during the write so canAct stays false and no outdated value is shown.
        state = null;
        listener.stateChanged(null);
        listener.render();
        gateway.write(blocked, new CustomerServiceRepository.Callback<AuditAccountBlock>() {
            @Override
            public void onSuccess(AuditAccountBlock result) {
                complete(null);
            }

            @Override
            public void onError(int code, String message) {
                complete(message);
            }

            private void complete(String message) {
                writing = false;
                if (!active) return;
                if (message != null) {
                    listener.notice("操作未确认：" + message + "。正在重新查询，未自动重试操作。");
                } else {
                    listener.notice(blocked ? "封禁请求已完成，正在核对状态"
                            : "解封请求已完成，用户需重新登录");
                }
                // Whether the write succeeded or failed, it is never retried here; refresh reads
                // the state again so the UI shows what the server now holds.
                refresh();
            }
        });
    }
    private boolean valid(long request) {
        return active && request == generation && gateway.current();
    }

    /**
     * The self flag appends a warning that blocking one's own account removes one's login and
     * audit access.
     */
    static String confirmationMessage(boolean blocked, boolean self) {
        if (!blocked) {
            return "将解除该账号的封禁。用户需要重新登录，原登录凭据不会恢复；其他登录限制仍可能生效。";
        }
        if (!self) {
            return "将封禁该账号并强制退出其已登录设备，封禁后无法登录聊往。此操作针对整个账号。";
        }
        return "将封禁该账号并强制退出其已登录设备，封禁后无法登录聊往。此操作针对整个账号。\n\n你正在封禁自己的账号，将立即失去登录和审核能力，必须由其他有权限的人员解除。";
    }

    boolean busy() {
        // A read, a write or an open confirmation each count as busy.
        return reading || writing || confirming != null;
    }
    String problem() {
        return problem;
    }

    AuditAccountBlock state() {
        return state;
    }
}
