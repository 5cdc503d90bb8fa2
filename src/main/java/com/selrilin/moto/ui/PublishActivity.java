/*
 * Composes a forum topic with up to eight images. imagePaths holds the chosen file paths followed
 * by a marker entry (CarAddActivity's class name), which always stays last and is drawn as the add
 * tile. Gallery and camera results insert new paths just before that marker and rebuild the rows,
 * and delete taps remove a path and rebuild. Submitting validates the title and body, then uploads
 * the text fields, the latest location from LocationCallback and imagePaths through NetWorkUtils.
 * The response returns as handler message 6, which on success deletes the camera files and closes
 * the screen.
 */
package com.selrilin.moto.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrilin.moto.R;
import com.selrilin.moto.http.HttpCallback;
import com.selrilin.moto.http.NetWorkUtils;
import com.selrilin.moto.utils.AppUtils;
import com.selrilin.moto.utils.ImageLoader;
import com.selrilin.moto.utils.PrefHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布论坛话题
 * */
public class PublishActivity extends BaseActivity implements View.OnClickListener {
	private EditText titleEdit;
	private EditText contentEdit;
	private LinearLayout imageContainer;
	Button saveButton;
	/**
	 * Insertion order is display order. The last entry is always the add-tile marker, and the
	 * loops in deleteTempFiles and onActivityResult rely on that.
	 */
	List<String> imagePaths;
	private String barId;
	private static final int IMAGES_PER_ROW = 4;
	private int itemSize;
	private int spacing;
	/**
	 * These stay 0 until LocationCallback fires. Submitting sends whatever values are current at
	 * that moment.
	 */
	double latitude = 0, longitude = 0;
	/**
	 * Target file of the most recent camera request. onActivityResult reads it when request 2
	 * returns.
	 */
	private File photoFile;
	private Uri imageUri;
	private Bitmap thumbnail;

