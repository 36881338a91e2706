/*
 * Runs bridge calls against a local AppSite HTTP server that is started before each test and
 * stopped after it, with MainActivity.appSite pointed at the server's URL. It checks three things:
 * getUserData with a value fetches the ad and then posts scores and games; setUserData stores the
 * profile and registers it through the site; and sync posts user, value, scores and package id
 * only when a network is connected. AppSite.users records the last form fields of each request,
 * keyed by user id.
 */
package r7eq.msx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The ad and sync jobs against the stand-in site in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class SiteTest extends BridgeCase {
    AppSite site;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads the chosen one back.
        site = new AppSite(0);
        MainActivity.appSite = site.url();
    }

    @After
    public void stopSite() {
        // stop(0) closes the server without waiting for open exchanges.
        site.server.stop(0);
    }

    @Test
    public void getUserDataWithValueSendsAdScoresAndGames() throws Exception {
        call("game", "Tetris");
        call("point", "pacman");
        List<String> js = call("getUserData", "1.0");
        assertEquals("javascript:getUserData('＄');", js.get(0));
        // The apostrophe from the site's HTML arrives escaped as \' so it fits inside the
        // single-quoted JavaScript string.
        int ad = js.indexOf("javascript:$('.ADS').html('<a href=\"" + site.url()
                + "/ads/index.php?id=r7eq.msx\" target=\"_blank\">Today\\'s ad for r7eq.msx</a>');");
        int scores = indexOfPrefix(js, "javascript:getScores('＄");
        int games = indexOfPrefix(js, "javascript:getGames(' Tetris ");
        // The ad must come after the first reply, and the scores after the ad and before the
        // games. A missing entry gives -1 and fails this check.
        assertTrue(js.toString(), 0 < ad && ad < scores && scores < games);
        assertTrue(js.get(scores).endsWith("＠pacman＠1');"));
    }

    @Test
    public void setUserDataStoresProfileAndSyncs() throws Exception {
        call("getUserData", "1.0");
        call("setUserData", "＠Ali＠20＠0500＠ali@mail.example＄En");
        // The site saw user id 0, assigned id 1 and answered {demo}. The row then holds id 1, type
        // -1, the settings after ＄ and the ＠-separated profile fields.
        assertEquals("1|-1|En|Ali|20|0500|ali@mail.example", first(
                "SELECT UsrID||'|'||UsrType||'|'||UsrSettings||'|'||UsrName||'|'||UsrCountry||'|'||UsrMobile||'|'||UsrEMail FROM sys_user"));
        call("setUserData", "＠Sara＠20＠0500＠ali@mail.example＄En");
        // The second call sends the stored id 1, which AppSite keeps, so the same row and the same
        // site entry are updated.
        assertEquals("1|Sara", first("SELECT UsrID||'|'||UsrName FROM sys_user"));
        assertEquals(1, site.users.size());
    }

    @Test
    public void syncSendsUserToolsScoresAndPackageOnlyWithNetwork() throws Exception {
        call("getUserData", "1.0");
        call("point", "pacman");
        call("sync", "");
        Map<String, String> sent = site.users.get(1);
        // The user field sends id 0 with empty parts because no profile was set, and t carries the
        // value given to getUserData.
        assertEquals("0＄＄", sent.get("u"));
        assertEquals("1.0", sent.get("t"));
        assertTrue(sent.get("s").endsWith("＠pacman＠1"));
        assertEquals("r7eq.msx", sent.get("id"));
        assertEquals("1|-1", first("SELECT UsrID||'|'||UsrType FROM sys_user"));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With mobile data absent and wifi connected, sync still reaches the site once.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a device with wifi only
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        site.users.clear();
        call("sync", "");
        assertEquals(1, site.users.size());

        // Types 0 and 1 are TYPE_MOBILE and TYPE_WIFI. With both disconnected, no request is made.
        for (int type = 0; type < 2; type++) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        site.users.clear();
        call("sync", "");
        assertTrue(site.users.isEmpty());
    }

    /**
     * Returns the index of the first URL starting with prefix, or -1 when none does.
     */
    private static int indexOfPrefix(List<String> js, String prefix) {
        for (int i = 0; i < js.size(); i++) {
            if (js.get(i).startsWith(prefix)) return i;
        }
        return -1;
    }
}
