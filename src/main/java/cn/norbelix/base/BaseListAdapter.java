/*
 * Generic adapter that holds its items in an ArrayList. When AsyncImageLoader reports a finished
 * image, it fills the matching row ImageView, found by a tag equal to the image URL.
 */
package cn.norbelix.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.norbelix.utils.AsyncImageLoader;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends  BaseAnimationAdapter implements AsyncImageLoader.ImageCallback{	
	
	/**
	 * getDatas() returns this live list, so callers that add or remove entries must call
	 * notifyDataSetChanged themselves.
	 */
	protected ArrayList<T> mDatas = new ArrayList<T>();
	protected AsyncImageLoader mAsyncImageLoader;
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected ViewGroup mParent;
	
	
	public BaseListAdapter(Context context, ViewGroup parent){
		super(context);
		mContext=context;
		mParent=parent;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mAsyncImageLoader = new AsyncImageLoader();
	}
		
	public ArrayList<T> getDatas() {
		return mDatas;
	}

	public void setDatas(ArrayList<T> datas) {
		mDatas = datas;
	}
	
	/**
	 * Null or empty input is ignored. Unlike clearDatas, none of the add methods notify the view.
	 */
	public void addDatas(ArrayList<T> values) {
		if(values != null && values.size() > 0){
			mDatas.addAll(values);
		}
	}
	
	/**
	 * Null values are never added here, though callers of getDatas() can still insert nulls
	 * directly.
	 */
	public void addData(T value){
		if (value != null) {
			mDatas.add(value);
		}
	}
	
	public void addData(int index, T value){
		if (value != null) {
			mDatas.add(index, value);
		}
	}
	
	public int getDataIndex(T value){
		if (value != null) {
			return mDatas.indexOf(value);
		}
		return -1;
	}
	
	public boolean deleteData(T value){
		if (mDatas != null && value != null) {
			return mDatas.remove(value);
		}
		return false;
	}
	
	public void clearDatas(){
		if (mDatas!=null) {
			mDatas.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public T getItem(int position) {		
		// An out-of-range position returns null instead of throwing.
		return position >= 0 && position < mDatas.size() ? mDatas.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}
	
	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl) {
		// The row view must carry the image URL as its tag. If no such ImageView is found, or the
		// bitmap is null, nothing changes.
		if (mParent != null) {
			View view = mParent.findViewWithTag(imageUrl);
			if (view != null && view instanceof ImageView) {
				ImageView iconView = (ImageView) view;
				if (bitmap != null) {
					iconView.setImageBitmap(bitmap);
					setFadeIn(iconView);			
				}
			}
		}
	}
}
