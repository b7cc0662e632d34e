/*
 * Centred dialog that shows a message from the dialog_progress layout, with its width fixed at
 * eight tenths of the activity's display width.
 */
package cn.norbelix.ui.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import cn.norbelix.R;

public class CustomProgressDialog extends Dialog{
	private TextView text;
	public CustomProgressDialog(Activity context){
		this(context, R.style.CustomProgressDialog);
	}

	public CustomProgressDialog(Activity context, int theme) {
		super(context, theme);
		this.setContentView(R.layout.dialog_progress);
		getWindow().getAttributes().gravity = Gravity.CENTER;
		// Looked up after setContentView so the view exists; setMessage writes through this
		// reference.
		text  = (TextView)findViewById(R.id.msg);
		
	        getWindow().setBackgroundDrawableResource(R.drawable.bg_input);
	        
	        WindowManager.LayoutParams lp = getWindow().getAttributes();
			
			DisplayMetrics dm = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Multiplying before dividing keeps integer precision: a 1080 px wide display gives
			// 1080*8/10 = 864 px.
			lp.width = dm.widthPixels * 8 / 10;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.gravity = Gravity.CENTER;
			getWindow().setAttributes(lp);
	}
	
	public void setProgressStyle(int style) {}
	
	public void setMessage(String value) {
		text.setText(value);
	}

}
