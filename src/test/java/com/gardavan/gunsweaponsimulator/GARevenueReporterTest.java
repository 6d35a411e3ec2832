package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.gameanalytics.sdk.GameAnalytics;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ads.utils.GARevenueReporter;
import servers.ExchangeRateServer;
import servers.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class GARevenueReporterTest {
    private HttpServer server;
    /** The build's setting: no service (a closed port of this machine). */
    private final String noService = System.getProperty("fx.rates.url");

    @After
    public void stopServer() {
        System.setProperty("fx.rates.url", noService);
        if (server != null) server.stop(0);
    }

    /** Starts the exchange-rate service on the rates file and points GARevenueReporter at it. */
    private void serve(String rates) throws Exception {
        if (server != null) server.stop(0);
        server = ExchangeRateServer.start(Path.of("src/test/resources/servers", rates), 0);
        System.setProperty("fx.rates.url", LocalServer.url(server, "/v6/latest/USD"));
    }

    /** Reports as an ad's paid event does and returns the design event that the conversion sends. */
    private static String report(Context context, String currency, double value) throws Exception {
        int before = GameAnalytics.loggedDesignEvents().size();
        GARevenueReporter.reportRevenueInt(context, currency, value);
        List<String> events = GameAnalytics.loggedDesignEvents();
        for (int i = 0; i < 500 && events.size() == before; i++) {
            Thread.sleep(10);
            events = GameAnalytics.loggedDesignEvents();
        }
        return events.get(before);
    }

    @Test
    public void euroRevenueReachesGameAnalyticsInUsdAtTheServedRate() throws Exception {
        Context activity = AppStart.launch().get();
        serve("rates.txt"); // EUR 0.8 per USD
        assertTrue(report(activity, "EUR", 1.6).matches("RevenueInt\\d+:USD2\\.000"));
    }

    @Test
    public void noServiceSendsTheOriginalCurrency() throws Exception {
        serve("rates.txt");
        server.stop(0); // no service at the address
        assertTrue(report(RuntimeEnvironment.getApplication(), "eur", 0.5).matches("RevenueInt\\d+_FXFAIL:EUR0\\.500"));
    }

    /**
     * In a sandbox where GARevenueReporter's System.currentTimeMillis() follows the looper clock
     * (an instrumented package), which idleFor moves.
     */
    @Test
    @Config(instrumentedPackages = {"util", "ads.utils"})
    public void fetchedRatesAreKeptTwelveHours() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        serve("rates.txt");
        assertTrue(report(context, "EUR", 1.6).endsWith(":USD2.000"));
        serve("rates-later.txt"); // EUR 0.5 per USD
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(11).plusMinutes(59));
        assertTrue(report(context, "EUR", 1.6).endsWith(":USD2.000"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(":USD3.200", report(context, "EUR", 1.6).replaceAll("^[^:]*", ""));
    }
}
