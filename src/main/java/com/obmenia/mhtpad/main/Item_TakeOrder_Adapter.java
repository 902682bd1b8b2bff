/*
 * Grid adapter over MHTTable rows that inflates the same cell layout as the main table grid and
 * keeps its views in a ViewHolder. getView only inflates or reuses the cell and returns it; the
 * callback and the flags are stored, but getView does not read them. The per-row flag vector and
 * changeState follow the main adapter's rule: the previous row's flag is cleared, then the new one
 * is toggled.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmenia.mhtpad.R;
import com.obmenia.model.MHTTable;

import java.util.List;
import java.util.Vector;

public class Item_TakeOrder_Adapter extends BaseAdapter
{
    
    Context context;
    
    /**
     * The caller's own list; getCount and getItem read it live.
     */
    List<MHTTable> mMHTTable = null;
    
    // 初始化一个Vector,记录单选的位置
    private Vector<Boolean> vector = new Vector<Boolean>();
    
    // 记录上一次选中的位置
    private int lastPosition = -1;
    
    public ItemClickCallBack mItemClickCallBack;
    
    public interface ItemClickCallBack
    {
        public void ItemClick(MHTTable mhtTable, Boolean mIsSelect, int position, Boolean mIsDoubleClose, Boolean mIsClear);
    }
    
    public Item_TakeOrder_Adapter(Context context, List<MHTTable> mMHTTable, ItemClickCallBack itemClickCallBack)
    {
        super();
        this.context = context;
        this.mMHTTable = mMHTTable;
        this.mItemClickCallBack = itemClickCallBack;
        // Flags are added only here, so changeState positions must stay below the size of the
        // starting list.
        for (int i = 0; i < mMHTTable.size(); i++)
        {
            vector.add(false);
        }
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        // The holder is built and tagged once per inflated view and fetched from the tag on reuse.
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mainfraga_grideview, null);
            viewHolder.item_maingridview_click = (RelativeLayout)convertView.findViewById(R.id.item_maingridview_click);
            viewHolder.item_fraga_nouseful2 = (RelativeLayout)convertView.findViewById(R.id.item_fraga_nouseful2);
            viewHolder.item_fraga_number = (TextView)convertView.findViewById(R.id.item_fraga_number);
            viewHolder.item_fraga_money = (TextView)convertView.findViewById(R.id.item_fraga_money);
            viewHolder.item_fraga_type = (TextView)convertView.findViewById(R.id.item_fraga_type);
            viewHolder.item_fraga_maybewechat = (ImageView)convertView.findViewById(R.id.item_fraga_maybewechat);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }
        return convertView;
    }
    
    class ViewHolder
    {
        RelativeLayout item_maingridview_click;
        
        RelativeLayout item_fraga_nouseful2;
        
        // 桌台编号
        TextView item_fraga_number;
        
        // 桌台价格、桌台群名
        TextView item_fraga_money;
        
        // 一桌人数
        TextView item_fraga_type;
        
        ImageView item_fraga_maybewechat;
    }
    
    @Override
    public int getCount()
    {
        return mMHTTable.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        return mMHTTable.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The row position doubles as the id, so ids do not stay stable when the list changes.
        return position;
    }
    
    /**
     * 改变光标的状态
     * @param position 当前选中的position
     */
    public void changeState(int position)
    {
        // The last row is cleared before the toggle, so choosing the selected row again leaves it
        // selected.
        if (lastPosition != -1)
            // 先将上一次选中的状态取消
            vector.setElementAt(false, lastPosition);
        // 将Vector内容取反
        vector.setElementAt(!vector.elementAt(position), position);
        // 记录本次选中的位置
        lastPosition = position;
        // 通知适配器进行更新
        notifyDataSetChanged();
    }
}
