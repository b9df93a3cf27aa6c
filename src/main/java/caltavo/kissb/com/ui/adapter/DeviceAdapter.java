/*
 * Shows each EarBud as a row from the device_view layout with its name, a product image chosen by
 * product code, an update hint and per-side battery readouts. The battery readouts appear only for
 * earbuds that were found. Rows get transition names based on their position so a tapped row's
 * image and frame can join a shared-element transition. Taps reach the listener together with the
 * holder. refresh swaps the contents of the held list in place and redraws every row.
 */
package caltavo.kissb.com.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.EarBud;
import caltavo.kissb.com.ui.widget.LocateCenterHorizontalView;

import java.util.List;

/**
 * 水平滑动listview适配器
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceViewHolder> implements LocateCenterHorizontalView.IAutoLocateHorizontalView {

    private Context mContext;
    private List<EarBud> mDatas;
    private View mView;
    /**
     * This is read at bind time, so a listener set later reaches rows only after they are bound
     * again.
     */
    private OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public DeviceAdapter(Context context, List<EarBud> datas) {
        mContext = context;
        this.mDatas = datas;
    }


    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The latest inflated row is kept so getItemView can return it; it is null until the first
        // holder is created.
        mView = LayoutInflater.from(mContext).inflate(R.layout.device_view, parent, false);
        return new DeviceViewHolder(mView);
    }


    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        holder.tvName.setText(mDatas.get(position).getProductName());

        // Codes not listed clear the image, so a recycled row drops the one it showed last. H16
        // and H16_PNK share one image, as do KB522 and KB522_3040_COMMON.
        switch (mDatas.get(position).getProduct()) {

            case VTProduct.H12:
                holder.ivProduct.setImageResource(R.mipmap.ic_h12);
                break;
            case VTProduct.KB522_3040_GKO:
                holder.ivProduct.setImageResource(R.mipmap.ic_gko);
                break;
            case VTProduct.KB522_3040_NA:
                holder.ivProduct.setImageResource(R.mipmap.ic_na);
                break;

            case VTProduct.H16:
            case VTProduct.H16_PNK:
                holder.ivProduct.setImageResource(R.mipmap.ic_h16);
                break;
            case VTProduct.H19:
                holder.ivProduct.setImageResource(R.mipmap.ic_h19);
                break;

            case VTProduct.KB522:
            case VTProduct.KB522_3040_COMMON:
                holder.ivProduct.setImageResource(R.mipmap.ic_ear);
                break;
            case VTProduct.MARK2:
                holder.ivProduct.setImageResource(R.mipmap.ic_mk2);
                break;
            case VTProduct.KKC331_YELLOW:
                holder.ivProduct.setImageResource(R.mipmap.ic_mk2_tq);
                break;

            default:
                holder.ivProduct.setImageDrawable(null);
                break;
        }
        // Names are unique per position. For example, row 3 gets 3_image and 3_rect, so a
        // transition can match the views of the tapped row.
        ViewCompat.setTransitionName(holder.ivProduct, String.valueOf(position) + "_image");
        ViewCompat.setTransitionName(holder.rlMain, String.valueOf(position) + "_rect");


        // Both branches set visibility, because holders are recycled and would otherwise keep the
        // previous earbud's state.
        if (mDatas.get(position).isNeedUpdate()) {
            holder.tvTips.setVisibility(View.VISIBLE);
        } else {
            holder.tvTips.setVisibility(View.GONE);
        }

        // A missing side is GONE, not INVISIBLE, so its text, bar and icon take no space. For a
        // found side, one value drives both the label and the bar: 80 becomes the text 80% and
        // progress 80.
        if (mDatas.get(position).isLeftFound()) {
            holder.tvBatteryL.setVisibility(View.VISIBLE);
            holder.bvLeft.setVisibility(View.VISIBLE);
            holder.tvBatteryL.setText(mDatas.get(position).getLeftBattery() + "%");
            holder.bvLeft.setProgress(mDatas.get(position).getLeftBattery());
            holder.ivLeft.setVisibility(View.VISIBLE);
        } else {
            holder.tvBatteryL.setVisibility(View.GONE);
            holder.bvLeft.setVisibility(View.GONE);
            holder.ivLeft.setVisibility(View.GONE);
        }

        // The right earbud follows the same rule as the left.
        if (mDatas.get(position).isRightFound()) {
            holder.tvBatteryR.setVisibility(View.VISIBLE);
            holder.bvRight.setVisibility(View.VISIBLE);
            holder.tvBatteryR.setText(mDatas.get(position).getRightBattery() + "%");
            holder.bvRight.setProgress(mDatas.get(position).getRightBattery());
            holder.ivRight.setVisibility(View.VISIBLE);
        } else {
            holder.tvBatteryR.setVisibility(View.GONE);
            holder.bvRight.setVisibility(View.GONE);
            holder.ivRight.setVisibility(View.GONE);
        }

        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder is passed so the caller can reach ivProduct and rlMain, whose
                    // transition names were set above.
                    listener.onItemClicked(holder, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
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
        void onItemClicked(DeviceViewHolder holder, int pos);
    }

    public List<EarBud> getData() {
        return mDatas;
    }

    /**
     * The held list is cleared and refilled from earBuds, so anyone holding that list through
     * getData or the constructor sees the new contents. earBuds must be a different list object,
     * because the held list is emptied before copying. The list given at construction must be
     * non-null.
     */
    public void refresh(List<EarBud> earBuds) {
        mDatas.removeAll(mDatas);
        mDatas.addAll(earBuds);
        notifyDataSetChanged();
    }
}
