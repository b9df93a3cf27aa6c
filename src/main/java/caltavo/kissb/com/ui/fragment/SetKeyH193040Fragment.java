/*
 * Lets the user assign a function from a fixed list to the double click and the triple click of
 * each side, then sends the edited KeyConfig to MainActivity on save. onCreateView builds two
 * KeyConfig objects from the activity's current config. tempConfig receives every edit through
 * changeData, and originConfig is the baseline that decides whether the save/cancel bar is shown.
 * currentMode picks which side setData, changeData and the dropdown lists work on, and the side
 * tabs slide a dot between them. Saving first runs checkData for duplicates, and the activity's
 * reply reaches messageListener, which makes the saved values the new baseline.
 */
package caltavo.kissb.com.ui.fragment;

import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.listener.MessageListener;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.ui.widget.DotTextView;

/**
 * The tags on tvDouble, tvTrible and the list items are indices into fun, while KeyConfig holds
 * function codes. getIndexByFunction and changeData convert between the two.
 */
public class SetKeyH193040Fragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "SetKeyH193040Fragment";
    private LinearLayout llTab;
    private DotTextView tvDot;
    private TextView tvLeft, tvRight;
    private TextView tvDouble, tvTrible;
    private LinearLayout llDouble, llTriple;
    private ImageView ivDouble, ivTriple;
    private ObjectAnimator doubleShowAnimator, doubleHideAnimator;
    private ObjectAnimator tripleShowAnimator, tripleHideAnimator;
    private TextView tvDouble1, tvDouble2, tvDouble3, tvDouble4;
    private TextView tvTriple1, tvTriple2, tvTriple3, tvTriple4;
    /**
     * Gap in pixels between the two side tabs, 30dp. textWidth is each tab's width once llTab is
     * laid out, and both feed the dot positions.
     */
    private int textMargin;
    private int textWidth;
    private int currentMode = 0;// 0 左耳；1 右耳
    /**
     * Display names at indices 0-4, which are the values the list tags hold. Index 4 is an empty
     * label paired with function code 1.
     */
    private String[] fun = new String[5];
    private LinearLayout llEdit;
    /**
     * Registered with the activity in onCreateView and removed in onDestroy. It receives the
     * result of the setKeyConfig call made by the save button.
     */
    private MessageListener messageListener = new MessageListener() {
        @Override
        public void onSetKeyCallback(boolean isSuccess) {
            super.onSetKeyCallback(isSuccess);
            if (isSuccess) {
                // On success the tempConfig that was just sent becomes the new baseline, so later
                // edits are compared against the saved values.
                originConfig = new KeyConfig(tempConfig.getBytes());
                Toast.makeText(getContext(), getResources().getString(R.string.set_success), Toast.LENGTH_SHORT).show();
                llEdit.setVisibility(View.GONE);
                getAct().getKeyConfig();
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.set_fail), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Working config, changed by each selection and sent on save.
     */
    private KeyConfig tempConfig;
    /**
     * Baseline that changeData compares against to decide whether llEdit is visible.
     */
    private KeyConfig originConfig;
    /**
     * 4dp in pixels, half of the dot's 8dp rest width. It is subtracted so that the dot's center,
     * not its left edge, lands on a tab center.
     */
    private float dotRadius;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        fun[0] = getResources().getString(R.string.volume_down);
        fun[1] = getResources().getString(R.string.volume_up);
        fun[2] = getResources().getString(R.string.previous_song);
        fun[3] = getResources().getString(R.string.last_song);
        fun[4] = "";
        dotRadius = getResources().getDisplayMetrics().density * 4;
        View view = inflater.inflate(R.layout.fm_set_key, container, false);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        view.findViewById(R.id.tv_save).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        llTab = view.findViewById(R.id.ll_tab);
        tvDot = view.findViewById(R.id.tv_dot);
        tvLeft = view.findViewById(R.id.tv_left);
        tvRight = view.findViewById(R.id.tv_right);
        tvLeft.setOnClickListener(this);
        tvRight.setOnClickListener(this);

        tvDouble = view.findViewById(R.id.tv_double_func);
        tvTrible = view.findViewById(R.id.tv_triple_func);
        tvDouble.setOnClickListener(this);
        tvTrible.setOnClickListener(this);
        llDouble = view.findViewById(R.id.ll_double);
        llTriple = view.findViewById(R.id.ll_triple);
        ivDouble = view.findViewById(R.id.iv_double_arrow);
        ivTriple = view.findViewById(R.id.iv_triple_arrow);
        ivDouble.setOnClickListener(this);
        ivTriple.setOnClickListener(this);
        // Each open or close turns an arrow by 180 degrees. The hide animation runs from 270 to
        // 450, which rests at the same angle as 90, so show and hide can alternate without a jump.
        // closeAll resets the arrows to 90 directly.
        doubleShowAnimator = ObjectAnimator.ofFloat(ivDouble, "rotation", 90f, 270f);
        doubleShowAnimator.setDuration(300);
        doubleHideAnimator = ObjectAnimator.ofFloat(ivDouble, "rotation", 270f, 450f);
        doubleHideAnimator.setDuration(300);
        tripleShowAnimator = ObjectAnimator.ofFloat(ivTriple, "rotation", 90f, 270f);
        tripleShowAnimator.setDuration(300);
        tripleHideAnimator = ObjectAnimator.ofFloat(ivTriple, "rotation", 270f, 450f);
        tripleHideAnimator.setDuration(300);

        tvDouble1 = view.findViewById(R.id.tv_double_1);
        tvDouble2 = view.findViewById(R.id.tv_double_2);
        tvDouble3 = view.findViewById(R.id.tv_double_3);
        tvDouble4 = view.findViewById(R.id.tv_double_4);
        // Each list shows only three entries; the fourth slot stays hidden even though
        // refreshTriple fills it.
        tvDouble4.setVisibility(View.GONE);

        tvTriple1 = view.findViewById(R.id.tv_triple1);
        tvTriple2 = view.findViewById(R.id.tv_triple2);
        tvTriple3 = view.findViewById(R.id.tv_triple3);
        tvTriple4 = view.findViewById(R.id.tv_triple4);
        tvTriple4.setVisibility(View.GONE);

        tvDouble1.setOnClickListener(this);
        tvDouble2.setOnClickListener(this);
        tvDouble3.setOnClickListener(this);
        tvDouble4.setOnClickListener(this);

        tvTriple1.setOnClickListener(this);
        tvTriple2.setOnClickListener(this);
        tvTriple3.setOnClickListener(this);
        tvTriple4.setOnClickListener(this);

        // Two separate KeyConfig objects are built from the activity's config bytes, so edits to
        // tempConfig leave originConfig as it was.
        tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
        originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
        // setData must run before any list opens, because refreshDouble and refreshTriple cast the
        // tags it sets on tvDouble and tvTrible to Integer.
        setData();

        textMargin = (int) (30 * getResources().getDisplayMetrics().density);
        // Posted so that llTab has been measured, since its width is 0 before layout. Example: a
        // width of 700px at density 2 gives textMargin 60, textWidth 320 and a left-tab dot offset
        // of 160 - 8 = 152.
        llTab.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "width:" + llTab.getWidth());
                textWidth = (llTab.getWidth() - textMargin) / 2;
                tvDot.setTranslationX(textWidth / 2 - dotRadius);
            }
        });
        llEdit = view.findViewById(R.id.ll_edit);
        llEdit.setVisibility(View.GONE);
        // Replaces any listener the activity held; onDestroy sets it back to null.
        getAct().setUpgradeListener(messageListener);
        return view;
    }

    /**
     * Places the drawable to the left of the text at its intrinsic size.
     */
    void setTextViewLeftDrawable(TextView view, @DrawableRes int res) {
        view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(res), null, null, null);
    }

    void dot2Left() {
        // The width goes from 8dp to 40dp and back, so the dot stretches while it slides and ends
        // at its rest size.
        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(tvDot, "width", (int) (8 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density), (int) (8 * getResources().getDisplayMetrics().density));
        widthAnimator.setDuration(300);
        widthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        widthAnimator.start();
        // Moves from the right tab's center to the left tab's. With textWidth 320, textMargin 60
        // and radius 8, that is 532 to 152. textWidth stays 0 until the posted runnable has run.
        ObjectAnimator translateX = ObjectAnimator.ofFloat(tvDot, "translationX", 3 * textWidth / 2 + textMargin - dotRadius, textWidth / 2 - dotRadius);
        translateX.setInterpolator(new AccelerateInterpolator());
        translateX.setDuration(300);
        translateX.start();
    }

    void dot2Right() {
        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(tvDot, "width", (int) (8 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density), (int) (8 * getResources().getDisplayMetrics().density));
        widthAnimator.setDuration(300);
        widthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        widthAnimator.start();
        // Mirror of dot2Left: in the same example the dot moves from 152 to 532.
        ObjectAnimator translateX = ObjectAnimator.ofFloat(tvDot, "translationX", textWidth / 2 - dotRadius, 3 * textWidth / 2 + textMargin - dotRadius);
        translateX.setDuration(300);
        translateX.setInterpolator(new AccelerateInterpolator());
        translateX.start();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener registered in onCreateView, so its callbacks no longer reach this
        // fragment's views.
        getAct().setUpgradeListener(null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                getAct().onBackPressed();
                break;
            case R.id.tv_save:
                // A config with two identical functions is not sent; checkData shows a message
                // instead. The save result arrives later in messageListener.
                if (checkData())
                    getAct().setKeyConfig(tempConfig);
                break;
            case R.id.tv_cancel:
                // Discards edits by rebuilding both configs from the activity. currentMode is
                // kept, so the same side is redrawn.
                tempConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                originConfig = new KeyConfig(getAct().fetchKeyConfig().getBytes());
                setData();
                llEdit.setVisibility(View.GONE);
                break;
            case R.id.tv_left:
                // Clicking the side already shown does nothing. Open lists are closed first so
                // that their entries, which were built for the previous side, are not reused.
                if (currentMode != 0) {
                    currentMode = 0;
                    tvLeft.setTextColor(getResources().getColor(R.color.dialogTextColor));
                    tvLeft.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    tvRight.setTextColor(getResources().getColor(R.color.hintColor));
                    tvRight.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    closeAll();
                    setData();
                    dot2Left();
                }
                break;
            case R.id.tv_right:
                if (currentMode != 1) {
                    currentMode = 1;
                    tvLeft.setTextColor(getResources().getColor(R.color.hintColor));
                    tvLeft.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    tvRight.setTextColor(getResources().getColor(R.color.dialogTextColor));
                    tvRight.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                    dot2Right();
                    closeAll();
                    setData();
                }
                break;
            case R.id.tv_double_func:
            case R.id.iv_double_arrow:
                // Toggles the double-click list. The entries are rebuilt on each open because they
                // depend on the current choice and side.
                if (llDouble.getVisibility() == View.VISIBLE) {
                    llDouble.setVisibility(View.GONE);
                    doubleHideAnimator.start();
                } else {
                    refreshDouble();
                    llDouble.setVisibility(View.VISIBLE);
                    doubleShowAnimator.start();
                }
                break;
            // Copies the picked entry's label and index tag onto the header, so the next
            // refreshDouble skips that entry, then records the function in tempConfig. The other
            // items repeat this with their own view.
            case R.id.tv_double_1:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble1.getText().toString());
                tvDouble.setTag(tvDouble1.getTag());
                changeData((Integer) tvDouble1.getTag(), true);
                break;
            case R.id.tv_double_2:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble2.getText().toString());
                tvDouble.setTag(tvDouble2.getTag());
                changeData((Integer) tvDouble2.getTag(), true);
                break;
            case R.id.tv_double_3:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble3.getText().toString());
                tvDouble.setTag(tvDouble3.getTag());
                changeData((Integer) tvDouble3.getTag(), true);
                break;
            case R.id.tv_double_4:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble4.getText().toString());
                tvDouble.setTag(tvDouble4.getTag());
                changeData((Integer) tvDouble4.getTag(), true);
                break;
            // Same toggle as the double-click list, with four rebuilt entries.
            case R.id.tv_triple_func:
            case R.id.iv_triple_arrow:
                if (llTriple.getVisibility() == View.VISIBLE) {
                    llTriple.setVisibility(View.GONE);
                    tripleHideAnimator.start();
                } else {
                    refreshTriple();
                    llTriple.setVisibility(View.VISIBLE);
                    tripleShowAnimator.start();
                }
                break;
            // Works as in the double-click list, but changeData writes the triple-click field.
            case R.id.tv_triple1:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple1.getText().toString());
                tvTrible.setTag(tvTriple1.getTag());
                changeData((Integer) tvTriple1.getTag(), false);
                break;
            case R.id.tv_triple2:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple2.getText().toString());
                tvTrible.setTag(tvTriple2.getTag());
                changeData((Integer) tvTriple2.getTag(), false);
                break;
            case R.id.tv_triple3:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple3.getText().toString());
                tvTrible.setTag(tvTriple3.getTag());
                changeData((Integer) tvTriple3.getTag(), false);
                break;
            case R.id.tv_triple4:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple4.getText().toString());
                tvTrible.setTag(tvTriple4.getTag());
                changeData((Integer) tvTriple4.getTag(), false);
                break;
        }
    }

    boolean checkData() {
        boolean pass = true;
        // The order here matches getTextByKey indices 0-3. Every pair is compared once; for
        // example, a left double of 32 and a right triple of 32 fail at i=0, j=3, and the message
        // names those two keys.
        int functions[] = new int[]{tempConfig.getLeftDoubleClick(), tempConfig.getLeftTribleClick(), tempConfig.getRightDoubleClick(), tempConfig.getRightTribleClick()};
        for (int i = 0; i < functions.length - 1; i++) {
            for (int j = i + 1; j < functions.length; j++) {
                if (functions[i] == functions[j]) {
                    pass = false;
                    // Key -1 matches no default case, so the function name is shown without the
                    // default suffix.
                    Toast.makeText(getContext(), getResources().getString(R.string.set_key_tips,getTextByKey(i),getTextByKey(j),getTextByFunction(functions[i],-1)), Toast.LENGTH_LONG).show();
                    // Only the first duplicate found is reported.
                    return pass;
                }
            }
        }
        return pass;
    }

    /**
     * Indices here follow the checkData array order (left double, left triple, right double, right
     * triple), unlike the key numbering used by setData and getTextByFunction. Indices outside 0-3
     * give an empty string.
     */
    private String getTextByKey(int index){
        String text = "";
        switch (index){
            case 0:
                text = getResources().getString(R.string.double_left);
                break;
            case 1:
                text = getResources().getString(R.string.triple_left);
                break;
            case 2:
                text = getResources().getString(R.string.double_right);
                break;
            case 3:
                text = getResources().getString(R.string.triple_right);
                break;
        }
        return  text;
    }

    /**
     * index is a fun index taken from a list tag. It is turned into a function code (0 to 32, 1 to
     * 16, 2 to 4, 3 to 8) and written to the field chosen by currentMode and isDouble. Index 4, or
     * any other value, changes nothing.
     */
    void changeData(int index, boolean isDouble) {
        if (currentMode == 0) {
            switch (index) {
                case 3:
                    if (isDouble)
                        tempConfig.setLeftDoubleClick(8);
                    else
                        tempConfig.setLeftTribleClick(8);
                    break;
                case 2:
                    if (isDouble)
                        tempConfig.setLeftDoubleClick(4);
                    else
                        tempConfig.setLeftTribleClick(4);
                    break;
                case 0:
                    if (isDouble)
                        tempConfig.setLeftDoubleClick(32);
                    else
                        tempConfig.setLeftTribleClick(32);
                    break;
                case 1:
                    if (isDouble)
                        tempConfig.setLeftDoubleClick(16);
                    else
                        tempConfig.setLeftTribleClick(16);
                    break;
            }
        } else {
            switch (index) {
                case 3:
                    if (isDouble)
                        tempConfig.setRightDoubleClick(8);
                    else
                        tempConfig.setRightTribleClick(8);
                    break;
                case 2:
                    if (isDouble)
                        tempConfig.setRightDoubleClick(4);
                    else
                        tempConfig.setRightTribleClick(4);
                    break;
                case 0:
                    if (isDouble)
                        tempConfig.setRightDoubleClick(32);
                    else
                        tempConfig.setRightTribleClick(32);
                    break;
                case 1:
                    if (isDouble)
                        tempConfig.setRightDoubleClick(16);
                    else
                        tempConfig.setRightTribleClick(16);
                    break;
            }
        }
        // The bar is visible only while tempConfig differs from originConfig in any of the four
        // fields, so picking the original value again hides it.
        if (tempConfig.getLeftDoubleClick() == originConfig.getLeftDoubleClick() &&
                tempConfig.getLeftTribleClick() == originConfig.getLeftTribleClick() &&
                tempConfig.getRightDoubleClick() == originConfig.getRightDoubleClick() &&
                tempConfig.getRightTribleClick() == originConfig.getRightTribleClick()) {
            llEdit.setVisibility(View.GONE);
        } else {
            llEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both lists and sets the arrows to 90 degrees without animation, matching the closed
     * state the show animators start from.
     */
    private void closeAll() {
        llDouble.setVisibility(View.GONE);
        ivDouble.setRotation(90f);
        llTriple.setVisibility(View.GONE);
        ivTriple.setRotation(90f);
    }

    private void setData() {
        // key：0 左耳双击，1 右耳双击，2 左耳三击，3 右耳三击
        if (currentMode == 0) {
            tvDouble.setText(getTextByFunction(tempConfig.getLeftDoubleClick(), 0));
            tvDouble.setTag(getIndexByFunction(tempConfig.getLeftDoubleClick()));
            tvTrible.setText(getTextByFunction(tempConfig.getLeftTribleClick(), 2));
            tvTrible.setTag(getIndexByFunction(tempConfig.getLeftTribleClick()));
        } else {
            tvDouble.setText(getTextByFunction(tempConfig.getRightDoubleClick(), 1));
            tvDouble.setTag(getIndexByFunction(tempConfig.getRightDoubleClick()));
            tvTrible.setText(getTextByFunction(tempConfig.getRightTribleClick(), 3));
            tvTrible.setTag(getIndexByFunction(tempConfig.getRightTribleClick()));
        }
    }

    /**
     * The default suffix is added only when key is the slot that the code is the default for: 32
     * for key 0, 4 for key 1, 16 for key 2 and 8 for key 3. Code 1 gives the empty fun[4], and
     * unknown codes fall back to fun[0] without a suffix.
     */
    String getTextByFunction(int function, int key) {//设置按键功能的文字，如果当前功能是该按键的默认功能，需要拼接上“（默认）”
        String text;
        switch (function) {
            case 8:
                text = fun[3] + (key == 3 ? getResources().getString(R.string.default_key) : "");
                break;
            case 1:
                text = fun[4];
                break;
            case 4:
                text = fun[2] + (key == 1 ? getResources().getString(R.string.default_key) : "");
                break;
            case 32:
                text = fun[0] + (key == 0 ? getResources().getString(R.string.default_key) : "");
                break;
            case 16:
                text = fun[1] + (key == 2 ? getResources().getString(R.string.default_key) : "");
                break;
            default:
                text = fun[0];
        }
        return text;
    }

    /**
     * Here defaultKey is a fun index: the default function of the current side's double click, 0
     * on the left and 2 on the right. Trace with currentIndex 2: index takes 0, then 1, then 2 is
     * skipped to 3, so the list shows fun[0], fun[1] and fun[3].
     */
    private void refreshDouble() {//功能选择列表：跳过当前功能，依次显示其余功能
        int currentIndex = (Integer) tvDouble.getTag();
        int defaultKey;
        if (currentMode == 0) {
            defaultKey = 0;
        } else {
            defaultKey = 2;
        }
        // Starts at 1 when the current choice is 0, so the first entry is never the current one.
        int index = currentIndex == 0 ? 1 : 0;
        tvDouble1.setText(fun[index]);
        tvDouble1.setTag(new Integer(index));
        if (index == defaultKey)
            tvDouble1.setText(tvDouble1.getText() + getResources().getString(R.string.default_key));
        index++;
        if (index == currentIndex)
            index++;
        tvDouble2.setText(fun[index]);
        tvDouble2.setTag(new Integer(index));
        if (index == defaultKey)
            tvDouble2.setText(tvDouble2.getText() + getResources().getString(R.string.default_key));
        index++;
        if (index == currentIndex)
            index++;
        tvDouble3.setText(fun[index]);
        tvDouble3.setTag(new Integer(index));
        if (index == defaultKey)
            tvDouble3.setText(tvDouble3.getText() + getResources().getString(R.string.default_key));
    }

    /**
     * Same walk as refreshDouble over four slots, with defaults 1 on the left and 3 on the right.
     * With currentIndex 3 the last step skips to 4 and puts the empty fun[4] in tvTriple4. index
     * never goes above 4, so fun stays in bounds.
     */
    private void refreshTriple() {
        int currentIndex = (Integer) tvTrible.getTag();
        int defaultKey;
        if (currentMode == 0) {
            defaultKey = 1;
        } else {
            defaultKey = 3;
        }
        int index = currentIndex == 0 ? 1 : 0;
        tvTriple1.setText(fun[index]);
        tvTriple1.setTag(new Integer(index));
        if (index == defaultKey)
            tvTriple1.setText(tvTriple1.getText() + getResources().getString(R.string.default_key));
        index++;
        if (index == currentIndex)
            index++;
        tvTriple2.setText(fun[index]);
        tvTriple2.setTag(new Integer(index));
        if (index == defaultKey)
            tvTriple2.setText(tvTriple2.getText() + getResources().getString(R.string.default_key));
        index++;
        if (index == currentIndex)
            index++;
        tvTriple3.setText(fun[index]);
        tvTriple3.setTag(new Integer(index));
        if (index == defaultKey)
            tvTriple3.setText(tvTriple3.getText() + getResources().getString(R.string.default_key));
        index++;
        if (index == currentIndex)
            index++;
        tvTriple4.setText(fun[index]);
        tvTriple4.setTag(new Integer(index));
        if (index == defaultKey)
            tvTriple4.setText(tvTriple4.getText() + getResources().getString(R.string.default_key));
    }

    /**
     * The cast is not checked. getActivity returns null while the fragment is not attached, and so
     * does this method.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    /**
     * Reverses the code mapping in changeData and adds code 1 to index 4. Unknown codes give 0,
     * which agrees with getTextByFunction showing fun[0] for them.
     */
    int getIndexByFunction(int function) {
        int index;
        switch (function) {
            case 8:
                index = 3;
                break;
            case 1:
                index = 4;
                break;
            case 4:
                index = 2;
                break;
            case 32:
                index = 0;
                break;
            case 16:
                index = 1;
                break;
            default:
                index = 0;
        }
        return index;
    }
}
