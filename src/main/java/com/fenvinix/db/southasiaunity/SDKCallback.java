package com.fenvinix.db.southasiaunity;

public interface SDKCallback {
    public void onLog(String msg);
    public void onLoginSuccess(String id,String name,String signtature);
    public void onLoginCancel();
    public void onPurchaseSuccess(String str) ;
    public void onPurchaseFailed(String src,String error) ;
    /**
     * Receives null when the share succeeds, and the failure message otherwise.
     */
    public void onFacebookResult(String str) ;
}
