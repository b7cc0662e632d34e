/*
 * Dialog showing a list of SuperAbility entries, centered at 80% of the screen width. The list
 * passed to the constructor is rendered by SuperAbilityAdapter, which also receives the caller's
 * selection click listener.
 */
package cn.norbelix.ui.dialog;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import cn.norbelix.R;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.ui.adapter.SuperAbilityAdapter;

import com.wangpai.framework.base.BaseDialog;

import java.util.ArrayList;

public class SuperAbilitySelectDialog extends BaseDialog {
	
	private ArrayList<SuperAbility> superAbilities;
	private SuperAbilityAdapter adapter;
	private ListView listView;
	private View.OnClickListener onSuperAbilitySelectListener;
	
	public SuperAbilitySelectDialog(Activity activity, ArrayList<SuperAbility> superAbilities){
        // Delegating first builds the window, the ListView and the adapter, so the adapter already
        // exists when the list is added.
        this(activity, R.style.MCTheme_Widget_Dialog);
        this.superAbilities = superAbilities;
        // initView ran before the list was assigned
        adapter.addDatas(superAbilities);

    }
	
    /**
     * Used alone, this constructor leaves the list unset, so initView passes a null list to the
     * adapter.
     */
    public SuperAbilitySelectDialog(Activity activity, int theme){
        super(activity, theme);
        
        // Android requires window features to be requested before setContentView, so this call
        // must stay first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.common_translucence);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dialog_super_ability_select);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int parentWidth = dm.widthPixels;
        // 80% of the screen width in pixels: a 1080 px display gives an 864 px dialog.
        lp.width = parentWidth * 8 / 10;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        getWindow().setAttributes(lp);
        
        initView();

    }

    private void initView(){
    	listView = (ListView) findViewById(R.id.listview);
    	adapter = new SuperAbilityAdapter(getContext(), listView);
    	adapter.addDatas(superAbilities);
    	listView.setAdapter(adapter);
        
       
    }

    public void setOnAbilitySelectListener(View.OnClickListener onClickListener){
    	// Relies on the adapter that every constructor creates through initView. The adapter, not
    	// the dialog, attaches the listener to rows.
    	this.onSuperAbilitySelectListener = onClickListener;
		adapter.setOnAbilitySelectListener(onSuperAbilitySelectListener);
	}
    

}
