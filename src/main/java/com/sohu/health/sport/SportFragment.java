/*
 * Shows the user's steps in three ways: a radar chart comparing today with yesterday in 144
 * ten-minute slots, a 30-day bar chart, and three ring charts with distance, time and fat
 * estimates. Step rows are read from the step database by a background AsyncTask. It fills shared
 * arrays under a semaphore, and its onPostExecute passes them to the radar chart and updates the
 * rings and labels. EventBus events, received only between onStart and onStop, carry live step
 * counts, the selected history day's total and the end of the radar animation. The switch button
 * swaps the radar and bar views, and touching a ring shows a popup that fades out on release.
 */
package com.sohu.health.sport;

import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.MessageAnimationEnd;
import com.github.mikephil.charting.utils.MessageEvent;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.sohu.health.R;
import com.sohu.health.base.BaseFragment;
import com.sohu.health.custom.MyMarkerView;
import com.sohu.health.message.MessageSportStep;
import com.sohu.health.sp.StepSP;
import com.sohu.health.sqlite.DayTotalStepsDBAdapter;
import com.sohu.health.sqlite.StepDBAdapter;
import com.sohu.health.util.AnalyticsHelper;
import com.sohu.health.util.DateFormat;
import com.sohu.health.util.DebugLog;
import com.sohu.health.util.StatusHelper;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

/**
 * A simple {@link Fragment} subclass.
 */
public class SportFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener, Animation.AnimationListener {

    ImageButton btnChartSwitch;
    TextView sport_prompt;
    TextView distanceShow;
    TextView timeShow;
    TextView fatShow;
    private BarChart historyChart;
    private PieChart distanceChart;
    private PieChart timeChart;
    private PieChart fatChart;
    private RadarChart stepDayChart;
    private TextView sport_pop_text1;
    private TextView sport_pop_text2;
    private TextView sport_pop_text3;
    private ImageView sport_shadow1;
    private ImageView sport_shadow2;
    private ImageView sport_shadow3;
    TextView dayTotal;
    TextView dayTotalHint;
    private RelativeLayout radarChartLegend;
    private Button centerButton;
    /**
     * Twelve axis labels two hours apart, starting at midnight; setAllDataForRadarChart spreads
     * them over the 144 radar points, one label per 12 slots.
     */
    private String[] mHourLabels = new String[]{
            "24:00", "2:00", "4:00", "6:00",
            "8:00", "10:00", "12:00", "14:00",
            "16:00", "18:00", "20:00", "22:00"
    };
    /**
     * Ring fill levels from calcPercentage, in the order distance, time, fat; each is capped at
     * 100.
     */
    private int[] percentages = new int[3];
    private Animation animationOut;
    /**
     * Lets refreshHistoryChart run its zoom-in only the first time the bar chart is shown.
     */
    private boolean historyFirstShow = true;
    /**
     * Latest live count from MessageSportStep. Zero means no live count has arrived yet, so
     * several methods fall back to tTotal from the database.
     */
    private int mStepCount = 0;
    boolean isFirstStart = true;
    /**
     * Total of the highlighted history bar, delivered by MessageEvent; popString uses it while the
     * bar chart is shown.
     */
    private int historyDayTotal = 0;
    private boolean isHistoryChartShow = false;
    /**
     * Set on the first ACTION_DOWN over a ring so later downs are ignored until ACTION_UP or
     * ACTION_CANCEL clears it.
     */
    private boolean pressed = false;
    /**
     * Cleared when the center button starts graduallyShow, and set again by the
     * MessageAnimationEnd event.
     */
    private boolean isEnd = true; //本次动画是否结束
    /**
     * Each flag is false while its popup's fade-out is running; onAnimationEnd sets it back and
     * hides that popup.
     */
    private boolean isAniEnd1 = true; //动画
    private boolean isAniEnd2 = true;
    private boolean isAniEnd3 = true;

    //radar chart
    private HashMap<String, Integer> timeMap = new HashMap<>();
    /**
     * 144 slots = 24 hours × 6 ten-minute slots, indexed as hour * 6 + slot as built into timeMap
     * in onCreate; values are the scaled counts the radar draws.
     */
    private int yesterdaySteps[] = new int[144];
    private int todaySteps[] = new int[144];
    /**
     * Raw sums of all rows for yesterday and today, taken before any per-slot scaling.
     */
    private int yTotal = 0;
    private int tTotal = 0;
    /**
     * Held by a radar task from the start of its background fill of the arrays above until its
     * onPostExecute has drawn them, so the next task cannot clear them in between.
     */
    private final Semaphore radarData = new Semaphore(1);

