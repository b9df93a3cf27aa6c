package caltavo.kissb.com.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;

/**
 * One row of LostRecordAdapter (layout lost_view): the product's image, the time and the address.
 */
public class LostViewHolder extends RecyclerView.ViewHolder {

    public ImageView ivProduct;
    public TextView tvTime;
    public TextView tvLocation;

    LostViewHolder(View itemView) {
        super(itemView);
        ivProduct = itemView.findViewById(R.id.iv_product);
        tvTime = itemView.findViewById(R.id.tv_time);
        tvLocation = itemView.findViewById(R.id.tv_location);
    }
}
