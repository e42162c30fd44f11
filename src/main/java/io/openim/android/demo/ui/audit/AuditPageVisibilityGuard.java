package io.openim.android.demo.ui.audit;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

/**
 * Closes an audit page once the reviewer loses the audit capability, or once the session the page
 * was opened under is no longer current.
 */
final class AuditPageVisibilityGuard {
    private AuditPageVisibilityGuard() {
    }

    static void profile(AppCompatActivity activity, String conversationID, String userID) {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
        repository.capabilities.observe(activity, capabilities -> {
            if (activity.isFinishing()) return;
            if (!session.isCurrent() || capabilities != null && !capabilities.canAuditMessages()) {
                activity.finish();
            }
        });
        repository.auditScopeChanged.observe(activity, changed -> {
            if (!activity.isFinishing() && (!session.isCurrent()
                    || !repository.auditVisibility.isAuditEnabled())) {
                activity.finish();
            }
        });
    }
}
