/*
 * Shows a member's profile. onCreate either takes a JSON profile passed in the launching intent or
 * requests it from the server, and both routes end in message 15 on handler. That message parses
 * the user, binds the views, fills the basic fields, and then fills the latest invitation, the
 * image grid and the ExampleEntity list from the same JSON. Click handlers and dialogs read the
 * user field, so they depend on that message having been handled first, and onClick ignores taps
 * while user is still null. Reporting goes from the "more" dialog to a report dialog and then to a
 * post to the report endpoint.
 */
package com.selrilin.moto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrilin.moto.R;
import com.selrilin.moto.entity.EngineEntity;
import com.selrilin.moto.entity.ExampleEntity;
import com.selrilin.moto.entity.PicEntity;
import com.selrilin.moto.entity.UserEntity;
import com.selrilin.moto.http.ApiClient;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.ui.adapters.ExampleAdapter;
import com.selrilin.moto.ui.adapters.ImageGridAdapter;
import com.selrilin.moto.ui.widget.ExpandGridView;
import com.selrilin.moto.ui.widget.PersonMoreDialog;
import com.selrilin.moto.ui.widget.ReportDialog;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.ImageLoader;
import com.selrilin.moto.utils.PrefHelper;
import com.selrilin.moto.utils.UserIdEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 成员界面
 */

public class PersonActivity extends BaseActivity implements View.OnClickListener {
	ListView groupList;
	private ExpandGridView imageGrid;
	private TextView birthdayText;
	private TextView constellationText;
	private TextView carText;
	private TextView signText;
	private TextView motoText;
	private TextView cityText;
	private ImageView invitationImage;
	private TextView invitationText;
	/**
	 * Pixel width of each image grid cell, computed once in onCreate and passed to
	 * ImageGridAdapter.
	 */
	private int imageSize = 0;
	/**
	 * Read from the intent in onCreate and not read anywhere else in this class.
	 */
	private boolean belong = false;
	String userId;
	UserEntity user;
	ReportDialog reportDialog;

	/**
	 * Opens ExampleDetailActivity for a tapped row. It casts the row view's tag, so every row in
	 * groupList must carry its ExampleEntity as its tag.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			Intent intent = new Intent(PersonActivity.this,
					ExampleDetailActivity.class);
			ExampleEntity entity = (ExampleEntity) view.getTag();
			intent.putExtra("id", entity.getId());
			intent.putExtra("created", entity.getCreated());
			intent.putExtra("nickName", user.getNickName());
			// The "area" extra carries the entity's longitude as text, so 121.5 is sent as
			// "121.5".
			intent.putExtra("area", "" + entity.getLng());
			intent.putExtra("sname", entity.getSname());
			startActivity(intent);
		}
	};

	/**
	 * A fetched profile is not applied here; it is posted to handler as message 15, so parsing and
	 * view updates take the same path as a profile passed in the intent.
	 */
	private HttpCallback<String> userInfoCallback = new HttpCallback<String>() {

		@Override
		public void onSuccess(String t) {
			dismissLoading();
			Message message = handler.obtainMessage();
			message.what = 15;
			message.obj = t;
			handler.sendMessage(message);

		}

		@Override
		public void onFailure(String strMsg) {
			dismissLoading();
		}
	};
	/**
	 * Message 15 is the only place user is set. The order matters: user must be parsed before
	 * initViews reads getIsfriend, and the views must be found before fillUserInfo and
	 * showUserDetail write to them.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				String data = (String) msg.obj;
				user = new Gson().fromJson(data, UserEntity.class);
				initViews();
				fillUserInfo();
				showUserDetail(data);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Callback for approveRequest. On success it confirms that the request was sent and hides the
	 * add button so it cannot be sent again.
	 */
	private HttpCallback<String> approveCallback = new HttpCallback<String>() {

		@Override
		public void onSuccess(String t) {

			dismissLoading();
			showToast("已发出入群申请");
			findViewById(R.id.person_detail_add).setVisibility(View.GONE);
		}

		@Override
		public void onFailure(String strMsg) {

			dismissLoading();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		setTitleBarMode(0);
		super.initTitleBar();
		belong = getIntent().getBooleanExtra("belong", false);
		userId = getIntent().getStringExtra("id");
		// Cell width is the screen width minus 50dp, split four ways. For example, a 1080px screen
		// at density 3 gives (1080 - 150) / 4 = 232 after the int cast.
		imageSize = (int) ((getResources().getDisplayMetrics().widthPixels - TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
						getResources().getDisplayMetrics())) / 4);
		// Stays hidden until initViews knows the user and finds that they are not a friend.
		findViewById(R.id.person_detail_add).setVisibility(View.GONE);
		String data = getIntent().getStringExtra("data");
		// When the "data" extra is absent or empty, the profile is fetched. Otherwise the extra is
		// sent as message 15, so it is handled after onCreate returns, the same way a fetched
		// profile is.
		if (data == null || data.equals("")) {
			loadUserInfo();
		} else {
			Message message = handler.obtainMessage();
			message.what = 15;
			message.obj = data;
			handler.sendMessage(message);
		}
	}

