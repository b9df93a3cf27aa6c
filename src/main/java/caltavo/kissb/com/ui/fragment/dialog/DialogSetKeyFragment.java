/*
 * Shows a bottom dialog where the user chooses, for the left or right earbud, which of five
 * functions a double click and a triple click trigger, and sees whether touch is on for that side.
 * onCreateView loads the KeyConfig from MainActivity, fills the two summary rows through setData,
 * and adapts the layout to the connected device type. Clicking a tab switches currentMode, moves
 * the dot indicator and re-reads the config and touch status. Clicking a summary row opens a list
 * of the other four functions, built by refreshDouble or refreshTriple. Picking an item writes the
 * matching device code into the shared config through changeData and hands the whole config back
 * to the activity; function indices 0 to 4 travel in view tags and map to codes 1, 32, 16, 4 and
 * 8.
 */
package caltavo.kissb.com.ui.fragment.dialog;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import caltavo.kissb.com.R;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.kisslib.VTProduct;
import caltavo.kissb.com.models.KeyConfig;
import caltavo.kissb.com.ui.widget.DotTextView;

/**
 * Acts as the click listener for every tappable view in the layout, so onClick dispatches on the
 * view id.
 */
public class DialogSetKeyFragment extends DialogFragment implements View.OnClickListener {

    public static final String TAG = "DialogSetKeyFragment";

    /**
     * tvDouble and tvTrible are the summary rows for the current side; each row's tag holds the
     * function index (0 to 4) of its current choice.
     */
    private TextView tvLeft, tvRight, tvDouble, tvTrible;

    private ImageView ivDouble, ivTriple, ivExit, ivTouch;

    /**
     * The four choices in each drop-down list; each tag holds the fun index the item shows, and
     * onClick copies that tag onto the summary row.
     */
    private TextView tvDouble1, tvDouble2, tvDouble3, tvDouble4;
    private TextView tvTriple1, tvTriple2, tvTriple3, tvTriple4;
    /**
     * Drop-down containers for the double and triple choices; at most one of them is expected to
     * be open at a time after a tab switch, because closeAll hides both.
     */
    private LinearLayout llDouble, llTriple;

    /**
     * 0 means the left tab is active and 1 the right one; this picks the config slots, the touch
     * status bit and the default marks.
     */
    private int currentMode = 0;

    private LinearLayout llTab;

    private DotTextView tvDot;
    /**
     * Set to 4dp, half of the 8dp dot width that the dot animators settle on, so subtracting it
     * centres the dot under a label.
     */
    private float dotRadius;

    private int textWidth; //左边字的宽度
    private int textMargin; //两个文字之间的间距

    /**
     * Labels for function indices 0 to 4, filled in onCreateView; the same indices are stored in
     * view tags and converted to device codes by changeData.
     */
    private String[] fun = new String[5];

    /**
     * The show animators turn an arrow from 90 to 270 degrees and the hide animators carry on from
     * 270 to 450, which looks the same as 90, so every toggle keeps rotating in one direction.
     */
    private ObjectAnimator doubleShowAnimator, tripleShowAnimator;

    private ObjectAnimator doubleHideAnimator, tripleHideAnimator;

    private LinearLayout llMainBg;

    private TextView tvTouchTitle, tvTouchTips, tvTouchStatus;

    private RelativeLayout rlTouch;

    /**
     * Measured height of the triple list at first layout; the exit icon's top margin is set to it
     * whenever both lists are closed.
     */
    private int margin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Android requires requestFeature before a window's content is set; at this point the
        // dialog exists but the fragment view has not yet been placed in it.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // A transparent window background lets the cropped bitmap set on llMainBg show without the
        // default dialog frame behind it.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Labels are read first because setData, called further down, looks them up through
        // getTextByFunction.
        fun[0] = getResources().getString(R.string.pause_play);
        fun[1] = getResources().getString(R.string.volume_down);
        fun[2] = getResources().getString(R.string.volume_up);
        fun[3] = getResources().getString(R.string.previous_song);
        fun[4] = getResources().getString(R.string.last_song);

        dotRadius = getResources().getDisplayMetrics().density * 4;


