/*
 * Receives SDK logs plus login, purchase and share results; onFacebookResult gets null on success,
 * the error otherwise.
 */
package com.fenvinix.db.southasiaunity;

public interface SDKCallback {
    public void onLog(String msg);
    public void onLoginSuccess(String token,String userId,String userName);
    public void onLoginCancel();
    public void onPurchaseSuccess(String response) ;
    public void onPurchaseFailed(String error,String message) ;
    public void onFacebookResult(String error) ;
}
