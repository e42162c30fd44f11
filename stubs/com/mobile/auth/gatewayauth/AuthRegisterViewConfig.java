// Stand-in for the carrier number-authentication SDK (com.mobile.auth.gatewayauth), which no public
// registry serves. This is its custom-view entry for the sign-in page.
package com.mobile.auth.gatewayauth;

import android.view.View;

/**
 * A view the app adds to the one-click sign-in page, with the id of the page region it goes in.
 */
public class AuthRegisterViewConfig {
    private final View view;
    private final int rootViewId;

    private AuthRegisterViewConfig(View view, int rootViewId) {
        this.view = view;
        this.rootViewId = rootViewId;
    }

    public View getView() {
        return view;
    }

    public int getRootViewId() {
        return rootViewId;
    }

    public static class Builder {
        private View view;
        private int rootViewId;

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setRootViewId(int rootViewId) {
            this.rootViewId = rootViewId;
            return this;
        }

        public AuthRegisterViewConfig build() {
            return new AuthRegisterViewConfig(view, rootViewId);
        }
    }
}
