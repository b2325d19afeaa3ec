package com.jaltato.dayangek.interfaces;

/** Result of LoginHelper's password login, on the main thread. */
public interface ILoginPagerCallback {
    void passwordLoginSuccess();

    void passwordLoginFail(String errMsg);
}
