package io.openim.android.demo.ui.audit;

import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import io.openim.android.demo.R;

/** Draws the contact-policy and history-clear sections of the audit profile page. */
final class AuditExtensionUi {
    private AuditExtensionUi() {
    }

    /** known: the policy was read; blocked: strangers are blocked; enabled: the switch may act. */
    static void contact(View container, boolean known, boolean blocked, boolean busy, boolean enabled) {
        if (container == null) return;
        CompoundButton toggle = container.findViewById(R.id.auditContactSwitch);
        TextView status = container.findViewById(R.id.auditContactStatus);
        View loading = container.findViewById(R.id.auditContactLoading);
        if (toggle != null) {
            toggle.setChecked(known && blocked);
            toggle.setEnabled(known && enabled);
            toggle.setAlpha(known && enabled ? 1f : .55f);
        }
        if (loading != null) loading.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (status != null) {
            status.setText(busy ? "正在同步联系设置…" : !known ? "联系设置未确认，点按重新读取"
                    : blocked ? "已阻止陌生人联系" : "允许陌生人联系");
            status.setClickable(!busy && !known);
        }
    }

    static void history(View section, String ownerName, String peerName, boolean pending,
                        boolean clearing, String result) {
        if (section == null) return;
        TextView clear = section.findViewById(R.id.auditHistoryClear);
        TextView scope = section.findViewById(R.id.auditHistoryScope);
        TextView status = section.findViewById(R.id.auditHistoryStatus);
        if (clear != null) {
            clear.setText(clearing ? "正在清空…" : pending ? "核对上次清空结果" : "清空此账号的历史记录");
        }
        if (scope != null) scope.setText("仅清空 " + ownerName + " 与 " + peerName + " 的会话记录");
        if (status != null) {
            String text = !TextUtils.isEmpty(result) ? result
                    : pending ? "上次清空尚未确认，可继续原操作" : "";
            status.setText(text);
            status.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        }
    }

    static String historyConfirmation(String message, boolean replay) {
        return message + "\n\n" + (replay
                ? "上次清空的结果尚未确认。继续将按原操作再次提交，不会产生第二次清空。"
                : "将从服务器删除此账号在该会话中的历史记录，另一方的记录不受影响。此操作无法撤销。");
    }
}
