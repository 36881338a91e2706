package r7eq.msx;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as JOBS.md says and calls its bridge the way the WebView does. */
abstract class BridgeCase {
    MainActivity activity;
    WebView web;

    @Before
    public void start() {
        // fakeExit is static and carries over between tests, so reset it here: while it is true, a
        // back press only warns.
        MainActivity.fakeExit = true;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.web_view);
    }

    /** Calls FromJS.ToAndroid on a second thread, then runs the main looper; returns the URLs loaded meanwhile. */
    List<String> call(String function, String value) throws Exception {
        MainActivity.jsInterface bridge = (MainActivity.jsInterface) shadowOf(web).getJavascriptInterface("FromJS");
        // The bridge runs off the main thread, as it does under the WebView. get() waits for it
        // and rethrows its failure, so every main-looper post is queued before draining starts.
        FutureTask<Void> task = new FutureTask<>(() -> { bridge.ToAndroid(function, value); return null; });
        new Thread(task).start();
        task.get();
        List<String> loaded = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            // One entry per task; a task that loads nothing repeats the previous URL.
            loaded.add(shadowOf(web).getLastLoadedUrl());
        }
        return loaded;
    }

    /** The first column of the first row that the query gives. */
    String first(String sql) {
        DB db = new DB(activity);
        try (Cursor c = db.getReadableDatabase().rawQuery(sql, null)) {
            // Null when the query gives no row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }
}
