/*
 * Feeds the area names to a ListView, showing each row as a CheckBox labelled with one name, and
 * keeps one checked flag per row in a Vector sized in the constructor. A row click is passed to
 * the SingleCheckCallBack with the row position. In MainActivity that callback calls changeState,
 * which moves the checked flag and redraws the list. The flags live only in this adapter, so a new
 * adapter starts with no row checked.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.obmenia.mhtpad.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MainLeftView_Adapter extends BaseAdapter{
    Context context;
    List<String> category;
    private int lastPosition = -1;
    /**
     * Holds one flag per entry of category, all false at first. Its size is fixed in the
     * constructor, so category must not grow afterwards.
     */
    private Vector<Boolean> vector = new Vector<Boolean>();
    private List<String> areaNames = new ArrayList<String>();
    public MainLeftView_Adapter(Context context, List<String> category,SingleCheckCallBack singleCheckCallBack) {
        super();
        this.context = context;
        this.category = category;
        this.mSingleCheck = singleCheckCallBack;
        for (int i = 0; i < category.size(); i++) {
            vector.add(false);
        }
    }

    public SingleCheckCallBack mSingleCheck;

    public interface SingleCheckCallBack {
        void singleCheck(int position);
    }

    @Override
    public int getCount() {
        return category.size();
    }

    @Override
    public Object getItem(int position) {
        return category.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    int mpos;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_mainfraga_horizontal_gridview, null);
            holder.item_fraga_numberarea = (CheckBox) convertView
                    .findViewById(R.id.item_fraga_numberarea);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // The checked state comes from vector, not from the recycled view, so a reused row shows
        // the right state.
        if (vector.elementAt(position)) {
            holder.item_fraga_numberarea.setChecked(true);
        } else {
            holder.item_fraga_numberarea.setChecked(false);
        }
        holder.item_fraga_numberarea.setText(category.get(position));
        // A new listener is made on each bind and captures this position, so a recycled CheckBox
        // reports the row it shows now.
        holder.item_fraga_numberarea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        mSingleCheck.singleCheck(position);
                    }
                });
        return convertView;
    }

    class ViewHolder {
        CheckBox item_fraga_numberarea;
    }

    public void changeState(int position) {

        // The previous flag is cleared before the new one is inverted. Given the same position
        // twice, the flag is cleared and then inverted back to true, so a row cannot be unchecked
        // this way.
        if (lastPosition != -1)
            vector.setElementAt(false, lastPosition);
        vector.setElementAt(!vector.elementAt(position), position);
        lastPosition = position;
        notifyDataSetChanged();
    }

}
