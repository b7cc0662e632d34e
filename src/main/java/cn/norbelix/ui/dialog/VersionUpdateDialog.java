/*
 * Prompt for a new app version, filled from a CheckVersion with its title, the version in
 * parentheses and an HTML-rendered description. Cancel is hidden either by the version's
 * force-update flag or by the isForce constructor, and the isForce path also keeps the dialog open
 * after Sure. Sure does nothing unless an OnSureListener is set.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.entity.CheckVersion;

import com.wangpai.framework.base.BaseDialog;

/**
 * 发现新版本提示
 */
public class VersionUpdateDialog extends BaseDialog {

	private Button btnSure, btnCancel;
	private OnSureListener onSureListener;
	private View.OnClickListener onCancelListener;
	private CheckVersion version;
	private boolean isForce;

    public VersionUpdateDialog(Activity activity,int theme, CheckVersion version){
        super(activity, theme);
        // The version must be set before initView, which reads its fields right away.
        this.version = version;
       
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_find_new_version);

        initView();
    }
    
    public VersionUpdateDialog(Activity activity,CheckVersion version){
    	this(activity, R.style.MCTheme_Widget_Dialog, version);
    }
    
    /**
     * @param isForce :是否强制升级
     * */
    public VersionUpdateDialog(Activity activity,CheckVersion version, boolean isForce){
    	// The delegated constructor has already run initView, so both buttons exist here. isForce
    	// is assigned afterwards, but the Sure handler reads it at click time.
    	this(activity, R.style.MCTheme_Widget_Dialog, version);
    	this.isForce = isForce;
    	if(isForce){
    		btnCancel.setVisibility(View.GONE);
    		btnSure.setBackgroundResource(R.drawable.selector_bottom_left_right_filleted_gray_white);
    		setCanceledOnTouchOutside(false);
    		setCancelable(false);
    	}
    }

    private void initView(){
    	((TextView) findViewById(R.id.title)).setText(version.getTitle());
    	((TextView) findViewById(R.id.version)).setText("(" + version.getVersion() + ")");
    	((TextView) findViewById(R.id.content)).setText(Html.fromHtml(version.getDescription()));
    	btnCancel = (Button) findViewById(R.id.btn_cancel);
    	// A force flag of 1 hides Cancel and blocks back-key dismissal but leaves isForce false,
    	// so Sure still dismisses the dialog.
    	if (version.getIsForceUpdate() == 1) {
    		btnCancel.setVisibility(View.GONE);
    		setCancelable(false);
		}
    	
        btnSure = (Button) findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no listener set, a tap does nothing at all, not even dismissal. When
				// isForce is true the dialog stays open while the listener runs.
				if(onSureListener != null){
					if(!isForce){
						dismiss();
					}
					onSureListener.OnSureClick();
				}
			}
		});
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				if(onCancelListener != null){
					onCancelListener.onClick(v);
				}
			}
		});
    }
    
    public void setOnSureListener(OnSureListener onSureListener){
    	this.onSureListener = onSureListener;
    }
    
    public void setOnCancelListener(View.OnClickListener onCancelListener){
    	this.onCancelListener = onCancelListener;
    	// This replaces the handler set in initView, so the dialog's own dismiss no longer runs on
    	// Cancel. The caller's listener handles the click alone.
    	btnCancel.setOnClickListener(onCancelListener);
    }

	public interface OnSureListener{
		void OnSureClick();
	}
}
