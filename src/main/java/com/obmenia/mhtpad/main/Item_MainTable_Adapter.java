/*
 * Binds a list of MHTTable entries to grid cells that show the name, the head count, a status text
 * or the amount due, and an icon. Open tables read their first bill from the local database on
 * every bind. A tap on a cell, or a call to changefrash, turns the table's status into select and
 * clear flags and reports them through ItemClickCallBack. A table locked by another site instead
 * gets a short notice, which TimeCount closes. Highlighting comes from a per-row flag vector;
 * changeState moves the flag from the last chosen row to the new one.
 */
package com.obmenia.mhtpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obmenia.mhtpad.R;
import com.obmenia.mhtpad.base.OnConvertViewClickListener;
import com.obmenia.mhtpad.start.MyApplication;
import com.obmenia.model.MHTBill;
import com.obmenia.model.MHTTable;
import com.obmenia.model.ModelBase;

import java.util.List;
import java.util.Vector;

public class Item_MainTable_Adapter extends BaseAdapter
{
    
    /**
     * Used for inflating, resources, toasts and dialogs; TimeCount casts it to Activity, so it
     * must be one.
     */
    private Context context;
    // 是否开台和加锁使用
    private Boolean mIsSelect = false, mIsClear = false;
    
    /**
     * Set after the first missing-bill toast and never reset in this class, so that toast appears
     * at most once per adapter.
     */
    private Boolean TT = false;
    
    public ItemClickCallBack mItemClickCallBack;
    
    /**
     * The caller's own list, not a copy; addDatas clears and extends it in place.
     */
    private List<MHTTable> mMHTTable = null;
    
    /**
     * Time of the last counted click in milliseconds, shared by every cell, so two quick taps on
     * different tables also count as a double click.
     */
    private long mLasttime = 0;
    
    private long mNowtime = 0;
    
    // 初始化一个Vector,记录单选的位置
    private Vector<Boolean> vector = new Vector<Boolean>();
    
    /**
     * Each locked click replaces both timer and dialog, so clear() and TimeCount only ever see the
     * most recent notice.
     */
    private TimeCount timer = null;
    
    AlertDialog dialog = null;
    
    // 记录上一次选中的位置
    private int lastPosition = -1;
    
    /**
     * Receives the tapped table, mIsSelect (true for status 2), the row, whether the tap was a
     * double click, and mIsClear (true for status 4).
     */
    public interface ItemClickCallBack
    {
        public void ItemClick(MHTTable mhtTable, Boolean mIsSelect, int position, Boolean mIsDoubleClose, Boolean mIsClear);
    }
    
