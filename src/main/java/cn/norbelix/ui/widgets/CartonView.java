/*
 * A vertical layout that stacks a looping frame animation above a text label, with the animation
 * running only while the view is visible. The three-argument constructor copies the given drawable
 * ids, and initDrawable turns them into 100 ms frames, falling back to fourteen img_voice frames
 * when the list is empty.
 */
package cn.norbelix.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norbelix.utils.ResIdManager;

import java.util.ArrayList;

public class CartonView extends LinearLayout{

	private ImageView mImage;
	private TextView mText;
	private AnimationDrawable mDrawables;
	private ArrayList<Integer> drawableIds = new ArrayList<Integer>();

	public CartonView(Context context, AttributeSet attrs,ArrayList<Integer> drawableIds) {
		super(context,attrs);
		this.drawableIds.clear();
		// The ids are copied into this view's own list, so later changes to the caller's list do
		// not alter the frames.
		this.drawableIds.addAll(drawableIds);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		mImage = new ImageView(context);
		mText = new TextView(context);
		mDrawables = new AnimationDrawable();
		// Not one-shot, so the frames repeat until stop is called.
		mDrawables.setOneShot(false);
		mImage.setBackgroundDrawable(mDrawables);
		
		// Must run after mDrawables is created, because initDrawable adds its frames to it.
		initDrawable(context);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
		            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = 10;
		addView(mImage,lp);
		addView(mText, lp);
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Integer> getDrawableIds() {
		return drawableIds;
	}

	public CartonView(Context context) {
		this(context,null);
	}
	
	public CartonView(Context context,AttributeSet attrs){
		this(context, attrs,new ArrayList<Integer>());
	}

	private void initDrawable(Context context){
		Resources res = context.getResources();
		// Fall back to the default voice animation frames when none were given
		if (drawableIds==null||drawableIds.size()==0) {
			// i runs from 1 to 14, giving fourteen frames, img_voice_1 through img_voice_14.
			for(int i=1;i<15;i++){
			drawableIds.add(ResIdManager.getDrawableId(context, "img_voice_" + i));
		}
		}
		
		int size = drawableIds.size();
		for(int i=0;i<size;i++){
			Drawable drawable = res.getDrawable(drawableIds.get(i));
			// Each frame lasts 100 ms, so the fourteen default frames make a 1.4 s loop.
			mDrawables.addFrame(drawable, 100);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Only VISIBLE starts the animation; INVISIBLE and GONE both stop it.
		if(visibility==VISIBLE)mDrawables.start();
		else mDrawables.stop();
	}
	
	public void setText(String text){
		mText.setText(text);
	}
	
}
