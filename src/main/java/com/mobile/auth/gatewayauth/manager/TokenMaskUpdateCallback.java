/*
 * Logs the outcome of a login-token update made while refreshing the mask to the manager's logger,
 * as an error or an info entry. onError and onSuccess cast their untyped argument and pass it to
 * the matching update method. Each method hands any Throwable to ExceptionProcessor, and calls it
 * again with the new throwable if that call throws.
 */
package com.mobile.auth.gatewayauth.manager;

import com.mobile.auth.gatewayauth.ExceptionProcessor;
import com.mobile.auth.gatewayauth.manager.base.RequestError;

class TokenMaskUpdateCallback implements RequestCallback {
    /**
     * Used only to reach the logger through TokenMaskManager.getLogger.
     */
    final TokenMaskManager manager;

    TokenMaskUpdateCallback(TokenMaskManager tokenMaskManager) {
        this.manager = tokenMaskManager;
    }

    public void updateMaskFailure(RequestError error) {
        try {
            // A null error is logged with an empty detail string.
            TokenMaskManager.getLogger(manager).e("Update LoginToken failed when update mask!", error == null ? "" : error.toString());
        }  catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable processerException) {
                ExceptionProcessor.processException(processerException);
            }
        }
    }

    public void updateMaskSuccess(String str) {
        try {
            TokenMaskManager.getLogger(manager).info("Update LoginToken success when update mask!");
        }  catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable processerException) {
                ExceptionProcessor.processException(processerException);
            }
        }
    }

    @Override
    public void onError(Object requestError) {
        try {
            // A non-RequestError argument fails this cast, so the failure goes to
            // ExceptionProcessor and is not logged.
            updateMaskFailure((RequestError) requestError);
        }  catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable processerException) {
                ExceptionProcessor.processException(processerException);
            }
        }
    }

    @Override
    public void onSuccess(Object obj) {
        try {
            // A non-String result fails this cast and goes to ExceptionProcessor.
            updateMaskSuccess((String) obj);
        }  catch (Throwable e) {
            try {
                ExceptionProcessor.processException(e);
            } catch (Throwable processerException) {
                ExceptionProcessor.processException(processerException);
            }
        }
    }
}
