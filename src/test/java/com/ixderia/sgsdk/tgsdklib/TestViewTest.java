/*
 * Drives the SDK's dialogs on Robolectric: the latest AlertDialog comes from ShadowAlertDialog,
 * its list is found by walking the view tree, rows are tapped by their text, and results are
 * checked in callback events, the server's recorded requests and StubNetwork's lifecycle log.
 */
package com.ixderia.sgsdk.tgsdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixderia.sgsdk.adsdk.StubNetwork;
import com.ixderia.sgsdk.tgsdklib.c.AdTestDialog;
import com.ixderia.sgsdk.tgsdklib.c.SuiteBean;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The test view, the consent dialog and the lifecycle calls that reach the networks.
 */
@RunWith(RobolectricTestRunner.class)
public class TestViewTest extends SdkTestBase {

    /**
     * Searches depth-first with children in order; returns the first ListView met, the view itself
     * included, or null when the tree holds none.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theTestViewListsEachNetworkAndShowsTheTappedOne() throws Exception {
        // Giving scene 1 an entry for a further network adds a second row, which the list shows as
        // "uninstall" and not ready.
        server.adConfig(APP_ID).getJSONArray("scenes").getJSONObject(1).getJSONObject("adcontent").put("third_unityads", "10");
        preload();
        // The test view is opened only once the installed network reports it could show inter1.
        waitFor(() -> TGSDK.couldShowAd("inter1", "adcolony"));
        TGSDK.showTestView(activity, "inter1");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = listIn(dialog.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());
        View ready = null;
        // Row order is not assumed; each row is told apart by its text.
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, "unityads   :     uninstall") != null) {
                // Tapping a network that is not ready leaves the dialog open.
                assertTrue(tap(row, "Not Ready"));
                assertTrue(dialog.isShowing());
            } else {
                assertTrue(find(row, "adcolony   :     install") != null);
                ready = row;
            }
        }
        // Tapping the ready row closes the dialog and shows that network's ad, which the server
        // logs as a show report.
        assertTrue(tap(ready, "Ready"));
        assertFalse(dialog.isShowing());
        events.clear();
        waitFor(() -> !received(server.adTests).isEmpty());
        JSONObject report = received(server.adTests).get(0);
        assertEquals(Arrays.asList("adcolony", "show", "1"), Arrays.asList(report.getString("ad"), report.getString("event"), report.getString("adtype")));
        tapAd("Close");
        // The first event after the clear is skipped; what follows must be only the close, with
        // the reward flag false.
        assertEquals(Arrays.asList("close inter1 adcolony false"), events.subList(1, events.size()));

        // An empty suite list still opens a dialog.
        AdTestDialog testDialog = new AdTestDialog(activity, "inter1", new ArrayList<SuiteBean>()).show();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitFor(() -> true);
        // Showing the same AdTestDialog again after it was dismissed must not bring a dialog back.
        testDialog.show();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void theManifestCanForceTheTestViewOnShowAd() throws Exception {
        manifest("TGSDK_FORCEUSETESTVIEW", "yes");
        preload();
        events.clear();
        // With the manifest flag, showAd opens the test view instead of an ad, so no ad event is
        // raised.
        TGSDK.showAd(activity, "reward1");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(2, listIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).getAdapter().getCount());
        assertTrue(events.isEmpty());
    }

    @Test
    public void theConsentDialogStoresTheAnswerAndPreloadingGoesOn() throws Exception {
        // A required consent block in the ad configuration makes preloading ask before it goes on.
        server.adConfig(APP_ID).put("gdpr", new JSONObject().put("required", 1).put("title", "Privacy").put("message", "May we?").put("accept", "Accept").put("refuse", "Refuse"));
        int[] buttons = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE};
        String[] answers = {"yes", "no"};
        start();
        for (int i = 0; i < 2; i++) {
            // Clearing the answer each round makes the dialog appear again.
            TGSDK.setUserGDPRConsentStatus("");
            events.clear();
            TGSDK.preloadAd(activity, preloadListener);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            // No preload event may come while the dialog waits for an answer.
            assertTrue(events.isEmpty());
            // The positive button stores "yes", the negative "no"; either way preloading must then
            // succeed.
            ShadowAlertDialog.getLatestAlertDialog().getButton(buttons[i]).performClick();
            String answer = answers[i];
            waitFor(() -> answer.equals(TGSDK.getUserGDPRConsentStatus()));
            waitFor(() -> events.stream().anyMatch(e -> e.startsWith("preloadSuccess")));
        }
    }

    @Test
    public void lifecycleCallsReachEveryCreatedNetwork() throws Exception {
        preload();
        // Cleared after preload so only the calls below are counted.
        StubNetwork.lifecycle.clear();
        TGSDK.onStart(activity);
        TGSDK.onPause(activity);
        TGSDK.onResume(activity);
        TGSDK.onActivityResult(activity, 1, 0, new Intent());
        TGSDK.onRequestPermissionsResult(activity, 57, new String[0], new int[0]);
        TGSDK.onStop(activity);
        TGSDK.onDestroy(activity);
        // Each of the seven calls must reach both networks the preload created.
        for (String network : Arrays.asList("vungle", "adcolony")) {
            for (String call : Arrays.asList("onStart", "onPause", "onResume", "onActivityResult", "onRequestPermissionsResult", "onStop", "onDestroy")) {
                assertTrue(network + "." + call, StubNetwork.lifecycle.contains(network + "." + call));
            }
        }
    }
}
