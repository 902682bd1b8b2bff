/*
 * Backs a list of product categories in which one row can be highlighted and each row shows the
 * total quantity of its category's unbilled items on the bill given at construction. Selection
 * lives in a Vector of booleans that is index-aligned with the category list and filled once in
 * the constructor. changeState moves the highlight and redraws the whole list. getSum queries the
 * database on every call, and getView calls it up to twice per row. updateView redraws only the
 * count of one row that is on screen.
 */
package com.obmenia.mhtpad.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmenia.mhtpad.R;
import com.obmenia.model.MhtBillProduct;
import com.obmenia.model.ModelBase;
import com.obmenia.model.Product;
import com.obmenia.model.ProductCategory;

import java.util.List;
import java.util.Vector;

public class TakeOrder_Type_Adapter extends BaseAdapter {
    Context context;
    int mpos;
    List<ProductCategory> mProductCategorys = null;
    /**
     * Scratch total that getSum resets and refills on each call, so its value only means something
     * right after a getSum call.
     */
    int sum = 0;
    /**
     * -1 means no row has been selected yet, so changeState has no earlier flag to clear.
     */
    private int lastPosition = -1;
    /**
     * One flag per category, added only in the constructor, so a position beyond the initial list
     * size makes elementAt throw.
     */
    private Vector<Boolean> vector = new Vector<Boolean>();
    List<Product> mProducts = null;
    String billId = "";

    public TakeOrder_Type_Adapter(Context context,
                                  String billId,
                                  List<ProductCategory> mProductCategorys) {
        super();
        this.context = context;
        this.billId = billId;
        this.mProductCategorys = mProductCategorys;
        for (int i = 0; i < mProductCategorys.size(); i++) {
            vector.add(false);
        }
    }

    @Override
    public int getCount() {
        return mProductCategorys.size();
    }

    @Override
    public Object getItem(int position) {
        return mProductCategorys.get(position);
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
         * Convertview是每次调用getView方法时返回的view，其中保存着上次调用时填充的值，
         * 如果这个值为空则新建一个view对象，否则对其使用即可
         **/
        ViewHolder holder;
        View view;

        // Rows are recycled: a new row is inflated only when there is no convertView, and its
        // ViewHolder rides in the view tag so that reuse skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(R.layout.item_takeorder_type, null);
            holder.takeorder_type_subtv = (TextView) view.findViewById(R.id.takeorder_type_subtv);
            holder.takeorder_type_nametv = (TextView) view
                    .findViewById(R.id.takeorder_type_nametv);
            holder.takeorder_type_relative = view.findViewById(R.id.takeorder_type_relative);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        if (vector.elementAt(position)) {
            holder.takeorder_type_relative.setBackgroundResource(R.color.Red);
            // 加载bg(对应之前的list布局Id)
        } else {
            holder.takeorder_type_relative.setBackgroundResource(R.color.lefttopview);
        }
        //例如求和 设置key 计算value 更新View 例如合计
        if (getSum(mProductCategorys.get(position).getProductCategoryId()) != null) {
            holder.takeorder_type_subtv.setVisibility(View.VISIBLE);
            holder.takeorder_type_subtv.setText(getSum(mProductCategorys.get(position).getProductCategoryId()));
        } else {
            holder.takeorder_type_subtv.setVisibility(View.INVISIBLE);
        }

        holder.takeorder_type_nametv.setText(mProductCategorys.get(position).getName());
        return view;
    }

    class ViewHolder {
        View takeorder_type_leftview;
        TextView takeorder_type_subtv, takeorder_type_nametv;
        View takeorder_type_relative;
    }

    //刷新显示
    private void setData(TakeOrder_Type_Adapter.ViewHolder holder, int itemIndex) {
        if (getSum(mProductCategorys.get(itemIndex).getProductCategoryId()) != null) {
            holder.takeorder_type_subtv.setVisibility(View.VISIBLE);
            holder.takeorder_type_subtv.setText(getSum(mProductCategorys.get(itemIndex).getProductCategoryId()));
        } else {
            holder.takeorder_type_subtv.setVisibility(View.INVISIBLE);
        }
    }

    //局部刷新
    public void updateView(ListView takeorderlv, int itemIndex) {
        // 得到第一个可显示控件的位置，
        int visiblePosition = takeorderlv.getFirstVisiblePosition();
        // 只有当要更新的view在可见的位置时才更新，不可见时，跳过不更新
        if (itemIndex - visiblePosition >= 0 && itemIndex <= takeorderlv.getLastVisiblePosition()) {
            //得到要更新的item的view
            View view = takeorderlv.getChildAt(itemIndex
                    - visiblePosition);
            //调用adapter更新界面
            if (view.getTag() instanceof TakeOrder_Type_Adapter.ViewHolder) {
                // The child index is the adapter position minus the first visible position, e.g.
                // first visible 3 and item 5 gives child 2; rows outside the visible range were
                // skipped above because they are redrawn by getView when scrolled in.
                TakeOrder_Type_Adapter.ViewHolder holder = (ViewHolder) view.getTag();
                holder.takeorder_type_subtv = (TextView) view.findViewById(R.id.takeorder_type_subtv);
                setData(holder, itemIndex);
            }
        }
    }

    public void clear() {
        vector.removeAllElements();
    }


    /**
     * Loads this bill's items with isBilled=0, newest first, looks up each item's Product by id,
     * and adds positive quantities whose product is in the requested category; e.g. quantities 2,
     * 3 and -1 in that category give "5".
     */
    public String getSum(String productCategoryId) {
        sum = 0;
        List<MhtBillProduct> mResBillPros = ModelBase.db.findAllByWhere(MhtBillProduct.class, " billId ='" + billId + "' and isBilled=0", " addTime desc ");
        for (MhtBillProduct mResBillPro : mResBillPros) {
            Product product = ModelBase.db.findById(mResBillPro.getProductId(), Product.class);
            if (product.getProductCategoryId().equals(productCategoryId) && mResBillPro.getQuantity() > 0) {
                sum += mResBillPro.getQuantity();
            }
        }
        if (sum != 0) {
            return String.valueOf(sum);
        } else {
            return null;
        }
    }

    // 改变 List 中每个 Item 的状态
    public void changeState(int position) {
        // The previous flag is cleared before the toggle, so at most one row is highlighted;
        // selecting 2 then 4 leaves only 4 set, and selecting 2 twice clears it and then toggles
        // it back to true.
        if (lastPosition != -1) {
            vector.setElementAt(false, lastPosition);
        }
        vector.setElementAt(!(vector.elementAt(position)), position);
        lastPosition = position;
        // 刷新 appasapter
        notifyDataSetChanged();
    }
}