        // Inflated without attaching to container; DialogFragment later installs the returned view
        // as the dialog's content.
        View view = inflater.inflate(R.layout.dialog_setkey, container, false);
        tvTouchTitle = view.findViewById(R.id.tv_touch_title);
        llTab = view.findViewById(R.id.ll_tab);
        llMainBg = view.findViewById(R.id.ll_main_bg);
        tvDot = view.findViewById(R.id.tv_dot);
        ivExit = view.findViewById(R.id.iv_exit);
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

        // Each animator is built once and reused, so repeated toggles only restart it instead of
        // allocating new ones.
        doubleShowAnimator = ObjectAnimator.ofFloat(ivDouble, "rotation", 90, 90 + 180);
        doubleShowAnimator.setDuration(300);

        doubleHideAnimator = ObjectAnimator.ofFloat(ivDouble, "rotation", 90 + 180, 90 + 360);
        doubleHideAnimator.setDuration(300);

        tripleShowAnimator = ObjectAnimator.ofFloat(ivTriple, "rotation", 90, 90 + 180);
        tripleShowAnimator.setDuration(300);

        tripleHideAnimator = ObjectAnimator.ofFloat(ivTriple, "rotation", 90 + 180, 90 + 360);
        tripleHideAnimator.setDuration(300);

        tvTouchStatus = view.findViewById(R.id.tv_touch_status);

        tvTouchTips = view.findViewById(R.id.tv_touch_switch_tips);

        rlTouch = view.findViewById(R.id.rl_touch);

        tvDouble1 = view.findViewById(R.id.tv_double_1);
        tvDouble2 = view.findViewById(R.id.tv_double_2);
        tvDouble3 = view.findViewById(R.id.tv_double_3);
        tvDouble4 = view.findViewById(R.id.tv_double_4);
        tvTriple1 = view.findViewById(R.id.tv_triple1);
        tvTriple2 = view.findViewById(R.id.tv_triple2);
        tvTriple3 = view.findViewById(R.id.tv_triple3);
        tvTriple4 = view.findViewById(R.id.tv_triple4);

        tvDouble1.setOnClickListener(this);
        tvDouble2.setOnClickListener(this);
        tvDouble3.setOnClickListener(this);
        tvDouble4.setOnClickListener(this);
        tvTriple1.setOnClickListener(this);
        tvTriple2.setOnClickListener(this);
        tvTriple3.setOnClickListener(this);
        tvTriple4.setOnClickListener(this);
        ivTouch = view.findViewById(R.id.iv_touch);
        ivExit.setOnClickListener(this);

        // Posted so it runs after the first layout pass, when llTriple has a real measured height;
        // the list has to stay visible until then to be measured, and is hidden only afterwards.
        view.post(new Runnable() {
            @Override
            public void run() {
                margin = llTriple.getMeasuredHeight();
                setIvMargin(margin);
                llTriple.setVisibility(View.GONE);
            }
        });
        // The config must be loaded before setData, which reads its four click slots; the same
        // object is then changed in place by changeData.
        config = getAct().fetchKeyConfig();

        setData();


