/*
 * Holds the views of one device_view row. They are looked up by id once, when the holder is
 * created, so DeviceAdapter can set the name, image, battery text, battery bars, side icons and
 * update hint without repeated lookups.
 */
package caltavo.kissb.com.ui.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;
import caltavo.kissb.com.ui.widget.VerticalBlackBatteryView;

public class DeviceViewHolder extends RecyclerView.ViewHolder {

    public TextView tvBatteryL;
    public TextView tvBatteryR;
    public TextView tvName;
    public ImageView ivProduct;
    /**
     * DeviceAdapter sets each bar's progress to the same percentage it writes into tvBatteryL or
     * tvBatteryR.
     */
    public VerticalBlackBatteryView bvLeft;
    public VerticalBlackBatteryView bvRight;

    public ImageView ivLeft;
    public ImageView ivRight;

    /**
     * This is the row's root frame; DeviceAdapter gives it a per-position transition name.
     */
    public RelativeLayout rlMain;

    public TextView tvTips;

    DeviceViewHolder(View itemView) {
        super(itemView);
        tvName = itemView.findViewById(R.id.device_view_tv_name);

        tvBatteryL = itemView.findViewById(R.id.device_view_tv_l_battery);
        tvBatteryR = itemView.findViewById(R.id.device_view_tv_r_battery);

        ivProduct = itemView.findViewById(R.id.device_view_iv_product);
        bvLeft = itemView.findViewById(R.id.device_view_vbbv_l);
        bvRight = itemView.findViewById(R.id.device_view_vbbv_r);

        rlMain = itemView.findViewById(R.id.rl_main);

        ivLeft = itemView.findViewById(R.id.iv_left);
        ivRight = itemView.findViewById(R.id.iv_right);

        tvTips = itemView.findViewById(R.id.device_view_tv_update_tips);
    }


}
