/*
 * Checks how the update repository chooses and reads its info lists, served by the local
 * UpdateServer. A manager list, chosen by device model, language and orientation, names the info
 * list URL; if the manager list fails, a per-language default list is used. An info list calls
 * onUpdate only for a build that is newer and shown on this device. check runs one request and
 * returns the callback results, and lastPath reads the newest path the server received.
 */
package com.telrizo.tape.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class MarketReposityTest {
    /**
     * The info list path used for any language other than CN when no manager list entry applies.
     */
    private static final String EN_DEFAULT = "/new_apkinfos_en.txt";

    @Rule
    public final UpdateServer server = new UpdateServer();

    @Before
    public void setUp() {
        // The repository reads this model and firmware version; the conditionMatch cases compare
        // against the 1.2.3 set here.
        ShadowBuild.setModel("FiiO M21");
        SystemProperties.set("ro.product.version", "1.2.3");
    }

    /** Runs a check; returns what reached the callback (ApkInfo from onUpdate, Throwable from onError). */
    private List<Object> check(String language, boolean landscape) {
        List<Object> results = new ArrayList<>();
        new MarketReposity().checkoutDownloadState(RuntimeEnvironment.getApplication(), language, landscape,
                new MarketReposity.CheckForUpdateCallback() {
                    @Override
                    public void onUpdate(ApkInfo apkInfo) {
                        results.add(apkInfo);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        results.add(throwable);
                    }
                });
        // The request has already run on this thread, but the callback is posted to the main
        // looper, so it has fired only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    private String lastPath() {
        return server.paths.get(server.paths.size() - 1);
    }

    @Test
    public void infoListIsPickedByModelLanguageAndLandscape() {
        String u = "https://updates.example/";
        // The lower-case second entry still serves the mixed-case model set in setUp, so model
        // names match without regard to case. The first entry is the generic fallback.
        server.serve("/new_apkinfos_0_manager.txt", "["
                + "{\"device\":\"FiiO DEVICE\",\"urlCn\":\"" + u + "generic_cn\",\"urlEn\":\"" + u + "generic_en\"},"
                + "{\"device\":\"fiio m21\",\"urlCn\":\"" + u + "m21_cn\",\"urlEn\":\"" + u + "m21_en\"},"
                + "{\"device\":\"FiiO M23\",\"urlCn\":\"" + u + "m23_cn\",\"urlEn\":\"" + u + "m23_en\","
                + "\"urlCnLandscape\":\"" + u + "m23_cn_land\",\"urlEnLandscape\":\"" + u + "m23_en_land\"}]");
        // Each case gives the model, the language, the landscape flag and the info list path
        // expected next. For example, a model with landscape URLs, language CN and landscape true
        // fetches its CN landscape list.
        Object[][] cases = {
                {"FiiO M21", "US", false, "/m21_en"},   // the model's entry, not the generic one before it
                {"FiiO M21", "cn", true, "/m21_cn"},    // CN in any case; no landscape URL keeps the portrait one
                {"FiiO M23", "CN", true, "/m23_cn_land"},
                {"FiiO M23", "US", true, "/m23_en_land"},
                {"FiiO M23", "US", false, "/m23_en"},
                {"FiiO M99", "US", true, "/generic_en"}, // an unlisted model takes the generic entry
        };
        for (Object[] c : cases) {
            ShadowBuild.setModel((String) c[0]);
            check((String) c[1], (Boolean) c[2]);
            // The info list fetch follows the manager list fetch, so its path is the last one the
            // server received.
            assertEquals(c[0] + " " + c[1] + " " + c[2], c[3], lastPath());
        }
    }

    @Test
    public void failingManagerListFallsBackToTheLanguageDefault() {
        // When the manager list returns 500, the repository fetches a default list by language: CN
        // gets the cn list, and any other language, such as DE, gets the English one.
        server.serve("/new_apkinfos_0_manager.txt", new MockResponse().setResponseCode(500));
        check("CN", true);
        assertEquals("/new_apkinfos_cn.txt", lastPath());
        check("DE", true);
        assertEquals(EN_DEFAULT, lastPath());
    }

    @Test
    public void updateIsOfferedOnlyWhenNewerAndShownForThisDevice() {
        // Each case gives the offered versionCode, the showCondition and whether onUpdate fires.
        // Version 1 matches the installed build, so a null condition still offers nothing.
        Object[][] cases = {
                {1, null, false},                                                // same versionCode as installed
                {2, "", false},                                                  // empty showCondition
                {2, "[{\"device\":\"FiiO M23\",\"mathVersion\":\">=1.0.0\"}]", false}, // no entry for this model
                {2, "[{\"device\":\"FiiO M21\",\"mathVersion\":\">= 1.2.0\"}]", true},  // condition met
        };
        for (Object[] c : cases) {
            // Serving the same path again replaces the previous case's response.
            server.serve(EN_DEFAULT, UpdateServer.infoList((Integer) c[0], (String) c[1]));
            List<Object> results = check("US", true);
            // None of these cases reaches onError: there is exactly one result only when an update
            // is offered, and any result is an ApkInfo.
            assertEquals(c[0] + " " + c[1], (Boolean) c[2] ? 1 : 0, results.size());
            assertTrue(results.isEmpty() || results.get(0) instanceof ApkInfo);
        }
    }

    @Test
    public void conditionMatchComparesWithFirmwareVersion() {
        // Each call puts the firmware version from setUp on the left and the given version on the
        // right. So 1.2.3 >= 1.3.0 is false, 1.2.3 > 1.1.9 is true, 1.2.3 <= 1.2.4 is true, and
        // equal versions fail the strict operators.
        MarketReposity reposity = new MarketReposity(); // firmware 1.2.3
        assertTrue(reposity.conditionMatch("1.2.3", ">="));
        assertEquals(false, reposity.conditionMatch("1.3.0", ">="));
        assertTrue(reposity.conditionMatch("1.1.9", ">"));
        assertTrue(reposity.conditionMatch("1.2.4", "<="));
        assertEquals(false, reposity.conditionMatch("1.2.2", "<="));
        assertEquals(false, reposity.conditionMatch("1.2.4", "="));
        assertEquals(false, reposity.conditionMatch("1.2.3", ">"));
        assertEquals(false, reposity.conditionMatch("1.2.3", "<"));
    }

    @Test
    public void failingInfoListReachesOnError() {
        // A body that is not a JSON list reaches onError with the parse-failure message.
        server.serve(EN_DEFAULT, "not a list");
        List<Object> results = check("US", true);
        assertTrue(results.toString(), ((Throwable) results.get(0)).getMessage().startsWith("解析更新信息失败"));

        // A connection dropped after the request reaches onError with the request-failure message
        // instead.
        server.serve(EN_DEFAULT, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        results = check("US", true);
        assertTrue(results.toString(), ((Throwable) results.get(0)).getMessage().startsWith("更新信息请求失败"));
    }
}
