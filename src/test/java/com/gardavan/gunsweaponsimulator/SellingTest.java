/*
 * Checks SellingManager against Play Billing and the messages it sends the game. Each test
 * launches the app with AppStart, which sets up the store and sends the prices and the no-ads
 * state. The test then calls buyItem, subscribe or cancelSubscribe on the singleton. Outcomes are
 * read from UnityPlayer.sentMessages, BillingClient.launchedFlows and PlayStoreForTests.owned. The
 * message and flow records keep earlier entries, so checks look only past a baseline size.
 * PlayStoreForTests.setPaid decides whether a purchase flow ends paid.
 */
package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreForTests;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import selling.SellingManager;

@RunWith(RobolectricTestRunner.class)
public class SellingTest {
    /**
     * Runs after each test so that a paid setting or an owned purchase cannot reach the next test.
     */
    @After
    public void backToUnpaid() {
        PlayStoreForTests.reset();
    }

    /**
     * Also used by PlayGamesTest. Returns the messages from index before onward; for example,
     * before 5 of 8 gives the last three.
     */
    static List<String> sentSince(int before) {
        List<String> all = UnityPlayer.sentMessages();
        return all.subList(before, all.size());
    }

    /** The purchases that reached the game since then (other parts may send their own messages). */
    private static List<String> boughtSince(int before) {
        return sentSince(before).stream().filter(m -> m.contains(".itemBuyed(")).collect(Collectors.toList());
    }

    /**
     * Product ids whose purchase flow started after the baseline, in launch order.
     */
    private static List<String> flowsSince(int before) {
        List<String> all = BillingClient.launchedFlows();
        return all.subList(before, all.size());
    }

    /**
     * Each purchase call is followed by this idle, so posted billing work has run before the
     * checks.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initSellingSendsEachPriceWithItsPositionAndNoAdsFalseWhenNothingIsOwned() {
        int before = UnityPlayer.sentMessages().size();
        AppStart.launch();
        List<String> sent = sentSince(before);
        assertTrue(sent.toString(), sent.contains("NativeBridge.noAdsBuyed(false)"));
        String prices = sent.stream().filter(m -> m.startsWith("NativeBridge.setPrices(")).findFirst().orElse("");
        // Each price is followed by * and its index in the selling array, then _. Three products
        // therefore end as $0.99*0_$0.99*1_$0.99*2_ before the closing parenthesis.
        assertTrue(prices, prices.endsWith("$0.99*0_$0.99*1_$0.99*2_)"));
    }

    @Test
    public void buyItemSellsTheProductAskedForAndConsumesItOnlyWhenPaid() {
        String[] sku = AppStart.launch().get().getResources().getStringArray(R.array.sellingIds);
        int sent = UnityPlayer.sentMessages().size();
        int flows = BillingClient.launchedFlows().size();

        // While unpaid, the flow for sellingIds[1] starts but no itemBuyed reaches the game.
        SellingManager.getInstance().buyItem("1", true);
        idle();
        assertEquals(Collections.singletonList(sku[1]), flowsSince(flows));
        assertEquals(Collections.emptyList(), boughtSince(sent));

        PlayStoreForTests.setPaid(true);
        // With true, a paid purchase is reported as itemBuyed(1) and then consumed, leaving
        // nothing owned.
        SellingManager.getInstance().buyItem("1", true);
        idle();
        assertEquals(Collections.singletonList("NativeBridge.itemBuyed(1)"), boughtSince(sent));
        assertTrue(PlayStoreForTests.owned().isEmpty());
    }

    @Test
    public void aPaidSubscriptionIsAcknowledgedAndReachesTheGame() {
        String[] sku = AppStart.launch().get().getResources().getStringArray(R.array.sellingIds);
        PlayStoreForTests.setPaid(true);
        int sent = UnityPlayer.sentMessages().size();
        int flows = BillingClient.launchedFlows().size();

        SellingManager.getInstance().subscribe("0");
        idle();
        assertEquals(Collections.singletonList(sku[0]), flowsSince(flows));
        assertEquals(Collections.singletonList("NativeBridge.itemBuyed(0)"), boughtSince(sent));
        // A subscription is acknowledged and stays owned rather than being consumed.
        assertTrue(PlayStoreForTests.owned().get(0).isAcknowledged());
    }

    @Test
    public void cancelSubscribeOpensTheStorePageOfThatProduct() {
        UnityPlayerActivity activity = AppStart.launch().get();
        String[] sku = activity.getResources().getStringArray(R.array.sellingIds);
        SellingManager.getInstance().cancelSubscribe("2");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL joins the product's id with the app's package name.
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + sku[2]
                + "&package=com.gardavan.gunsweaponsimulator", page.getDataString());
    }

    @Test
    public void onlyAnOwnedLastProductCountsAsNoAds() {
        PlayStoreForTests.setPaid(true);
        AppStart.launch();
        // With false, the purchase stays owned, so the next launch sees it.
        SellingManager.getInstance().buyItem("0", false);
        idle();
        int before = UnityPlayer.sentMessages().size();
        // The relaunch reports no-ads from what is owned, and product 0 alone does not turn it on.
        AppStart.launch();
        assertTrue(sentSince(before).contains("NativeBridge.noAdsBuyed(false)"));
        assertFalse(sentSince(before).contains("NativeBridge.noAdsBuyed(true)"));

        // Owning index 2, the last of the three products, turns no-ads on at the next launch.
        SellingManager.getInstance().buyItem("2", false);
        idle();
        before = UnityPlayer.sentMessages().size();
        AppStart.launch();
        assertTrue(sentSince(before).contains("NativeBridge.noAdsBuyed(true)"));
    }
}