        // 30dp gap between the two tab labels, also used by dot2Right to find the right label's
        // centre.
        textMargin = (int) (getResources().getDisplayMetrics().density * 30);
        // Posted because llTab has no width until it has been laid out; dot2Left and dot2Right
        // depend on textWidth set here.
        llTab.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "width:" + llTab.getWidth());
                // Each label gets half of the tab width once the gap is removed. A 330px tab with
                // a 60px gap gives textWidth 135, and the dot starts at 67 less dotRadius, centred
                // under the left label.
                textWidth = (llTab.getWidth() - textMargin) / 2;
                tvDot.setTranslationX(textWidth / 2 - dotRadius);
            }
        });

        // H12 never shows the touch switch. refreshStatus(0) treats both sides as on there and
        // uses the red text colour.
        int type = getAct().getConnectedDeviceType();
        Bitmap tempBitMap;
        switch (type) {
            // On H12, refreshStatus(0) takes the enabled branch, so both summary rows stay
            // clickable even though the touch switch is hidden.
            case VTProduct.H12:
                refreshStatus(0);
                tvTouchTitle.setVisibility(View.GONE);
                rlTouch.setVisibility(View.GONE);
                tempBitMap = BitmapFactory.decodeResource(getResources(), R.mipmap.pc_h12_bg);
                setTextViewLeftDrawable(tvRight, R.mipmap.ic_h12_rightmark);
                tvDot.setBackground(getResources().getDrawable(R.drawable.reddot_shape, null));
                break;

            // Only MARK2 and KKC331_YELLOW show the touch title; the switch row itself also needs
            // new enough firmware.
            case VTProduct.MARK2:
            case VTProduct.KKC331_YELLOW:
                // the touch switch needs firmware newer than 8196 on both earbuds
                if (getAct().getLeftVersion() <= 8196 ||
                        getAct().getRightVersion() <= 8196) {
                    rlTouch.setVisibility(View.GONE);
                } else {
                    rlTouch.setVisibility(View.VISIBLE);
                    // For older firmware refreshStatus is not called here, so the rows keep
                    // whatever clickability and colours the layout gives them.
                    refreshStatus(getAct().fetchTouchStatus());
                }
                tvTouchTitle.setVisibility(View.VISIBLE);
                tempBitMap = BitmapFactory.decodeResource(getResources(), R.mipmap.white_bg);
                break;

            // Other device types get no touch title, no switch row and no refreshStatus call at
            // creation.
            default:
                tvTouchTitle.setVisibility(View.GONE);
                tempBitMap = BitmapFactory.decodeResource(getResources(), R.mipmap.white_bg);
                rlTouch.setVisibility(View.GONE);
                break;
        }
        // Crops the top of the bitmap to the height that fills 550dp once the bitmap is stretched
        // to screen width; for a 1080px-wide bitmap at density 3 on a 1080px screen, 1080 * 550 *
        // 3 / 1080 gives 1650px.
        Bitmap bitmap = Bitmap.createBitmap(tempBitMap, 0, 0, tempBitMap.getWidth(), (int) (tempBitMap.getWidth() * 550 * getResources().getDisplayMetrics().density / getResources().getDisplayMetrics().widthPixels));
        BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
        llMainBg.setBackground(bitmapDrawable);


        return view;
    }

    /**
     * Puts the drawable on the left at its intrinsic size; passing null for the other three sides
     * removes any top, right or bottom drawables the view had.
     */
    void setTextViewLeftDrawable(TextView textView, int res) {
        Drawable drawable = getResources().getDrawable(res);
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Slides the dot from the right label's centre back to the left one while its width grows from
     * 8dp to 40dp and shrinks back, giving a stretch effect; both animations last 300ms so they
     * finish together.
     */
    void dot2Left() {
        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(tvDot, "width", (int) (getResources().getDisplayMetrics().density * 8), (int) (getResources().getDisplayMetrics().density * 40), (int) (getResources().getDisplayMetrics().density * 8));
        widthAnimator.setDuration(300);
        widthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        widthAnimator.start();

        // With textWidth 135 and a 60px gap the start is 202 + 60 - dotRadius (integer division
        // turns 405/2 into 202), about the centre of the right label at 262.5, and the end is 67 -
        // dotRadius.
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(tvDot, "translationX", textWidth * 3 / 2 + textMargin - dotRadius, textWidth / 2 - dotRadius);
        translationAnimator.setInterpolator(new AccelerateInterpolator());
        translationAnimator.setDuration(300);

        translationAnimator.start();


    }

    /**
     * Mirror of dot2Left with the same width pulse and the translation reversed, ending under the
     * right label.
     */
    void dot2Right() {
        ObjectAnimator widthAnimator = ObjectAnimator.ofInt(tvDot, "width", (int) (getResources().getDisplayMetrics().density * 8), (int) (getResources().getDisplayMetrics().density * 40), (int) (getResources().getDisplayMetrics().density * 8));
        widthAnimator.setDuration(300);
        widthAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        widthAnimator.start();

        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(tvDot, "translationX",
                textWidth / 2 - dotRadius,
                textWidth * 3 / 2 + textMargin - dotRadius);
        translationAnimator.setDuration(300);
        translationAnimator.setInterpolator(new AccelerateInterpolator());

        translationAnimator.start();

    }

    /**
     * Reads the same bits as refreshStatus, bit 2 for left and bit 4 for right, and returns true
     * when the bit is clear.
     */
    boolean isLeftOrRightTouchEnabled(boolean left) {
        // Asks the activity for the status on each call rather than caching it, so the answer
        // follows the latest value the activity holds.
        if (left) {
            return (getAct().fetchTouchStatus() & 2) == 0;
        } else {
            return (getAct().fetchTouchStatus() & 4) == 0;
        }
    }

    /**
     * Assumes ivExit sits in a LinearLayout; its layout params are cast to
     * LinearLayout.LayoutParams and only the top margin changes.
     */
    void setIvMargin(int margin) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivExit.getLayoutParams();
        layoutParams.topMargin = margin;
        ivExit.setLayoutParams(layoutParams);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Runs on every resume, so bottom gravity, the slide-in animation style and full screen width
     * are applied again once the dialog window exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.windowAnimations = R.style.dialogBottomInAnima;
        // Width in raw pixels, so the dialog spans the whole screen regardless of density.
        lp.width = getResources().getDisplayMetrics().widthPixels;
        getDialog().getWindow().setAttributes(lp);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onClick(View v) {
        // Every branch falls through to the margin update at the end, including the early breaks
        // when the tapped tab is already active.
        switch (v.getId()) {
            case R.id.tv_left:
                // Tapping the active tab again does nothing, so the dot animation is not replayed
                // and the lists stay as they are.
                if (currentMode == 0) {
                    break;
                }
                currentMode = 0;

                tvLeft.setTextColor(getResources().getColor(R.color.dialogTextColor));
                tvLeft.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                tvRight.setTextColor(getResources().getColor(R.color.hintColor));
                tvRight.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                // Lists are closed before setData so a list built for the previous side cannot
                // stay open next to the new side's values.
                closeAll();

                // The touch status is re-read because each side uses its own bit.
                refreshStatus(getAct().fetchTouchStatus());

                setData();
                dot2Left();
                break;


            case R.id.tv_right:
                if (currentMode == 1) {
                    break;
                }
                currentMode = 1;

                tvLeft.setTextColor(getResources().getColor(R.color.hintColor));
                tvLeft.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

                tvRight.setTextColor(getResources().getColor(R.color.dialogTextColor));
                tvRight.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

                dot2Right();
                closeAll();
                refreshStatus(getAct().fetchTouchStatus());

                setData();
                break;

            case R.id.tv_double_func:
            case R.id.iv_double_arrow:
                // The list is rebuilt just before it is shown so it leaves out the row's current
                // choice, taken from tvDouble's tag.
                if (llDouble.getVisibility() == View.VISIBLE) {
                    llDouble.setVisibility(View.GONE);
                    doubleHideAnimator.start();
                } else {
                    refreshDouble();
                    llDouble.setVisibility(View.VISIBLE);
                    doubleShowAnimator.start();
                }
                break;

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
            case R.id.iv_exit:
                dismiss();
                break;
            // Copies the item's text and tag onto the summary row, so the next refreshDouble
            // leaves this new choice out of the list, and then stores it in the config.
            case R.id.tv_double_1:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble1.getText().toString());
                tvDouble.setTag(tvDouble1.getTag());
                changeData((int) tvDouble1.getTag(), true);
                break;
            case R.id.tv_double_2:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble2.getText().toString());
                tvDouble.setTag(tvDouble2.getTag());
                changeData((int) tvDouble2.getTag(), true);
                break;
            case R.id.tv_double_3:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble3.getText().toString());
                tvDouble.setTag(tvDouble3.getTag());
                changeData((int) tvDouble3.getTag(), true);
                break;
            case R.id.tv_double_4:
                llDouble.setVisibility(View.GONE);
                doubleHideAnimator.start();
                tvDouble.setText(tvDouble4.getText().toString());
                tvDouble.setTag(tvDouble4.getTag());
                changeData((int) tvDouble4.getTag(), true);
                break;
            // Same as the double items, but changeData gets false so a triple click slot on the
            // current side is updated.
            case R.id.tv_triple1:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple1.getText().toString());
                tvTrible.setTag(tvTriple1.getTag());
                changeData((int) tvTriple1.getTag(), false);

                break;
            case R.id.tv_triple2:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple2.getText().toString());
                tvTrible.setTag(tvTriple2.getTag());
                changeData((int) tvTriple2.getTag(), false);
                break;
            case R.id.tv_triple3:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple3.getText().toString());
                tvTrible.setTag(tvTriple3.getTag());
                changeData((int) tvTriple3.getTag(), false);
                break;
            case R.id.tv_triple4:
                llTriple.setVisibility(View.GONE);
                tripleHideAnimator.start();
                tvTrible.setText(tvTriple4.getText().toString());
                tvTrible.setTag(tvTriple4.getTag());
                changeData((int) tvTriple4.getTag(), false);
                break;
        }

        // While both lists are closed the exit icon is pushed down by the triple list's first
        // height; with either list open the margin goes to 0.
        if (llDouble.getVisibility() == View.GONE && llTriple.getVisibility() == View.GONE) {
            setIvMargin(margin);
        } else {
            setIvMargin(0);
        }
    }

    /**
     * Converts a function index to its device code (0→1, 1→32, 2→16, 3→4, 4→8), the reverse of
     * getIndexByFunction, and writes it to the slot picked by currentMode and doubleClick. Picking
     * index 2 from the triple list on the right tab calls setRightTribleClick(16); an index
     * outside 0 to 4 changes no slot but the config is still sent.
     */
    void changeData(int index, boolean doubleClick) {

        if (currentMode == 0) {
            switch (index) {

                case 0:
                    if (doubleClick) {
                        //播放暂停
                        config.setLeftDoubleClick(1);

                    } else {
                        config.setLeftTribleClick(1);
                    }
                    break;

                case 1:
                    if (doubleClick) {
                        config.setLeftDoubleClick(32);

                    } else {
                        config.setLeftTribleClick(32);
                    }
                    break;

                case 2:
                    if (doubleClick) {
                        config.setLeftDoubleClick(16);

                    } else {
                        config.setLeftTribleClick(16);
                    }
                    break;

                case 3:
                    if (doubleClick) {
                        //平上一首
                        config.setLeftDoubleClick(4);

                    } else {
                        config.setLeftTribleClick(4);
                    }
                    break;

                case 4:
                    if (doubleClick) {
                        config.setLeftDoubleClick(8);

                    } else {
                        config.setLeftTribleClick(8);
                    }
                    break;
            }


        } else {
            switch (index) {

                case 0:
                    if (doubleClick) {
                        //播放暂停
                        config.setRightDoubleClick(1);

                    } else {
                        config.setRightTribleClick(1);
                    }
                    break;

                case 1:
                    if (doubleClick) {
                        config.setRightDoubleClick(32);

                    } else {
                        config.setRightTribleClick(32);
                    }
                    break;

                case 2:
                    if (doubleClick) {
                        config.setRightDoubleClick(16);

                    } else {
                        config.setRightTribleClick(16);
                    }
                    break;

                case 3:
                    if (doubleClick) {
                        //平上一首
                        config.setRightDoubleClick(4);

                    } else {
                        config.setRightTribleClick(4);
                    }
                    break;

                case 4:
                    if (doubleClick) {
                        config.setRightDoubleClick(8);

                    } else {
                        config.setRightTribleClick(8);
                    }
                    break;
            }
        }

        // The whole config object is passed back after every single change, not only the field
        // that changed.
        getAct().setKeyConfig(config);

    }

    /**
     * Resets arrows to 90 degrees directly, without animation, which is the start angle of the
     * show animators.
     */
    private void closeAll() {
        llDouble.setVisibility(View.GONE);
        ivDouble.setRotation(90);
        llTriple.setVisibility(View.GONE);
        ivTriple.setRotation(90);
    }

    /**
     * status is the touch bitfield from MainActivity: bit value 2 for the left side, 4 for the
     * right, and only the active tab's bit is checked. When touch is off, both summary rows and
     * arrows stop taking clicks, so no list can be opened.
     */
    public void refreshStatus(int status) {
        boolean touchEnabled = false;
        // a set bit means touch is switched off for that side
        if (currentMode == 0) {
            touchEnabled = (status & 2) == 0;


            ivTouch.setImageResource(touchEnabled ? R.mipmap.ic_left_touch_open : R.mipmap.ic_left_touch_close);

        } else {
            touchEnabled = (status & 4) == 0;

            ivTouch.setImageResource(touchEnabled ? R.mipmap.ic_right_touch_open : R.mipmap.ic_right_touch_close);

        }

        if (touchEnabled) {
            // When touch is on, the tip text shown is the one about disabling it, and the other
            // way round below.
            tvTouchTips.setText(R.string.touch_switch_disable_tips);
            tvTouchStatus.setText(R.string.touch_enabled);
            tvTrible.setClickable(true);
            tvDouble.setClickable(true);
            ivDouble.setClickable(true);
            ivTriple.setClickable(true);

            // The enabled colour depends on the device type: red for H12, yellow otherwise.
            if (getAct().getConnectedDeviceType() == VTProduct.H12) {
                tvTrible.setTextColor(getResources().getColor(R.color.h12_more_red, null));
                tvDouble.setTextColor(getResources().getColor(R.color.h12_more_red, null));
            } else {
                tvTrible.setTextColor(getResources().getColor(R.color.yellowColor, null));
                tvDouble.setTextColor(getResources().getColor(R.color.yellowColor, null));
            }

        } else {
            tvTouchTips.setText(R.string.touch_switch_enable_tips);
            tvTouchStatus.setText(R.string.touch_disabled);
            tvTrible.setClickable(false);
            tvDouble.setClickable(false);
            ivDouble.setClickable(false);
            ivTriple.setClickable(false);
            // Disabled rows use the same hint colour as the inactive tab label.
            tvTrible.setTextColor(getResources().getColor(R.color.hintColor, null));
            tvDouble.setTextColor(getResources().getColor(R.color.hintColor, null));

        }


    }

    private KeyConfig config;

    /**
     * Fills both summary rows for the side in currentMode; each text carries a default mark when
     * the code matches that slot's default, and each tag gets the code's index so refreshDouble
     * and refreshTriple know what to leave out.
     */
    private void setData() {
        if (currentMode == 0) {
            tvDouble.setText(getTextByFunction(config.getLeftDoubleClick(), 0));
            tvDouble.setTag(getIndexByFunction(config.getLeftDoubleClick()));
            tvTrible.setText(getTextByFunction(config.getLeftTribleClick(), 2));
            tvTrible.setTag(getIndexByFunction(config.getLeftTribleClick()));

        } else {
            tvDouble.setText(getTextByFunction(config.getRightDoubleClick(), 1));
            tvDouble.setTag(getIndexByFunction(config.getRightDoubleClick()));
            tvTrible.setText(getTextByFunction(config.getRightTribleClick(), 3));
            tvTrible.setTag(getIndexByFunction(config.getRightTribleClick()));
        }
    }

    /**
     * cmd is a device code. key names the slot: 0 left double, 1 right double, 2 left triple, 3
     * right triple. The default mark is added only for the code that is default for that slot. An
     * unknown code shows fun[0], matching getIndexByFunction, which maps it to index 0.
     */
    String getTextByFunction(int cmd, int key) {
        // Slot defaults are code 32 for left double, 4 for right double, 16 for left triple and 8
        // for right triple, matching defaultIndex 1, 3, 2 and 4 in refreshDouble and
        // refreshTriple.
        String text = "";
        switch (cmd) {
            case 1:
                text = fun[0];
                break;
            case 32:
                text = fun[1];
                if (key == 0) {
                    text = text + getResources().getString(R.string.default_key);
                }
                break;
            case 16:
                text = fun[2];
                if (key == 2) {
                    text = text + getResources().getString(R.string.default_key);
                }
                break;
            case 4:
                text = fun[3];
                if (key == 1) {
                    text = text + getResources().getString(R.string.default_key);
                }
                break;
            case 8:
                text = fun[4];
                if (key == 3) {
                    text = text + getResources().getString(R.string.default_key);
                }
                break;
            // Code 1 and any unknown code both give fun[0] with no default mark, since no slot has
            // code 1 as its default.
            default:
                text = fun[0];
                break;

        }


        return text;
    }

    /**
     * Fills the four list items with every index except the row's current one, keeping their
     * order, and adds the default mark to the item that matches the current side's default double
     * click index.
     */
    private void refreshDouble() {
        int defaultIndex = 0;
        if (currentMode == 0) {
            defaultIndex = 1;
        } else {
            defaultIndex = 3;
        }


        // Needs tvDouble's tag already set to an Integer, which setData does in onCreateView
        // before any list can be opened.
        int select = (int) tvDouble.getTag();

        // list every function except the selected one, in order
        int index = select == 0 ? 1 : 0;
        tvDouble1.setText(fun[index]);
        tvDouble1.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvDouble1.setText(tvDouble1.getText() + getResources().getString(R.string.default_key));
        }

        // Each step moves one place and skips the selected index at most once. For select 2 the
        // items become 0, 1, 3 and 4; for select 4 they are 0, 1, 2 and 3, and the index never
        // goes past 4.
        index++;
        if (index == select) {
            index++;
        }
        tvDouble2.setText(fun[index]);
        tvDouble2.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvDouble2.setText(tvDouble2.getText() + getResources().getString(R.string.default_key));
        }

        index++;
        if (index == select) {
            index++;
        }
        tvDouble3.setText(fun[index]);
        tvDouble3.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvDouble3.setText(tvDouble3.getText() + getResources().getString(R.string.default_key));
        }

        index++;
        if (index == select) {
            index++;
        }
        tvDouble4.setText(fun[index]);
        tvDouble4.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvDouble4.setText(tvDouble4.getText() + getResources().getString(R.string.default_key));
        }

    }

    /**
     * Same scheme as refreshDouble for the triple list, with default index 2 for the left side and
     * 4 for the right.
     */
    private void refreshTriple() {
        int defaultIndex = 0;
        if (currentMode == 0) {
            defaultIndex = 2;
        } else {
            defaultIndex = 4;
        }


        // Relies on tvTrible's tag set by setData or by an earlier list pick.
        int select = (int) tvTrible.getTag();

        // list every function except the selected one, in order
        int index = select == 0 ? 1 : 0;
        tvTriple1.setText(fun[index]);
        tvTriple1.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvTriple1.setText(tvTriple1.getText() + getResources().getString(R.string.default_key));
        }

        index++;
        if (index == select) {
            index++;
        }
        tvTriple2.setText(fun[index]);
        tvTriple2.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvTriple2.setText(tvTriple2.getText() + getResources().getString(R.string.default_key));
        }

        index++;
        if (index == select) {
            index++;
        }
        tvTriple3.setText(fun[index]);
        tvTriple3.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvTriple3.setText(tvTriple3.getText() + getResources().getString(R.string.default_key));
        }

        index++;
        if (index == select) {
            index++;
        }
        tvTriple4.setText(fun[index]);
        tvTriple4.setTag(new Integer(index));
        if (index == defaultIndex) {
            tvTriple4.setText(tvTriple4.getText() + getResources().getString(R.string.default_key));
        }

    }


    /**
     * Assumes the host is MainActivity; getActivity returns null while the fragment is detached,
     * so callers here run only while it is attached.
     */
    public MainActivity getAct() {
        return (MainActivity) getActivity();
    }

    /**
     * Maps a device code to its fun index: 1→0, 32→1, 16→2, 4→3, 8→4. Any other code falls back to
     * 0, the same entry getTextByFunction shows for it.
     */
    int getIndexByFunction(int function) {
        int index = 0;
        switch (function) {

            case 16:
                index = 2;
                break;
            case 32:
                index = 1;
                break;
            case 8:
                index = 4;
                break;
            case 4:
                index = 3;
                break;
            case 1:
                index = 0;
                break;
        }

        return index;
    }
}
