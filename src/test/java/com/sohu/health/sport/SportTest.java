/*
 * Robolectric tests that drive step counting, the sport screen, and step upload and restore
 * against the ReplacementServer that TestSupport.freshApp sets up. setUp gives the shadow
 * SensorManager an accelerometer, registers an Events recorder on the default EventBus and
 * computes today's and yesterday's date strings; tearDown unregisters the recorder. The walk
 * helper feeds synthetic accelerometer samples to whatever listener StepService registered. The
 * tests then check the results through the recorded events, the charts and text on screen, the
 * server's slots, and the helpers dayTotal, slot and unsynced, which query the SQLite adapters
 * directly.
 */
package com.sohu.health.sport;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.utils.MessageAnimationEnd;
import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.me.AccountActivity;
import com.sohu.health.message.MessageSportStep;
import com.sohu.health.sp.StepSP;
import com.sohu.health.sqlite.DayTotalStepsDBAdapter;
import com.sohu.health.sqlite.StepDBAdapter;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.util.DateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** P1-P3 of JOBS.md: step counting, the sport screen, step upload and restore. */
@RunWith(RobolectricTestRunner.class)
public class SportTest {

    /**
     * One day in milliseconds (86,400,000), subtracted from the current time to get the date
     * strings for yesterday and earlier days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private ReplacementServer server;
    private Context app;
    private SensorManager sensors;
    /**
     * Receives every MessageSportStep and MessageAnimationEnd posted while registered, from setUp
     * to tearDown.
     */
    private final Events events = new Events();
    /**
     * Timestamp of the next synthetic sample; walk advances it by 20 ms per sample and never
     * resets it, so a second walk in the same test continues the sample clock instead of jumping
     * back to zero.
     */
    private long sampleNanos;
    /**
     * Dates in yyyy-MM-dd form; tests append " HH:mm" to them to build the ten-minute slot keys
     * the step tables use.
     */
    private String today;
    private String yesterday;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor, getDefaultSensor(TYPE_ACCELEROMETER) in walk would have nothing to
        // target and no listener could attach to it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        EventBus.getDefault().register(events);
        // Computed once per test, so a test running across midnight would compare against the
        // earlier date.
        today = DateFormat.getDateString(new Date(), "yyyy-MM-dd");
        yesterday = DateFormat.getDateString(new Date(System.currentTimeMillis() - DAY), "yyyy-MM-dd");
    }

    @After
    public void tearDown() {
        // The default bus is a static singleton, so a recorder left registered would keep
        // receiving events in later tests.
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void stepSwitchCountsWalkingStepsIntoTenMinuteSlots() throws Exception {
        MainActivity main = (MainActivity) TestSupport.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_tab_me).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.tv_tab_me_settings) != null, 2000);
        main.findViewById(R.id.tv_tab_me_settings).performClick();
        Activity settings = TestSupport.followNext(3000);
        // Android creates the service that MainActivity starts and hands its binder to the connection.
        ServiceController<StepService> service = Robolectric.buildService(StepService.class);
        // Makes a bindService call for StepService hand over this binder, as Android would for the
        // connection MainActivity opens; onBind runs on an instance that has not been created yet.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, StepService.class), service.get().onBind(null));
        ListView prefs = (ListView) settings.findViewById(android.R.id.list);
        TestSupport.idleUntil(() -> prefs.getAdapter() != null, 2000);
        // Position 0 of the preference list is the step switch; each click toggles it.
        prefs.performItemClick(null, 0, 0); // pref_step on
        Intent started = nextService(true);
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // Robolectric counts the binding too
        assertEquals(StepService.class.getName(), started.getComponent().getClassName());
        // The service is created and started only now, with the started intent, mirroring the
        // order Android uses after startService.
        service.withIntent(started).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> !shadowOf(sensors).getListeners().isEmpty(), 3000);

        // With amplitude 0 only gravity and the 0.15 tremor remain, which must not count as a
        // step.
        walk(4, 0f); // lying still: no step
        assertEquals(0, events.steps);
        // 30 seconds of a 2 Hz swing are 60 cycles, so 60 steps.
        walk(30, 3f); // 60 steps at 2 Hz
        assertEquals(60, events.steps);
        // savedAt holds the step count of the last event flagged isChanged, so the save happened
        // at 50 steps, not 60.
        assertEquals(50, events.savedAt);
        // the first 50 are saved in the slot of this ten minutes and in the day's total
        Cursor rows = new StepDBAdapter(app).selectByDate(today);
        assertTrue(rows.moveToFirst());
        assertEquals(1, rows.getCount());
        // The minute must end in 0, which places the row at the start of its ten-minute slot.
        assertTrue(rows.getString(rows.getColumnIndex("time")).matches(today + " \\d\\d:\\d0"));
        assertEquals(50, rows.getInt(rows.getColumnIndex("count")));
        rows.close();
        assertEquals(50, dayTotal(today));

        prefs.performItemClick(null, 0, 0); // pref_step off
        assertEquals(StepService.class.getName(), nextService(false).getComponent().getClassName());
        service.destroy();
        // Destroying the service must unregister its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // Only 50 steps were saved during the walk, so the remaining 10 reach the table when the
        // service stops.
        assertEquals(60, new StepDBAdapter(app).totalStepsByDate(today));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()); // no restart
    }

    /**
     * Pretends the service's last date was yesterday, with 3000 steps counted then, and checks
     * that the next save starts a fresh count for today.
     */
    @Test
    public void serviceRunningPastMidnightRestartsTheCountForTheNewDay() throws Exception {
        StepService service = Robolectric.buildService(StepService.class, new Intent(app, StepService.class))
                .create().startCommand(0, 1).get();
        TestSupport.idleUntil(() -> !shadowOf(sensors).getListeners().isEmpty(), 3000);
        Field dateLast = StepService.class.getDeclaredField("dateLast");
        dateLast.setAccessible(true);
        // dateLast is private, so it is set by reflection.
        dateLast.set(service, yesterday);
        service.mStepCount = service.mStepCountLast = 3000; // counted yesterday
        walk(25, 3f);
        assertEquals(50, events.savedAt);
        // 25 seconds at 2 Hz give 50 steps; the count is 50 rather than 3050, so yesterday's total
        // was discarded.
        assertEquals(50, service.mStepCount);
        assertEquals(50, new StepDBAdapter(app).totalStepsByDate(today));
        assertEquals(50, dayTotal(today));
    }

    @Test
    public void sportScreenShowsBothDaysPiesPopupsRevealAndHistory() throws Exception {
        String twoDaysAgo = DateFormat.getDateString(new Date(System.currentTimeMillis() - 2 * DAY), "yyyy-MM-dd");
        StepDBAdapter steps = new StepDBAdapter(app);
        steps.addByTime(yesterday + " 08:30", 1200);
        steps.addByTime(yesterday + " 18:00", 300);
        steps.addByTime(today + " 00:00", 6000);
        steps.addByTime(today + " 00:10", 600);
        // The day two days ago exists only in the day-total table, with no slot rows, so the
        // history bar must read that table.
        new DayTotalStepsDBAdapter(app).saveTotalByDate(twoDaysAgo, 4321);
        ActivityController<? extends Activity> screen = openSportScreen();
        Activity sport = screen.get();

        // today 6600 steps: 4.6 km, 55 min, 73.3 g; the pies show 92 %, 110 % capped at 100 %, 73 %
        TestSupport.idleUntil(() -> text(sport, R.id.distance_show).equals("路程：4.6km"), 3000);
        assertEquals("时间：55min", text(sport, R.id.time_show));
        assertEquals("耗脂：73.3g", text(sport, R.id.fat_show));
        assertEquals(92, percent(sport, R.id.chart_distance));
        assertEquals(100, percent(sport, R.id.chart_time));
        assertEquals(73, percent(sport, R.id.chart_fat));
        // the radar has both days' ten-minute slots, large counts compressed for drawing
        RadarData radar = ((RadarChart) sport.findViewById(R.id.chart_day)).getData();
        // Dataset 0 is yesterday and dataset 1 today; 8*6+3 = 51 is the 08:30 slot and 18*6 = 108
        // the 18:00 slot. Counts of 1200, 300 and 600 are drawn as 400, 225 and 300.
        assertEquals(400f, radar.getDataSetByIndex(0).getYValForXIndex(8 * 6 + 3), 0f);
        assertEquals(225f, radar.getDataSetByIndex(0).getYValForXIndex(18 * 6), 0f);
        assertEquals(300f, radar.getDataSetByIndex(1).getYValForXIndex(1), 0f);

        // pressing a pie shows its pop-up, releasing fades it out
        View timePie = sport.findViewById(R.id.chart_time);
        // Both touch calls put x at 10 px, which lands on the pie.
        touch(timePie, MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.VISIBLE, sport.findViewById(R.id.sport_pop_text2).getVisibility());
        assertTrue(text(sport, R.id.sport_pop_text2).endsWith("完成55分钟"));
        touch(timePie, MotionEvent.ACTION_UP, 10);
        TestSupport.idleUntil(() -> sport.findViewById(R.id.sport_pop_text2).getVisibility() == View.INVISIBLE, 2000);

        // the centre button's reveal runs again once the previous one has ended
        sport.findViewById(R.id.centerButton).performClick();
        // events.animationEnds counts the MessageAnimationEnd posts, so the second click is only
        // tested after the first reveal has finished.
        TestSupport.idleUntil(() -> events.animationEnds == 1, 3000);
        sport.findViewById(R.id.centerButton).performClick();
        TestSupport.idleUntil(() -> events.animationEnds == 2, 3000);

        // history: today's bar is selected first, a tap selects another day
        sport.findViewById(R.id.chart_switch).performClick();
        assertEquals(View.VISIBLE, sport.findViewById(R.id.chart_history).getVisibility());
        assertEquals("6600步", text(sport, R.id.day_total));
        BarChart history = (BarChart) sport.findViewById(R.id.chart_history);
        // Steps across the chart one pixel at a time until a touch there highlights bar index 27,
        // the bar whose day total the next asserts read as 4321. If no pixel matches, x stops at
        // the chart's width.
        int x = 0;
        while (x < history.getWidth() && history.getHighlightByTouchPoint(x, 0).getXIndex() != 27) {
            x++;
        }
        touch(history, MotionEvent.ACTION_DOWN, x);
        touch(history, MotionEvent.ACTION_UP, x);
        assertEquals("4321步", text(sport, R.id.day_total));
        // The selected day's 4321 steps give 3.0 km, while today's 6600 gave 4.6 km.
        assertEquals("路程：3.0km", text(sport, R.id.distance_show));
        screen.pause().stop().destroy();
    }

    @Test
    public void loginRestoresSlotsAndDayTotalsAndANewDayUploads() throws Exception {
        // The first 8 digits of nanoTime stand in for a fresh phone number for each run.
        String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
        String userId = server.accounts.addUser(mobile, "secret1");
        String threeDaysAgo = DateFormat.getDateString(new Date(System.currentTimeMillis() - 3 * DAY), "yyyy-MM-dd");
        // Three days ago gets 900 + 100 = 1000 steps. Yesterday gets 700 + 23 + 27 = 750, with
        // 10:23 going to the 10:20 slot and 10:27 to the 10:30 slot.
        server.sport.setSlot(userId, threeDaysAgo + " 12:00", 900);
        server.sport.setSlot(userId, threeDaysAgo + " 12:10", 100);
        server.sport.setSlot(userId, yesterday + " 08:30", 700);
        // keys off the ten-minute grid go to the nearest slot
        server.sport.setSlot(userId, yesterday + " 10:23", 23);
        server.sport.setSlot(userId, yesterday + " 10:27", 27);

        TestSupport.launchApp(); // the launcher's splash opens the database, which login empties
        MainActivity main = (MainActivity) TestSupport.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_tab_me).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.btn_tab_me_avatar) != null, 2000);
        main.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity login = TestSupport.followNext(3000);
        ((EditText) login.findViewById(R.id.et_login_account)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();

        // Waits for the first and last restored values, so the other restored values are in place
        // before they are checked.
        TestSupport.idleUntil(() -> dayTotal(threeDaysAgo) == 1000 && slot(yesterday + " 10:30") == 27, 5000);
        assertEquals(750, dayTotal(yesterday));
        assertEquals(700, slot(yesterday + " 08:30"));
        assertEquals(23, slot(yesterday + " 10:20"));
        assertEquals(750, new StepDBAdapter(app).totalStepsByDate(yesterday));
        assertEquals(0, unsynced()); // restored as synced

        // steps counted today; the sport screen, left open, comes back on a new day and uploads them
        new StepDBAdapter(app).addByTime(today + " 07:40", 120);
        ActivityController<? extends Activity> sport = openSportScreen();
        // Storing yesterday as the saved date makes the next resume behave as the first resume of
        // a new day.
        StepSP.getInstance(app).putTodayDate(yesterday);
        sport.pause().resume();
        // Waits for the server to hold today's 120 steps.
        TestSupport.idleUntil(() -> Integer.valueOf(120).equals(server.sport.slots(userId).get(today + " 07:40")), 5000);
        TestSupport.idleUntil(() -> unsynced() == 0, 3000);
        assertEquals("运动数据同步成功", ShadowToast.getTextOfLatestToast());
        assertEquals(today, StepSP.getInstance(app).getTodayDate());
        // Yesterday's slot on the server stays at 700, so the new-day upload did not change it.
        assertEquals(700, (int) server.sport.slots(userId).get(yesterday + " 08:30"));
        sport.pause().stop().destroy();
    }

    @Test
    public void dayChartRefreshesCloseTheirCursors() throws Exception {
        StepDBAdapter steps = new StepDBAdapter(app);
        steps.addByTime(yesterday + " 08:30", 100);
        steps.addByTime(today + " 00:10", 100);
        ActivityController<? extends Activity> screen = openSportScreen();
        RadarChart day = (RadarChart) screen.get().findViewById(R.id.chart_day);
        // Waits until the screen has loaded today's 00:10 slot, so the snapshot of open
        // CloseGuards includes the cursors from the initial load.
        TestSupport.idleUntil(() -> day.getData() != null && day.getData().getDataSetByIndex(1).getYValForXIndex(1) == 100f, 3000);
        Set<Object> open = openCloseGuards();

        // a saved step reloads today's slots, a resume on a new day both days' slots
        steps.addByTime(today + " 00:10", 50);
        // addByTime adds to an existing slot, so 00:10 now holds 150. The isChanged event makes
        // the screen reload today's slots.
        EventBus.getDefault().post(new MessageSportStep(150, true));
        TestSupport.idleUntil(() -> day.getData().getDataSetByIndex(1).getYValForXIndex(1) == 150f, 3000);
        steps.addByTime(yesterday + " 08:30", 50);
        StepSP.getInstance(app).putTodayDate(yesterday);
        screen.pause().resume();
        TestSupport.idleUntil(() -> day.getData().getDataSetByIndex(0).getYValForXIndex(8 * 6 + 3) == 150f, 3000);
        Set<Object> left = openCloseGuards();
        // Only guards created after the snapshot and still open remain, so any remaining guard
        // marks a reload cursor left open.
        left.removeAll(open);
        assertEquals(0, left.size()); // each cursor window opened since is closed again
        screen.pause().stop().destroy();
    }

    @Test
    public void aSecondRestoreKeepsRestoredSlotsAndUnsyncedStepsGoUp() throws Exception {
        String mobile = "139" + String.valueOf(System.nanoTime()).substring(0, 8);
        String userId = server.accounts.addUser(mobile, "secret1");
        server.sport.setSlot(userId, yesterday + " 08:30", 700);
        TestSupport.launchApp();
        // Opens the login screen directly through AccountActivity's "login" action instead of
        // going through the me tab.
        Activity login = TestSupport.launch(new Intent(app, AccountActivity.class).putExtra("action", "login"));
        ((EditText) login.findViewById(R.id.et_login_account)).setText(mobile);
        ((EditText) login.findViewById(R.id.et_login_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.idleUntil(() -> slot(yesterday + " 08:30") == 700, 5000);

        // steps counted after the login in a slot that another device uploaded too; the restore runs again
        new StepDBAdapter(app).addByTime(today + " 07:40", 120);
        // The local 120 and the server's 30 for the same slot are merged, so a restore yields 150.
        server.sport.setSlot(userId, today + " 07:40", 30);
        new StepDBAdapter(app).restoreDataFromNetwork();
        TestSupport.idleUntil(() -> slot(today + " 07:40") == 150, 5000);
        // Running the restore a second time must not double the 700 restored earlier.
        assertEquals(700, slot(yesterday + " 08:30"));
        assertEquals(1, unsynced()); // the local steps are still to upload, with the server's
        new StepDBAdapter(app).upLoad();
        // The upload sends the merged 150, not the local 120 alone.
        TestSupport.idleUntil(() -> Integer.valueOf(150).equals(server.sport.slots(userId).get(today + " 07:40")), 5000);
    }

    /** Events the app posts on EventBus. */
    public static class Events {
        int steps;
        int savedAt;
        int animationEnds;

        /**
         * steps always follows the latest count; savedAt changes only on events flagged isChanged,
         * which the tests read as saves.
         */
        public void onEvent(MessageSportStep event) {
            steps = event.steps;
            if (event.isChanged) {
                savedAt = event.steps;
            }
        }

        public void onEvent(MessageAnimationEnd event) {
            animationEnds++;
        }
    }

    /** The me tab's sport row, as a user opens it from the main screen. */
    private ActivityController<? extends Activity> openSportScreen() throws Exception {
        // Each call launches a new MainActivity and follows the me tab's sport row.
        MainActivity main = (MainActivity) TestSupport.launch(new Intent(app, MainActivity.class));
        main.findViewById(R.id.btn_tab_me).performClick();
        TestSupport.idleUntil(() -> main.findViewById(R.id.tv_tab_me_sport) != null, 2000);
        main.findViewById(R.id.tv_tab_me_sport).performClick();
        // The sport screen is not launched; its intent is read, checked for the "sport_fragment"
        // action, and its component class is loaded by name. Robolectric then builds that class
        // and sets it up, which gives the test a controller for pausing, resuming and destroying
        // it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("sport_fragment", next.getStringExtra("action"));
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    private Intent nextService(boolean started) throws InterruptedException {
        // A one-element array lets the lambda store the intent it found, because a lambda cannot
        // assign to a local variable.
        Intent[] next = new Intent[1];
        // Polls the started or stopped service queue, as chosen by the flag, until it yields an
        // intent or 2000 ms pass.
        TestSupport.idleUntil(() -> (next[0] = started
                ? shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
                : shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null, 2000);
        return next[0];
    }

    /** Accelerometer samples at 50 Hz: gravity, a 2 Hz swing of the given amplitude and a little tremor. */
    private void walk(int seconds, float amplitude) {
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // 50 samples per second, each 20,000,000 ns after the last.
        for (int i = 0; i < seconds * 50; i++, sampleNanos += 20_000_000L) {
            double t = sampleNanos / 1e9;
            // z is gravity plus a 2 Hz sine of the given amplitude plus a 0.15 sine at 7.3 Hz; x
            // and y stay fixed.
            float z = 9.8f + amplitude * (float) Math.sin(2 * Math.PI * 2 * t) + 0.15f * (float) Math.sin(2 * Math.PI * 7.3 * t);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0.3f, 0.2f, z}).setTimestamp(sampleNanos).build());
        }
    }

    private int dayTotal(String date) {
        Cursor c = new DayTotalStepsDBAdapter(app).selectByDate(date);
        // Returns -1 when the day has no row, which keeps "no row" apart from a total of 0.
        int count = c.moveToFirst() ? c.getInt(c.getColumnIndex("count")) : -1;
        c.close();
        return count;
    }

    private int unsynced() {
        // "~" sorts after every digit, space and colon, so the bound takes in every slot key of
        // today and earlier. The tests read the row count as slots still waiting for upload.
        Cursor c = new StepDBAdapter(app).selectBeforeTime(today + "~", 0);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** CloseGuards opened and not yet closed, as Robolectric records them; an open cursor holds one for its window. */
    private static Set<Object> openCloseGuards() throws Exception {
        // openCloseGuards is a private static field of the shadow, read by reflection.
        Field field = ShadowCloseGuard.class.getDeclaredField("openCloseGuards");
        field.setAccessible(true);
        Set<?> open = (Set<?>) field.get(null);
        // The copy is made while holding the set's own lock, so other threads adding or removing
        // guards cannot break the iteration.
        synchronized (open) {
            return new HashSet<Object>(open);
        }
    }

    private int slot(String time) {
        Cursor c = new StepDBAdapter(app).selectByTime(time);
        // As in dayTotal, -1 means the slot has no row.
        int count = c.moveToFirst() ? c.getInt(c.getColumnIndex("count")) : -1;
        c.close();
        return count;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int percent(Activity activity, int id) {
        // Negates the y value of the pie's second entry and truncates it toward zero; for today's
        // distance pie the result is 92.
        return (int) -((PieChart) activity.findViewById(id)).getData().getDataSet().getYVals().get(1).getVal();
    }

    private static void touch(View view, int action, float x) {
        // Down time and event time are 0 and y is the view's vertical middle. The event is
        // recycled after dispatch because obtain takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
