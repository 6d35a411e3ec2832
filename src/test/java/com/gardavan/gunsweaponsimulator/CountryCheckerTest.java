package com.gardavan.gunsweaponsimulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import servers.IpCountryServer;
import servers.LocalServer;
import util.CountryChecker;

@RunWith(RobolectricTestRunner.class)
public class CountryCheckerTest {
    private HttpServer server;
    /** The build's setting: no service (a closed port of this machine). */
    private final String noService = System.getProperty("ip.country.url");

    @After
    public void stopServer() {
        System.setProperty("ip.country.url", noService);
        if (server != null) server.stop(0);
    }

    /** Starts the IP-country service on the table and points CountryChecker at it. */
    private void serve(String table) throws Exception {
        if (server != null) server.stop(0);
        server = IpCountryServer.start(Path.of("src/test/resources/servers", table), 0);
        System.setProperty("ip.country.url", LocalServer.url(server, "/"));
    }

    /** The game's scripts call from Unity's own thread, not the main looper. */
    private static <T> T onGameThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "Unity").start();
        return task.get();
    }

    /**
     * In a sandbox of its own (the instrumented package makes its config differ): CountryChecker
     * keeps an IP country for the process's life, and GB, which cross-promo ads block, is to reach
     * no other test.
     */
    @Test
    @Config(instrumentedPackages = "util")
    public void theServedCountryOfTheCallersAddressMatchesOnTheGameThreadAndAsync() throws Exception {
        Context activity = AppStart.launch().get();
        serve("ip-country.txt"); // 127.0.0.0/8 is GB
        assertTrue(onGameThread(() -> CountryChecker.isUserInAnyOf(activity, "GB", "US")));

        AtomicReference<Boolean> answer = new AtomicReference<>();
        AtomicReference<Looper> answeredOn = new AtomicReference<>();
        CountryChecker.isUserInAnyOfAsync(activity, inList -> {
            answer.set(inList);
            answeredOn.set(Looper.myLooper());
        }, "GB", "US");
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, answer.get());
        assertEquals(Looper.getMainLooper(), answeredOn.get());
    }

    /**
     * In a sandbox of its own (the instrumented packages make its config differ): the statics start
     * as in a new process, where no lookup has answered yet, and CountryChecker's
     * System.currentTimeMillis() follows the looper clock, which idleFor moves.
     */
    @Test
    @Config(instrumentedPackages = {"util", "ads.utils"})
    public void noServiceFallsBackToSimThenUnAndAnAnswerIsKeptTenMinutes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager sim = shadowOf(context.getSystemService(TelephonyManager.class));
        serve("ip-country.txt");
        server.stop(0); // no service at the address
        sim.setSimCountryIso("de");
        assertEquals("DE", onGameThread(() -> CountryChecker.getSimCountry(context)));
        Locale system = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR")); // upper-cases i to a dotted capital I
        sim.setSimCountryIso("it");
        try {
            assertEquals("IT", onGameThread(() -> CountryChecker.getSimCountry(context)));
        } finally {
            Locale.setDefault(system);
        }
        sim.setSimCountryIso("");
        assertEquals("UN", onGameThread(() -> CountryChecker.getSimCountry(context)));

        serve("ip-country.txt");
        assertEquals("GB", onGameThread(() -> CountryChecker.getSimCountry(context)));
        serve("ip-country-moved.txt"); // 127.0.0.0/8 is FR
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals("GB", onGameThread(() -> CountryChecker.getSimCountry(context)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("FR", onGameThread(() -> CountryChecker.getSimCountry(context)));
    }
}