    /**
     * Passes the live count and yesterday's total to the radar. A changed event triggers a full
     * reload of today's slots from the database; otherwise the chart is only redrawn.
     */
    public void onEvent(final MessageSportStep event) {

        mStepCount = event.steps;

        stepDayChart.setSteps_today(mStepCount);
        stepDayChart.setSteps_yesterday(yTotal);

        if (!event.isChanged) {
            stepDayChart.invalidate();
            if (isFirstStart)
                isFirstStart = false;
        } else {
            refreshDayChart(0);
        }


    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saves today's date so onResume can tell when the day has changed since the last visit.
        StepSP.getInstance(getActivity()).putTodayDate(DateFormat.getDateString(new Date(), "yyyy-MM-dd"));

        // Maps each time key to its slot index i * 6 + j; for i = 1, j = 3 the index is 9. The
        // radar task looks rows up by the time column from character 11 on, so those strings must
        // match these keys.
        for (int i = 0; i < 24; i++) {
            for (int j = 0; j < 6; j++) {
                try {
                    timeMap.put(StepDBAdapter.hours[i] + ":" + StepDBAdapter.tenMinutes[j], i * 6 + j);
                } catch (Exception e) {
                    DebugLog.i(e.toString());
                }

            }
        }

        DebugLog.i("SPORT Created");
    }

    /**
     * If the saved date differs from the current one, the day has rolled over. Both yesterday and
     * today are reloaded (choice 1), the saved date is updated, and a logged-in user's data is
     * uploaded. The current slot marker is then refreshed in every case.
     */
    @Override
    public void onResume() {

        String spToday = StepSP.getInstance(getActivity()).getTodayDate();
        String realToday = DateFormat.getDateString(new Date(), "yyyy-MM-dd");
        if (!realToday.equals(spToday)) {
            refreshDayChart(1);
            StepSP.getInstance(getActivity()).putTodayDate(realToday);
            if (StatusHelper.isLogin(getActivity()))
                new syncSportData().execute();
        }
        calcAndSetNowCount();
        stepDayChart.invalidate();
        super.onResume();
    }

