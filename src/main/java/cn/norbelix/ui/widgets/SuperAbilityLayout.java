/*
 * Horizontal row that shows each SuperAbility as a coloured name tag next to a per-minute price.
 * Callers fill the list from getSuperAbilities, set talkPrice, then call refreshView, which
 * inflates one child per entry.
 */
package cn.norbelix.ui.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.norbelix.R;
import cn.norbelix.entity.SuperAbility;
import cn.norbelix.utils.AppUtil;

import java.util.ArrayList;

/**
 * 超能力及价格列表
 * 
 * 
 */
public class SuperAbilityLayout extends LinearLayout
{
    /**
     * Tag colours are picked by index and cycle through these three.
     */
    private String[] typeColors = {"#ffcc00","#6699ff","#cc66ff"};
    private LayoutInflater mInflater;
    private ArrayList<SuperAbility> superAbilities = new ArrayList<SuperAbility>();
    private int margin;
    private int talkPrice;

    public SuperAbilityLayout(Context context)
    {
        super(context);
        initVar();
    }
    
    public SuperAbilityLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initVar();
    }
    
    private void initVar()
    {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A 5 dp left gap converted to pixels once, for this display's density.
        margin = AppUtil.dip2px(getContext(), 5);
        setGravity(Gravity.CENTER_VERTICAL);
        setOrientation(LinearLayout.HORIZONTAL);
    }
    
    public ArrayList<SuperAbility> getSuperAbilities()
    {
        return superAbilities;
    }
    
    public void refreshView()
    {
        // A null or empty list leaves the row unchanged.
        if(superAbilities == null || superAbilities.size() == 0)
        {
            return;
        }
        
        for(int i = 0; i < superAbilities.size(); i++)
        {
            SuperAbility sa = superAbilities.get(i);
            LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.view_superability_and_price, null);
            TextView tvType = (TextView) layout.findViewById(R.id.tv_type);
            TextView tvPrice = (TextView) layout.findViewById(R.id.tv_price);
            
            // i % 3 cycles the colours: the fourth entry (i = 3) reuses #ffcc00.
            tvType.setBackgroundColor(Color.parseColor(typeColors[i % typeColors.length]));
            tvType.setText(sa.getName());
            // The price text starts from talkPrice, so setTalkPrice must come before refreshView
            // for its value to appear.
            tvPrice.setText(talkPrice + sa.getPrice() + "金币/分钟");
            // The tag lets a child view be mapped back to its SuperAbility.
            layout.setTag(sa);
            addView(layout);
            // Read after addView because a view inflated with a null parent has no layout params
            // until it is added.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            lp.leftMargin = margin;
        }
    }
    
    public void setTalkPrice(int talkPrice)
    {
        this.talkPrice = talkPrice;
    }
    
}