    public Item_MainTable_Adapter(Context context, List<MHTTable> mMHTTable, ItemClickCallBack itemClickCallBack)
    {
        super();
        this.context = context;
        this.mMHTTable = mMHTTable;
        this.mItemClickCallBack = itemClickCallBack;
        // One unselected flag per row; getView reads vector.elementAt(position), so the vector
        // must be at least as long as the list.
        for (int i = 0; i < mMHTTable.size(); i++)
        {
            vector.add(false);
        }
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_mainfraga_grideview, null);
            holder.item_maingridview_click = (RelativeLayout)convertView.findViewById(R.id.item_maingridview_click);
            holder.item_fraga_nouseful2 = (RelativeLayout)convertView.findViewById(R.id.item_fraga_nouseful2);
            holder.item_fraga_number = (TextView)convertView.findViewById(R.id.item_fraga_number);
            holder.item_fraga_money = (TextView)convertView.findViewById(R.id.item_fraga_money);
            holder.item_fraga_type = (TextView)convertView.findViewById(R.id.item_fraga_type);
            holder.item_fraga_maybewechat = (ImageView)convertView.findViewById(R.id.item_fraga_maybewechat);
            convertView.setTag(holder);
            // The listener is created only when a view is inflated and uses ids[0] as the row
            // index; the position is re-tagged under the same id on every bind below.
            holder.item_maingridview_click.setOnClickListener(new OnConvertViewClickListener(convertView, R.id.item_maingridview_click)
            {
                @Override
                public void onClickCallBack(View view, int... ids)
                {
                    // A table locked by a site other than this device's macId only shows a notice;
                    // the callback is not called.
                    if (mMHTTable.get(ids[0]).getIsLocked() && !mMHTTable.get(ids[0]).getPosSiteName().equals(MyApplication.macId))
                    {
                        // 提示用户，该台已经被锁定
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        View viewlayout = LayoutInflater.from(context).inflate(R.layout.item_menu_cuicaiok, null);
                        ImageView imageView = (ImageView)viewlayout.findViewById(R.id.item_menu_dialog_iv);
                        TextView iContent = (TextView)viewlayout.findViewById(R.id.item_menu_dialog_tv);
                        imageView.setBackgroundResource(R.drawable.emicrodialogerror);
                        iContent.setText(context.getResources().getString(R.string.main_thecantaihadlock));
                        builder.setView(viewlayout);
                        dialog = builder.create();
                        dialog.show();
                        // Closes the notice after 2000 ms; the 1000 ms ticks do nothing.
                        timer = new TimeCount(2000, 1000);
                        timer.start(); // 倒计时结束后关闭提示框
                    }
                    else
                    {
                        // Statuses other than 1, 2 and 4 leave both flags as the previous click or
                        // changefrash set them.
                        if (mMHTTable.get(ids[0]).getTableStatus() == 1)
                        {// 开台
                            mIsSelect = false;
                            mIsClear = false;
                        }
                        else if (mMHTTable.get(ids[0]).getTableStatus() == 2)
                        {// 已开台
                            mIsSelect = true;
                            mIsClear = false;
                        }
                        else if (mMHTTable.get(ids[0]).getTableStatus() == 4)
                        {// 反开台
                            mIsClear = true;
                            mIsSelect = false;
                        }
                        // 两次点击间隔小于1秒视为双击
                        mNowtime = System.currentTimeMillis();
                        // Example: taps at 5000 and 5600 ms differ by 600, so the second is
                        // reported as a double click. mNowtime is then zeroed, so mLasttime
                        // becomes 0 and a third tap at 6200 counts as single.
                        if (mNowtime - mLasttime < 1000)
                        {
                            mItemClickCallBack.ItemClick(mMHTTable.get(ids[0]), mIsSelect, ids[0], true, mIsClear);
                            mNowtime = 0;
                        }
                        else
                        {
                            mItemClickCallBack.ItemClick(mMHTTable.get(ids[0]), mIsSelect, ids[0], false, mIsClear);
                        }
                        mLasttime = mNowtime;
                    }
                }
            });
        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }
        // Every bind re-tags the view with its current position, keyed by the click id the
        // listener was built with.
        convertView.setTag(R.id.item_maingridview_click, position);
        holder.item_fraga_number.setText(mMHTTable.get(position).getName());
        holder.item_fraga_type.setText(String.valueOf(mMHTTable.get(position).getPeopleCount()) + context.getResources().getString(R.string.main_peopledesk));
        MHTTable mhtTable = mMHTTable.get(position);
        // Status picks the money text: 1 and unknown values show the free text, 2, 3 and 6 the
        // bill's amount, 4 the paid text and 5 the stop text.
        if (mhtTable.getTableStatus() == 1)
        {
            // INVISIBLE keeps the icon's space in the cell, while open tables use GONE, which
            // removes it from layout.
            holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
            holder.item_fraga_money.setText(context.getResources().getString(R.string.main_free));
            holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
        }
        else if (mhtTable.getTableStatus() == 2 || mhtTable.getTableStatus() == 3 || mhtTable.getTableStatus() == 6)
        {
            holder.item_fraga_number.setBackgroundResource(android.R.color.holo_orange_dark);
            // Doubles single quotes so the id stays inside the SQL literal; for example a'b
            // becomes a''b.
            String tableId = String.valueOf(mhtTable.getTableid()).replace("'", "''");
            List<MHTBill> l = ModelBase.db.findAllByWhere(MHTBill.class, " tableId='" + tableId + "' ");
            // Only the first matching bill is shown.
            if (l.size() > 0)
            {
                MHTBill bill = l.get(0);
                holder.item_fraga_money.setText(String.valueOf(bill.getNeedPayFee()));
                // The icon shows only for a non-null user that is non-blank after trimming; spaces
                // alone hide it.
                if (bill.getBdWeiXinUser() != null)
                {
                    if (!TextUtils.isEmpty(bill.getBdWeiXinUser().trim()))
                    {
                        holder.item_fraga_maybewechat.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.item_fraga_maybewechat.setVisibility(View.GONE);
                    }
                }
                else
                {
                    holder.item_fraga_maybewechat.setVisibility(View.GONE);
                }
                holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.Black));
            }
            else
            {
                // With no bill the money text and icon are emptied, not kept from the table this
                // recycled view last showed.
                holder.item_fraga_money.setText("");
                holder.item_fraga_maybewechat.setVisibility(View.GONE);
                if (!TT)
                {
                    Toast.makeText(context, context.getResources().getString(R.string.main_dataerrorpleaserelogin), Toast.LENGTH_LONG).show();
                    TT = true;
                }
            }
        }
        else if (mhtTable.getTableStatus() == 4)
        {
            holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
            holder.item_fraga_money.setText(context.getResources().getString(R.string.main_hadpaybill));
            holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
        }
        else if (mhtTable.getTableStatus() == 5)
        {
            holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
            holder.item_fraga_money.setText(context.getResources().getString(R.string.main_stopwork));
            holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
        }
        else
        {
            holder.item_fraga_maybewechat.setVisibility(View.INVISIBLE);
            holder.item_fraga_money.setText(context.getResources().getString(R.string.main_free));
            holder.item_fraga_money.setTextColor(context.getResources().getColor(R.color.sumber2));
        }
        // Runs after the status branch and sets both backgrounds in every case, so the highlight
        // decides the final colours.
        if (vector.elementAt(position))
        {
            // Selected rows that are not open turn blue; open ones (2, 3, 6) use checkeditem.
            if (mhtTable.getTableStatus() != 2 && mhtTable.getTableStatus() != 3 && mhtTable.getTableStatus() != 6)
            {// 这个只有三个状态
                holder.item_fraga_nouseful2.setBackgroundResource(android.R.color.holo_blue_dark);
                holder.item_fraga_number.setBackgroundResource(android.R.color.holo_blue_dark);
            }
            else
            {
                holder.item_fraga_nouseful2.setBackgroundResource(R.color.checkeditem);
                holder.item_fraga_number.setBackgroundResource(R.color.checkeditem);
            }
        }
        else
        {
            // When unselected, status 4 shares the orange number with the open statuses, and the
            // others get litterBlack.
            if (mhtTable.getTableStatus() == 2 || mhtTable.getTableStatus() == 3 || mhtTable.getTableStatus() == 4 || mhtTable.getTableStatus() == 6)
            {
                holder.item_fraga_nouseful2.setBackgroundResource(R.color.White);
                holder.item_fraga_number.setBackgroundResource(android.R.color.holo_orange_dark);
            }
            else
            {
                holder.item_fraga_nouseful2.setBackgroundResource(R.color.White);
                holder.item_fraga_number.setBackgroundResource(R.color.litterBlack);
            }
        }
        return convertView;
    }
    
    /**
     * Cancels only the most recent timer and empties the flags and the selection, but keeps the
     * list. Refill the flags through addDatas before the next getView.
     */
    public void clear()
    {
        if (timer != null)
        {
            timer.cancel();
        }
        vector.removeAllElements();
        lastPosition = -1;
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
        return position;
    }
    
    /**
     * flag true replaces the rows and false appends them. Flags are only appended, so a replace
     * without clear() keeps the old flags at the front: 3 rows with row 1 selected, then 2 tables
     * with flag true, gives 5 flags and row 1 still highlighted.
     */
    public void addDatas(List<MHTTable> tables, boolean flag)
    {
        if (flag)
        {
            mMHTTable.clear();
            mMHTTable.addAll(tables);
        }
        else
            mMHTTable.addAll(tables);
        // 添加Vector数据
        for (int i = 0; i < tables.size(); i++)
        {
            vector.add(false);
        }
        notifyDataSetChanged();
    }
    
    /**
     * 改变光标的状态
     * @param position 当前选中的position
     */
    public void changeState(int position)
    {
        // Example: tapping row 2 sets flag 2 and lastPosition 2; tapping row 5 clears 2 and sets
        // 5; tapping 5 again clears it, then the toggle sets it back, so a row stays selected
        // until another is chosen. position must be below the vector size, or setElementAt throws.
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
    
    /**
     * Repeats a single tap on a row without the lock notice or double-click timing. A table locked
     * by another site is skipped silently; otherwise the flags are set as for a click and the
     * callback gets false for double click. mLasttime is left untouched.
     */
    public void changefrash(int position)
    {
        if (!mMHTTable.get(position).getIsLocked() || mMHTTable.get(position).getPosSiteName().equals(MyApplication.macId))
        {
            if (mMHTTable.get(position).getTableStatus() == 1)
            {// 开台
                mIsSelect = false;
                mIsClear = false;
            }
            else if (mMHTTable.get(position).getTableStatus() == 2)
            {// 已开台
                mIsSelect = true;
                mIsClear = false;
            }
            else if (mMHTTable.get(position).getTableStatus() == 4)
            {
                // Same flags as a click on this status.
                mIsClear = true;// 反开台
                mIsSelect = false;
            }
            mItemClickCallBack.ItemClick(mMHTTable.get(position), mIsSelect, position, false, mIsClear);
        }
    }
    
    // 倒计时类，结束时关闭提示框
    public class TimeCount extends CountDownTimer
    {
        public TimeCount(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }
        
        @Override
        public void onTick(long millisUntilFinished)
        {
        }
        
        @Override
        public void onFinish()
        {
            // 倒计时结束时执行任务; the notice went with a closed screen
            if (((Activity) context).isDestroyed())
            {
                return;
            }
            // Reads the dialog field at finish time, so it closes whichever notice was shown last.
            if (dialog != null)
            {
                dialog.dismiss();
            }
        }
    }
    
}
