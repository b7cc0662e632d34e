package cn.norbelix.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.norbelix.R;
import cn.norbelix.base.MCWorkerFragmentActivity;
import cn.norbelix.ui.widgets.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 头像裁剪（action android.intent.action.WC_CROP）。The picture comes in the extra "iamge_uri";
 * rotate turns it 90°, save writes its centred square as a JPEG in the cache folder and returns
 * that file's Uri in the extra "crop_image_uri"; discard cancels.
 */
public class CropActivity extends MCWorkerFragmentActivity implements View.OnClickListener {

	/** 解码时长边的上限，避免大图占用过多内存 */
	private static final int MAX_DECODE_SIZE = 1280;
	/** 保存的正方形边长的上限 */
	private static final int MAX_OUTPUT_SIZE = 640;

	private ImageView image;
	private Bitmap bitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
		image = (ImageView) findViewById(R.id.image);
		findViewById(R.id.discard).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);

		Uri uri = getIntent().getParcelableExtra("iamge_uri");
		bitmap = decode(uri);
		if (bitmap == null) {
			ToastUtil.showMsg("图片读取失败");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		image.setImageBitmap(bitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discard:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.rotate:
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			image.setImageBitmap(bitmap);
			break;
		case R.id.save:
			File file = save();
			if (file == null) {
				ToastUtil.showMsg("图片保存失败");
				return;
			}
			Intent data = new Intent();
			data.putExtra("crop_image_uri", Uri.fromFile(file));
			setResult(RESULT_OK, data);
			finish();
			break;
		}
	}

	/**
	 * Reads the picture scaled down by a power of two until its longer side fits MAX_DECODE_SIZE.
	 * Null when it cannot be read.
	 */
	private Bitmap decode(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream is = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			int sample = 1;
			while (Math.max(options.outWidth, options.outHeight) / sample > MAX_DECODE_SIZE) {
				sample *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			is = getContentResolver().openInputStream(uri);
			Bitmap result = BitmapFactory.decodeStream(is, null, options);
			is.close();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the centred square, at most MAX_OUTPUT_SIZE a side, to a new file in the cache
	 * folder. Null on failure.
	 */
	private File save() {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
		if (size > MAX_OUTPUT_SIZE) {
			square = Bitmap.createScaledBitmap(square, MAX_OUTPUT_SIZE, MAX_OUTPUT_SIZE, true);
		}
		File file = new File(getCacheDir(), "crop_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream fos = new FileOutputStream(file);
			square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
