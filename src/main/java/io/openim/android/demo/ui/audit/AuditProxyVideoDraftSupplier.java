package io.openim.android.demo.ui.audit;

import java.util.function.BooleanSupplier;

/**
 * Holds the arguments for one deferred call. Each getAsBoolean passes all nine fields unchanged to
 * the activity's static method and returns its result, so the fields must be set before the
 * supplier is used.
 */
public final class AuditProxyVideoDraftSupplier implements BooleanSupplier {
    public final MessageAuditConversationActivity activity;
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final long firstValue;
    public final long secondValue;
    public final long thirdValue;
    public final String fourthText;
    public final AuditProxyVideoDraft draft;

    public AuditProxyVideoDraftSupplier(MessageAuditConversationActivity activity, String firstText, String secondText, String thirdText, long firstValue, long secondValue, long thirdValue, String fourthText, AuditProxyVideoDraft draft) {
        this.activity = activity;
        this.firstText = firstText;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
        this.fourthText = fourthText;
        this.draft = draft;
    }

    @Override
    public final boolean getAsBoolean() {
        return MessageAuditConversationActivity.$r8$lambda$iqbqQCpDDDWuBcmmzCGZ9qKKWlk(this.activity, this.firstText, this.secondText, this.thirdText, this.firstValue, this.secondValue, this.thirdValue, this.fourthText, this.draft);
    }
}
