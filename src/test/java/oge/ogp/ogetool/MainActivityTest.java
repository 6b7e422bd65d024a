/*
 * Drives MainActivity and PathChooserActivity under Robolectric through their real views: a button
 * click starts the chooser, the chooser's result is handed back by hand, and pack and unpack jobs
 * run against folders built in the emulated external storage. Before opening a chooser, every test
 * grants the two storage permissions, except the refusal test, which first answers the request
 * itself. The helpers chain: choose clicks a button and builds the chooser from the started
 * intent, tap picks list entries by name, returnResult delivers the outcome, and runJob polls the
 * log until the job's last line appears.
 */
package oge.ogp.ogetool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The pair that MainActivity requests; the refusal test checks the requested array against
     * this one in order.
     */
    private static final String[] PERMISSIONS = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    private File storage;
    private MainActivity main;

    @Before
    public void setUp()
    {
        storage = Environment.getExternalStorageDirectory();
        // A fresh activity per test; tests that run a second job rebuild it, since the earlier log
        // text could already contain the line runJob waits for.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsBothPagesAndBackExitsOnlyWhenIdle()
    {
        assertEquals("OGE封包工具 v1.0", main.getTitle().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_unpack).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_pack).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.logView).getVisibility());

        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        // The chooser is still open for a result, so back must not close MainActivity yet.
        PathChooserActivity chooser = choose(R.id.btn_pack);
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Cancelling finishes the chooser with no path, so no job starts, the log stays hidden,
        // and back then finishes the activity.
        chooser.cancel(null);
        returnResult(chooser);
        assertEquals(View.GONE, main.findViewById(R.id.logView).getVisibility());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void folderChooserListsSortedFoldersEntersAndGoesBackToRoot() throws IOException
    {
        new File(storage, "b").mkdir();
        new File(storage, "a/inner").mkdirs();
        new File(storage, ".hidden").mkdir();
        new File(storage, "game.oge").createNewFile();
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);

        PathChooserActivity chooser = choose(R.id.btn_pack);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.fp_btn_select).getVisibility());
        // The hidden folder and the plain file are both left out in folder mode, and the rest come
        // sorted by name.
        assertEquals(Arrays.asList("a", "b"), listed(chooser));
        assertEquals("当前路径 : " + storage.getAbsolutePath(), location(chooser));

        tap(chooser, "a");
        assertEquals(Arrays.asList("inner"), listed(chooser));
        chooser.onBackPressed();
        assertEquals("当前路径 : " + storage.getAbsolutePath(), location(chooser));

        // A listed folder that can no longer be listed, here removed meanwhile, opens empty.
        new File(storage, "b").delete();
        tap(chooser, "b");
        assertEquals(0, ((ListView) chooser.findViewById(R.id.fp_listView)).getCount());

        // Back climbs one folder at a time and stops at the root.
        for (int i = 0; i < 64; i++)
            chooser.onBackPressed();
        assertEquals("当前路径 : /", location(chooser));

        chooser.select(null);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // Selecting returns the current folder under the "data" extra.
        assertEquals("/", shadowOf(chooser).getResultIntent().getStringExtra("data"));
    }

    @Test
    public void fileChooserShowsGameOgeWithItsIcon() throws IOException
    {
        new File(storage, "game").mkdir();
        new File(storage, "game.oge").createNewFile();
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);

        PathChooserActivity chooser = choose(R.id.btn_unpack);
        assertEquals("选择game.oge", ((TextView) chooser.findViewById(R.id.fp_tv_title)).getText());
        // In file mode the select button is hidden; picking the file itself ends the chooser.
        assertEquals(View.GONE, chooser.findViewById(R.id.fp_btn_select).getVisibility());
        assertEquals(Arrays.asList("game", "game.oge"), listed(chooser));

        ListView lv = chooser.findViewById(R.id.fp_listView);
        ImageView folderIcon = lv.getAdapter().getView(0, null, lv).findViewById(R.id.fp_iv_icon);
        ImageView gameIcon = lv.getAdapter().getView(1, null, lv).findViewById(R.id.fp_iv_icon);
        assertEquals(R.drawable.fp_folder, shadowOf(folderIcon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.fp_game, shadowOf(gameIcon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void refusedPermissionShowsToastAndNoChooser()
    {
        main.findViewById(R.id.btn_unpack).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        assertArrayEquals(PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // Request code 1 with both results denied takes the refusal branch: a toast and no chooser
        // started.
        main.onRequestPermissionsResult(1, PERMISSIONS, denied);

        assertEquals("无法读取文件，权限不足", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(main.isFinishing());

        // Granted in the dialog, the same request goes on to the chooser.
        main.findViewById(R.id.btn_pack).performClick();
        // Drops the second permission-request intent so the next started activity is the chooser.
        shadowOf(main).getNextStartedActivity();
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        // Both values are zero, which is PackageManager.PERMISSION_GRANTED.
        main.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0});
        assertEquals(PathChooserActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packWritesGameAndMapOge() throws Exception
    {
        File game = makeGame();
        new File(storage, "empty/data").mkdirs();

        // A game folder whose data folder holds no files packs zero files, and no output folder is
        // created for it.
        runJob(R.id.btn_pack, "打包了 0 个文件！", "empty");
        assertFalse(new File(storage, "empty/oge").exists());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String log = runJob(R.id.btn_pack, "oge文件保存在", "game");
        // The file part of the logged path is lower-cased while the folder Sub keeps its case.
        assertTrue(log.contains("data/Sub/a.png\n"));
        assertTrue(log.contains("graphics/中文.png\n"));
        // StoryNew.data is never packed, so the count below is 3 of the 4 files written by
        // makeGame.
        assertFalse(log.contains("StoryNew"));
        assertTrue(log.contains("打包了 3 个文件！\noge文件保存在：" + new File(game, "oge").getAbsolutePath()));

        byte[] gameOge = Files.readAllBytes(new File(game, "oge/game.oge").toPath());
        byte[] mapOge = Files.readAllBytes(new File(game, "oge/map.oge").toPath());
        assertEquals("ORGMUL", new String(gameOge, 0, 6, "UTF-8"));
        // The 6-byte header is followed by the three packed contents back to back: 5000 + 2 + 3
        // bytes, with nothing between them.
        assertEquals(6 + 5000 + 2 + 3, gameOge.length);
        // After the six header letters come four fixed bytes, then the file count 3 as a
        // little-endian int32 (3, 0, 0, 0).
        assertArrayEquals(new byte[]{'O', 'R', 'G', 'R', 'E', 'S', 0x66, (byte) 0xCC, (byte) 0xFF, 0, 3, 0, 0, 0},
                Arrays.copyOf(mapOge, 14));
    }

    @Test
    public void unpackRestoresEveryPackedFile() throws Exception
    {
        File game = makeGame();
        runJob(R.id.btn_pack, "oge文件保存在", "game");

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps walk into game, then oge, and picking game.oge ends the chooser with no select
        // step.
        String log = runJob(R.id.btn_unpack, "文件保存在：", "game", "oge", "game.oge");
        // Progress lines count entries as [n/total]; the first and the last of three are checked.
        assertTrue(log.contains("[1/3] "));
        assertTrue(log.contains("[3/3] "));
        assertTrue(log.contains("解包成功！"));
        File out = new File(game, "oge/game");
        assertArrayEquals(bytes(5000), Files.readAllBytes(new File(out, "data/Sub/a.png").toPath()));
        assertArrayEquals(bytes(2), Files.readAllBytes(new File(out, "data/b.txt").toPath()));
        assertArrayEquals(bytes(3), Files.readAllBytes(new File(out, "graphics/中文.png").toPath()));
        // The excluded file must not appear under its lower-cased name either.
        assertFalse(new File(out, "data/storynew.data").exists());
    }

    @Test
    public void unpackFailsWithoutMapOgeAndSkipsPathsOutsideTheFolder() throws Exception
    {
        File broken = new File(storage, "broken");
        broken.mkdir();
        new File(broken, "game.oge").createNewFile();
        // With map.oge absent the job ends on the parse-failure line, after logging the full
        // missing path.
        String log = runJob(R.id.btn_unpack, "解析map.oge失败！", "broken", "game.oge");
        assertTrue(log.contains("文件不存在：" + new File(broken, "map.oge").getAbsolutePath()));

        OrangeWriter writer = new OrangeWriter(new FileOutputStream(new File(broken, "map.oge")));
        // Ten zero bytes stand in the same place as the six letters and four bytes that precede
        // the count in a packed map.
        writer.write(new byte[10]);
        // One entry follows, whose path climbs out of the folder; the empty string and two zero
        // int32s make up the rest of that entry.
        writer.writeInt32(1);
        writer.writeString("../escaped.txt");
        writer.writeString("");
        writer.writeInt32(0);
        writer.writeInt32(0);
        writer.close();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // game.oge is empty here, yet the job still succeeds because its only entry is skipped
        // before any data is read.
        log = runJob(R.id.btn_unpack, "解包成功！", "broken", "game.oge");
        assertTrue(log.contains("路径无效，已跳过：../escaped.txt"));
        assertFalse(new File(broken, "escaped.txt").exists());
    }

    /** A game folder: data/ with a sub-folder, an upper-case name and StoryNew.data, and graphics/. */
    private File makeGame() throws IOException
    {
        File game = new File(storage, "game");
        new File(game, "data/Sub").mkdirs();
        new File(game, "graphics").mkdirs();
        Files.write(new File(game, "data/Sub/A.PNG").toPath(), bytes(5000));
        Files.write(new File(game, "data/b.txt").toPath(), bytes(2));
        Files.write(new File(game, "data/StoryNew.data").toPath(), bytes(7));
        Files.write(new File(game, "graphics/中文.png").toPath(), bytes(3));
        return game;
    }

    /**
     * Filler whose values depend on both position and size, so files of different sizes differ:
     * bytes(2) is {2, 33} and bytes(3) is {3, 34, 65}; values past 127 wrap in the byte cast.
     */
    private static byte[] bytes(int size)
    {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++)
            b[i] = (byte) (i * 31 + size);
        return b;
    }

    /** Clicks a button of MainActivity and opens the chooser that it starts. */
    private PathChooserActivity choose(int button)
    {
        main.findViewById(button).performClick();
        // Only peeks, so returnResult can later take the same intent off the queue.
        Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(PathChooserActivity.class, intent).setup().get();
    }

    /** Hands the finished chooser's result to MainActivity, as the system does. */
    private void returnResult(PathChooserActivity chooser)
    {
        assertTrue(chooser.isFinishing());
        // Takes the started intent off the queue so receiveResult can match it to the chooser's
        // request.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(started, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
    }

    /** Runs a job from its button through the chooser, then waits for the log line that ends it. */
    private String runJob(int button, String last, String... taps) throws InterruptedException
    {
        shadowOf(main.getApplication()).grantPermissions(PERMISSIONS);
        PathChooserActivity chooser = choose(button);
        for (String name : taps)
            tap(chooser, name);
        // Tapping a file ends the chooser by itself; folder jobs still need select.
        if (!chooser.isFinishing())
            chooser.select(null);
        returnResult(chooser);

        TextView log = (TextView) main.findViewById(R.id.logView);
        assertEquals(View.VISIBLE, log.getVisibility());
        // The job finishes off the main thread, so the loop sleeps and idles the main looper to
        // run the log updates it posts, failing with the current log text after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!log.getText().toString().contains(last)) {
            assertTrue(log.getText().toString(), System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return log.getText().toString();
    }

    private static List<String> listed(PathChooserActivity chooser)
    {
        ListAdapter adapter = ((ListView) chooser.findViewById(R.id.fp_listView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            names.add((String) adapter.getItem(i));
        return names;
    }

    private static void tap(PathChooserActivity chooser, String name)
    {
        ListView lv = chooser.findViewById(R.id.fp_listView);
        int i = listed(chooser).indexOf(name);
        // Fails with the missing name as the message when the entry is not listed.
        assertTrue(name, i >= 0);
        // The position doubles as the row id; no view is passed.
        lv.performItemClick(null, i, i);
    }

    private static String location(PathChooserActivity chooser)
    {
        return ((TextView) chooser.findViewById(R.id.fp_tv_location)).getText().toString();
    }
}