	/**
	 * Message 6 always re-enables the save button. Success requires a "result" field whose string
	 * form is "true"; any other reply, or unparsable JSON, shows the failure toast and keeps the
	 * screen open.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				dismissLoading();
				saveButton.setClickable(true);
				String result = (String) msg.obj;
				try {
					JSONObject obj = new JSONObject(result);
					if (obj.has("result")) {
						if (obj.optString("result").equals("true")) {
							showToast("话题发布成功");
							deleteTempFiles();
							finish();
						} else
							showToast("发布失败,请重试");

					} else {
						showToast("发布失败,请重试");
					}

				} catch (JSONException e) {
					showToast("发布失败,请重试");
				}
				break;
			default:
				break;
			}
		}

	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);
		setTitleBarMode(0);
		super.initTitleBar();
		setTitle("发布话题");
		barId = getIntent().getStringExtra("id");
		imageContainer = (LinearLayout) findViewById(R.id.publish_img_ll);
		titleEdit = (EditText) findViewById(R.id.publish_model_et);
		contentEdit = (EditText) findViewById(R.id.publish_intro_et);

		saveButton = (Button) findViewById(R.id.publish_save);
		saveButton.setOnClickListener(this);
		imagePaths = new ArrayList<String>();
		// Adds the marker entry; createImageItem turns this value into the add tile.
		imagePaths.add(CarAddActivity.class.getName());
		// Spacing is 10dp. itemSize takes six spacings from the width, then splits the rest into
		// four; a 1080px screen at density 3 gives (1080 - 180) / 4 = 225.
		spacing = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		itemSize = (getResources().getDisplayMetrics().widthPixels - spacing
				* 6)
				/ IMAGES_PER_ROW;
		refreshImageGrid();
		// 获取经纬度
		MotoApplication.getInstance()
				.requestLocation(new LocationCallback());
	}


	@Override
	public void leftClick(View v) {
		finish();
	}


	class LocationCallback implements OnLocationChangeListener {

		@Override
		public void onChange(double latitude, double longitude) {
			PublishActivity.this.latitude = latitude;
			PublishActivity.this.longitude = longitude;
		}

	}

	
	/**
	 * Rebuilds every row from imagePaths. The row count is rounded up, so 5 entries make 2 rows,
	 * holding 4 and 1 tiles.
	 */
	final void refreshImageGrid() {
		if (imageContainer.getChildCount() > 0) {
			imageContainer.removeAllViews();
		}
		int imageCount = imagePaths.size();
		int rowCount = imageCount / IMAGES_PER_ROW
				+ (imageCount % IMAGES_PER_ROW == 0 ? 0 : 1);
		for (int index = 0; index < rowCount; index++) {
			LinearLayout row = new LinearLayout(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(params);
			int childCount = imageCount - index * IMAGES_PER_ROW > IMAGES_PER_ROW ? IMAGES_PER_ROW
					: imageCount - index * IMAGES_PER_ROW;
			for (int childIndex = 0; childIndex < childCount; childIndex++) {
				// 最多只能发布8张图片
				if (index * IMAGES_PER_ROW + childIndex < 8) {
					View view = createImageItem(imagePaths.get(index
							* IMAGES_PER_ROW + childIndex), childIndex);
					row.addView(view);
				}
			}
			imageContainer.addView(row);
		}
	}

	/**
	 * 生成图片项
	 * */
	private View createImageItem(String path, int childIndex) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View wrapper = inflater.inflate(R.layout.add_image_item, null);
		ImageView imageView = (ImageView) wrapper
				.findViewById(R.id.add_img_item_img);
		ImageView deleteImg = (ImageView) wrapper
				.findViewById(R.id.add_img_item_delete);
		// The listener keeps the path, and deleting removes the first equal entry from imagePaths.
		deleteImg.setOnClickListener(new DeleteImageListener(path));

		// The marker tile hides its delete icon and opens the photo chooser when tapped.
		if (path != null && path.equals(CarAddActivity.class.getName())) {

			deleteImg.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.image_add);
			imageView.setOnClickListener(new AddImageClickListener());
		} else if (path != null) {
			deleteImg.setVisibility(View.VISIBLE);
			String url = "file://" + path;
			ImageLoader.getInstance().displayImage(imageView,url, R.drawable.defualt, 12);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				itemSize, itemSize);
		params.rightMargin = spacing;
		if (childIndex == IMAGES_PER_ROW) {
			params.rightMargin = 0;
		}
		wrapper.setLayoutParams(params);
		return wrapper;
	}

	/**
	 * 删除图片监听器
	 * */
	class DeleteImageListener implements View.OnClickListener {

		String path;

		DeleteImageListener(String url) {
			path = url;
		}

		@Override
		public void onClick(View v) {
			imagePaths.remove(path);
			refreshImageGrid();

		}

	}

	/**
	 * 选择照片按钮监听器
	 * */
	class AddImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			showPhotoChooser();
		}
	}

	/**
	 * 显示图片源来源--图库/拍照
	 * */
	final void showPhotoChooser() {
		new AlertDialog.Builder(PublishActivity.this)
				.setTitle("选择方式")
				.setNegativeButton("图库", new GalleryListener())
				.setPositiveButton("拍照", new TakePhotoListener()).show();

	}

	/**
	 * 拍照
	 * */
	class TakePhotoListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			takePhoto();

		}

	}

	/**
	 * 图库
	 * */
	class GalleryListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			pickFromGallery();

		}

	}

	/**
	 * 图库中选择图片
	 * */
	public void pickFromGallery() {
		AppUtils.hideKeyboard(PublishActivity.this, imageContainer);
		// Request code 1 picks an image from the external MediaStore images; onActivityResult
		// handles it.
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
		galleryIntent.setDataAndType(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(galleryIntent, 1);
	}

	/**
	 * 照相获取图片
	 * */
	public void takePhoto() {

		AppUtils.hideKeyboard(PublishActivity.this, imageContainer);
		// Camera photos go into a Moto folder on external storage, which is created if missing.
		// deleteTempFiles later finds these files by "/Moto/" in the path.
		String pathName = Environment.getExternalStorageDirectory() + "/Moto/";
		File tempFile = new File(pathName);
		if (!tempFile.exists()) {
			tempFile.mkdirs();
		}
		photoFile = new File(tempFile, generatePhotoName());
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes straight to photoFile, so request 2 returns no data and the path is
		// taken from the field instead.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(photoFile));
		startActivityForResult(cameraIntent, 2);
	}

	/**
	 * 照片名称使用uuid随机产生
	 * */
	private String generatePhotoName() {
		return UUID.randomUUID().toString() + ".jpg";
	}

	/**
	 * 根据URI，获取图片的真实路径
	 * */
	public String resolveImagePath(Uri imageUri) {
		// Returns an empty string when the URI is null or the query gives no cursor. Otherwise it
		// reads the DATA column of the first row and closes the cursor.
		String imagePath = "";
		if (imageUri == null) {
			return imagePath;
		}
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(imageUri, proj, null, null,
				null);
		if (cursor == null) {
			return imagePath;
		}
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		imagePath = cursor.getString(columnIndex);
		cursor.close();
		return imagePath;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// Gallery results are handled whenever data is present; resultCode is not checked.
		case 1:
			if (data != null)
				addImageFromUri(data.getData());
			break;
		case 2:
			// Camera results need RESULT_OK and a pending photoFile.
			if (photoFile != null && resultCode == RESULT_OK) {
				String imagePath = photoFile.getAbsolutePath();
				if (!imagePaths.contains(imagePath)) {
					// Inserting at size - 1 keeps the marker last: [a, marker] becomes [a, new,
					// marker]. Paths already present are skipped, so the same image is never added
					// twice.
					imagePaths.add(imagePaths.size() - 1, imagePath);
					refreshImageGrid();
				}
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 从图库选择图片后，根据URI，获取图片的真实路径
	 * */
	public void addImageFromUri(Uri data) {
		String imagePath = resolveImagePath(data);
		if (imagePath != null && !imagePaths.contains(imagePath)) {
			imagePaths.add(imagePaths.size() - 1, imagePath);
			refreshImageGrid();
		}
	}

	/**
	 * 删除图片缓存
	 * */
	final void deleteTempFiles() {
		// The loop stops before the last index to skip the marker. Only paths containing "/Moto/",
		// the camera files, are deleted; gallery files are left alone.
		for (int index = 0; index < imagePaths.size() - 1; index++) {
			String path = imagePaths.get(index);
			File file = new File(path);
			if (file != null && file.getAbsolutePath().contains("/Moto/")) {
				file.delete();
			}
		}

	}

	@Override
	public void onClick(View v) {
		if (validateInput()) {
			submitTopic();
		}
	}

	/**
	 * Checks each field in order and shows a toast for the first failure only. The title must be 5
	 * to 20 characters and the body 10 to 1000 after trimming, and a network must be available.
	 */
	private boolean validateInput() {
		boolean valid = false;
		if (TextUtils.isEmpty(titleEdit.getText())) {
			showToast("请输入标题");
		} else if (titleEdit.getText().toString().trim().length() < 5
				|| titleEdit.getText().toString().trim().length() > 20) {
			showToast("标题必须在5~20个字");
		} else if (TextUtils.isEmpty(contentEdit.getText())) {
			showToast("请输入帖子内容");
		} else if (contentEdit.getText().toString().trim().length() < 10
				|| contentEdit.getText().toString().trim().length() > 1000) {
			showToast("帖子内容必须在10~1000个字");
		} else if (!AppUtils.isNetworkAvailable(PublishActivity.this))
			showToastRes(R.string.network_error);
		else
			valid = true;

		return valid;
	}
	/**
	 * 提交论坛话题
	 * */
	private void submitTopic()
	{
		// The button stays unclickable until message 6 or onFailure re-enables it, which blocks a
		// second submission while the upload is running.
		saveButton.setClickable(false);
		showLoading();
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", titleEdit.getText()
				.toString()));
		params.add(new BasicNameValuePair("contents", contentEdit.getText()
				.toString()));
		params.add(new BasicNameValuePair("lng", String.valueOf(longitude)));
		params.add(new BasicNameValuePair("lat", String.valueOf(latitude)));
		params.add(new BasicNameValuePair("userid", PrefHelper.getString(
				PublishActivity.this, "user_id")));
		params.add(new BasicNameValuePair("barid", barId));

		// The whole imagePaths list is handed to uploadFiles, marker entry included.
		new NetWorkUtils(PublishActivity.this).uploadFiles(
				PublishActivity.this,
				"http://api.publisher.example/app.php?action=addTopics", imagePaths,
				false, params, new HttpCallback<String>() {

					@Override
					public void onSuccess(String t) {
						// Success is posted as message 6, so the JSON check and the screen change
						// happen in handler.
						Message msg = handler.obtainMessage();
						msg.what = 6;
						msg.obj = t;
						handler.sendMessage(msg);
					}

					@Override
					public void onFailure(String strMsg) {

						dismissLoading();
						saveButton.setClickable(true);
						showToast("发送错误,请重试");
					}
				});
	}
}
