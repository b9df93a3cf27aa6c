/*
 * Draws an animated banner of two filled wave shapes and a row of pulsing bars. The constructor
 * seeds random bar amplitudes and builds both shapes. startAnimation runs three endless animators
 * that drive deltX, blueDeltX and radiant through their public setters, and each setter rebuilds
 * or redraws. Each shape is built from an int array of drawing commands, shifted horizontally and
 * pulled toward the CENTER line by ratio, which setLevel animates together with the shared fill
 * alpha. onDraw scales x from a 1080-unit design width to the screen, then paints the blue shape,
 * the yellow shape over it and the bars last.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Nullable;

import java.util.Random;

public class AncView extends View {

    private Path yellowPath;
    /**
     * Indexed by the level passed to setLevel, as transparent is, so valid levels are 0 to 3. At 1
     * the shapes keep full height, and at 0.1 they are flattened almost onto CENTER.
     */
    private static final float[] ratios = {1.f, 0.6f, 0.3f, 0.1f};
    private float ratio = 1.f;
    /**
     * Fill alpha for each level, paired index for index with ratios.
     */
    private static final int[] transparent = {201, 178, 122, 48};
    private int waveTransparent = 178;
    private static final int lineMaxHeight = 180;
    private static final int lineMinHeight = 20;
    private static final int lineWidht = 4;
    private static final int lineInterval = 24;
    /**
     * Baseline y in unscaled pixels: path points are pulled toward it by ratio, and every bar is
     * centred on it.
     */
    private static final int CENTER = 900;
    private int[] lightYellowPath = new int[0];
    /**
     * Bar amplitudes, each from 50 to 129, set once in the constructor; renderLines shares one
     * entry among each run of 8 adjacent bars.
     */
    private int[] randomHeights = new int[10];
    /**
     * Flat command list read by buildYellowPath: a code 2, 3 or 4 selects lineTo with one x,y
     * pair, quadTo with two or cubicTo with three, and the pairs follow the code. The first code
     * is followed by the start point before its own pairs. x values are in the 1080-wide design
     * space.
     */
    private int[] yellowCubicPath = new int[]{ 3, 0, 867, 59, 799, 92, 798, 4, 137, 796, 153, 845, 218, 845, 4, 300, 855, 414, 779, 481, 790, 4, 549, 801, 556, 858, 632, 835, 4, 737, 808, 732, 644, 875, 635, 4, 993, 629, 1042, 769, 1080, 818, 4, 1125, 874, 1153, 867, 1156, 867, 3,
            1215, 799, 1248, 798, 4, 1293, 796, 1309, 845, 1374, 845, 4, 1456, 855, 1570, 779, 1637, 790, 4, 1705, 801, 1712, 858, 1788, 835, 4, 1893, 808, 1888, 644, 2031, 635, 4, 2149, 629, 2198, 769, 2236, 818, 4, 2281, 874, 2309, 867, 2312, 867, 2, 2312, 938, 3, 2270, 926, 2220, 
    985, 4, 2174, 1041, 2127, 1188, 2019, 1188, 4, 1932, 1186, 1883, 1047, 1814, 1012, 4, 1771, 992, 1675, 1029, 1631, 1032, 4, 1526, 1029, 1471, 934, 1417, 943, 4, 1361, 950, 1296, 994, 1254, 994, 4, 1217, 993, 1160, 938, 1156, 938, 3, 1114, 926, 1064, 985, 4, 1018, 1041, 971, 1188, 
    863, 1188, 4, 776, 1186, 727, 1047, 658, 1012, 4, 615, 992, 519, 1029, 475, 1032, 4, 370, 1029, 315, 934, 261, 943, 4, 205, 950, 140, 994, 98, 994, 4, 61, 993, 10, 938, 0, 938};
    /**
     * Same command format as yellowCubicPath, read by buildBluePath.
     */
    private int[] blueCubicPath = new int[]{3, 0, 869, 37, 879, 76, 848, 4, 145, 796, 195, 717, 279, 714, 4, 388, 708, 429, 857, 516, 859, 4, 575, 862, 640, 769, 703, 775, 4, 786, 777, 807, 850, 856, 851, 4, 949, 852, 955, 688, 1060, 689, 4, 1150, 689, 1171, 802, 1209, 832, 4, 1248, 863, 1285, 869, 
    1291, 868, 3, 1328, 879, 1367, 848, 4, 1436, 796, 1486, 717, 1570, 714, 4, 1679, 708, 1720, 857, 1807, 859, 4, 1866, 862, 1931, 769, 1994, 775, 4, 2077, 777, 2098, 850, 2147, 851, 4, 2240, 852, 2246, 688, 2351, 689, 4, 2441, 689, 2462, 802, 2500, 832, 4, 2539, 863, 2576, 869, 2582, 868, 2, 
    2582, 940, 3, 2527, 928, 2485, 1014, 4, 2469, 1050, 2438, 1140, 2355, 1140, 4, 2254, 1138, 2231, 994, 2146, 986, 4, 2088, 982, 2042, 1010, 1974, 1011, 4, 1913, 1011, 1851, 921, 1810, 917, 4, 1746, 912, 1678, 1061, 1579, 1057, 4, 1516, 1053, 1476, 1004, 1402, 968, 3, 1353, 944, 1291, 940, 
    3, 1236, 928, 1194, 1014, 4, 1178, 1050, 1147, 1140, 1064, 1140, 4, 963, 1138, 940, 994, 855, 986, 4, 797, 982, 751, 1010, 683, 1011, 4, 622, 1011, 560, 921, 519, 917, 4, 455, 912, 387, 1061, 288, 1057, 4, 225, 1053, 185, 1004, 111, 968, 3, 62, 944, 0, 940};


    private Path bluePath;

    private float radiant = 0f;

    /**
     * Horizontal offset added to every yellow x coordinate; startAnimation animates it from -1156
     * to 0.
     */
    private int deltX = -1156;

    private int blueDeltX = -1291;
    private ObjectAnimator yellowAnimator, blueAnimator, lineAnimator;
    private float width;
    private float height;
    private float topPadding;
    private float padding;

    public AncView(Context context) {
        this(context, null);
    }

    public AncView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        height = 300 * getResources().getDisplayMetrics().density;
        topPadding = 70 * getResources().getDisplayMetrics().density;
        width = getResources().getDisplayMetrics().widthPixels;
        padding = 43 * getResources().getDisplayMetrics().density;

        Random random = new Random();
        for (int i = 0; i < randomHeights.length; i++) {
            randomHeights[i] = random.nextInt(80) + 50;
        }
        // Both shapes must exist before the first onDraw, which draws them without a null check.
        buildYellowPath();
        buildBluePath();
    }

    public void setWaveTransparent(int waveTransparent) {
        this.waveTransparent = waveTransparent;
        invalidate();
    }

    /**
     * Shifts the sine phase of every bar; invalidate alone is enough because renderLines reads
     * radiant at draw time.
     */
    public void setRadiant(float radiant) {
        this.radiant = radiant;
        invalidate();
    }

    /**
     * Only stored and redrawn: the shapes take up the new ratio the next time buildYellowPath and
     * buildBluePath run, which the running offset animators trigger on every frame.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
        invalidate();
    }


    public int getDeltX() {
        return deltX;
    }

    /**
     * The yellow animator calls this setter by name through the "deltX" property, so renaming it
     * stops the animation. The path is rebuilt because the offset is baked into its coordinates.
     */
    public void setDeltX(int deltX) {
        this.deltX = deltX;
        buildYellowPath();
        invalidate();
    }

    public int getBlueDeltX() {
        return blueDeltX;
    }

    public void setBlueDeltX(int blueDeltX) {
        this.blueDeltX = blueDeltX;
        buildBluePath();
        invalidate();
    }

    /**
     * Cancelling first keeps repeated calls from stacking loops. The yellow shape slides right by
     * 1156 units every 2 s and the blue one by 1291 every 3 s, each then jumping back to its
     * start. The bar phase runs from 2π down to 0 over 6 s.
     */
    public void startAnimation() {
        cancelAnimation();
        yellowAnimator = ObjectAnimator.ofInt(this, "deltX", -1156, 0);
        yellowAnimator.setDuration(2000);
        yellowAnimator.setInterpolator(new LinearInterpolator());
        yellowAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        yellowAnimator.start();

        blueAnimator = ObjectAnimator.ofInt(this, "blueDeltX", -1291, 0);
        blueAnimator.setDuration(3000);
        blueAnimator.setInterpolator(new LinearInterpolator());
        blueAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        blueAnimator.start();

        lineAnimator = ObjectAnimator.ofFloat(this, "radiant", (float) Math.PI * 2, 0f);
        lineAnimator.setDuration(6000);
        lineAnimator.setInterpolator(new LinearInterpolator());
        lineAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        lineAnimator.start();
    }

    /**
     * The three loops never end by themselves and hold this view, so they are cancelled when it
     * leaves its window and before startAnimation starts new ones.
     */
    private void cancelAnimation() {
        // Checking one animator is enough because startAnimation creates all three together.
        if (yellowAnimator != null) {
            yellowAnimator.cancel();
            blueAnimator.cancel();
            lineAnimator.cancel();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }

    /**
     * level must be 0 to 3 to index ratios and transparent. Both animations start from the current
     * values, so a call made mid-transition continues from where the last one got to. For example,
     * going from level 0 to 1 moves ratio from 1.0 to 0.6 and alpha from 201 to 178 over 2 s,
     * accelerating.
     */
    public void setLevel(int level) {
        final ObjectAnimator ratioAnimator = ObjectAnimator.ofFloat(this, "ratio", ratio, ratios[level]);
        ratioAnimator.setDuration(2000);
        ratioAnimator.setInterpolator(new AccelerateInterpolator());
        ratioAnimator.start();

        final ObjectAnimator transparentAnimator = ObjectAnimator.ofInt(this, "waveTransparent", waveTransparent, transparent[level]);
        transparentAnimator.setDuration(2000);
        transparentAnimator.setInterpolator(new AccelerateInterpolator());
        transparentAnimator.start();
    }

    private void buildYellowPath() {
        yellowPath = new Path();
        // Worked y: a stored 799 at ratio 0.6 gives 900 + (799 - 900) * 0.6 = 839.4, so lower
        // ratios flatten the shape toward CENTER while x only gets the offset.
        yellowPath.moveTo(yellowCubicPath[1] + deltX, CENTER + (yellowCubicPath[2] - CENTER) * ratio);

        int index = 2;

        // The first code names the segment after the start point, so its pairs begin at index 3
        // and index then skips past them.
        if (yellowCubicPath[0] == 4) {
            yellowPath.cubicTo(yellowCubicPath[3] + deltX, CENTER + (yellowCubicPath[4] - CENTER) * ratio,
                    yellowCubicPath[5] + deltX, CENTER + (yellowCubicPath[6] - CENTER) * ratio,
                    yellowCubicPath[7] + deltX, CENTER + (yellowCubicPath[8] - CENTER) * ratio);
            index = 9;
        } else if (yellowCubicPath[0] == 3) {
            yellowPath.quadTo(yellowCubicPath[3] + deltX, CENTER + (yellowCubicPath[4] - CENTER) * ratio,
                    yellowCubicPath[5] + deltX, CENTER + (yellowCubicPath[6] - CENTER) * ratio);
            index = 7;
        } else if (yellowCubicPath[0] == 2) {
            yellowPath.lineTo(yellowCubicPath[3] + deltX, CENTER + (yellowCubicPath[4] - CENTER) * ratio);
            index = 5;
        }


        // Each later entry is read as a code followed by its pairs, and index advances only on
        // codes 2, 3 and 4, so every entry must begin with one of them.
        while (index < yellowCubicPath.length) {
            if (yellowCubicPath[index] == 3) {
                yellowPath.quadTo(yellowCubicPath[index + 1] + deltX, CENTER + (yellowCubicPath[index + 2] - CENTER) * ratio,
                        yellowCubicPath[index + 3] + deltX, CENTER + (yellowCubicPath[index + 4] - CENTER) * ratio);
                index += 5;
            } else if (yellowCubicPath[index] == 4) {
                yellowPath.cubicTo(yellowCubicPath[index + 1] + deltX, CENTER + (yellowCubicPath[index + 2] - CENTER) * ratio,
                        yellowCubicPath[index + 3] + deltX, CENTER + (yellowCubicPath[index + 4] - CENTER) * ratio,
                        yellowCubicPath[index + 5] + deltX, CENTER + (yellowCubicPath[index + 6] - CENTER) * ratio);
                index += 7;
            } else if (yellowCubicPath[index] == 2) {
                yellowPath.lineTo(yellowCubicPath[index + 1] + deltX, CENTER + (yellowCubicPath[index + 2] - CENTER) * ratio);
                index += 3;
            }
        }
        // Closing joins the last point back to the start so the fill covers the area enclosed by
        // the outline.
        yellowPath.close();
    }

    /**
     * Mirrors buildYellowPath for blueCubicPath, with blueDeltX as the horizontal offset.
     */
    void buildBluePath() {
        bluePath = new Path();
        bluePath.moveTo(blueCubicPath[1] + blueDeltX, (CENTER + (blueCubicPath[2] - CENTER) * ratio));

        int index = 2;

        if (blueCubicPath[0] == 4) {
            bluePath.cubicTo(blueCubicPath[3] + blueDeltX, CENTER + (blueCubicPath[4] - CENTER) * ratio,
                    blueCubicPath[5] + blueDeltX, CENTER + (blueCubicPath[6] - CENTER) * ratio,
                    blueCubicPath[7] + blueDeltX, CENTER + (yellowCubicPath[8] - CENTER) * ratio);
            index = 9;
        } else if (blueCubicPath[0] == 3) {
            bluePath.quadTo(blueCubicPath[3] + blueDeltX, CENTER + (blueCubicPath[4] - CENTER) * ratio,
                    blueCubicPath[5] + blueDeltX, CENTER + (blueCubicPath[6] - CENTER) * ratio);
            index = 7;
        } else if (blueCubicPath[0] == 2) {
            bluePath.lineTo(blueCubicPath[3] + blueDeltX, CENTER + (blueCubicPath[4] - CENTER) * ratio);
            index = 5;
        }


        while (index < blueCubicPath.length) {
            if (blueCubicPath[index] == 4) {
                bluePath.cubicTo(blueCubicPath[index + 1] + blueDeltX, CENTER + (blueCubicPath[index + 2] - CENTER) * ratio,
                        blueCubicPath[index + 3] + blueDeltX, CENTER + (blueCubicPath[index + 4] - CENTER) * ratio,
                        blueCubicPath[index + 5] + blueDeltX, CENTER + (blueCubicPath[index + 6] - CENTER) * ratio);
                index += 7;
            } else if (blueCubicPath[index] == 3) {
                bluePath.quadTo(blueCubicPath[index + 1] + blueDeltX, CENTER + (blueCubicPath[index + 2] - CENTER) * ratio,
                        blueCubicPath[index + 3] + blueDeltX, CENTER + (blueCubicPath[index + 4] - CENTER) * ratio);
                index += 5;
            } else if (blueCubicPath[index] == 2) {
                bluePath.lineTo(blueCubicPath[index + 1] + blueDeltX, CENTER + (blueCubicPath[index + 2] - CENTER) * ratio);
                index += 3;
            }
        }
        bluePath.close();
    }

    void renderLines(Canvas canvas) {

        Paint paint = new Paint();
        paint.setColor(Color.rgb(10,27,86));


        float phase = 0;
        double phaseStep = Math.PI * 2 / 16.f;
        // Bars sit at x = 0, 24, ..., 1056 in design units, 45 in all, each 4 wide. Bar k uses
        // phase k·π/8 and randomHeights[k / 8]; for example, bar 10 at x 240 reads entry 1.
        for (int i = 0; i < 1080; i += lineInterval) {
            RectF rectF = new RectF();
            float height = getLineHeight(radiant + phase, randomHeights[i / lineInterval / 8]);
            // The height is applied both above and below CENTER, so a bar is twice that value
            // tall.
            rectF.top = CENTER - height;
            rectF.bottom = CENTER + height;
            rectF.left = i;
            rectF.right = i + lineWidht;
            canvas.drawRoundRect(rectF, 1, 1, paint);
            phase = (float) (phase + phaseStep);
        }
    }

    /**
     * Returns |sin(radian)| * height + 20, so with amplitudes from 50 to 129 a half-height ranges
     * from 20 to 149. |sin| repeats every π, so the pattern repeats every 8 bars.
     */
    float getLineHeight(float radian, int height) {

        double s = Math.abs(Math.sin(radian) * height);
        return (float) (s + lineMinHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Only x is scaled, because path and bar x coordinates assume a 1080-wide design; a
        // 720-pixel-wide screen maps them by about 0.667, while y stays in pixels.
        canvas.scale(getResources().getDisplayMetrics().widthPixels / 1080.f,1);


        Paint paint = new Paint();
        paint.setColor(Color.argb(waveTransparent, 125, 106, 237));
        paint.setStrokeWidth( 3 * getResources().getDisplayMetrics().density);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // Blue is painted first so the yellow shape covers it where they overlap.
        canvas.drawPath(bluePath, paint);

        Paint yellowPaint = new Paint();
        yellowPaint.setColor(Color.argb(waveTransparent, 253, 198, 155));
        yellowPaint.setStrokeWidth( 3 * getResources().getDisplayMetrics().density);
        yellowPaint.setStyle(Paint.Style.FILL);
        yellowPaint.setAntiAlias(true);

        canvas.drawPath(yellowPath, yellowPaint);


        // The bars are drawn last so they sit on top of both shapes.
        renderLines(canvas);
    }
}
