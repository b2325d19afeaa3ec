package com.jaltato.dayangek.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaltato.dayangek.interfaces.ILoginPagerCallback;
import com.jaltato.dayangek.login.LoginHelper;

/**
 * The login screen that a logged-out user is sent to. It logs in through LoginHelper, which makes
 * the login the session's and stores it; then it returns to MainActivity. A failed login or an
 * empty field is told to the user.
 */
public class GuideLoginActivity extends BaseActivity {

    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    private LoginHelper loginHelper;

    private final ILoginPagerCallback loginCallback = new ILoginPagerCallback() {
        @Override
        public void passwordLoginSuccess() {
            Toast.makeText(GuideLoginActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(GuideLoginActivity.this, MainActivity.class));
            finish();
        }

        @Override
        public void passwordLoginFail(String errMsg) {
            loginButton.setEnabled(true);
            Toast.makeText(GuideLoginActivity.this, "登录失败：" + errMsg, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("登录");
        userNameEdit = new EditText(this);
        userNameEdit.setHint("请输入账号");
        userNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        userNameEdit.setText(app.session.userName);
        body.addView(userNameEdit);
        passwordEdit = new EditText(this);
        passwordEdit.setHint("请输入密码");
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(passwordEdit);
        loginButton = new Button(this);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        body.addView(loginButton);
        loginHelper = new LoginHelper(app, loginCallback);
    }

    private void login() {
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "账号和密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }
        loginButton.setEnabled(false);
        loginHelper.loginPassword(userName, 1, password);
    }
}
