/*
 * Runs a lottery slot-machine screen with six vertical rollers of number labels, where the third
 * label in each roller is the picked number. A handler loop started in onCreate fires every 40 ms
 * and scrolls each roller whose entry in the shared spinning map is true. Roller taps, a knob
 * pull, a shake and a failed ad load all flip those flags, and those paths then refresh the
 * looping click sound and the lucky button. Rollers are filled only after the panel is measured,
 * because label height comes from the panel height. The lucky button then walks the rollers in
 * list order through chained slide animations, nudging each number by one toward better stats and
 * multiplying an improvement factor that is shown at the end.
 */
package com.quavotec.lottopicker.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.quavotec.lottopicker.LottoType;
import com.quavotec.lottopicker.R;
import com.quavotec.lottopicker.SoundPlayer;
import com.quavotec.lottopicker.Stats;
import com.quavotec.lottopicker.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PlayActivity extends BaseActivity implements SensorEventListener {
    /**
     * Chosen from the intent's index in setLottoType; supplies the maximum values, header image
     * and stats used throughout.
     */
    private LottoType lotto;

    /**
     * Set on ACTION_DOWN in the knob panel, so MOVE events only drag the knob after a press began
     * there.
     */
    private boolean inKnobDrag;
    /**
     * The knob's laid-out position, used both as the top limit of a drag and as the spot it snaps
     * back to on release.
     */
    private Point knobStartPoint;

    /**
     * Order matters: spinnerRunnable uses the index to give each roller a slightly different
     * speed, and nudgeToLucky treats the last entry as the extra-number roller.
     */
    private List<Integer> allRollers;
    /**
     * Keyed by roller view id; true means spinnerRunnable moves that roller on each tick.
     */
    private HashMap<Integer, Boolean> spinning = new HashMap<>();
    /**
     * Guards against starting a second lucky sequence while the animation chain of the first is
     * still running.
     */
    private boolean inLucky;
    final Handler spinnerHandler = new Handler();

    private final int spinSpeedMs = 40;
    /**
     * Pixels moved per tick; 30 until layoutListener replaces it with half a label height.
     */
    private int spinDelta = 30;
    private long slideAnimationDuration = 500;
    /**
     * One fifth of the rollers panel height, so five labels fill a roller; stays 0 until layout
     * finishes.
     */
    private int numberHeight;
    private List<Integer> rollerSpeed;
    /**
     * Product of new/old probability ratios over the rollers nudged in one lucky sequence; reset
     * to 1 on each press.
     */
    private double numberImprovement;
    private TextView improvementLabel;

    private static final String TAG = "PlayActivity";

    /**
     * Low-pass weight: each new gravity estimate keeps 80% of the previous one and takes 20% of
     * the new reading.
     */
    private static final float ALPHA = 0.8f;
    private float[] gravity = new float[3];
    /**
     * A gravity-free acceleration component of at least 7 counts as one movement.
     */
    private static final int MOV_THRESHOLD = 7;
    /**
     * Two movements inside SHAKE_WINDOW_TIME_INTERVAL make a shake.
     */
    private static final int MOV_COUNTS = 2;
    /**
     * Movements counted since firstMovTime, the start of the current 500 ms window.
     */
    private int counter;
    private long firstMovTime;
    private static final int SHAKE_WINDOW_TIME_INTERVAL = 500;
    private SensorManager sensorMgr;
    private Sensor shakeSensor;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The delegate is set before any pull can request an ad, so a failed load can still start
        // the spinners.
        Chartboost.setDelegate(cbDelegate);
        setContentView(R.layout.activity_play);

        Intent i = getIntent();
        // The launching intent must carry lottoIndex; 0, 1 and 2 select the three lottery types in
        // setLottoType.
        int lottoIndex = i.getExtras().getInt("lottoIndex");
        setLottoType(lottoIndex);

        showCustomImages();

        final View knob = findViewById(R.id.play_pull_knob);
        // The knob has its place only after layout, so its start is read once layout is done.
        knob.post(new Runnable() {
            @Override
            public void run() {
                knobStartPoint = new Point((int)knob.getX(), (int)knob.getY());
            }
        });
        View knobPanel = findViewById(R.id.play_knob_touch_panel);
        knobPanel.setOnTouchListener(knobTouched);

        // Labels need numberHeight, which is known only once the panel is measured, so filling the
        // rollers waits for this listener.
        ViewTreeObserver vto = this.findViewById(R.id.play_rollers_panel).getViewTreeObserver();
        vto.addOnGlobalLayoutListener(layoutListener);

        allRollers = Arrays.asList(R.id.play_roller_1, R.id.play_roller_2, R.id.play_roller_3,  R.id.play_roller_4, R.id.play_roller_5, R.id.play_roller_extra);
        rollerSpeed = new ArrayList<Integer>();
        for (Integer rollerId: allRollers) {
            int amount = spinDelta + (int)(spinDelta*Math.random()/2);
            rollerSpeed.add(amount);
        }

        // Every roller starts stopped and toggles on tap.
        for (Integer rollerId: allRollers) {
            spinning.put(rollerId, false);
            findViewById(rollerId).setOnTouchListener(rollerSpun);
        }
        // Sounds are loaded up front so the first tap or pull plays without delay.
        prepareSoundPlayer();
        // Starts the self-reposting spin loop at once; with all flags false it only reposts itself
        // until something sets a flag.
        spinnerRunnable.run();

        setupShake();
        setupImprovementLabel();
     }

    /**
     * Reads the per-lottery Ca flag that onClickCaButton toggles; passed to getStats when the
     * lucky button is pressed.
     */
    private  boolean isCa() {
        return User.hasCaFlagForLotto(lotto, this);
    }

    private void setLottoType(int lottoIndex) {
        switch (lottoIndex) {
            case 0:
                lotto = LottoType.SuperLottoPlus;
                break;
            case 1:
                lotto = LottoType.Megamillions;
                break;
            case 2:
                lotto = LottoType.Powerball;
                break;
        }
    }

    private void showCustomImages() {
        ImageView headerImage = findViewById(R.id.play_header_image);
        headerImage.setImageResource(lotto.getTitleImageId());
        displayCaButton();
    }

    /**
     * Runs once after the rollers panel is measured. For example, a 500 px panel gives
     * numberHeight 100 and spinDelta 50 px per tick. The listener then removes itself so a later
     * layout pass does not add a second set of labels to each roller.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            View rollersPanel = findViewById(R.id.play_rollers_panel);
            int panelHeight = rollersPanel.getHeight();

            numberHeight = panelHeight / 5;
            spinDelta = numberHeight / 2;

            layoutSpinners();

            ViewTreeObserver obs = findViewById(R.id.play_rollers_panel).getViewTreeObserver();
            // Picks the removal method available on the running API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeOnGlobalLayoutListener(this);
            } else {
               obs.removeGlobalOnLayoutListener(this);
            }
        }
    };


    /**
     * A tap on a spinning roller stops it, snaps its labels to slot positions and bolds the middle
     * one as the pick; a tap on a stopped roller starts it again. Returning true on ACTION_DOWN
     * consumes the tap.
     */
    private View.OnTouchListener rollerSpun = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            boolean used = false;
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Boolean isSpinning = spinning.get(view.getId());
                if (isSpinning) {
                    spinning.put(view.getId(), false);
                    realignNumbers(view.getId());
                    styleNumbers(view.getId());
                    showLuckyButton();
                    // The selected sound plays once; playTickerSound then stops the looping click
                    // if this was the last roller still spinning.
                    SoundPlayer.playSound(R.raw.number_selected, PlayActivity.this, false, false);
                    playTickerSound();
                    used = true;
                } else if (!isSpinning){
                    spinning.put(view.getId(), true);
                    showLuckyButton();
                    playTickerSound();
                    used = true;
                }
                else
                    used=true;
            }

            return used;
        }
    };

    /**
     * Always returns true so the panel keeps receiving the MOVE and UP events of the same gesture.
     * While dragging, the knob follows the finger only between its start y and the bottom of the
     * panel less the knob's height; for example, a panel at y 100 with height 400 and an 80 px
     * knob gives maxY 420. Any release snaps the knob back and counts as a pull, however far it
     * moved.
     */
    private View.OnTouchListener knobTouched = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            View knob = findViewById(R.id.play_pull_knob);
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                inKnobDrag = true;
                break;
            case MotionEvent.ACTION_UP:
                inKnobDrag = false;
                knob.setX(knobStartPoint.x);
                knob.setY(knobStartPoint.y);
                knobPulled();
                break;
            case MotionEvent.ACTION_MOVE:
                if (inKnobDrag) {
                    View knobPanel = findViewById(R.id.play_knob_touch_panel);
                    float maxY = knobPanel.getY() + knobPanel.getHeight() - knob.getHeight();
                    if (event.getY() >= knobStartPoint.y && event.getY() <= maxY)
                        knob.setY(event.getY());
                }
                break;
            }
        return true;
        }
    };

    /**
     * Each pull is recorded first; when User.needsAd says so, an interstitial is shown instead of
     * spinning, and the delegate below starts the spinners only if that ad fails to load.
     */
    private void knobPulled() {
        User.actionPerformed(this);
        if (User.needsAd(this)) {
            showChartboostAd();
        } else {
            startSpinners();
            showLuckyButton();
        }
    }

    private void layoutSpinners() {
        layoutSpinner(R.id.play_roller_1, false);
        layoutSpinner(R.id.play_roller_2, false);
        layoutSpinner(R.id.play_roller_3, false);
        layoutSpinner(R.id.play_roller_4, false);
        layoutSpinner(R.id.play_roller_5, false);
        layoutSpinner(R.id.play_roller_extra, true);
    }

    /**
     * Fills a roller with five consecutive numbers from a random start in 1..max, wrapping from
     * max back to 1 and stacking them one label height apart from the top. For example, with max
     * 47 and start 46 the roller shows 46, 47, 1, 2, 3, and 1 is the pick.
     */
    private void layoutSpinner(int rollerId,  boolean isExtraNumber) {
        int maxNumber = isExtraNumber ?  lotto.getMaxExtraValue() : lotto.getMaxValue();
        ViewGroup roller = findViewById(rollerId);
        int startNum = (int) (maxNumber*Math.random()) + 1;
        int toShow = startNum;
        int topMargin = 0;

        for (int i = 0; i < 5; i++) {
            addTextView(roller, toShow, topMargin, false);
            toShow++;
            topMargin += numberHeight;
            if (toShow > maxNumber)
                toShow = 1;
        }
        styleNumbers(rollerId);
    }

    private  TextView createTextView(int number) {
        TextView tv = new TextView(this);
        tv.setText("" + number);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        tv.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
        tv.setTextAppearance(this, R.style.normalText);
        tv.setTextSize(23);
        tv.setTextColor(Color.parseColor("#333333"));
        return  tv;
    }

    /**
     * Inserting at index 0 for labels placed above keeps child order matching top-to-bottom
     * position; other methods read child 0 as the top, the last child as the bottom and child 2 as
     * the middle.
     */
    private TextView addTextView(ViewGroup roller, int number, int topMargin, boolean doAddToFront)
    {
        TextView tv = createTextView(number);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                 numberHeight);
        lp.leftMargin = 0;
        lp.topMargin = topMargin;
        tv.setLayoutParams(lp);
        if (doAddToFront)
            roller.addView(tv, 0, lp);
        else
            roller.addView(tv, lp);
       return tv;
    }

    /**
     * Styles by child index rather than by position, so child 2 is bold and larger only when the
     * children are in top-down order with the first in the top slot, as realignNumbers leaves
     * them.
     */
    private void styleNumbers(int rollerId) {
        ViewGroup roller = findViewById(rollerId);
        int numNumbers = roller.getChildCount();

        for (int i = 0; i < numNumbers; i++) {
            boolean isWinning = i == 2;
            TextView tv = (TextView)roller.getChildAt(i);
            tv.setTextSize(isWinning? 27: 23);
            if (isWinning)
                tv.setTextAppearance(this, R.style.boldText);
            else
                tv.setTextAppearance(this, R.style.normalText);

            tv.setTextColor(Color.parseColor("#333333"));
        }
    }

    /**
     * Adds a label on the side numbers enter from, shifts every label by yDelta, then drops labels
     * that scrolled past the bottom. With numberHeight 100 and yDelta 50, a top label at 0 gets a
     * new one placed at -100; after the shift they sit at -50 and 50, and a label at 450 moves to
     * 500. It is kept at exactly 500 and removed on the next tick at 550.
     */
    private void moveNumbersBy(int yDelta, int rollerId) {
        ViewGroup roller = findViewById(rollerId);

        int down = yDelta > 0 ? 1 : -1;
        if (yDelta != 0)
            addLabelForDirection(roller, down, false);

        // move all the numbers
        RelativeLayout.LayoutParams lp;
        for (int i =0; i < roller.getChildCount(); i++) {
            TextView tv = (TextView) roller.getChildAt(i);
            lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            lp.topMargin += yDelta;
            tv.setLayoutParams(lp);
        }

        // remove numbers outside the visible view
        for (int i =0; i < roller.getChildCount(); i++) {
            TextView tv = (TextView) roller.getChildAt(i);
            lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            if (lp.topMargin > numberHeight*5)
                roller.removeView(tv);
        }
        roller.invalidate();
    }

    private int maxRollerValue(int rollerId) {
        return rollerId == R.id.play_roller_extra ? lotto.getMaxExtraValue() : lotto.getMaxValue();
    }

    /**
     * Drops labels more than half a height above the top or past five heights, then restacks the
     * rest from 0 in child order. For example, with numberHeight 100, margins -60, 40, 140, 240,
     * 340 and 440 lose the first label and become 0 to 400, so the label that was at 240 becomes
     * child 2, the pick. Removal happens after the loop so child indexes stay valid while it runs.
     */
    private void realignNumbers(int rollerId) {
        ViewGroup roller = findViewById(rollerId);
        int numNumbers = roller.getChildCount();
        int topMargin = 0;
        RelativeLayout.LayoutParams lp;
        ArrayList<View> toRemove = new ArrayList<View>();
        for (int i =0; i < numNumbers; i++) {
            TextView tv = (TextView) roller.getChildAt(i);
            lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            if (lp.topMargin < -numberHeight/2 || lp.topMargin > numberHeight*5) {
                toRemove.add(tv);
                continue;
            }
            lp.topMargin = topMargin;
            tv.setLayoutParams(lp);
            topMargin += numberHeight;
        }
        for (View tv: toRemove) {
            roller.removeView(tv);
        }
        styleNumbers(rollerId);
    }


    private  void startSpinners() {
        for (Integer rollerId: allRollers) {
            spinning.put(rollerId, true);
        }
        playTickerSound();
        showLuckyButton();
    }

    /**
     * The lucky button is hidden while any roller spins, because the lucky sequence reads and
     * shifts the middle labels.
     */
    private void showLuckyButton() {
        boolean anySpinning = false;
        for (Boolean val: spinning.values()) {
            if (val)
                anySpinning = true;
        }
        View luckyButton = findViewById(R.id.play_lucky_button);
        luckyButton.setVisibility(anySpinning ? View.INVISIBLE: View.VISIBLE);
    }

    /**
     * Stats are fetched once, using the current Ca flag, and shared by every roller in the
     * sequence.
     */
    public void onClickLuckyButton(View v) {
        if (inLucky==false) {
            inLucky = true;
            numberImprovement = 1;
            Stats stats = lotto.getStats(this, isCa());
            nudgeToLucky(0, stats);
        }
    }

    /**
     * Steps through the rollers by index: a roller already lucky (direction 0) moves straight to
     * the next one, and otherwise the slide's end callback in animateRoller continues the chain.
     * Past the last roller, the flag is cleared and the factor is shown. The ratio is applied only
     * when the old probability is positive; for example, 0.02 to 0.03 multiplies the factor by
     * 1.5.
     */
    private void nudgeToLucky(int rollerIndex, Stats stats) {
        if (rollerIndex >= allRollers.size()) {
            inLucky = false;
            SoundPlayer.playSound(R.raw.lucky_done,this,false, false);
            showImprovement();
        } else {
            int rollerId = allRollers.get(rollerIndex);
            int currentNumber = getCurrentNumber(rollerId);
            boolean isExtraNumber = rollerIndex == allRollers.size()-1;
            Stats.NumberImprovement improve;
            if (isExtraNumber)
                improve = stats.improvementForExtraNumber(currentNumber);
            else
                improve = stats.improvementForNumber(currentNumber);

            if (improve.direction == 0)  // lucky already
                nudgeToLucky(rollerIndex + 1, stats);
            else {
                animateRoller(rollerIndex, improve.direction, stats);
                if (improve.oldProbability > 0)
                    numberImprovement *= improve.newProbability/improve.oldProbability;
            }
        }
    }

    /**
     * Direction 1 slides every label up one slot and brings in the next higher number at the
     * bottom, so the middle advances by one; any other nonzero direction slides down and brings in
     * the next lower number at the top. setFillAfter holds the translated pixels until the
     * callback turns the offset into margins.
     */
    private void animateRoller(int rollerIndex, int direction, Stats stats) {
        int rollerId = allRollers.get(rollerIndex);
        final ViewGroup roller = findViewById(rollerId);
        TextView addedLabel = addLabelForDirection(roller, -direction, true);
        TranslateAnimation animation;
        final int delta = (direction==1) ? -numberHeight: numberHeight;

        int numChildren = roller.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            TextView tv = (TextView) roller.getChildAt(i);

            int yStart = (tv == addedLabel) ? -delta: 0;
            int yEnd = (tv==addedLabel)? 0 : delta;
            animation = new TranslateAnimation(0, 0, yStart, yEnd);
            animation.setDuration(slideAnimationDuration);
            animation.setFillAfter(true); // keep view animated position
            tv.startAnimation(animation);
        }

        // The delay matches the slide duration, so the labels are realigned and the next roller
        // starts only after this slide ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                clearAnimations(roller, delta);
                realignNumbers(rollerId);
                styleNumbers(rollerId);
                SoundPlayer.playSound(R.raw.lucky_stop, PlayActivity.this.getApplicationContext(), false, false);
                nudgeToLucky(rollerIndex + 1, stats);
            }
        }, slideAnimationDuration);
    }

    /**
     * Replaces each label's visual offset with the same change to its top margin, so the layout
     * keeps the moved positions after the animation is cleared.
     */
    private void clearAnimations(ViewGroup roller, int delta) {
        int numChildren = roller.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            TextView tv = (TextView) roller.getChildAt(i);
            tv.clearAnimation();
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) tv.getLayoutParams();
            lp.topMargin += delta;
            tv.setLayoutParams(lp);
        }
    }

    /**
     * Direction 1 adds a label above the top one, holding the top value minus one (1 wraps to
     * max), but only when the top label is not already above the roller. Direction -1 adds one
     * below the bottom label, holding its value plus one (max wraps to 1), only when the bottom
     * sits within four heights. Otherwise it returns null. With animation placement, the label
     * takes the end label's own margin, and the slide's start offset supplies the extra slot.
     */
    private TextView addLabelForDirection(ViewGroup roller, int upOrDown, boolean usingAnimationPlacement) {
        int maxVal= maxRollerValue(roller.getId());
        TextView topChild = (TextView)roller.getChildAt(0);
        RelativeLayout.LayoutParams lpTop = (RelativeLayout.LayoutParams)topChild.getLayoutParams();

        TextView added;
        if (lpTop.topMargin >=0 && upOrDown == 1) {
            int topVal = Integer.parseInt(topChild.getText().toString());
            topVal--;
            if (topVal == 0)
                topVal = maxVal;
            int topMargin = usingAnimationPlacement ? lpTop.topMargin : lpTop.topMargin - numberHeight;
            added = addTextView(roller, topVal, topMargin, true);
        } else {
            TextView bottomChild = (TextView)roller.getChildAt(roller.getChildCount()-1);

            RelativeLayout.LayoutParams lpBottom = (RelativeLayout.LayoutParams)bottomChild.getLayoutParams();
            if (lpBottom.topMargin <= numberHeight*4 && upOrDown == -1) {
                int botVal = Integer.parseInt(bottomChild.getText().toString());
                botVal++;
                if (botVal > maxVal) botVal = 1;
                int topMargin = usingAnimationPlacement ? lpBottom.topMargin : lpBottom.topMargin + numberHeight;
                added = addTextView(roller, botVal, topMargin, false);
            }
            else
                added = null;
        }
        return added;
    }

    /**
     * Child 2 is the middle slot only after realignNumbers has restacked the roller.
     */
    private int getCurrentNumber(int rollerId) {
        ViewGroup roller = findViewById(rollerId);
        TextView tv = (TextView) roller.getChildAt(2);
        return Integer.parseInt(tv.getText().toString());
    }

    /**
     * Built once and then added to and removed from the main panel on each showing; 200 by 200 px,
     * centred.
     */
    private void setupImprovementLabel() {
        improvementLabel = new TextView(this);
        improvementLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        improvementLabel.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
        improvementLabel.setTextAppearance(this, R.style.boldText);
        improvementLabel.setTextSize(23);
        improvementLabel.setTextColor(Color.parseColor("#DD0000"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(200, 200);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        improvementLabel.setLayoutParams(lp);
    }

    /**
     * Skipped when the factor is exactly 1. Below 3 it shows one decimal, such as x1.5; from 3 it
     * shows a rounded whole number, so 4.6 shows x5. The label grows tenfold around its centre in
     * 750 ms and is removed at the end, so the next showing can add it again.
     */
    private void showImprovement() {
       if (numberImprovement != 1) {
           String s = numberImprovement < 3.0 ? String.format("x%.1f", numberImprovement): String.format("x%d", Math.round(numberImprovement));
           improvementLabel.setText(s);
           ViewGroup panel = findViewById(R.id.play_main_panel);
           panel.addView(improvementLabel);
           ScaleAnimation scaleAnim = new ScaleAnimation(1f, 10f, 1f, 10f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
           scaleAnim.setDuration(750);
           improvementLabel.setAnimation(scaleAnim);
           scaleAnim.setAnimationListener(new Animation.AnimationListener() {
               @Override
               public void onAnimationStart(Animation animation) {

               }
               @Override
               public void onAnimationEnd(Animation animation) {
                   improvementLabel.clearAnimation();
                   ViewGroup panel = findViewById(R.id.play_main_panel);
                   panel.removeView(improvementLabel);
               }
               @Override
               public void onAnimationRepeat(Animation animation) {

               }
           });
       }

    }

//
// Number spinners
//
    private final Runnable spinnerRunnable = new Runnable()  {
        public void run() {
            for (int i = 0; i < allRollers.size(); i++) {
                Integer rollerId = allRollers.get(i);
                Boolean rollerSpinning = spinning.get(rollerId);
                if (rollerSpinning) {
                    // Each roller further down the list moves 2 px more per tick; with spinDelta
                    // 50 the rollers move 50, 52, up to 60 px, so they drift out of step.
                    int  delta = spinDelta + i*2;
                    moveNumbersBy(delta, rollerId);
                }
            }
            // The loop reposts itself every 40 ms until the activity is destroyed and only moves
            // rollers whose flag is true.
            spinnerHandler.postDelayed(this, spinSpeedMs);
        }
    };

    /**
     * Keeps a single looping click playing while at least one roller spins and stops it once none
     * do.
     */
    private void playTickerSound() {
        boolean spinningNeedsSound = false;
        for (Boolean b : spinning.values()) {
            if (b) spinningNeedsSound = true;
        }
        if (spinningNeedsSound) {
            SoundPlayer.playSound(R.raw.click, getApplicationContext(), true, true); // loop sound
        }
        else {
            SoundPlayer.stop(R.raw.click);
        }
    }

    private void prepareSoundPlayer() {
        SoundPlayer.prepare(R.raw.number_selected, getApplicationContext());
        SoundPlayer.prepare(R.raw.click, getApplicationContext());
        SoundPlayer.prepare(R.raw.lucky_done, getApplicationContext());
        SoundPlayer.prepare(R.raw.lucky_stop, getApplicationContext());
    }

    /**
     * Clears every flag and the click without realigning or styling, unlike a tap on a roller.
     */
    private void stopAllRollers() {
        SoundPlayer.stop(R.raw.click);
        for (Integer rollerId: allRollers) {
            spinning.put(rollerId, false);
        }
        showLuckyButton();
    }

    /**
     * Caches and then shows the interstitial for the "Default" location.
     */
    private void showChartboostAd() {
        Chartboost.cacheInterstitial("Default");
        Chartboost.showInterstitial("Default");
    }

    /**
     * Toggles the stored flag for this lottery; the next lucky press uses it through isCa.
     */
    public void onClickCaButton(View v) {
        boolean current = User.hasCaFlagForLotto(lotto, this);
        User.setCaFlagForLotto(lotto, !current, this);
        displayCaButton();
    }

    public void displayCaButton() {
        ImageButton caButton = findViewById(R.id.play_ca_button);
        if (lotto == LottoType.SuperLottoPlus) {  //super lotto never has cal flag
            caButton.setVisibility(View.INVISIBLE);
        }
        else {
            boolean caFlag = User.hasCaFlagForLotto(lotto, this);
            caButton.setVisibility(View.VISIBLE);
            caButton.setImageResource(caFlag ? R.drawable.ca_lottery_button_on : R.drawable.ca_lottery_button_off);
        }
    }

    @Override
    public void onBackPressed() {
        // Rollers stop first so the looping click ends even when Back only closes an interstitial.
        stopAllRollers();
        // If an interstitial is on screen, close it. Otherwise continue as normal.
        if (!Chartboost.onBackPressed())
            super.onBackPressed();
    }

    /**
     * Only the load-failure callback adds behaviour; every other callback defers to the base
     * delegate.
     */
    private ChartboostDelegate cbDelegate = new ChartboostDelegate() {

        @Override
        public void didCacheInterstitial(String s) {
            super.didCacheInterstitial(s);
        }

        @Override
        public void didFailToLoadInterstitial(String s, CBError.CBImpressionError error) {
            super.didFailToLoadInterstitial(s, error);
            // A failed ad load still lets the pull or shake spin the rollers.
            startSpinners();
        }

        @Override
        public void didDismissInterstitial(String s) {
            super.didDismissInterstitial(s);
        }

        @Override
        public void didCloseInterstitial(String s) {
            super.didCloseInterstitial(s);
        }

        @Override
        public boolean shouldDisplayInterstitial(String s) {
            return super.shouldDisplayInterstitial(s);
        }

        @Override
        public boolean shouldRequestInterstitial(String s) {
            return super.shouldRequestInterstitial(s);
        }

        @Override
        public void didClickInterstitial(String s) {
            super.didClickInterstitial(s);
        }

        @Override
        public void didDisplayInterstitial(String s) {
            super.didDisplayInterstitial(s);
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded to Chartboost as well.
        Chartboost.onStart(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);
        // Listening resumes here and stops in onPause, so shakes count only while the screen is in
        // front.
        sensorMgr.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
        // Pausing stops all rollers and the looping click, and stops listening for shakes until
        // the screen resumes.
        stopAllRollers();
        sensorMgr.unregisterListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
        // Removing the pending callback ends the loop, which would otherwise keep reposting itself
        // every 40 ms.
        spinnerHandler.removeCallbacks(spinnerRunnable);
    }

//
// Shake detection
//

    private void setupShake() {
        // Uses the device accelerometer; readings arrive in onSensorChanged.
        sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        shakeSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Register input's events listener (it'll check for additional events as long as it registered)
        sensorMgr.registerListener(this, shakeSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

     /**
      * The first strong reading opens a 500 ms window, and a second inside it brings the counter
      * to 2 and calls onShake. Each further strong reading in the same window calls onShake again,
      * because the counter resets only when a strong reading arrives after the window; that
      * reading then opens a new window with a count of 1.
      */
     @Override
     public void onSensorChanged(SensorEvent sensorEvent) {
         float maxValue = calcMaxAcceleration(sensorEvent);
         if (maxValue >= MOV_THRESHOLD) {
             if (counter == 0) {
                    counter++;
                    firstMovTime = System.currentTimeMillis();
             } else {
                    long now = System.currentTimeMillis();
                    if ((now - firstMovTime) < SHAKE_WINDOW_TIME_INTERVAL) {
                        counter++;
                        if (counter >= MOV_COUNTS)
                            onShake();
                    } else {
                        resetAllData();
                        counter++;
                    }
            }
        }
    }

    private void resetAllData() {
        counter = 0;
        firstMovTime = System.currentTimeMillis();
    }

    /**
     * Same flow as a knob pull: the action is recorded, then either an ad is shown or all rollers
     * start, and startSpinners also hides the lucky button.
     */
    private void onShake() {
        User.actionPerformed(this);
        if (User.needsAd(this)) {
            showChartboostAd();
        } else {
            startSpinners();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    /**
     * For example, a previous estimate of 9.8 and a reading of 12 give 0.8*9.8 + 0.2*12 = 10.24.
     */
    private  float calcGravityForce(float value, int axis){
        return ALPHA*gravity[axis] + (1-ALPHA)* value;
    }

    /**
     * Updates the gravity estimate for each axis, subtracts it from the reading and returns the
     * largest signed component, so only movement in a positive axis direction counts toward the
     * threshold. The estimates start at zero and approach the steady reading over successive
     * events.
     */
    private float calcMaxAcceleration(SensorEvent sensorEvent) {

        // Isolate the force of gravity with low-pass filter
        gravity[0] = calcGravityForce(sensorEvent.values[0], 0);
        gravity[1] = calcGravityForce(sensorEvent.values[1], 1);
        gravity[2] = calcGravityForce(sensorEvent.values[2], 2);

        // direction of motion without force of gravity
        float motionX = sensorEvent.values[0] - gravity[0];
        float motionY = sensorEvent.values[1] - gravity[1];
        float motionZ = sensorEvent.values[2] - gravity[2];

        float maxFloat= Math.max(motionX, motionY);
        return Math.max(maxFloat, motionZ);
    }
}
