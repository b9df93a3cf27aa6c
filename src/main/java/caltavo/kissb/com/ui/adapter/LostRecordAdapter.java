/*
 * Lists LossLocation records in lost_view rows, each showing a product image chosen by product
 * code, the recorded time and the geolocation text. Every bind sets all three, so a recycled row
 * never shows a previous record's values. Taps go with the holder and position to an optional
 * listener. refresh replaces the held list's contents in place before redrawing.
 */
package caltavo.kissb.com.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.LossLocation;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;

import java.util.List;

/**
 * 水平滑动listview适配器
 */
public class LostRecordAdapter extends RecyclerView.Adapter<LostViewHolder> implements LocateCenterHorizontalView.IAutoLocateHorizontalView {

    private Context mContext;
    private List<LossLocation> mDatas;
    private View mView;
    /**
     * This is read at bind time, so rows bound before setListener is called get no click handler
     * until they are bound again.
     */
    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public LostRecordAdapter(Context context, List<LossLocation> datas) {
        mContext = context;
        this.mDatas = datas;
    }


    @Override
    public LostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The latest inflated row is kept for getItemView; each new holder replaces it.
        mView = LayoutInflater.from(mContext).inflate(R.layout.lost_view, parent, false);
        return new LostViewHolder(mView);
    }


    @Override
    public void onBindViewHolder(final LostViewHolder holder, final int position) {
        // This mapping differs from DeviceAdapter's. Here H16_PNK has its own image, and the three
        // KB522 codes share one. Unlisted codes, such as H12C or anything above 20, clear the
        // image, so a recycled row drops its previous one.
        switch (mDatas.get(position).getProduct()) {
            // To give a code its own image, add a case with its own break. Adding it to a
            // fall-through group makes it share that group's image.
            case VTProduct.H12:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h12);
                break;
            case VTProduct.KB522_3040_GKO:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_gko);
                break;
            case VTProduct.KB522_3040_NA:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_na);
                break;

            case VTProduct.H16:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h16);
                break;
            case VTProduct.H16_PNK:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h16_pnk);
                break;
            case VTProduct.H16E:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h16e);
                break;
            case VTProduct.H19:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h19);
                break;
            case VTProduct.H19_B:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h19b);
                break;
            case VTProduct.KB522:
            case VTProduct.KB522_3040_COMMON:
            case VTProduct.KB522_3040_COMMON_S:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_kb522);
                break;
            case VTProduct.MARK2:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_kc331);
                break;
            case VTProduct.KKC331_YELLOW:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_mk2_tq);
                break;
            case VTProduct.H16_TSO:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_tso);
                break;
            case VTProduct.H26E:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h26e);
                break;
            case VTProduct.H19E:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_m2);
                break;
            case VTProduct.HSN:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_hsn);
                break;
            case VTProduct.H16E_PNK:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_h16epnk);
                break;
            case VTProduct.KB522_NEW:
                holder.ivProduct.setImageResource(R.mipmap.ic_lost_gs);
                break;
            default:
                holder.ivProduct.setImageDrawable(null);
                break;
        }

        // Time and geolocation are shown as the record holds them, with no formatting here.
        holder.tvTime.setText(mDatas.get(position).getTime());
        holder.tvLocation.setText(mDatas.get(position).getGeolocation());

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured at bind time; the holder lets the caller reach the
                    // tapped row's views.
                    listener.onItemClicked(holder, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder never reads it.
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public void onViewSelected(boolean beCenterView, int pos, RecyclerView.ViewHolder vh, int centerViewPos) {

    }

    @Override
    public View getItemView() {
        // Returns the last row view created by onCreateViewHolder, or null before any row exists.
        return mView;
    }

    public List<LossLocation> getData() {
        return mDatas;
    }

    public interface OnItemClickListener {
        void onItemClicked(LostViewHolder holder, int pos);
    }

    /**
     * The held list is emptied and then refilled from lossLocations, so lossLocations must be a
     * different list object, or the rows end up empty. The caller's original list changes too,
     * because the adapter holds that list and not a copy.
     */
    public void refresh(List<LossLocation> lossLocations) {
        mDatas.removeAll(mDatas);
        mDatas.addAll(lossLocations);
        notifyDataSetChanged();
    }
}
