// Stand-in for the vivo push SDK's PushConfig (no registry serves it).
package com.vivo.push;

public class PushConfig {
    private final boolean agreePrivacyStatement;

    private PushConfig(boolean agreePrivacyStatement) {
        this.agreePrivacyStatement = agreePrivacyStatement;
    }

    public boolean isAgreePrivacyStatement() {
        return agreePrivacyStatement;
    }

    public static class Builder {
        private boolean agree;

        public Builder agreePrivacyStatement(boolean value) {
            agree = value;
            return this;
        }

        public PushConfig build() {
            return new PushConfig(agree);
        }
    }
}
