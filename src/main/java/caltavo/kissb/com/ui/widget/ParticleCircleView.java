/*
 * Draws a field of small white dots in concentric bands around the view's center and turns them
 * around it. While the view is being built, each particle gets a random alpha, start angle,
 * jittered orbit radius and direction, and the particle array is sized by a count routine that
 * replays the same band loop. startAnimation drives currentRadian from 0 to 2π through the public
 * setter, which invalidates the view. onDraw then places each dot at its own start angle plus or
 * minus that shared angle. The animator is cancelled when the view is detached.
 */
package caltavo.kissb.com.ui.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class ParticleCircleView extends View {

    private Paint bgCirclePaint;
    private Paint particlePaint;
    private Paint bigCirclePaint;

    /**
     * Filled once in initialView and never resized; its length must equal the count from the same
     * band loop in calculateParticleSum.
     */
    private Particle[] particles;

    /**
     * Shared rotation angle in radians, 0 to 2π while animating; onDraw adds it to, or subtracts
     * it from, each particle's own start angle.
     */
    private float currentRadian;

   private float bigCircleMinRadius;
   private float bigCirclMaxRadius;
   private float firstRadius;
    private ObjectAnimator animator;

    /**
     * ObjectAnimator finds this setter by the property name "currentRadian", so the name and
     * public access must stay; invalidate schedules onDraw for each animated value.
     */
    public void setCurrentRadian(float currentRadian) {
        this.currentRadian = currentRadian;
       invalidate();
    }

    public ParticleCircleView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialView();
    }

    public ParticleCircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialView();
    }

    public ParticleCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialView();
    }

    public ParticleCircleView(Context context) {
        super(context);
        initialView();
    }


    void initialView() {
      bigCirclePaint = new Paint();
      bigCirclePaint.setStyle(Paint.Style.FILL);
      bigCirclePaint.setAntiAlias(true);
      bigCirclePaint.setColor(Color.WHITE);

      particlePaint = new Paint();
      particlePaint.setStyle(Paint.Style.FILL);
      particlePaint.setAntiAlias(true);
      particlePaint.setColor(Color.WHITE);

      bgCirclePaint = new Paint();
      bgCirclePaint.setAntiAlias(true);
      bgCirclePaint.setStyle(Paint.Style.FILL);
      bgCirclePaint.setColor(Color.argb(25, 255, 255, 255));

      // Sizes are given in dp and turned into pixels by the screen density.
      bigCirclMaxRadius = 150.0f * getResources().getDisplayMetrics().density;
      bigCircleMinRadius = 30.0f * getResources().getDisplayMetrics().density;
      firstRadius = 80.0f * getResources().getDisplayMetrics().density;

      // The array is sized before the loop fills it, so if the loop below produced more particles
      // than calculateParticleSum counts, index would run past its end.
      particles = new Particle[calculateParticleSum()];
        currentRadian = 0.0f;
        float particleRadius = 0.0f;
        int index = 0;
        // Bands step 8 px outward from firstRadius over 100 dp; the count per band equals i up to
        // 20 dp, doubles up to 70 dp, then shrinks toward zero. At density 1 this gives 24 + 528 +
        // 64 = 616 particles.
        for(int i=0; i < 100.0f * getResources().getDisplayMetrics().density; i += 8 ) {
            particleRadius = firstRadius + i;
            int numSum;
           if(i <= 20.0f * getResources().getDisplayMetrics().density) {
               numSum = i;
           } else if(i <= 70.0f * getResources().getDisplayMetrics().density) {
               numSum = i *2;
           } else {
               numSum = (int)((100.0f * getResources().getDisplayMetrics().density -  i));
           }

            for(int j=0; j<numSum; j++) {
                Random alphaRandom = new Random();
                Particle particle = new Particle();
                // nextInt(255) gives an alpha from 0 to 254, so some dots are fully transparent.
                particle.setAlpha(alphaRandom.nextInt(255));

                Random random = new Random();
                // A random angle from 0 to 6.2830 rad in steps of 0.0001, just under a full turn.
                float radian = (float)random.nextInt(62831) / 10000.0f;
                particle.setOriginalRadian(radian);
                // A view that has not been laid out reports width and height 0, so x and y here
                // are offsets from the center; each is also shifted by -20 to -11 px.
                float x = (float)(getWidth()/2 + (particleRadius - 2) * Math.sin(radian)) + (random.nextInt(10) - 20);
                float y = (float)(getHeight()/2 + (particleRadius - 2) * Math.cos(radian)) + (random.nextInt(10) - 20);
                // The distance of that shifted point from the origin becomes the orbit radius, so
                // dots in one band spread a few pixels around particleRadius - 2.
                particle.setBigRadius((float)Math.sqrt(x * x + y * y));

                boolean isClockWise = random.nextInt(2) != 0;
                particle.setColockWise(isClockWise);


               particles[index] = particle;

               index++;
           }

        }

    }


    public void startAnimation() {
        animator = ObjectAnimator.ofFloat(this, "currentRadian",0.0f, (float)Math.PI*2);
        // One full turn every 15 s at constant speed, repeated until the view is detached.
        animator.setDuration(15000);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
    }

    /**
     * The turn repeats forever and holds this view, so it is cancelled once the view leaves its
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(Particle particle : particles) {
            // Particles with the flag set add the shared angle to their start angle and the rest
            // subtract it, so the two groups turn in opposite directions at the same speed; the 2π
            // term does not change the position.
            double radian = particle.isColockWise ? currentRadian + particle.originalRadian : (float)(2 * Math.PI - currentRadian + particle.originalRadian);
            // With sin on x and cos on y, angle 0 lies straight below the center and growing
            // angles move toward the right; 2 px are taken off the radius, the same as the dot
            // radius drawn below.
            float x = (float)(getWidth()/2 + (particle.getBigRadius() - 2) * Math.sin(radian));
            float y = (float)(getHeight()/2 + (particle.getBigRadius() - 2)  * Math.cos(radian));
            particlePaint.setAlpha(particle.getAlpha());
            canvas.drawCircle(x, y, 2.0f, particlePaint);
        }
    }

    /**
     * Per-dot record written once in initialView and read on every frame in onDraw.
     */
    private class Particle {

        public void setColockWise(boolean colockWise) {
            isColockWise = colockWise;
        }

        private boolean isColockWise;

        public float getOriginalRadian() {
            return originalRadian;
        }

        public void setOriginalRadian(float originalRadian) {
            this.originalRadian = originalRadian;
        }

        private  float originalRadian;

        public float getBigRadius() {
            return bigRadius;
        }

        public void setBigRadius(float bigRadius) {
            this.bigRadius = bigRadius;
        }

        private float bigRadius;

        public int getAlpha() {
            return alpha;
        }

        public void setAlpha(int alpha) {
            this.alpha = alpha;
        }

        private int alpha;
    }

    /**
     * Replays the band loop from initialView, adding the same per-band counts, to size the
     * particles array; both loops must change together.
     */
    int calculateParticleSum() {
        int currentSum = 0;
        int i = 0;
       while(i < (100.0f * getResources().getDisplayMetrics().density)) {
           if(i <= 20.0f * getResources().getDisplayMetrics().density) {
               currentSum += i;
           } else if(i <= 70.0f * getResources().getDisplayMetrics().density) {
               currentSum += i*2;
           } else {
              currentSum += (int)(100.0f * getResources().getDisplayMetrics().density - i);
           }
           i += 8;
       }
       return currentSum;
    }

    /**
     * Returns how many times the sum of two angles fits in a full turn, truncated; each angle is
     * twice the asin of a size over the radius minus that size. If either ratio is above 1, asin
     * yields NaN and the cast gives 0.
     */
    int calculateSum(int width, float radius, float bigestRaidus) {
        double avgleft = (Math.asin(width / (radius - width)) * 2);
        double avgright = (Math.asin(bigestRaidus / (radius - bigestRaidus)) * 2);
      return(int)(2*Math.PI/ (avgleft  + avgright));
    }

}
