package com.jaltato.dayangek.login;

import android.content.Context;

import com.jaltato.dayangek.PhoneApplication;
import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.http.HttpLink;
import com.jaltato.dayangek.interfaces.ILoginPagerCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in to the platform server with name and password. On success the login becomes the
 * session's, is stored (login row, token under "fxft_token_" + name) and the account's stored
 * device is restored; then the callback is told, on the main thread.
 */
public class LoginHelper {

    private final PhoneApplication app;
    private final ILoginPagerCallback callback;

    public LoginHelper(Context context, ILoginPagerCallback callback) {
        this.app = (PhoneApplication) context.getApplicationContext();
        this.callback = callback;
    }

    /** type: the login type the server is told (1 = password). */
    public void loginPassword(final String userName, int type, final String password) {
        JSONObject body = HttpLink.json("userName", userName, "password", password, "type", type);
        HttpLink.getInstance(app).post("/login", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) throws JSONException {
                JSONObject login = (JSONObject) data;
                String loginId = login.getString("loginId");
                String token = login.getString("token");
                app.session.loginId = loginId;
                app.session.userName = userName;
                app.session.password = password;
                app.session.token = token;
                app.session.memberId = login.optString("memberId");
                app.session.loginTime = System.currentTimeMillis();
                app.session.loggedIn = true;
                HttpLink.getInstance(app).updateToken(token, app.session.userType);
                app.getSpHelper().putString("fxft_token_" + userName, token);
                AppDatabase.getInstance(app).updateLoginInfo(userName, loginId, password, token);
                app.restoreLoginState(loginId);
                callback.passwordLoginSuccess();
            }

            @Override
            public void fail(String msg) {
                callback.passwordLoginFail(msg);
            }
        });
    }
}
