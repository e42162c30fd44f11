package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.AuditExtendedPolicy;
import io.openim.android.ouicore.repository.AuditExtendedRepository;

/**
 * The stranger-contact switch of one user: reads the policy on resume, asks for confirmation on
 * click and writes it with the revision it read. Answers that arrive after pause are ignored.
 */
final class AuditContactPolicyController {
    interface Gateway {
        boolean allowed();

        void read(AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback);

        void write(AuditExtendedPolicy.ContactPolicy expected, boolean blockStrangers,
                   AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy> callback);
    }

    interface View {
        void render();

        void notice(String message);

        void dismiss();

        void confirm(boolean block, Runnable onConfirm);
    }

    private final Gateway gateway;
    private final View view;
    private AuditExtendedPolicy.ContactPolicy state;
    private boolean active;
    private boolean busy;
    private int generation;

    AuditContactPolicyController(Gateway gateway, View view) {
        this.gateway = gateway;
        this.view = view;
    }

    AuditExtendedPolicy.ContactPolicy state() {
        return state;
    }

    boolean busy() {
        return busy;
    }

    boolean canAct() {
        return active && !busy && state != null && gateway.allowed();
    }

    void resume() {
        active = true;
        if (busy) return;
        if (!gateway.allowed()) {
            state = null;
            view.render();
            return;
        }
        int current = ++generation;
        busy = true;
        view.render();
        gateway.read(new AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy>() {
            @Override public void success(AuditExtendedPolicy.ContactPolicy data) {
                if (current != generation) return;
                busy = false; state = data; view.render();
            }

            @Override public void failure(int code, String error) {
                if (current != generation) return;
                busy = false; view.render(); view.notice(error == null ? "联系设置读取失败" : error);
            }
        });
    }

    void pause() {
        active = false;
        generation++;
        busy = false;
        view.dismiss();
        view.render();
    }

    void click() {
        if (!canAct()) {
            if (active && !busy && state == null) resume();
            return;
        }
        AuditExtendedPolicy.ContactPolicy expected = state;
        boolean block = !expected.blockStrangers;
        view.confirm(block, () -> {
            if (!canAct() || state != expected) return;
            int current = ++generation;
            busy = true;
            view.render();
            // The repository sends this flag as the new blockStrangers value.
            gateway.write(expected, block, new AuditExtendedRepository.Callback<AuditExtendedPolicy.ContactPolicy>() {
                @Override public void success(AuditExtendedPolicy.ContactPolicy data) {
                    if (current != generation) return;
                    busy = false; state = data; view.render();
                    view.notice(block ? "已阻止陌生人联系" : "已允许陌生人联系");
                }

                @Override public void failure(int code, String error) {
                    if (current != generation) return;
                    busy = false; view.render();
                    view.notice(error == null ? "联系设置未更改" : error);
                    // A stale revision or an unconfirmed result is re-read before the next try.
                    resume();
                }
            });
        });
    }
}
