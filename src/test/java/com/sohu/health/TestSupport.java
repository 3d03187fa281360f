package com.sohu.health;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.sohu.health.settings.SettingsActivity;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.stubserver.ReplacementServer;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the app's tests and the start class: the replacement server of stubs/server, a fresh state of the app's
 * singletons for each test (Robolectric keeps static fields between the tests of one sandbox), waits on the main
 * looper, and the launch of the app the way Android starts it.
 */
public final class TestSupport {

    private static ReplacementServer server;

    private static final String[] SINGLETONS = {
            "com.sohu.health.sp.AccountSP", "com.sohu.health.sp.StatusSP", "com.sohu.health.sp.StepSP",
            "com.sohu.health.sp.CustomTabSP", "com.sohu.health.sp.NewsDataSP", "com.sohu.health.util.BitmapHelper",
            "com.sohu.health.qanda.AudioRecorder", "com.sohu.health.qanda.AudioPlayer"};

    private TestSupport() {
    }

    /** The replacement server, started once per sandbox; the app's host setting points at it. */
    public static ReplacementServer server() throws Exception {
        if (server == null) {
            server = ReplacementServer.start();
        }
        return server;
    }

    /** Starts the server and forgets the singletons, the database handle, the IM clients and the EventBus
     *  subscribers that a previous test (an earlier app process) left. */
    @SuppressWarnings("unchecked")
    public static ReplacementServer freshApp() throws Exception {
        for (String name : SINGLETONS) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(com.sohu.health.sqlite.DatabaseAdapter.class, "db", null);
        com.sohu.health.util.StatusHelper.isServiceBound = false;
        Field clients = AVIMClient.class.getDeclaredField("clients");
        clients.setAccessible(true);
        for (AVIMClient client : ((Map<String, AVIMClient>) clients.get(null)).values()) {
            client.close(null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        return server();
    }

    private static void setStatic(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        if (Modifier.isStatic(f.getModifiers())) {
            f.set(null, value);
        }
    }

    /** Runs the main looper, its clock kept in step with real time, until the condition holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            Thread.sleep(20);
        }
    }

    /** Taps the settings screen's preference with the given key, as the user does. */
    public static void clickPreference(SettingsActivity settings, String key) throws Exception {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment_content);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                idleUntil(() -> true, 100);
                return;
            }
        }
        fail("no preference " + key);
    }

    /** Creates, starts and resumes the activity an intent names, as Android would for startActivity. */
    @SuppressWarnings("unchecked")
    public static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The activity that the manifest's launcher intent names, started the way the launcher starts it. */
    public static Activity launchApp() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** A first start: from the launcher through the welcome pages, once the anonymous account is stored, to the
     *  main screen. */
    public static ActivityController<MainActivity> firstStart() throws Exception {
        launchApp();
        Activity welcome = followNext(5000);
        idleUntil(() -> AccountSP.getInstance(welcome).getAccount() != null, 5000);
        ((ViewPager) welcome.findViewById(R.id.vp_welcome)).setCurrentItem(3);
        welcome.findViewById(R.id.ib_welcome_enter_to_main).performClick();
        return Robolectric.buildActivity(MainActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    /** Waits for the next startActivity of the app and launches it; fails after timeoutMs. */
    public static Activity followNext(long timeoutMs) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                timeoutMs);
        return launch(next[0]);
    }

    /** The page as the WebView reads the loaded data: base64, else the text of a data: URL, whose %xx are
     *  escapes and whose '#' ends it. */
    public static String page(WebView web) {
        ShadowWebView.LoadData load = shadowOf(web).getLastLoadData();
        if (load == null) {
            return "";
        }
        if ("base64".equals(load.encoding)) {
            return new String(Base64.decode(load.data, Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return Uri.decode(load.data.split("#", -1)[0]);
    }
}
