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

import org.json.JSONObject;

/**
 * Changes the logged-in user's password on the platform server (MineFragment opens it with
 * "modify"), and in the stored login, so that the next automatic login uses it.
 */
public class RegisterActivity extends BaseActivity {

    private EditText oldPasswordEdit;
    private EditText passwordEdit;
    private EditText confirmEdit;
    private Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout body = buildPage("修改密码");
        addText(body, "账号：" + app.session.userName);
        oldPasswordEdit = passwordField(body, "请输入原密码");
        passwordEdit = passwordField(body, "请输入新密码");
        confirmEdit = passwordField(body, "请再次输入密码");
        submitButton = new Button(this);
        submitButton.setText("确认修改");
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
        final String userName = app.session.userName;
        String oldPassword = oldPasswordEdit.getText().toString();
        final String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(password)) {
            Toast.makeText(this, "请填写完整", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!password.equals(confirmEdit.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = HttpLink.json("userName", userName, "password", password, "oldPassword", oldPassword);
        submitButton.setEnabled(false);
        HttpLink.getInstance(this).post("/modifyPassword", body, new HttpLink.Callback() {
            @Override
            public void success(Object data) {
                app.session.password = password;
                AppDatabase.getInstance(app).updateLoginInfo(userName, app.session.loginId, password, app.session.token);
                Toast.makeText(RegisterActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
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