	/**
	 * Must run after user is set: it looks up the views and wires the click targets, and it reads
	 * the friend flag.
	 */
	final void initViews() {
		groupList = (ListView) findViewById(R.id.person_group);
		imageGrid = (ExpandGridView) findViewById(R.id.person_detail_imgs);
		birthdayText = (TextView) findViewById(R.id.person_birthday);
		constellationText = (TextView) findViewById(R.id.person_constellation);
		carText = (TextView) findViewById(R.id.person_car);
		signText = (TextView) findViewById(R.id.person_sign);
		motoText = (TextView) findViewById(R.id.person_moto);
		cityText = (TextView) findViewById(R.id.person_city);

		// 最新邀约信息
		invitationText = (TextView) findViewById(R.id.person_invitation_last_tv);
		invitationImage = (ImageView) findViewById(R.id.person_invitation_last_img);
		findViewById(R.id.person_detail_chat).setOnClickListener(this);
		findViewById(R.id.person_detail_add).setOnClickListener(this);
		// 车辆信息，邀约信息跳转
		findViewById(R.id.person_invitation_ll).setOnClickListener(this);
		findViewById(R.id.person_car_rl).setOnClickListener(this);
		showRightButton();
		setRightText("更多");
		// Only an isfriend value of 0 reveals the add button; any other value leaves it hidden.
		if (user.getIsfriend() == 0)
			findViewById(R.id.person_detail_add).setVisibility(View.VISIBLE);
		groupList.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void leftClick(View v) {
		finish();
	}

	@Override
	public void rightTvClick(View v) {
		// The dialog is told the user is a friend only when isfriend equals 1.
		new PersonMoreDialog(PersonActivity.this).setFriend(user.getIsfriend() == 1)
				.setOnMoreItemClickListener(new PersonMoreListener()).show();
	}

	/** 举报用户 */
	class PersonMoreListener implements PersonMoreDialog.OnMoreItemClickListener {

		@Override
		public void report() {
			showReportDialog();
		}

	}

	/**
	 * 举报用户
	 * */
	final void showReportDialog() {
		// The dialog is created once and reused. Its listener and content are set again on every
		// show.
		if (reportDialog == null) {
			reportDialog = new ReportDialog(PersonActivity.this);
		}
		reportDialog.setOnReportItemClickListener(new ReportDialog.OnReportItemClickListener() {

			@Override
			public void report(int type) {
				reportUser(type);
			}

		});
		reportDialog.setReportContent("骚扰信息");
		reportDialog.show();
	}

	/**
	 * 举报
	 * */
	private void reportUser(int type) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", user.getId());
		params.put("userID", PrefHelper.getString(this, "user_id"));
		params.put("types", "3");
		// Report type 3 is sent as contents 5, and any other type is sent unchanged: 1 gives "1",
		// 3 gives "5". The "types" value is always "3" here.
		params.put("contents", String.valueOf(type == 3 ? 5 : type));
		ApiClient.post("report", params, new HttpCallback<String>() {

			@Override
			public void onSuccess(String t) {
				showToast("举报成功，我们会及时处理!");
			}

			@Override
			public void onFailure(String strMsg) {
				showToast("举报失败，请重试");
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Taps that arrive before message 15 has set user do nothing.
		if (user != null) {
			switch (v.getId()) {
			case R.id.person_detail_chat:
				// Chat opens only when the profile's id differs from the stored "user_id", so a
				// user's own profile never opens a chat. The id is passed through
				// UserIdEncoder.encode before it is sent.
				if (null != user.getId()
						&& !user.getId().equals(
								PrefHelper
										.getString(
												PersonActivity.this,
												"user_id"))) {
					Intent intent = new Intent(this, ChatActivity.class);
					intent.putExtra("userId", UserIdEncoder.encode(user.getId()));
					intent.putExtra("nickName", user.getNickName());
					intent.putExtra("toHeadImg", user.getHeadImg());
					startActivity(intent);
				}
				break;
			case R.id.person_detail_add:
				startAddRequest();
				break;
			case R.id.person_car_rl:
				Intent carIntent = new Intent(this, CarListActivity.class);
				carIntent.putExtra("id", user.getId());
				carIntent.putExtra("nickName", user.getNickName());
				startActivity(carIntent);
				break;
			case R.id.person_invitation_ll:
				Intent invitationIntent = new Intent(this,
						MyInvitationActivity.class);
				invitationIntent.putExtra("id", user.getId());
				invitationIntent.putExtra("nickName", user.getNickName());
				startActivity(invitationIntent);
				break;

			default:
				break;
			}
		}

	}

	private void loadUserInfo() {
		// When offline it shows a toast and returns without requesting anything, so message 15 is
		// never sent.
		if (!AppUtils.isNetworkAvailable(PersonActivity.this)) {
			showToastRes(R.string.network_error);
			return;
		}
		showLoading();
		HashMap<String, String> params = new HashMap<String, String>();
		// "id" is sent only when the intent supplied one. "uid" is always the stored "user_id".
		if (userId != null) {
			params.put("id", userId);
		}
		params.put("uid",
				PrefHelper.getString(this, "user_id"));
		ApiClient.post("getUserinfo", params, userInfoCallback);
	}

	final void fillUserInfo() {
		setTitle(user.getNickName());
		birthdayText.setText(user.getAge());
		constellationText.setText(user.getConstellation());
		// Only the exact values 男 and 女 change the icon and background; any other value keeps the
		// layout's default.
		if (user.getSex().equals("男")) {
			birthdayText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.boy_icon, 0, 0, 0);
			birthdayText.setBackgroundResource(R.drawable.boy_bg);
		} else if (user.getSex().equals("女")) {
			birthdayText.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.girl_icon, 0, 0, 0);
			birthdayText.setBackgroundResource(R.drawable.girl_bg);
		}
		motoText.setText(user.getMotoid());
		signText.setText(user.getSignature());
		cityText.setText(user.getArea());
	}

	/**
	 * 显示最新邀约、车辆图片和群组信息
	 * */
	private void showUserDetail(String data) {
		Gson gson = new Gson();
		try {
			JSONObject obj = new JSONObject(data);
			if (obj.has("topic")) {
				JSONArray topics = obj.optJSONArray("topic");
				// Only the first topic is shown, and only when the array has at least one entry.
				if (topics != null && topics.length() >= 1) {
					JSONObject invitation = topics.optJSONObject(0);
					if (invitation != null) {
						String title = invitation
								.optString("title");
						List<PicEntity> pics = gson
								.fromJson(
										invitation.optString("pics"),
										new TypeToken<ArrayList<PicEntity>>() {
										}.getType());
						// With no pictures, or a first picture whose URL is empty, the image view
						// is hidden and only the title is shown.
						if (pics != null && pics.size() >= 1) {
							if (pics.get(0).getUrl()
									.equals("")) {
								invitationImage
										.setVisibility(View.GONE);
							} else {
								ImageLoader
										.getInstance()
										.displayImage(invitationImage,
												pics.get(0)
														.getUrl(),
														R.drawable.defualt, 5);
							}

						} else {
							invitationImage.setVisibility(View.GONE);
						}
						invitationText.setText(title);
					}

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		imageGrid.setVisibility(View.GONE);
		// The grid always starts with the user's head image, with an empty id, so it has at least
		// one cell even when there is no engine data.
		List<PicEntity> list = new ArrayList<PicEntity>();
		PicEntity picEntity = new PicEntity();
		picEntity.setUrl(user.getHeadImg());
		picEntity.setId("");
		list.add(picEntity);
		try {
			JSONObject obj = new JSONObject(data);
			if (obj.has("engine")) {
				List<EngineEntity> engineList = gson
						.fromJson(
								obj.optString("engine"),
								new TypeToken<ArrayList<EngineEntity>>() {
								}
										.getType());
				// Only the first EngineEntity is used. Its pictures follow the head image in the
				// grid, and its models text goes to carText.
				if (engineList != null && engineList.size() > 0) {
					EngineEntity engineEntity = engineList.get(0);
					list.addAll(engineEntity.getPics());
					carText.setText(engineEntity.getModels());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The grid is made visible and given its adapter even if engine parsing failed; in that
		// case it shows only the head image.
		imageGrid.setVisibility(View.VISIBLE);
		ImageGridAdapter adapter = new ImageGridAdapter(
				PersonActivity.this, list,
				imageSize);
		imageGrid.setAdapter(adapter);
		try {
			JSONObject obj = new JSONObject(data);
			if (obj.has("eg")) {
				List<ExampleEntity> exampleList = gson
						.fromJson(
								obj.optString("eg"),
								new TypeToken<ArrayList<ExampleEntity>>() {
								}
										.getType());
				// When the "eg" key is absent or parses to null, groupList keeps no adapter.
				if (exampleList != null) {
					ExampleAdapter exampleAdapter = new ExampleAdapter(
							PersonActivity.this, exampleList);
					groupList.setAdapter(exampleAdapter);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens AddRequestActivity. The current user is sent as "id" and the viewed user as "uid",
	 * with group false and the action "joinContact".
	 */
	private void startAddRequest() {
		Intent intent = new Intent(PersonActivity.this, AddRequestActivity.class);
		intent.putExtra("id",
				PrefHelper.getString(PersonActivity.this, "user_id"));
		intent.putExtra("group", false);
		intent.putExtra("uid", user.getId());
		intent.putExtra("action", "joinContact");
		startActivity(intent);
	}

	/**
	 * Posts approveContact with type 2. The viewed user is sent as "uid" and the current user as
	 * "id"; the result goes to approveCallback.
	 */
	final void approveRequest() {
		if (!AppUtils.isNetworkAvailable(PersonActivity.this)) {
			showToastRes(R.string.network_error);
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("uid", user.getId());
			params.put("id",
					PrefHelper.getString(PersonActivity.this, "user_id"));

			params.put("type", "2");

		} catch (Exception e) {
			e.printStackTrace();
		}
		ApiClient.post("approveContact", params, approveCallback);
	}
}
