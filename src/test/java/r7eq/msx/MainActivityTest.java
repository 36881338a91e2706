/*
 * Drives MainActivity through its FromJS bridge, its key handler and its WebView clients under
 * Robolectric, then checks the database rows, toasts, dialogs, media players and javascript: URLs
 * that result. Each test gets a fresh activity from BridgeCase.start with fakeExit set to true.
 * Bridge calls go through call(), which returns the URL loaded after each main-looper task, so
 * index 0 is the page's reply to the first task the call posted. Rows are read back with first(),
 * which opens its own DB helper each time.
 */
package r7eq.msx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeCase {
    @Test
    public void startLoadsPageAndRegistersBridge() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(shadowOf(web).getJavascriptInterface("FromJS"));
        activity.getAssets().open("index.html").close();
        activity.getAssets().open("jquery.min.js").close();
    }

    /**
     * The first bridge call on a fresh install creates the tables. The user row starts with id 0
     * and empty settings, and only the game just played has a non-zero play count.
     */
    @Test
    public void firstRunCreatesTablesAndUpgradeKeepsUser() throws Exception {
        call("game", "pacman");
        assertEquals("1", first("SELECT COUNT(*) FROM sys_user WHERE UsrID = 0 AND UsrSettings = ''"));
        assertEquals("1", first("SELECT GamPlay FROM sys_game WHERE GamName = 'pacman'"));
        assertEquals("0", first("SELECT COUNT(*) FROM sys_game WHERE GamPlay != 0 AND GamName != 'pacman'"));
        assertEquals("0", first("SELECT COUNT(*) FROM sys_score"));
        // The game row count is kept so it can be compared after the upgrade.
        String games = first("SELECT COUNT(*) FROM sys_game");

        DB helper = new DB(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE sys_user SET UsrName = 'Ali'");
        // onUpgrade is called directly from version 1 to 2. The asserts below show that the one
        // user row and its edited name survive, and that the game list keeps its size but its play
        // counts go back to 0.
        helper.onUpgrade(db, 1, 2);
        helper.close();
        assertEquals("Ali", first("SELECT UsrName FROM sys_user"));
        assertEquals("1", first("SELECT COUNT(*) FROM sys_user"));
        assertEquals(games, first("SELECT COUNT(*) FROM sys_game"));
        assertEquals("0", first("SELECT GamPlay FROM sys_game WHERE GamName = 'pacman'"));
    }

    @Test
    public void getScoresSendsEveryRow() throws Exception {
        call("point", "pacman");
        call("point", "pacman");
        call("point", "Tetris");
        List<String> js = call("getScores", "");
        // Each score row is sent as ＄, a field of digits, dashes, colons and spaces, then
        // ＠game＠mark, with all rows in one string. Two points for pacman give mark 2 and one for
        // Tetris gives 1.
        assertTrue(js.get(0), js.get(0).matches(
                "javascript:getScores\\('＄[-0-9: ]+＠pacman＠2＄[-0-9: ]+＠Tetris＠1'\\);"));
    }

    @Test
    public void pointCountsUpAndTellsThePage() throws Exception {
        List<String> js = call("point", "pacman");
        // The reply creates the page's Point entry for the game if it is undefined, increments it,
        // then calls level().
        assertEquals("javascript:if(typeof Point['pacman']=='undefined')Point['pacman']=0;Point['pacman']++;level();", js.get(0));
        call("point", "pacman");
        // A repeat point updates the game's single score row instead of adding another, so the
        // mark is 2.
        assertEquals("1", first("SELECT COUNT(*) FROM sys_score WHERE ScrGame = 'pacman'"));
        assertEquals("2", first("SELECT ScrMark FROM sys_score WHERE ScrGame = 'pacman'"));
    }

    @Test
    public void gameCountsPlaysOfListedGamesOnly() throws Exception {
        String games = first("SELECT COUNT(*) FROM sys_game");
        call("game", "Tetris");
        call("game", "Tetris");
        call("game", "NoSuchGame");
        // Only names already in sys_game are counted. NoSuchGame is neither counted nor inserted,
        // so the row count is unchanged.
        assertEquals("2", first("SELECT GamPlay FROM sys_game WHERE GamName = 'Tetris'"));
        assertEquals(games, first("SELECT COUNT(*) FROM sys_game"));
    }

    @Test
    public void toastAndAlertShowThePageText() throws Exception {
        call("toast", "hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        call("alert", "scores");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("scores", shadowOf(dialog).getMessage().toString());
        assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void soundPlaysAtTheVolumeSet() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player reports a 100 ms duration and no preparation delay, so a started sound
        // finishes well within the one second idled below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        call("soundVolume", "0.3");
        // Setting the volume creates a player and leaves it released, which is the END state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        call("soundPlay", "click.wav");
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        // The new player is started at the volume sent before, 0.3 on the left channel.
        assertEquals(0.3f, played.getLeftVolume(), 0.001f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, played.getState());

        call("soundVolume", "0");
        call("soundPlay", "click.wav");
        // At volume 0 the created player ends up released without staying in the STARTED state.
        assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
    }

    @Test
    public void backKeyWarnsGoesToStartAndResetsAfterTwoSeconds() throws Exception {
        MainActivity.myLang = null; // the page has not sent getUserData yet
        // The back key is consumed and shows a warning in English while myLang is null.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:if($('#PageLang').is(':hidden')){goPage('Start');}", shadowOf(web).getLastLoadedUrl());
        // fakeExit is false right after the warning and true again once two seconds of looper time
        // pass.
        assertFalse(MainActivity.fakeExit);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(MainActivity.fakeExit);
        Query query = new Query(activity);
        query.open();
        // The stored settings become ＄Ar, and getUserData reads them into the activity's language,
        // so the next warning uses the Arabic-script text.
        query.setUserData("＄Ar");
        query.close();
        call("getUserData", "");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("اضغط مرة أخرى للخروج", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuKeyGoesToGames() {
        // The menu key posts a script that opens the Games page, but only while the #PageLang
        // element is hidden.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:if($('#PageLang').is(':hidden')){goPage('Games');}", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void newWindowLinksOpenInBrowserOthersInWebView() {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://appsite.example/ad"));
        // A new-window request for an anchor hit hands the anchor URL to an ACTION_VIEW intent
        // rather than loading it in the WebView.
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://appsite.example/ad", intent.getDataString());

        // An asset URL passed to shouldOverrideUrlLoading is loaded in the WebView itself.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/index.html#Games");
        assertEquals("file:///android_asset/index.html#Games", shadowOf(web).getLastLoadedUrl());
    }
}
