/*
 * Backs a list of strings shown as checkboxes that behave as a single choice. A Vector of flags,
 * sized from the list in the constructor, records which box is checked. Checking a box moves the
 * flag, redraws the list and reports the position to the listener supplied at construction. getPos
 * exposes the last checked position, or -1 before any check.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obmenia.mhtpad.R;

import java.util.List;
import java.util.Vector;

public class TakeOrder_bottom_Adapter extends BaseAdapter {
    Context context;
    int mpos;
    List<String> mStrings = null;
    /**
     * Holds only the checkbox of the most recently built row, as each getView call overwrites it.
     */
    CheckBox item_takeorder_select;
    private int lastPosition = -1;
    private Vector<Boolean> vector = new Vector<Boolean>();
    public interface ItemListenerCheckBack { // 接口
        void ItemCheck(int i);
    }
    public ItemListenerCheckBack mItemListener;  // 定义接口

    public TakeOrder_bottom_Adapter(Context context, List<String> mStrings, ItemListenerCheckBack mItemListener) {
        super();
        this.context = context;
        this.mStrings = mStrings;
        this.mItemListener = mItemListener;
        for (int i = 0; i < mStrings.size(); i++) {
            vector.add(false);
        }
    }

    @Override
    public int getCount() {
        return mStrings.size();
    }

    @Override
    public Object getItem(int position) {
        return mStrings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        /**
         * 获取一个在数据集中指定位置的视图对象，我们可以根据Java代码去设置显示哪些控件
         **/
        View view;
        // A fresh row is inflated on every call and convertView is ignored, so each row gets its
        // own new listener.
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.item_takeorder_select, null);
        item_takeorder_select = (CheckBox) view.findViewById(R.id.item_takeorder_select);
        // The checked state is restored before the listener is attached, so this setChecked does
        // not fire the callback.
        if (vector.elementAt(position)) {
            item_takeorder_select.setChecked(true);
        } else {
            item_takeorder_select.setChecked(false);
        }
        String IP = mStrings.get(position);
        item_takeorder_select.setText(IP);
        item_takeorder_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking acts; unchecking a box neither changes the flags nor calls the
                // listener.
                if (isChecked) {
                    changeState(position);
                    mItemListener.ItemCheck(position);
                }
            }
        });
        return view;
    }
    /**
     * Clears the last position's flag, then toggles the new one, so only one flag is true and the
     * redraw unchecks the old box.
     */
    public void changeState(int position) {
        if (lastPosition != -1) {
            vector.setElementAt(false, lastPosition);
        }
        vector.setElementAt(!(vector.elementAt(position)), position);
        lastPosition = position;
        // 刷新 appasapter
        notifyDataSetChanged();
    }

    public int getPos() {
     return lastPosition;
    }
}
