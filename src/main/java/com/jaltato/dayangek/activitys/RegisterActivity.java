package com.jaltato.dayangek.activitys;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.jaltato.dayangek.db.AppDatabase;
import com.jaltato.dayangek.http.HttpLink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers an account on the platform server, or, opened with "modify", changes the logged-in
 * user's password there (and in the stored login, so that the next automatic login uses it).
 */
public class RegisterActivity extends BaseActivity {

    private boolean modify;
    private EditText userNameEdit;
    private EditText oldPasswordEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modify = getIntent().getStringExtra("modify") != null;
        LinearLayout body = buildPage(modify ? "修改密码" : "注册");
        if (modify) {
            addText(body, "账号：" + app.session.userName);
            oldPasswordEdit = passwordField(body, "请输入原密码");
        } else {
            userNameEdit = new EditText(this);
            userNameEdit.setHint("请输入账号");
            userNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            body.addView(userNameEdit);
        }
        passwordEdit = passwordField(body, modify ? "请输入新密码" : "请输入密码");
        confirmEdit = passwordField(body, "请再次输入密码");
        submitButton = new Button(this);
        submitButton.setText(modify ? "确认修改" : "注册");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        body.addView(submitButton);
    }

    private EditText passwordField(LinearLayout body, String hint) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        body.addView(edit);
        return edit;
    }

    private void submit() {
        final String userName = modify ? app.session.userName : userNameEdit.getText().toString().trim();
        String oldPassword = modify ? oldPasswordEdit.getText().toString() : "";
        final String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(userName) || (modify && TextUtils.isEmpty(oldPassword)) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("userName", userName);
            body.put("password", password);
            if (modify) {
                body.put("oldPassword", oldPassword);
            }
        } catch (JSONException e) {
            return;
        }
        submitButton.setEnabled(false);
        HttpLink.getInstance(this).post(modify ? "/modifyPassword" : "/register", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) {
                if (modify) {
                    app.session.password = password;
                    AppDatabase.getInstance(app).updateLoginInfo(userName, app.session.loginId, password, app.session.token);
                }
                Toast.makeText(RegisterActivity.this, modify ? "密码修改成功" : "注册成功", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void fail(String msg) {
                submitButton.setEnabled(true);
                Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
