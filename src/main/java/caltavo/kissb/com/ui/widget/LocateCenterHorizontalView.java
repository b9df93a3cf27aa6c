package caltavo.kissb.com.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal list that keeps its selected item in the middle: padded by half its width less half an
 * item's, it snaps the item nearest the middle there when a scroll ends, and tells the adapter and
 * the listener which position is selected.
 */
public class LocateCenterHorizontalView extends RecyclerView {

    /** Adapters of this view hand out an item view (for its width) and hear of selection. */
    public interface IAutoLocateHorizontalView {
        View getItemView();

        void onViewSelected(boolean beCenterView, int pos, RecyclerView.ViewHolder vh, int centerViewPos);
    }

    public interface OnSelectedPositionChangedListener {
        void selectedPositionChanged(int pos);
    }

    private int initPos;
    private int selectedPos = -1;
    private OnSelectedPositionChangedListener listener;

    public LocateCenterHorizontalView(Context context) {
        this(context, null);
    }

    public LocateCenterHorizontalView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocateCenterHorizontalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
        new LinearSnapHelper().attachToRecyclerView(this);
    }

    /** The position selected when the adapter is first laid out. */
    public void setInitPos(int initPos) {
        this.initPos = initPos;
    }

    public void setOnSelectedPositionChangedListener(OnSelectedPositionChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        post(new Runnable() {
            @Override
            public void run() {
                moveToPosition(initPos);
            }
        });
    }

    /** Scrolls the item at pos to the middle and selects it. */
    public void moveToPosition(int pos) {
        if (getAdapter() == null || pos < 0 || pos >= getAdapter().getItemCount()) {
            return;
        }
        View item = ((IAutoLocateHorizontalView) getAdapter()).getItemView();
        int side = item == null ? 0 : Math.max(0, (getWidth() - item.getWidth()) / 2);
        setPadding(side, getPaddingTop(), side, getPaddingBottom());
        ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(pos, 0);
        select(pos);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) {
            return;
        }
        int middle = getWidth() / 2;
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null || Math.abs((child.getLeft() + child.getRight()) / 2 - middle)
                    < Math.abs((nearest.getLeft() + nearest.getRight()) / 2 - middle)) {
                nearest = child;
            }
        }
        if (nearest != null) {
            select(getChildAdapterPosition(nearest));
        }
    }

    private void select(int pos) {
        if (pos == selectedPos || pos == NO_POSITION) {
            return;
        }
        IAutoLocateHorizontalView adapter = (IAutoLocateHorizontalView) getAdapter();
        int old = selectedPos;
        selectedPos = pos;
        if (old != -1) {
            adapter.onViewSelected(false, old, findViewHolderForAdapterPosition(old), pos);
        }
        adapter.onViewSelected(true, pos, findViewHolderForAdapterPosition(pos), pos);
        if (listener != null) {
            listener.selectedPositionChanged(pos);
        }
    }
}
