/*
 * Backs a grid of checkboxes, one per string, where at most one can be checked at a time. The
 * vector mirrors each row's checked state, and lastPosition holds the checked index or -1.
 * changeState and the checkbox listener keep the two in step, and getPos reports the choice to the
 * activity.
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

public class TakeOrder_Select_Adapter extends BaseAdapter {
	CheckBox item_takeorder_select;
	Context context;
	List<String> mStrings = null;
	int  mpos;
	private int lastPosition = -1;
	 private Vector<Boolean> vector = new Vector<Boolean>();
      
    public TakeOrder_Select_Adapter(Context context,List<String> mlist) {
        this.context = context;
        mStrings = mlist;
        for (int i = 0; i < mlist.size(); i++) {
            vector.add(false);
        }
    }

	@Override
	public int getCount() {
		return mStrings.size();
	}

	@Override
	public Object getItem(int pos) {
		return mStrings.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {
		// A new row is inflated on every call. The checked state is restored before the listener
		// is attached, so restoring it does not trigger changeState.
		view = LayoutInflater.from(context).inflate(R.layout.item_takeorder_select, null);
		item_takeorder_select = (CheckBox) view
				.findViewById(R.id.item_takeorder_select);
		if (vector.elementAt(pos)) {
			item_takeorder_select.setChecked(true);
        } else {
            item_takeorder_select.setChecked(false);
        }
			 String s = mStrings.get(pos);

			item_takeorder_select.setText(s);
		 item_takeorder_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeState(pos);
                } else if (pos == lastPosition) {
                    // unchecking the checked entry leaves none selected
                    vector.setElementAt(false, pos);
                    lastPosition = -1;
                }
            }
        });
		
		 
		return view;
	}

	   public void changeState(int position) {  
	        // Clears the previous choice, then toggles the new position and records it;
	        // notifyDataSetChanged redraws the rows from the vector.
	        if (lastPosition != -1) vector.setElementAt(false, lastPosition);
	        vector.setElementAt(!vector.elementAt(position), position);
	        lastPosition = position;  
	        notifyDataSetChanged();  
	    }  
	   public int getPos(){
			   return lastPosition;
		   }

}
