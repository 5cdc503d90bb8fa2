/*
 * Signs a user in by phone and password or through QQ, then stores the returned user id and opens
 * HomeActivity. Password login posts login once validateInput passes. QQ login either reuses a
 * known openid or starts the QQ flow, whose profile callback stores the profile and posts
 * loginThird. Both replies go to LoginHandler: any reply other than false becomes the stored
 * user_id, while false from loginThird opens InfoCompleteActivity. onCreate skips all of this when
 * a user id is already stored, unless the intent carries exit.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HandlerCallback;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.logic.QqLoginHelper;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.PrefHelper;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String userId = PrefHelper.getString(this, "user_id");
        // exit set to true forces the login form even when a user id is still stored.
        boolean exit = getIntent().getBooleanExtra("exit", false);
        // If a user id is already stored, this opens HomeActivity and closes without setting a
        // layout.
        if (!exit && null != userId && !userId.equals("")) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        setContentView(R.layout.activity_login);

        // Clears the cached user and blanks the stored nickname and head image; user_id itself is
        // only overwritten on the next successful login.
        MotoApplication.getInstance().clearUser();

        PrefHelper.putString(this, "user_nickname", "");
        PrefHelper.putString(this, "user_headimg", "");

        MotoApplication app = (MotoApplication) getApplication();
        // Registers this screen with the application's activity list.
        app.addActivity(this);

        // qqUserInfoCallback receives the QQ profile; as a field initializer it has already run
        // before onCreate, so it is non-null here.
        qqLogin = new QqLoginHelper(this, qqUserInfoCallback);
        initViews();
    }

    private EditText usernameInput;
    private EditText passwordInput;
    private TextView forgetPwdView;
    private TextView registerView;
    private TextView qqView;
    private Button commitButton;
    private void initViews() {
        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        forgetPwdView = (TextView) findViewById(R.id.login_forget);
        registerView  = (TextView) findViewById(R.id.login_register);
        qqView = (TextView) findViewById(R.id.login_qq);

        // Underlines the forgotten-password link by setting the underline flag on its paint.
        forgetPwdView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        commitButton = (Button) findViewById(R.id.login_commit);
        commitButton.setOnClickListener(new LoginButtonClickListener());

        forgetPwdView.setOnClickListener(new ForgetPwdClickListener());

        qqView.setOnClickListener(new QqClickListener());
        registerView.setOnClickListener(new RegisterClickListener());
    }

    public void loginClick(View v) {
        if (validateInput()) {
            login();
        }
    }

    public void registerClick(View v) {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    public void forgetPwdClick(View v) {
        Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
        startActivity(intent);
    }

    /**
     * The loading view stays up until LoginHandler or the QQ failure callback dismisses it.
     */
    public void qqLoginClick(final View v) {
        if (AppUtils.isNetworkConnected(LoginActivity.this)) {
            showLoading();
            // A known openid skips the QQ sign-in and goes straight to loginThird, so
            // thirdPartyInfo is not refreshed on that path.
            if (null != qqLogin.getOpenId() && !qqLogin.getOpenId().equals("")) {
                loginWithQq();
            } else {
                // Starts the QQ flow; QqUserInfoCallback continues it once the profile is
                // returned.
                qqLogin.login();
            }
        } else {
            showToast(R.string.network_error);
        }
    }

    /**
     * Called only after validateInput has passed, which includes the network check.
     */
    private void login() {
        showLoading();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("phone", usernameInput.getText().toString());
        param.put("password", passwordInput.getText().toString());
        ApiClient.request("login", param, loginCallback);
    }

    /**
     * Returns true only when the network is up, the phone text passes isPhoneNumber and the
     * password is not empty. Each failure shows one toast and returns false.
     */
    private boolean validateInput() {
        boolean valid = false;
        if (AppUtils.isNetworkConnected(this)) {
            if (!AppUtils.isPhoneNumber(usernameInput.getText().toString()) || TextUtils.isEmpty(passwordInput.getText())) {
                showToast(R.string.login_phone_or_pwd_error);
            } else {
                valid = true;
            }
        } else {
            showToast(R.string.network_error);
        }
        return valid;
    }

    /******** 用户登录处理 ********/
    private HttpCallback<String> loginCallback = new LoginCallback();

    /******** 通过QQ授权登录 ********/
    QqLoginHelper qqLogin;

    private HttpCallback<JSONObject> qqUserInfoCallback = new QqUserInfoCallback();

    private HttpCallback<String> thirdLoginCallback = new ThirdLoginCallback();
    final void loginWithQq() {
        String openId =  qqLogin.getOpenId();
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("openid", openId);
        ApiClient.request("loginThird", param, thirdLoginCallback);
    }

    JSONObject thirdPartyInfo;
    Handler handler = new LoginHandler();
    /**
     * thirdPartyInfo is null when the openid was already known and no profile was fetched; in that
     * case only the openId extra is sent.
     */
    final void goInfoComplete() {
        Intent intent = new Intent(LoginActivity.this, InfoCompleteActivity.class);
        intent.putExtra("openId", qqLogin.getOpenId());

        if (null != thirdPartyInfo) {
            intent.putExtra("nickname", thirdPartyInfo.optString("nickname"));
            intent.putExtra("img", thirdPartyInfo.optString("figureurl_qq_2"));
        }

        startActivity(intent);
    }

    class LoginButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loginClick(v);
        }
    }

    class ForgetPwdClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            forgetPwdClick(v);
        }
    }

    class QqClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            qqLoginClick(v);
        }
    }

    class RegisterClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            registerClick(v);
        }
    }

    /** Hands the `login` reply to the handler as message 1. */
    class LoginCallback extends HandlerCallback {
        @Override
        protected Handler handler() {
            return handler;
        }
    }

    class QqUserInfoCallback implements HttpCallback<JSONObject> {
        @Override
        public void onSuccess(JSONObject t) {
            // Stored for goInfoComplete, which reads nickname and figureurl_qq_2 when loginThird
            // answers false.
            thirdPartyInfo = t;
            loginWithQq();
        }

        @Override
        public void onFailure(String strMsg) {
            // Dismissed here because the handler never receives a message on this path.
            dismissLoading();
            showToast("QQ登录失败，请重试");
        }
    }

    /** Hands the `loginThird` reply to the handler as message 2. */
    class ThirdLoginCallback extends LoginCallback {
        ThirdLoginCallback() {
            what = 2;
        }
    }

    /**
     * Message 0 is a failed request. A user id is stored and opens HomeActivity; `false` to
     * message 1 is a wrong phone or password, to message 2 an unbound QQ account.
     */
    class LoginHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            String data = (String) msg.obj;
            // what is checked first, so the payload of a failed request is never stored as a user
            // id.
            if (msg.what == 0) {
                showToast("登录失败，请重试");
            } else if (!"false".equals(data)) {
                // Any reply other than the text false counts as the user id, for both login and
                // loginThird.
                PrefHelper.putString(LoginActivity.this, "user_id", data);
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
            } else if (msg.what == 1) {
                showToast("登录失败，手机号或密码错误");
            } else {
                goInfoComplete();
            }
        }
    }
}
