/*
 * Checks what the app reports to StandInBackend's logging endpoints. Tracked events are posted as
 * log transfers whose data field is a JSON array with the event first and its name in data1. Each
 * API request is reported as a web_monitor query that carries the sample rate, a type (3 refused,
 * 1 success, 2 transport failure), the response code, and for a refusal the message. The rate is
 * the session's logRate, or 100 with no session, and the reporting requests themselves are never
 * reported.
 */
package com.torsaVex.android.tracking;

import static org.junit.Assert.*;

import android.content.Intent;

import com.torsaVex.android.*;
import com.torsaVex.android.api.header.HeaderBuilder;
import com.torsaVex.android.framework.RequestParams;
import com.torsaVex.android.framework.UserSession;
import com.torsaVex.android.ui.login.LoginActivity;
import com.torsaVex.android.ui.splash.bean.AppConfig;
import com.torsaVex.android.util.AccountStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

import stubs.StandInBackend;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    @Before
    public void setUp() {
        // StandInBackend records every log transfer and monitor query it receives, and the tests
        // read those lists.
        StandInBackend.start();
        UserSession.getInstance().setSession(null);
        // a new session (sid): after a refused login the server asks that session for an image code
        HeaderBuilder.CookieStore.clear();
    }

    private static void login(String phone) {
        // The account and password are kept first, so the login button sends them.
        AccountStore.setAccount(phone);
        AccountStore.setPwRecord("abc123");
        Phone.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).findViewById(R.id.login_btn).performClick();
        Phone.settle();
    }

    /** The first report since the given count about a request whose path contains the given part. */
    private static String report(int since, String pathPart) {
        // Counts taken before an action skip what earlier tests produced.
        List<String> all = StandInBackend.webMonitorQueries();
        for (String query : all.subList(since, all.size())) {
            if (query.contains(pathPart)) {
                return query;
            }
        }
        // "" means no report was found, and a test uses that to check that something was not
        // reported.
        return "";
    }

    @Test
    public void loginCountEventIsPostedToLogTransferWithTheSessionsMember() throws Exception {
        // Only transfers made after this point belong to this test.
        int before = StandInBackend.logTransfers().size();
        login("13800000001");
        JSONObject event = null;
        for (Map<String, String> transfer : StandInBackend.logTransfers().subList(before, StandInBackend.logTransfers().size())) {
            // Every transfer since then must go to the same logInterface, whatever its event.
            assertEquals("t_fw_00080", transfer.get("logInterface"));
            JSONArray data = new JSONArray(transfer.get("data"));
            // The login produces several transfers, so the one that names this event is picked out
            // by its data1.
            if ("登录人数".equals(data.getJSONObject(0).optString("data1"))) {
                event = data.getJSONObject(0);
            }
        }
        // If no such event was posted, event stays null and this line fails.
        assertEquals(1002, event.getInt("data_type"));
        assertEquals(10000001L, event.getLong("memberid"));
        // The member id also appears as text in data7.
        assertEquals("10000001", event.getString("data7"));
    }

    @Test
    public void twoEventsInARowEachArriveWithTheirOwnName() throws Exception {
        int before = StandInBackend.logTransfers().size();
        EventTracker.getInstance().trackEvent("my_click", "page_a", 3);
        // The second event has no page and carries an extra argument; it still needs its own
        // transfer.
        EventTracker.getInstance().trackEvent("my_view", null, 1, "extra info");
        Phone.settle();
        List<String> names = new ArrayList<>();
        for (Map<String, String> transfer : StandInBackend.logTransfers().subList(before, StandInBackend.logTransfers().size())) {
            names.add(new JSONArray(transfer.get("data")).getJSONObject(0).getString("data1"));
        }
        // The two transfers may arrive in either order, so the names are sorted before comparing.
        Collections.sort(names);
        assertEquals(Arrays.asList("my_click", "my_view"), names);
    }

    @Test
    public void apiReportsCarryTheSessionsSampleRate() {
        // no session yet: a refused login (unknown phone) is always reported, at the default rate
        int before = StandInBackend.webMonitorQueries().size();
        // An unknown phone is refused with code -8001001, and the report ends with its URL-encoded
        // message.
        login("13900000000");
        String refused = report(before, "userLogin.do");
        assertTrue(refused, refused.contains("&rate=100&type=3&") && refused.contains("&code=-8001001")
                && refused.endsWith("&msg=" + URLEncoder.encode("账号或密码错误", StandardCharsets.UTF_8)));

        // the session's logRate of 1 reports every success; the reports themselves are not reported
        UserSession.getInstance().setSession(new AppConfig("{\"data\":{\"memberID\":10000001,\"logRate\":1}}"));
        // A session with logRate 1 is set just before, so every success is now reported at rate 1.
        before = StandInBackend.webMonitorQueries().size();
        EventTracker.getInstance().trackEvent("拦截安装页面", null, 0);
        Phone.settle();
        // The event's post to logTransfer.do is reported as a success with code 200.
        String ok = report(before, "logTransfer.do");
        assertTrue(ok, ok.contains("&rate=1&type=1&") && ok.contains("&code=200"));
        // The web_monitor request that carries the report does not produce a report of its own.
        assertEquals("", report(before, "web_monitor"));

        // a transport failure is reported every time, at rate 1
        before = StandInBackend.webMonitorQueries().size();
        // A path StandInBackend does not serve answers 404.
        new RequestParams().post("no/such/path.do", null);
        Phone.settle();
        String failed = report(before, "such");
        // A transport failure is reported as type 2 at rate 1.
        assertTrue(failed, failed.contains("&rate=1&type=2&") && failed.contains("&code=404"));
    }
}
