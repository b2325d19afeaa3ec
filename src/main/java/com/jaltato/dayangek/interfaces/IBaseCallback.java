package com.jaltato.dayangek.interfaces;

/** Result of a request that returns nothing but success or a reason (BindingHelper). */
public interface IBaseCallback {
    void onReqSuccess();

    void onReqFailed(String reason);
}