    /**
     * initView must run before the config methods because they use the views it looks up. The
     * summary texts stay hidden until the posted Runnable has sized the charts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        getActivity().setTitle("我的运动");
        View view = inflater.inflate(R.layout.fragment_sport, container, false);

        initView(view);

        configRadarChart();
        configBarChart();
        configPieChart(distanceChart);
        configPieChart(timeChart);
        configPieChart(fatChart);

        hideText(true);


        /**
         * stepDayChart的getWidth()获取的值为UI还未完成绘制之前的
         * 必须在View树绘制完再获取。
         */
        view.post(new Runnable() {
            @Override
            public void run() {
                int location[] = new int[2];
                stepDayChart.getLocationOnScreen(location);
                // Sizes are set here because widths are only known after layout. For a chart 800
                // px wide, the chart gets a minimum height of 710 and the center button is 400 px
                // square with 200 px left and top margins.
                stepDayChart.setMinimumHeight(stepDayChart.getWidth() - 90);
                int buttonSize = stepDayChart.getWidth() / 2;
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
                layoutParams.setMargins(buttonSize / 2, buttonSize / 2, 0, 0);
                centerButton.setLayoutParams(layoutParams);
                historyChart.setMinimumHeight(historyChart.getWidth() - 90);
                // First data load, run after sizing; choice 1 also reads yesterday's rows.
                refreshDayChart(1);
                hideText(false);
            }
        });
        return view;
    }

    /**
     * Looks up all views, attaches the switch and center button listeners, and loads the fade-out
     * animation. The radar view is the initial state, so the bar chart and its day total start
     * hidden.
     */
    private void initView(View view) {
        btnChartSwitch = (ImageButton) view.findViewById(R.id.chart_switch);
        btnChartSwitch.setOnClickListener(this);
        sport_prompt = (TextView) view.findViewById(R.id.sport_prompt);
        distanceShow = (TextView) view.findViewById(R.id.distance_show);
        timeShow = (TextView) view.findViewById(R.id.time_show);
        fatShow = (TextView) view.findViewById(R.id.fat_show);
        historyChart = (BarChart) view.findViewById(R.id.chart_history);
        stepDayChart = (RadarChart) view.findViewById(R.id.chart_day);
        distanceChart = (PieChart) view.findViewById(R.id.chart_distance);
        timeChart = (PieChart) view.findViewById(R.id.chart_time);
        fatChart = (PieChart) view.findViewById(R.id.chart_fat);
        dayTotal = (TextView) view.findViewById(R.id.day_total);
        dayTotalHint = (TextView) view.findViewById(R.id.day_total_hint);
        radarChartLegend = (RelativeLayout) view.findViewById(R.id.chart_legend);
        sport_shadow1 = (ImageView) view.findViewById(R.id.sport_shadow1);
        sport_shadow2 = (ImageView) view.findViewById(R.id.sport_shadow2);
        sport_shadow3 = (ImageView) view.findViewById(R.id.sport_shadow3);
        sport_pop_text1 = (TextView) view.findViewById(R.id.sport_pop_text1);
        sport_pop_text2 = (TextView) view.findViewById(R.id.sport_pop_text2);
        sport_pop_text3 = (TextView) view.findViewById(R.id.sport_pop_text3);
        // A single animation object is shared by all six popup views, and its listener is this
        // fragment.
        animationOut = AnimationUtils.loadAnimation(getActivity(), R.anim.anim_fade_out);
        animationOut.setAnimationListener(this);
        centerButton = (Button) view.findViewById(R.id.centerButton);

        historyChart.setVisibility(View.INVISIBLE);
        dayTotalHint.setVisibility(View.INVISIBLE);
        dayTotal.setVisibility(View.INVISIBLE);
        //动画播放由中心点触发
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isEnd gate keeps the radar reveal from restarting while it is still running.
                if (isEnd) {
                    isEnd = false;
                    stepDayChart.graduallyShow(800, Easing.EasingOption.EaseInOutQuad);
                }
                AnalyticsHelper.addCustomEvent(getActivity(), 28);
            }
        });


    }

    /**
     * Registration here and removal in onStop mean the onEvent methods only run while the fragment
     * is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Fired by refreshHistoryChart with the highlighted bar's value. Shows that day's total and
     * redraws the rings and texts for it.
     */
    public void onEvent(MessageEvent event) {
        historyDayTotal = event.total;
        dayTotal.setText(historyDayTotal + "步");
        showPercentage(historyDayTotal);
    }

    public void onEvent(MessageAnimationEnd event) {
        isEnd = event.isEnd;
    }

    /**
     * Ids 1 to 3 fill and show the distance, time or fat popup. Id 4 starts the fade-out of only
     * the first visible popup whose fade is not already running, so one call fades at most one
     * popup.
     */
    private void showShadow(int id) {
        switch (id) {
            case 1:
                sport_pop_text1.setText(popString(1));
                sport_shadow1.setVisibility(View.VISIBLE);
                sport_pop_text1.setVisibility(View.VISIBLE);
                break;
            case 2:
                sport_pop_text2.setText(popString(2));
                sport_shadow2.setVisibility(View.VISIBLE);
                sport_pop_text2.setVisibility(View.VISIBLE);
                break;
            case 3:
                sport_pop_text3.setText(popString(3));
                sport_shadow3.setVisibility(View.VISIBLE);
                sport_pop_text3.setVisibility(View.VISIBLE);
                break;
            case 4:
                if (sport_pop_text1.getVisibility() == View.VISIBLE && isAniEnd1) {
                    sport_pop_text1.startAnimation(animationOut);
                    sport_shadow1.startAnimation(animationOut);
                    isAniEnd1 = false;
                } else if (sport_pop_text2.getVisibility() == View.VISIBLE && isAniEnd2) {
                    sport_pop_text2.startAnimation(animationOut);
                    sport_shadow2.startAnimation(animationOut);
                    isAniEnd2 = false;
                } else if (sport_pop_text3.getVisibility() == View.VISIBLE && isAniEnd3) {
                    sport_pop_text3.startAnimation(animationOut);
                    sport_shadow3.startAnimation(animationOut);
                    isAniEnd3 = false;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Because the animation is shared, any animation that ends here resets every flag still false
     * and hides each matching popup.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (!isAniEnd1) {
            isAniEnd1 = true;
            sport_pop_text1.setVisibility(View.INVISIBLE);
            sport_shadow1.setVisibility(View.INVISIBLE);
        }
        if (!isAniEnd2) {
            isAniEnd2 = true;
            sport_pop_text2.setVisibility(View.INVISIBLE);
            sport_shadow2.setVisibility(View.INVISIBLE);
        }
        if (!isAniEnd3) {
            isAniEnd3 = true;
            sport_pop_text3.setVisibility(View.INVISIBLE);
            sport_shadow3.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Attached to the three ring charts by configPieChart. It returns true for down, up and cancel
     * so the view keeps receiving the gesture. Other actions, such as moves, return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        //true 可以判断 false 不能判断
        boolean handled = true;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!pressed) {
                    pressed = true;
                    switch (v.getId()) {
                        case R.id.chart_distance:
                            showShadow(1);
                            break;
                        case R.id.chart_time:
                            showShadow(2);
                            break;
                        case R.id.chart_fat:
                            showShadow(3);
                            break;
                        default:
                            break;
                    }
                    AnalyticsHelper.addCustomEvent(getActivity(), 29);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            // Release and cancel both end the press, so a popup never stays open after the finger
            // leaves.
            case MotionEvent.ACTION_UP:
                DebugLog.i("cancel");
                pressed = false;
                showShadow(4);
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * true hides the prompt and the three figure texts; false shows them again.
     */
    private void hideText(boolean enable) {
        if (enable) {
            sport_prompt.setVisibility(View.GONE);
            distanceShow.setVisibility(View.INVISIBLE);
            timeShow.setVisibility(View.INVISIBLE);
            fatShow.setVisibility(View.INVISIBLE);
        } else {
            sport_prompt.setVisibility(View.VISIBLE);
            distanceShow.setVisibility(View.VISIBLE);
            timeShow.setVisibility(View.VISIBLE);
            fatShow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the chart switch is handled; analytics are recorded for each switch.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chart_switch:
                // The radar is showing, so switch to the history view.
                if (stepDayChart.getVisibility() == View.VISIBLE) {
                    stepDayChart.setVisibility(View.INVISIBLE);
                    centerButton.setVisibility(View.GONE);
                    radarChartLegend.setVisibility(View.GONE);
                    dayTotal.setVisibility(View.VISIBLE);
                    dayTotalHint.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // A top margin equal to the switch button's height puts the bar chart below
                    // the button.
                    layoutParams.setMargins(0, btnChartSwitch.getHeight(), 0, 0);
                    historyChart.setLayoutParams(layoutParams);
                    historyChart.setVisibility(View.VISIBLE);
                    // Runs after the chart is made visible because its highlight point is computed
                    // from the chart's width and top.
                    refreshHistoryChart();
                    sport_prompt.setText(getActivity().getResources().getString(R.string.sport_static_prompt_day));
                    // Makes popString use historyDayTotal instead of today's count.
                    isHistoryChartShow = true;
                } else {
                    historyChart.setVisibility(View.GONE);
                    dayTotal.setVisibility(View.INVISIBLE);
                    dayTotalHint.setVisibility(View.INVISIBLE);
                    stepDayChart.setVisibility(View.VISIBLE);
                    centerButton.setVisibility(View.VISIBLE);
                    radarChartLegend.setVisibility(View.VISIBLE);
                    // Coming back to the radar reloads both yesterday and today.
                    refreshDayChart(1);
                    sport_prompt.setText(getActivity().getResources().getString(R.string.sport_static_prompt));
                    isHistoryChartShow = false;
                }
                AnalyticsHelper.addCustomEvent(getActivity(), 30);
                break;
            default:
                break;
        }
    }

    /**
     * A parameter of 1 reloads yesterday's slots and then today's; any other value reloads only
     * today. The database work runs in doInBackground, and onPostExecute draws on the UI thread.
     */
    private class setRadarChartDataAsyncTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            // Released only at the end of onPostExecute, so two runs never overlap between filling
            // and drawing.
            radarData.acquireUninterruptibly();
            DebugLog.i("In doInBackground()");
            if (params[0].equals(1)) {
                for (int k = 0; k < 144; k++) {
                    yesterdaySteps[k] = 0;
                }
                yTotal = 0;
                // Yesterday is taken as exactly 24 hours before now and formatted as a date.
                String yesterdayDate = DateFormat.getDateString(new Date(new Date().getTime() - 24 * 3600 * 1000), "yyyy-MM-dd");
                Cursor cursor = new StepDBAdapter(getActivity()).selectByDate(yesterdayDate);

                DebugLog.i("Insert yesterday data : " + cursor.getCount());
                if (cursor.moveToFirst()) {
                    do {
                        // Drops the first 11 characters, the length of a yyyy-MM-dd date plus one
                        // separator, leaving the key looked up in timeMap.
                        String time = cursor.getString(cursor.getColumnIndexOrThrow("time")).substring(11);
                        int counts = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                        DebugLog.i("Y " + time + counts);
                        yTotal += counts;
                        // Compresses tall slots so the radar stays readable. Counts 0 to 199 are
                        // kept; 200 to 999 become 150 + counts / 4, so 200 → 200 and 600 → 300;
                        // 1000 and up become 400; negatives become 0.
                        if (counts < 0 || counts >= 200) {
                            if (counts >= 200 && counts < 1000) {
                                counts = 150 + counts / 4;
                            } else if (counts >= 1000) {
                                counts = 400;
                            } else if (counts < 0) {
                                counts = 0;
                            }
                        }
                        int key = timeMap.get(time);
                        // Only indexes inside the 144 slots are written.
                        if (key > -1 && key < 144) {
                            yesterdaySteps[key] = counts;
                        }
                    } while (cursor.moveToNext());
                } else {
                    yTotal = 0;
                }
                cursor.close();
            }

            // Today's slots are cleared and reloaded on every run.
            for (int k = 0; k < 144; k++) {
                todaySteps[k] = 0;
            }
            tTotal = 0;
            String todayDate = DateFormat.getDateString(new Date(), "yyyy-MM-dd");
            Cursor cursor_today = new StepDBAdapter(getActivity()).selectByDate(todayDate);
            DebugLog.i("Insert today data : " + cursor_today.getCount());
            if (cursor_today.moveToFirst()) {
                int key = -1;
                do {
                    String time = cursor_today.getString(cursor_today.getColumnIndexOrThrow("time")).substring(11);
                    int counts = cursor_today.getInt(cursor_today.getColumnIndexOrThrow("count"));
                    tTotal += counts;
                    if (counts < 0 || counts >= 200) {
                        if (counts >= 200 && counts < 1000) {
                            counts = 150 + counts / 4;
                        } else if (counts >= 1000) {
                            counts = 400;
                        } else if (counts < 0) {
                            counts = 0;
                        }
                    }
                    // A time with no slot gives key -1, so that row is skipped and the loop goes
                    // on.
                    try {
                        key = timeMap.get(time);
                    } catch (Exception e) {
                        key = -1;
                        DebugLog.i(e.toString());
                    }
                    if (key > -1 && key < 144) {
                        todaySteps[key] = counts;
                    }
                } while (cursor_today.moveToNext());

            }
            cursor_today.close();

            return null;
        }

        /**
         * Shows the live count when one has arrived, else the database total. It then builds the
         * radar data and updates the rings from tTotal before releasing the arrays.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if (mStepCount == 0) {
                stepDayChart.setSteps_today(tTotal);
            } else {
                stepDayChart.setSteps_today(mStepCount);
            }
            stepDayChart.setSteps_yesterday(yTotal);
            DebugLog.i("yTotal:  " + yTotal + " tTotal: " + tTotal);
            setAllDataForRadarChart();
            showPercentage(tTotal);
            radarData.release();
            super.onPostExecute(aVoid);
        }
    }


    /**
     * The shared ring style: a transparent hole at radius 90 and drawing starting at 270 degrees.
     * Touch stays on only so this fragment's onTouch receives events for the popups, while
     * rotation and highlighting are off.
     */
    private void configPieChart(PieChart pieChart) {

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColorTransparent(true);
        pieChart.setTransparentCircleColor(Color.WHITE);
        pieChart.setHoleRadius(90f);
        pieChart.setTransparentCircleRadius(61f);
        pieChart.setDrawCenterText(true);
        pieChart.setRotationAngle(270);
        pieChart.setDrawSliceText(false);
        pieChart.setTouchEnabled(true);
        pieChart.setRotationEnabled(false);
        pieChart.setHighlightEnabled(false);
        pieChart.setOnTouchListener(this);

    }

    /**
     * Hides the description and legend and shows a marker view. The y axis starts at zero with
     * five labels, and touch is disabled.
     */
    private void configRadarChart() {
        stepDayChart.setDescription("");

        stepDayChart.setWebLineWidth(1.5f);
        stepDayChart.setWebLineWidthInner(0.75f);
        stepDayChart.setWebAlpha(100);

        // create a custom MarkerView (extend MarkerView) and specify the layout
        // to use for it
        MyMarkerView mv = new MyMarkerView(getActivity(), R.layout.custom_marker_view);
        stepDayChart.setMarkerView(mv);

        XAxis xAxisRadarChart = stepDayChart.getXAxis();
        xAxisRadarChart.setTextSize(9f);

        YAxis yAxisRadarChart = stepDayChart.getYAxis();
        yAxisRadarChart.setLabelCount(5);
        yAxisRadarChart.setTextSize(9f);
        yAxisRadarChart.setStartAtZero(true);

        stepDayChart.setExtraTopOffset(48);

        stepDayChart.setTouchEnabled(false);

        // The width here is taken before layout; the posted Runnable in onCreateView sets the
        // height again once the real width is known.
        stepDayChart.setMinimumHeight(stepDayChart.getWidth());

        Legend lRadarChart = stepDayChart.getLegend();
        lRadarChart.setEnabled(false);
    }

    /**
     * Bars without shadows, legend, right axis, scaling or double-tap zoom, with left-axis labels
     * grouped by thousands through MyValueFormatter.
     */
    private void configBarChart() {
        historyChart.setDrawBarShadow(false);
        historyChart.setDrawValueAboveBar(true);

        historyChart.setDescription("");

        // if more than 60 entries are displayed in the chart, no values will be
        // drawn
        historyChart.setMaxVisibleValueCount(60);

        // scaling can now only be done on x- and y-axis separately
        historyChart.setPinchZoom(false);

        historyChart.setDrawGridBackground(false);

        Legend historyChart_legend = historyChart.getLegend();
        historyChart_legend.setEnabled(false);

        XAxis xAxis = historyChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setSpaceBetweenLabels(2);

        historyChart.setScaleEnabled(false);
        historyChart.setDoubleTapToZoomEnabled(false);

        historyChart.getAxisRight().setEnabled(false);

        ValueFormatter custom = new MyValueFormatter();

        YAxis leftAxis = historyChart.getAxisLeft();
        leftAxis.setLabelCount(8);
        leftAxis.setValueFormatter(custom);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(15f);

    }

    /**
     * size is a percentage from 0 to 100; it sets the chart's percentage and the ring's two
     * slices.
     */
    private void showPieChart(PieChart pieChart, int size, int color) {
        pieChart.setPercentage(size);
        setDataForPieChart(pieChart, 1, size, color);
        pieChart.invalidate();
    }

    /**
     * The task runs in the background, so this invalidate redraws the current data; the new data
     * is drawn from onPostExecute.
     */
    private void refreshDayChart(int choice) {
        new setRadarChartDataAsyncTask().execute(choice);
        stepDayChart.invalidate();
    }

    /**
     * Fills the 30-day bars and highlights the bar under the point three quarters across the
     * chart. It then posts that bar's value so onEvent(MessageEvent) updates the day total and
     * rings.
     */
    private void refreshHistoryChart() {
        setDataForBarChart(30, 10000);
        historyChart.setGradientPosition(historyChart.getLeft(), historyChart.getBottom(), historyChart.getRight(), historyChart.getTop());
        if (historyFirstShow) {
            historyFirstShow = false;
            historyChart.zoomInFromRight();
        }
        Highlight h = historyChart.getHighlightByTouchPoint(9f * historyChart.getWidth() / 12, historyChart.getTop());
        historyChart.highlightTouch(h);
        int hTotal = (int) historyChart.getData().getDataSetByIndex(0).getYValForXIndex(h.getXIndex());
        EventBus.getDefault().post(new MessageEvent(hTotal));
        historyChart.invalidate();
    }

    /**
     * Assumes 0.7 m per step, 120 steps per minute and 90 steps per gram. For 9000 steps: 6.3 km,
     * 75 min and 100 g.
     */
    private void calcIndex(long steps, float[] index) {
        index[0] = (steps * 0.7f / 1000);//公里数
        index[1] = (steps / 120f);//时间单位为分钟
        index[2] = (steps * 100f / 9000);//耗脂（克）
    }

    /**
     * Uses the history day's total while the bar chart is shown. Otherwise it uses the live count,
     * or tTotal while no live count has arrived. The index picks the distance, time or fat
     * message.
     */
    private String popString(int index) {
        String str = "";
        float[] tmp = new float[3];
        if (!isHistoryChartShow) {
            if (mStepCount == 0)
                calcIndex(tTotal, tmp);
            else
                calcIndex(mStepCount, tmp);
        } else {
            calcIndex(historyDayTotal, tmp);
        }
        switch (index) {
            case 1:
                str = "世界卫生组织建议每日运动里程\n为5公里，您已经完成" + String.format("%.1f", tmp[0]) + "公里";
                break;
            case 2:
                str = "世界卫生组织建议每日中等强度\n运动时间为50分钟，您已经完成"
                        + String.format("%.0f", tmp[1]) + "分钟";
                break;
            case 3:
                str = "世界卫生组织建议每日运动消耗\n脂肪为100克，您已经消耗"
                        + String.format("%.1f", tmp[2]) + "克";
                break;
            default:
                break;
        }
        return str;
    }

    /**
     * Updates the three rings and their texts from one step count.
     */
    private void showPercentage(long steps) {

        calcPercentage(percentages, steps);//class method

        showPieChart(distanceChart, percentages[0], Color.rgb(52, 152, 219));//绘制PieChart圆形图表
        showPieChart(timeChart, percentages[1], Color.rgb(57, 203, 118));
        showPieChart(fatChart, percentages[2], Color.rgb(251, 156, 150));

        float[] tmp = new float[3];
        calcIndex(steps, tmp);
        distanceShow.setText("路程：" + String.format("%.1f", tmp[0]) + "km");
        timeShow.setText("时间：" + String.format("%.0f", tmp[1]) + "min");
        fatShow.setText("耗脂：" + String.format("%.1f", tmp[2]) + "g");

    }

    /**
     * Builds two slices: a grey one of 100 - range and one of -range in the given color. Colors
     * are applied in entry order.
     */
    private void setDataForPieChart(PieChart pieChart, int count, float range, int color) {

        ArrayList<Entry> yVals1 = new ArrayList<>();

        yVals1.add(new Entry(100 - range, 1));
        yVals1.add(new Entry(-range, 0));

        ArrayList<String> xVals = new ArrayList<>();

        PieDataSet dataSet = new PieDataSet(yVals1, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<>();

        colors.add(Color.rgb(210, 210, 210));
        colors.add(color);
        dataSet.setColors(colors);

        PieData data = new PieData(xVals, dataSet);
        data.setDrawValues(false);


        pieChart.setData(data);

        // undo all highlights
        pieChart.highlightValues(null);

        pieChart.invalidate();
    }


    /**
     * Yesterday is the grey filled set and today the colored set, each with 144 points. Only 12
     * labels are added, one for every 12 points, which is two hours.
     */
    private void setAllDataForRadarChart() {


        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();

        for (int i = 0; i < 144; i++) {
            yVals1.add(new Entry(yesterdaySteps[i], i));
            yVals2.add(new Entry(todaySteps[i], i));
        }


        RadarDataSet set1 = new RadarDataSet(yVals1, "Set 1");
        set1.setColor(Color.rgb(212, 215, 215));
        set1.setDrawFilled(true);
        set1.setFillAlpha(204);
        set1.setLineWidth(2f);
        set1.setTimeCount(144);

        RadarDataSet set2 = new RadarDataSet(yVals2, "Set 2");
        set2.setColor(Color.rgb(52, 152, 219));
        set2.setDrawFilled(true);
        set2.setFillAlpha(204);
        set2.setLineWidth(2f);
        set2.setTimeCount(1);

        ArrayList<RadarDataSet> sets = new ArrayList<>();
        sets.add(set1);
        sets.add(set2);

        ArrayList<String> xVals = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            xVals.add(mHourLabels[i % mHourLabels.length]);
        }

        RadarData data = new RadarData(xVals, sets);
        data.setValueTextSize(8f);
        data.setDrawValues(false);

        // Sets the current slot on the chart before the new data is attached.
        calcAndSetNowCount();
        stepDayChart.setData(data);

        stepDayChart.invalidate();
    }


    /**
     * Builds day labels oldest first, ending with today as MM.dd, plus three blank labels that
     * match three zero bars after the data. The step loops use a fixed 30 days.
     */
    private void setDataForBarChart(int count, float range) {

        final SimpleDateFormat monthDay = new SimpleDateFormat("MM.dd");
        ArrayList<String> xVals = new ArrayList<>();
        long todayMillSec = new Date().getTime();
        for (int i = count - 1; i > -1; i--) {
            Date tmpDate = new Date(todayMillSec - i * 24 * 3600 * 1000L);
            xVals.add(monthDay.format(tmpDate));
        }
        xVals.add("");
        xVals.add("");
        xVals.add("");

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        float[] dayCounts = new float[30];
        for (int i = 0; i < 30; i++) {
            dayCounts[i] = 0;
        }
        Date date = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        DayTotalStepsDBAdapter dayTotalStepsDBAdapter = new DayTotalStepsDBAdapter(getActivity());

        // Today's bar uses the live count or tTotal rather than the day-total table.
        dayCounts[0] = (mStepCount == 0) ? tTotal : mStepCount;
        Cursor cursor = null;
        for (int i = 1; i < 30; i++) {
            calendar.add(Calendar.DATE, -1);
            date = calendar.getTime();
            cursor = dayTotalStepsDBAdapter.selectByDate(DateFormat.getDateString(date, "yyyy-MM-dd"));
            // A day with no stored row keeps 0.
            if (cursor.moveToFirst()) {
                dayCounts[i] = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
                DebugLog.i("Bar :" + DateFormat.getDateString(date, "yyyy-MM-dd") + " : " + dayCounts[i]);
            }
            cursor.close();
        }

        for (int i = 0; i < 30; i++) {
            // Reverses the order so x index 0 is 29 days ago and index 29 is today.
            yVals1.add(new BarEntry(dayCounts[29 - i], i));
        }
        // three empty bars after the 30 days
        yVals1.add(new BarEntry(0, 30));
        yVals1.add(new BarEntry(0, 31));
        yVals1.add(new BarEntry(0, 32));

        BarDataSet set1 = new BarDataSet(yVals1, "DataSet");
        set1.setBarSpacePercent(35f);
        set1.setDrawValues(false);

        ArrayList<BarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        BarData data = new BarData(xVals, dataSets);
        data.setValueTextSize(10f);

        historyChart.setData(data);
    }


    /**
     * Turns the time since local midnight into a ten-minute slot; at 14:35 it is 875 minutes, so
     * slot 87. A parse failure gives slot 0.
     */
    private void calcAndSetNowCount() {
        Date nowDate = new Date();
        Date midnight;
        int nowCount;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd 00:00");
        try {
            midnight = dateFormat.parse(DateFormat.getDateString(nowDate, "yyyy-MM-dd 00:00"));
            nowCount = (int) ((nowDate.getTime() - midnight.getTime()) / (60 * 10 * 1000));
        } catch (ParseException e) {

            nowCount = 0;
            e.printStackTrace();
        }

        stepDayChart.setNowCount(nowCount);
    }

    /**
     * Each target gives 100 percent. 7143 steps are about 5.0 km, 6000 steps are 50 minutes and
     * 9000 steps are 100 g by calcIndex, matching the goals in popString. For 3000 steps the
     * results are 41, 50 and 33, and anything above 100 is capped.
     */
    private void calcPercentage(int[] output, long steps) {
        int dis = 7143;
        int time = 6000;
        int fat = 9000;
        output[0] = (int) (100L * steps / dis);//公里数
        output[1] = (int) (100L * steps / time);//时间单位为分钟
        output[2] = (int) (100L * steps / fat);//耗脂
        for (int i = 0; i < 3; i++) {
            if (output[i] > 100) output[i] = 100;
        }
    }

    /**
     * Uploads step data off the UI thread; onResume starts it when the day has changed and the
     * user is logged in.
     */
    private class syncSportData extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            new StepDBAdapter(getActivity()).upLoad();
            return null;
        }
    }


    /**
     * Formats axis values with thousands grouping and no decimals, so 12345.6 shows as "12,346".
     */
    public static class MyValueFormatter implements ValueFormatter {

        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,##0");
        }

        @Override
        public String getFormattedValue(float value) {

            return mFormat.format(value);
        }
    }
}
