/*
 * Binds a list of HealthData records to rows inflated from data_view, each showing one day's date,
 * weekday, steps and heart rate through a HistoryView. The adapter keeps the caller's list, not a
 * copy. It passes row taps by position to an optional listener, and getItemView returns the last
 * row it inflated.
 */
package caltavo.kissb.com.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.widget.HistoryView;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;

import java.util.List;

/**
 * 水平滑动listview适配器
 */
public class DataAdapter extends RecyclerView.Adapter<DataAdapter.AgeViewHolder> implements LocateCenterHorizontalView.IAutoLocateHorizontalView {

    private Context mContext;
    private List<HealthData> mDatas;
    private View mView;
    /**
     * This is read when a row is bound, so rows bound before setListener is called get no click
     * handler until they are bound again.
     */
    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public DataAdapter(Context context, List<HealthData> datas) {
        mContext = context;
        this.mDatas = datas;
    }


    @Override
    public AgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The new row is stored in mView so getItemView can return a sample row. Each new holder
        // overwrites it.
        mView = LayoutInflater.from(mContext).inflate(R.layout.data_view, parent, false);
        return new AgeViewHolder(mView);
    }


    @Override
    public void onBindViewHolder(final AgeViewHolder holder, final int position) {
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is fixed when the row is bound, not looked up at click time.
                    listener.onItemClicked(position);
                }
            });
        }
        holder.historyView.setDayInMonth(mDatas.get(position).getDay());
        holder.historyView.setDayInWeek(mDatas.get(position).getWeekOfDay());
        holder.historyView.setSteps(mDatas.get(position).getSteps());
        // Heart rate is stored as a float and truncated toward zero for display, so 72.9 shows as
        // 72.
        holder.historyView.setHeartrate((int) mDatas.get(position).getHeartrate());
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called and never reads it.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public void onViewSelected(boolean beCenterView, int pos, RecyclerView.ViewHolder vh, int centerViewPos) {

    }

    @Override
    public View getItemView() {
        return mView;
    }

    public List<HealthData> getData() {
        return mDatas;
    }


    static class AgeViewHolder extends RecyclerView.ViewHolder {

        HistoryView historyView;

        AgeViewHolder(View itemView) {
            super(itemView);
            historyView = itemView.findViewById(R.id.history_view);
        }
    }

    public interface OnItemClickListener {
        void onItemClicked(int pos);
    }
}
