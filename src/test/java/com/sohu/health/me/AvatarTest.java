/*
 * Exercises my info with its avatar change, the image picker with its viewer and camera cell, and
 * the user info of a chat member against the replacement server. Gallery images are inserted into
 * Robolectric's media store, with real image files written through ImageIO at the path the store
 * assigns. Results between activities are relayed by hand: the result code and intent a finished
 * activity set are delivered to the requester with receiveResult. Launching follows the
 * AccountTest pattern of pausing the main controller before each started activity, with the main
 * looper polled until async work shows.
 */
package com.sohu.health.me;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.health.MainActivity;
import com.sohu.health.R;
import com.sohu.health.TestSupport;
import com.sohu.health.sp.AccountSP;
import com.sohu.health.stubserver.ReplacementServer;
import com.sohu.health.universal.UniversalActivity;
import com.sohu.health.util.BitmapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** M7-M9 of JOBS.md: my info with the avatar change, the image picker, and the user info of a chat member. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {

    /**
     * Seeds users, counters, questions and avatars on the server side.
     */
    private ReplacementServer server;
    /**
     * Set by startApp; paused by next() and resumed after login.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        // Resets the static state left by the previous test and returns the running server.
        server = TestSupport.freshApp();
    }

    @Test
    public void myInfoShowsTheServersFiguresAndTheCroppedGalleryImageBecomesTheAvatar() throws Exception {
        // A 137 prefix keeps this phone apart from the 139 and 136 numbers the other tests make
        // from the same clock.
        String phone = String.format("137%08d", (System.nanoTime() / 1000) % 100000000L);
        String userId = server.accounts.addUser(phone, "secret1");
        // Two question counts and one accept count; my info must show 2 and 1, with the thanks
        // count left at 0.
        server.accounts.count(userId, "question_num");
        server.accounts.count(userId, "question_num");
        server.accounts.count(userId, "accept_num");
        String image = addImage("face.jpg", 400, 300, 10);
        MainActivity m = startApp();
        login(m, phone, "secret1");
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity info = next();
        // The figures arrive from the server after the screen opens, so this waits for the
        // question count first.
        TestSupport.idleUntil(() -> "2".equals(text(info, R.id.tv_me_info_question_num)), 5000);
        assertEquals("1", text(info, R.id.tv_me_info_accept_num));
        assertEquals("0", text(info, R.id.tv_me_info_thx_num));
        assertEquals("未设置", text(info, R.id.tv_me_info_nickname));

        info.findViewById(R.id.rl_me_info_avatar).performClick();
        Intent pick = nextIntent();
        Activity picker = TestSupport.launch(pick);
        // Two cells: position 0 is the camera cell, position 1 the one gallery image.
        RecyclerView grid = grid(picker, 2);
        // The preview button is hidden when the picker is opened from my info.
        assertEquals(android.view.View.GONE, picker.findViewById(R.id.btn_image_preview).getVisibility());
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        sendFromViewer(picker);
        // The picker's result goes to my info, which then starts the crop screen with the chosen
        // path.
        returnResult(picker, pick, info);
        Intent cropIntent = nextIntent();
        assertEquals(image, cropIntent.getStringExtra("imagePath"));
        Activity crop = TestSupport.launch(cropIntent);
        crop.findViewById(R.id.btn_avatar_crop).performClick();
        // The crop result returns to my info, which uploads the avatar and shows the success
        // toast.
        returnResult(crop, cropIntent, info);
        TestSupport.idleUntil(() -> "头像修改成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

        File avatar = new File(BitmapHelper.getInstance(m).getImagePath(BitmapHelper.IMAGE_TYPE_AVATAR, userId));
        byte[] png = Files.readAllBytes(avatar.toPath());
        // Bytes 1 to 3 of a PNG file's signature read "PNG", so the saved avatar is a PNG whatever
        // the source format.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(avatar.getPath(), bounds);
        // The 400x300 source ends up as a 300x300 avatar, the size of its shorter side.
        assertEquals(300, bounds.outWidth);
        assertEquals(300, bounds.outHeight);
        // The avatar URL stored with the personal info points at the local replacement server.
        assertTrue(AccountSP.getInstance(m).getPersonalInfo().avatarUrl.startsWith("http://127.0.0.1:"));

        info.findViewById(R.id.btn_back).performClick();
        assertTrue(info.isFinishing());
        main.resume();
        ImageView meAvatar = (ImageView) m.findViewById(R.id.iv_me_tab_avatar);
        // After resuming, the me tab shows the new 300-pixel-wide avatar.
        assertEquals(300, ((BitmapDrawable) meAvatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pickerSelectsUpToTheLimitPreviewsAndTakesTheCameraShot() throws Exception {
        // Modification times 1 to 5 order the grid newest first: position 1 is d, 2 c, 3 b, 4 a;
        // the gif is not listed.
        String a = addImage("a.jpg", 60, 40, 1);
        addImage("skipped.gif", 60, 40, 2);
        String b = addImage("b.png", 60, 40, 3);
        String c = addImage("c.jpg", 60, 40, 4);
        String d = addImage("d.jpg", 60, 40, 5);
        MainActivity m = startApp();
        Activity chat = openWelcomeConversation(m);
        // On a device the input box has the focus (targetSdk 22); Robolectric reports it only when told.
        shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.et_qanda_send_content));

        chat.findViewById(R.id.btn_qanda_send_image).performClick();
        Intent pick = nextIntent();
        Activity picker = TestSupport.launch(pick);
        RecyclerView grid = grid(picker, 5);
        TextView preview = (TextView) picker.findViewById(R.id.btn_image_preview);
        for (int position : new int[]{1, 3, 4, 2}) {
            // Clicking 1, 3, 4 selects d, b and a; the fourth click on c exceeds the limit of 3
            // and is refused.
            checkBox(grid, position).performClick();
        }
        assertEquals("最多选择3张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(checkBox(grid, 2).isChecked());
        // With images selected the preview button takes the dark_most colour.
        assertEquals(picker.getResources().getColor(R.color.dark_most), preview.getCurrentTextColor());
        checkBox(grid, 3).performClick();
        // Unchecking b and then checking c leaves the selection d, a, c in click order, the order
        // the result keeps.
        checkBox(grid, 2).performClick();
        preview.performClick();
        FragmentActivity viewer = (FragmentActivity) TestSupport.launch(nextIntent());
        // The viewer pages through exactly the three selected images.
        assertEquals(3, ((ViewPager) fragmentView(viewer).findViewById(R.id.vp_zoom_image_views)).getAdapter().getCount());
        sendFromViewerActivity(picker, viewer);
        assertTrue(picker.isFinishing());
        assertEquals(Arrays.asList(d, a, c), shadowOf(picker).getResultIntent().getStringArrayListExtra("paths"));
        // The original-image option is off unless the user turns it on.
        assertFalse(shadowOf(picker).getResultIntent().getBooleanExtra("send_original_image", true));

        chat.findViewById(R.id.btn_qanda_send_image).performClick();
        Activity camera = TestSupport.launch(nextIntent());
        RecyclerView cameraGrid = grid(camera, 5);
        // Registered just before the capture, because the camera result is resolved through the
        // media store authority.
        Robolectric.buildContentProvider(Scanner.class).create(MediaStore.AUTHORITY);
        cameraGrid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent capture = nextIntent();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names the file the camera must write; the test writes an 80x60 image
        // there.
        File shot = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writeImage(shot, 80, 60);
        // The camera returns OK with no data, the file being the result; the picker then opens its
        // viewer.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        sendFromViewer(camera);
        // The camera result alone is sent, not any earlier selection.
        assertEquals(new ArrayList<>(Arrays.asList(shot.getPath())),
                shadowOf(camera).getResultIntent().getStringArrayListExtra("paths"));
    }

    @Test
    public void userInfoFromAChatAvatarShowsTheFiguresTheServerComputes() throws Exception {
        MainActivity m = startApp();
        String me = AccountSP.getInstance(m).getAccount().mUserId;
        Activity chat = openWelcomeConversation(m);
        ((EditText) chat.findViewById(R.id.et_qanda_send_content)).setText("你好");
        chat.findViewById(R.id.btn_qanda_send).performClick();
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.list_conversation);
        // The sent text must show in the last row before its avatar is clicked.
        TestSupport.idleUntil(() -> list.getChildCount() > 0 && "你好".equals(((TextView) list.getChildAt(
                list.getChildCount() - 1).findViewById(R.id.tv_conv_content)).getText().toString()), 5000);
        // Someone asks two questions; I answer one and my answer is adopted.
        String asker = server.accounts.addUser(String.format("136%08d", (System.nanoTime() / 1000) % 100000000L), "x1x1x1");
        server.accounts.setAvatar(asker, com.sohu.health.stubserver.Files.circlePng(96, 0xCC6600));
        String first = server.qanda.ask(asker, "头疼怎么办");
        server.qanda.ask(asker, "失眠怎么办");
        // This user accepts the first question and the asker adopts that answer.
        server.qanda.adopt(asker, server.qanda.accept(me, first));

        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.iv_conv_avatar).performClick();
        Intent intent = nextIntent();
        // The clicked avatar is on this user's own message, so the user info opens for this user's
        // id.
        assertEquals(me, intent.getStringExtra("id"));
        Activity info = TestSupport.launch(intent);
        TestSupport.idleUntil(() -> "积极度：50%".equals(text(info, R.id.info_tv_active_degree)), 5000);
        assertEquals("采纳率：100%", text(info, R.id.info_tv_adoption_rate));
        // The progress bars carry the same percentages as the texts.
        assertEquals(50, ((ProgressBar) info.findViewById(R.id.info_progress_active_degree)).getProgress());
        assertEquals(100, ((ProgressBar) info.findViewById(R.id.info_progress_adoption_rate)).getProgress());

        // The partner's avatar, set with the account, shows in the partner's user info.
        TestSupport.idleUntil(() -> BitmapHelper.getInstance(m).getAvatar(asker) != null, 5000);
        UniversalActivity.start(m, "avatar_info", asker);
        Activity partner = TestSupport.launch(nextIntent());
        // The avatar shadow is hidden for a partner whose avatar is set.
        assertEquals(View.GONE, partner.findViewById(R.id.info_iv_avatar_shadow).getVisibility());
    }

    // ---------------------------------------------------------------------------------------------- helpers

    /** The media scanner, which Android 11+ asks about a camera's file Uri (targetSdk 22): it knows the file. */
    public static class Scanner extends ContentProvider {
        /**
         * Answers a media store call for a file path with a Bundle holding that file's Uri under
         * EXTRA_STREAM; the other methods return null or 0.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A gallery image as the media store lists it: a row, and the file where the row's data column says. */
    private static String addImage(String name, int width, int height, long modified) throws Exception {
        // Inserts the row first, then writes the file at the path the store assigned to it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        // MIME type from the extension, with jpg mapped to jpeg: "face.jpg" gives image/jpeg,
        // "b.png" image/png, "skipped.gif" image/gif.
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + name.substring(name.indexOf('.') + 1).replace("jpg", "jpeg"));
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The data column holds the file path the store chose for the new row.
        Cursor cursor = resolver.query(row, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        File file = new File(cursor.getString(0));
        cursor.close();
        writeImage(file, width, height);
        return file.getPath();
    }

    private static void writeImage(File file, int width, int height) throws Exception {
        // Creates the folder the media store path points to, so the file can be written.
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Writes a blank image of the given size, PNG for a .png name and JPEG otherwise, so
        // decoders see real dimensions.
        javax.imageio.ImageIO.write(image, file.getName().endsWith(".png") ? "png" : "jpg", file);
    }

    private static RecyclerView grid(Activity picker, int cells) throws Exception {
        RecyclerView grid = (RecyclerView) picker.findViewById(R.id.rv_image_picker);
        // Waits until the grid has laid out the expected number of cells, including the camera
        // cell.
        TestSupport.idleUntil(() -> grid.getChildCount() == cells, 5000);
        return grid;
    }

    private static CheckBox checkBox(RecyclerView grid, int position) {
        return (CheckBox) grid.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.check_image_picker_item_selected);
    }

    /** The viewer the picker opened for a result: its send button, and its answer back to the picker. */
    private static void sendFromViewer(Activity picker) throws Exception {
        // The viewer is the next activity started after the picker's click.
        sendFromViewerActivity(picker, (FragmentActivity) TestSupport.launch(nextIntent()));
    }

    private static void sendFromViewerActivity(Activity picker, FragmentActivity viewer) throws Exception {
        fragmentView(viewer).findViewById(R.id.btn_menu).performClick();
        assertTrue(viewer.isFinishing());
        // Relays the viewer's result to the picker, using the viewer's own intent as the request.
        returnResult(viewer, viewer.getIntent(), picker);
    }

    private static android.view.View fragmentView(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_info).getView();
    }

    private static void returnResult(Activity from, Intent request, Activity to) {
        ShadowActivity shadow = shadowOf(from);
        // Delivers the code and intent the finished activity set to the requester's
        // onActivityResult.
        shadowOf(to).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
    }

    private Activity openWelcomeConversation(MainActivity m) throws Exception {
        m.findViewById(R.id.btn_tab_qanda).performClick();
        // On a first start the question list holds only the welcome conversation, so this waits
        // for one row.
        TestSupport.idleUntil(() -> m.findViewById(R.id.list_question) != null
                && ((RecyclerView) m.findViewById(R.id.list_question)).getChildCount() == 1, 5000);
        ((RecyclerView) m.findViewById(R.id.list_question)).getChildAt(0).performClick();
        return next();
    }

    /** From the launcher through the welcome pages to the main screen, as on a first start. */
    private MainActivity startApp() throws Exception {
        main = TestSupport.firstStart();
        return main.get();
    }

    private void login(MainActivity m, String phone, String password) throws Exception {
        m.findViewById(R.id.btn_tab_me).performClick();
        // Waits for the me tab to show its avatar button before clicking it.
        TestSupport.idleUntil(() -> m.findViewById(R.id.btn_tab_me_avatar) != null, 2000);
        m.findViewById(R.id.btn_tab_me_avatar).performClick();
        Activity account = next();
        ((EditText) account.findViewById(R.id.et_login_account)).setText(phone);
        ((EditText) account.findViewById(R.id.et_login_password)).setText(password);
        account.findViewById(R.id.btn_login).performClick();
        TestSupport.idleUntil(account::isFinishing, 5000);
        main.resume();
    }

    private Activity next() throws Exception {
        Intent intent = nextIntent();
        // Pauses the main screen before launching, as Android does for startActivity.
        main.pause();
        return TestSupport.launch(intent);
    }

    private static Intent nextIntent() throws Exception {
        final Intent[] next = new Intent[1];
        // Each started intent is taken off the queue, so every call returns a new one or times
        // out.
        TestSupport.idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                5000);
        return next[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
