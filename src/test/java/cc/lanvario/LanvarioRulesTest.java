/*
 * Robolectric tests of the pack rules: which pack files count as done, size sums and pick order,
 * loading the description from assets, and the crash handler's log and hand-on. Pack files go into
 * a folder on emulated external storage, which every ObbFileHelper call receives as a relative
 * path.
 */
package cc.lanvario;

import android.app.Application;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cc.lanvario.crash.CrashHandler;
import cc.lanvario.download.ObbFileHelper;
import cc.lanvario.model.GameObbInfo;
import cc.lanvario.model.GameObbItem;
import cc.lanvario.obb.ObbInfoLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LanvarioRulesTest {
    private static final String PATH = "Android/obb/game";
    private final File dir = new File(Environment.getExternalStorageDirectory(), PATH);

    /**
     * Builds the item through the same JSON keys the description uses; its temporary file is the
     * target name plus .download.
     */
    private static GameObbItem item(String name, long size) throws Exception {
        return new GameObbItem(new JSONObject().put("downloadUrl", "http://localhost/" + name)
                .put("zipFileName", name + ".download").put("targetFileName", name).put("totalLength", size));
    }

    private void write(String name, int size) throws Exception {
        dir.mkdirs();
        Files.write(new File(dir, name).toPath(), new byte[size]);
    }

    @Test
    public void packsAreCompleteSummedAndPickedInOrder() throws Exception {
        GameObbItem a = item("a", 100), b = item("b", 200), c = item("c", 300);
        List<GameObbItem> items = Arrays.asList(a, b, c);
        // a has its final file at full size, b has a temporary file of 200 of its 200 bytes, and c
        // has a partial one of 50 of 300. Only c is incomplete, so c is first to fetch, and being
        // last it has no next item.
        write("a", 100);
        write("b.download", 200);
        write("c.download", 50);
        assertTrue(ObbFileHelper.isItemComplete(a, PATH));
        assertTrue(ObbFileHelper.isItemComplete(b, PATH));
        assertFalse(ObbFileHelper.isItemComplete(c, PATH));
        assertFalse(ObbFileHelper.isAllComplete(items, PATH));
        assertSame(c, ObbFileHelper.findFirstIncomplete(items, PATH));
        assertNull(ObbFileHelper.findNextItem(items, c, PATH));
        // Totals: 100 + 200 + 300 = 600 listed, 100 + 200 = 300 done, and 300 + 50 = 350 on disk
        // once c's partial file is counted.
        assertEquals(600L, (long) ObbFileHelper.totalSize(items));
        assertEquals(300L, (long) ObbFileHelper.sumCompletedSize(items, PATH));
        assertEquals(350L, (long) ObbFileHelper.sumDownloadedSize(items, PATH));

        // Finalizing b leaves no temporary file. Once c's final file is written, all three count
        // as done, while an empty list counts as not done.
        ObbFileHelper.finalizeItemFile(b, PATH);
        assertFalse(new File(dir, "b.download").exists());
        write("c", 300);
        assertTrue(ObbFileHelper.isAllComplete(items, PATH));
        assertFalse(ObbFileHelper.isAllComplete(new ArrayList<GameObbItem>(), PATH));
    }

    @Test
    public void oversizedAndOutsideFilesDoNotCount() throws Exception {
        GameObbItem big = item("big", 10), small = item("small", 10), outside = item("../outside", 10);
        // big's temporary file holds 11 bytes against 10 listed and is deleted; small's 9 bytes
        // are kept.
        write("big.download", 11);
        write("small.download", 9);
        write("../outside", 10);
        ObbFileHelper.deleteOversizedFiles(Arrays.asList(big, small), PATH);
        assertFalse(new File(dir, "big.download").exists());
        assertTrue(new File(dir, "small.download").exists());
        // A name with .. lands outside the pack folder, and even at full size it does not count as
        // complete.
        assertFalse(ObbFileHelper.isItemComplete(outside, PATH));
    }

    @Test
    public void obbDescriptionIsLoadedFromAssets() throws Exception {
        ObbInfoLoader.loadObbInfo(RuntimeEnvironment.getApplication());
        GameObbInfo info = ObbInfoLoader.getObbInfo();
        assertEquals("Android/obb/com.example.sample.game", info.obbPath);
        assertEquals(160000L, (long) ObbFileHelper.totalSize(info.obbList));
        assertEquals("main.100.com.example.sample.game.obb", info.obbList.get(0).targetFileName);

    }

    @Test
    public void crashIsKeptAndHandedOn() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        // A recording handler stands in as the default one, so init keeps it as the handler to
        // pass crashes on to; the finally block restores the runner's handler.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { handedOn.add(e); }
        });
        try {
            Application app = RuntimeEnvironment.getApplication();
            CrashHandler.getInstance().init(app);
            // The second init must leave the chain alone, so the crash reaches the recorder
            // exactly once.
            CrashHandler.getInstance().init(app);
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handedOn);
            String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()), "UTF-8");
            assertTrue(log, log.contains("java.lang.RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
