/*
 * Shows a grid of photos from a list of stored image paths. Each cell is an ImageView whose height
 * is one third of the width passed to the constructor. getView inflates a new ImageView on every
 * call instead of reusing convertView, sets a default background, builds the full URL from the
 * path and hands it to PicassoUtils with a placeholder image. getItem returns null and getItemId
 * returns -1 for every position, so callers can only work with the position.
 */
package cn.norbelix.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.entity.Attention;
import cn.norbelix.utils.AppUtil;
import cn.norbelix.utils.PicassoUtils;

import java.util.ArrayList;

public class PhotosGridAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> urls;
	private int width;

	public PhotosGridAdapter(Context context, ArrayList<String> urls, int width) {
		super();
		this.context = context;
		this.urls = urls;
		// Width in pixels, used to derive the cell height.
		this.width = width;

	}

	@Override
	public int getCount() {
		// A null path list shows an empty grid rather than failing.
		return null != urls ? urls.size():0 ;
	}

	@Override
	public Attention getItem(int position) {

		return null ;
	}

	@Override
	public long getItemId(int position) {
		return -1;
	}

	@Override
	@SuppressLint("SimpleDateFormat")
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) LayoutInflater.from(context).inflate(R.layout.item_photo_image, null);
		imageView.setBackgroundResource(R.drawable.img_default_grid);
		// For example, a width of 900 gives cells 300 px tall.
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, width/3);
		imageView.setLayoutParams(params);
		String url;
		// A path that passes AppUtil.isQiniu is joined to the first base address and passed
		// through getSmallUrl; any other path is joined to the second base address as it is.
		if (AppUtil.isQiniu(urls.get(position))) {
			url = AppUtil.getSmallUrl("http://cdn.example/" + urls.get(position));
		} else {
			url = "http://app.example/" + urls.get(position);
		}
		PicassoUtils.load(context, url,
				imageView, R.drawable.img_default_other_person);
		return imageView;
	}
	
	
	class AttentionClickListener implements View.OnClickListener{
		
		int position ;
		
		public AttentionClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
		}
		
	}

	final class CacheHodler {
		ImageView headIcon;
		ImageView sex;
		Button attention ;
		TextView name;
		TextView age;
		TextView address;
		TextView decription;
	}
}
