/*
 * Works like EqViewAdapter but over EqProSetting entries. Each row is a name label whose selected
 * state follows isSelected. Rows are inflated from h12_eq_view or eq_view, depending on the flag
 * given at construction. Taps reach an optional listener with the holder and position. refresh
 * rewrites the held list in place and redraws all rows.
 */
package caltavo.kissb.com.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.models.EqProSetting;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;

import java.util.List;

/**
 * 水平滑动listview适配器
 */
public class H19EqViewAdapter extends RecyclerView.Adapter<EqViewHolder> implements LocateCenterHorizontalView.IAutoLocateHorizontalView {
    /**
     * Chooses the layout for every row and cannot change after construction.
     */
    private boolean isH12=false;
    private Context mContext;
    private List<EqProSetting> mDatas;
    private View mView;
    private OnItemClickListener listener;

    public H19EqViewAdapter(Context context, List<EqProSetting> datas, boolean isH12) {
        mContext = context;
        this.mDatas = datas;
        this.isH12 = isH12;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public EqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(mContext).inflate(isH12?R.layout.h12_eq_view:R.layout.eq_view, parent, false);
        return new EqViewHolder(mView);
    }


    @Override
    public void onBindViewHolder(final EqViewHolder holder, final int position) {
        holder.tvName.setText(mDatas.get(position).getName());
        // Setting this on each bind stops a recycled label from showing the previous entry's
        // selection.
        holder.tvName.setSelected(mDatas.get(position).isSelected());
        // Only a listener present at bind time is wired; one set later reaches rows only after
        // they are bound again.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClicked(holder, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so onBindViewHolder never reads it.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public void onViewSelected(boolean beCenterView, int pos, RecyclerView.ViewHolder vh, int centerViewPos) {

    }

    @Override
    public View getItemView() {
        return mView;
    }

    public interface OnItemClickListener {
        void onItemClicked(EqViewHolder holder, int pos);
    }

    public List<EqProSetting> getData() {
        return mDatas;
    }

    /**
     * The held list is cleared first, so settings must not be that same list, or the rows end up
     * empty.
     */
    public void refresh(List<EqProSetting> settings) {
        mDatas.removeAll(mDatas);
        mDatas.addAll(settings);
        notifyDataSetChanged();
    }
}
