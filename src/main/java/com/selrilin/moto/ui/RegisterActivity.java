/*
 * Registers an account either by phone, using a nickname, phone number, password and SMS code, or
 * through QQ sign-in. On the phone path, a code request leads to message 1, which starts a
 * 60-second countdown that handler drives with repeated message 2; commit validates the form and
 * posts register, and registerCallback branches on mode. On the QQ path, QqLoginHelper passes the
 * profile JSON to qqInfoCallback, which stores it and area and then posts loginThird with the
 * openid. resultHandler message 2 then either stores the returned id and opens MainActivity, or
 * says that the user does not exist.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.logic.QqLoginHelper;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.PrefHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 * */

public class RegisterActivity extends BaseActivity {
	private EditText nicknameEdit;
	private EditText phoneEdit;
	private EditText passwordEdit;
	private EditText codeEdit;
	TextView codeGetText;
	// 经纬度
	double latitude = 0, longitude = 0;
	// 注册模式--手机/qq号
	int mode = 0;
	private QqLoginHelper qqLogin;
	/**
	 * Set only from QQ profile data, as "province city". submitRegistration sends it only when it
	 * is non-empty.
	 */
	String area;
	JSONObject qqUserInfo;

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Disables the code button, shows "60秒", and schedules the first countdown tick one
			// second later.
			case 1:
				dismissLoading(); // 取消dialog
				codeGetText.setClickable(false);
				showToast("验证码已发送，请查收短信");
				codeGetText.setText("60秒");
				codeGetText
						.setBackgroundResource(R.drawable.edit_button_press_bg);
				codeGetText.setTextColor(Color.WHITE);
				handler.sendEmptyMessageDelayed(2, 1000);
				break;
			case 2:
				// Each tick strips 秒, shows the number minus one, and tests the number from before
				// that decrement. With "1秒" showing, the label becomes "0秒" and another tick is
				// scheduled; on the next tick the text is "0", so the label resets and the button
				// is enabled again.
				if (codeGetText != null) {
					String text = codeGetText.getText().toString().trim();
					text = text.replace("秒", "");
					codeGetText.setText(String.valueOf(Integer.valueOf(text) - 1)
							+ "秒");
					if (text != null && text.equals("0")) {
						codeGetText.setText("获取验证码");
						codeGetText.setClickable(true);
						codeGetText
								.setBackgroundResource(R.drawable.edit_button_bg);
						codeGetText.setTextColor(getResources().getColor(
								R.color.blue43));
					} else
						handler.sendEmptyMessageDelayed(2, 1000);
				}
				break;
			default:
				break;
			}
		}

	};
	private HttpCallback<String> codeCallback = new HttpCallback<String>() {

		@Override
		public void onSuccess(String t) {
			Message msg = handler.obtainMessage();
			msg.what = 1;
			msg.obj = t;
			handler.sendMessage(msg);
		}

		@Override
		public void onFailure(String strMsg) {
			dismissLoading();
			showToast("验证码发送失败，请重试");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		// qqInfoCallback is a field initializer, so it already exists when the helper is built
		// here.
		qqLogin = new QqLoginHelper(this, qqInfoCallback);

		initViews();
		// 获取经纬度
		MotoApplication.getInstance()
				.requestLocation(new RegisterLocationCallback());
	}

	class RegisterLocationCallback implements OnLocationChangeListener {

		@Override
		public void onChange(double latitude, double longitude) {
			RegisterActivity.this.latitude = latitude;
			RegisterActivity.this.longitude = longitude;
		}

	}

	private void initViews() {
		nicknameEdit = (EditText) findViewById(R.id.register_nickname);
		phoneEdit = (EditText) findViewById(R.id.register_phone);
		passwordEdit = (EditText) findViewById(R.id.register_password);
		codeEdit = (EditText) findViewById(R.id.register_code);
		codeGetText = (TextView) findViewById(R.id.register_code_get);

		codeGetText.setOnClickListener(new CodeGetClickListener());
		findViewById(R.id.register_commit).setOnClickListener(
				new CommitClickListener());

		findViewById(R.id.login_register).setOnClickListener(
				new LoginClickListener());
		findViewById(R.id.login_qq).setOnClickListener(
				new QqLoginClickListener());
	}

	class LoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			loginClick(v);
		}
	}

	class QqLoginClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mode = 1;
			qqLoginClick(v);

		}
	}

	class CommitClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mode = 0;
			registerCommit(v);
		}
	}

	class CodeGetClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			codeGetClick(v);
		}
	}

	public void loginClick(View v) {

		finish();
	}

	public void qqLoginClick(View v) {
		if (!AppUtils.isNetworkAvailable(RegisterActivity.this)) {
			showToastRes(R.string.network_error);
			return;
		}
		showLoading();
		qqLogin.login();
	}

	/**
	 * Registration is posted only when validateForm passes.
	 */
	public void registerCommit(View v) {
		if (validateForm())
			submitRegistration();

	}

	private void submitRegistration() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneEdit.getText().toString());
		params.put("nickname", nicknameEdit.getText().toString());
		params.put("password", passwordEdit.getText().toString());
		params.put("code", codeEdit.getText().toString());
		// area is set only by an earlier QQ attempt, so a pure phone registration omits it.
		if (area != null && !area.equals(""))
			params.put("area", area);
		params.put("lng", String.valueOf(longitude));
		params.put("lat", String.valueOf(latitude));
		ApiClient.post("register", params, registerCallback);
	}

	private HttpCallback<String> registerCallback = new HttpCallback<String>() {

		@Override
		public void onSuccess(String t) {

			dismissLoading();
			// In mode 0, a JSON reply with "id" stores that id and opens InfoCompleteActivity. A
			// reply with only "result" means the phone is already registered, and anything else is
			// a failure. A body that is not JSON counts as success only when it equals "true".
			if (mode == 0) {
				JSONObject obj;
				try {
					obj = new JSONObject(t);
					if (obj.has("id")) {
						showToast("注册成功");
						PrefHelper.putString(RegisterActivity.this,
								"user_id", obj.optString("id"));
						Intent intent = new Intent(RegisterActivity.this,
								InfoCompleteActivity.class);
						startActivity(intent);
						finish();
					} else if (obj.has("result")) {
						showToast("手机号已注册，请直接登录");
					} else
						showToast("注册失败，请重试");
				} catch (JSONException e) {

					if (t != null && !t.equals("")) {
						if (t.equals("true")) {
							showToast("注册成功");
							PrefHelper.putString(RegisterActivity.this,
									"user_id", t);
							Intent intent = new Intent(RegisterActivity.this,
									InfoCompleteActivity.class);
							startActivity(intent);
							finish();

						} else
							showToast("注册失败，请重试");
					}

				}
			} else {
				// In any mode other than 0, the reply is not inspected and the QQ info screen
				// opens.
				goToInfoComplete();
			}
		}

		@Override
		public void onFailure(String strMsg) {

			dismissLoading();
			showToast("注册失败，请重试");
		}
	};

	/**
	 * 获取验证码按钮点击
	 * */
	public void codeGetClick(View v) {
		// The phone number is checked before any code is requested. optype "1" is sent with every
		// request.
		if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString())) {
			showToastRes(R.string.register_phone_error);
			return;
		}
		showLoading();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("phone", phoneEdit.getText().toString());
		params.put("optype", "1");
		ApiClient.post("sendCode", params, codeCallback);
	}

	/**
	 * Checks run in order and stop at the first failure: nickname present and 2 to 10 trimmed
	 * characters, then phone format, password present, code present, and last the password rule
	 * from AppUtils.isValidPassword.
	 */
	private boolean validateForm() {
		boolean valid = false;

		if (TextUtils.isEmpty(nicknameEdit.getText())) {
			showToastRes(R.string.register_nickname_null);
		} else if (nicknameEdit.getText().toString().trim().length() > 10
				|| nicknameEdit.getText().toString().trim().length() < 2) {
			showToast("昵称为2~10个字!");
		} else if (!AppUtils.isPhoneNumber(phoneEdit.getText().toString())) {
			showToastRes(R.string.register_phone_error);
		} else if (TextUtils.isEmpty(passwordEdit.getText())) {
			showToastRes(R.string.register_pwd_null);
		} else if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
			showToastRes(R.string.code_null);
		} else if (!AppUtils.isValidPassword(passwordEdit.getText().toString())) {
			showToast("请输入6~15位正确的密码");
		} else {
			valid = true;
		}

		return valid;
	}

	/**
	 * 获取qq用户信息
	 * */
	private HttpCallback<JSONObject> qqInfoCallback = new HttpCallback<JSONObject>() {

		@Override
		public void onSuccess(JSONObject t) {

			try {
				// Keeps the QQ profile for goToInfoComplete and builds area from it. A successful
				// read resets the helper's error count before the openid login is posted.
				qqUserInfo = t;
				area = qqUserInfo.optString("province") + " "
						+ qqUserInfo.optString("city");
				qqLogin.errorCount = 0;
				loginWithThirdParty();

			} catch (Exception e) {
				e.printStackTrace();
				dismissLoading();
				// The count is compared before it is incremented, so only the first three failures
				// (counts 0, 1 and 2) show a toast; later ones stay silent.
				if (qqLogin.errorCount++ < 3)
					showToast("网络错误，请重试!");
			}
		}

		@Override
		public void onFailure(String strMsg) {
			dismissLoading();
			showToast("QQ登录失败，请重试");
		}
	};

	/**
	 * qq登录跳转信息完善界面
	 * */
	final void goToInfoComplete() {
		Intent intent = new Intent(RegisterActivity.this,
				InfoCompleteActivity.class);
		intent.putExtra("openId", qqLogin.getOpenId());
		intent.putExtra("nickname", qqUserInfo.optString("nickname"));
		intent.putExtra("img", qqUserInfo.optString("figureurl_qq_2"));
		startActivity(intent);
	}

	private HttpCallback<String> loginThirdCallback = new HttpCallback<String>() {

		@Override
		public void onSuccess(String t) {

			// The reply is posted to resultHandler as message 2 rather than handled here.
			Message msg = resultHandler.obtainMessage();
			msg.obj = t;
			msg.what = 2;
			resultHandler.sendMessage(msg);
		}

		@Override
		public void onFailure(String strMsg) {

			dismissLoading();
			showToast("登录失败，请重试");
		}
	};

	Handler resultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				dismissLoading();
				String data = (String) msg.obj;
				// A reply of "false" means no account is linked to this QQ id. Any other non-empty
				// body is taken as the user id, stored under "user_id", and followed by opening
				// MainActivity.
				if (data != null && !data.equals("")) {
					if (data.equals("false")) {
						showToast("用户不存在，请注册");
					} else {
						PrefHelper
								.putString(RegisterActivity.this,
										"user_id",
										data);
						startActivity(new Intent(RegisterActivity.this,
								MainActivity.class));
						finish();
					}

				} else {
					showToast("登录失败，请重试");
				}

				break;

			default:
				break;
			}
		}

	};

	/**
	 * qq登录
	 * */
	final void loginWithThirdParty() {

		// The openid comes from QqLoginHelper and is the only field sent to loginThird.
		String openId = qqLogin.getOpenId();

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("openid", openId);
		ApiClient.post("loginThird", params, loginThirdCallback);
	}
}
