/*
 * Holds the single name label of an equalizer row, found by id once; both equalizer adapters bind
 * into it.
 */
package caltavo.kissb.com.ui.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import caltavo.kissb.com.R;

public class EqViewHolder extends RecyclerView.ViewHolder {

    public TextView tvName;

    EqViewHolder(View itemView) {
        super(itemView);
        tvName = itemView.findViewById(R.id.tv_eq_name);
    }
}
