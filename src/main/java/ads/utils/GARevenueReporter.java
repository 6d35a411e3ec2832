/*
 * Reports each positive ad revenue amount to GameAnalytics as a design event named
 * "RevenueInt<N>:<currency><amount>", where N comes from a process-wide counter. USD amounts are
 * sent at once on the caller's thread. Other currencies are handed to a single background thread,
 * which converts them with USD-based exchange rates. Those rates are cached in SharedPreferences
 * and fetched over HTTP when the cache is absent or older than twelve hours. If conversion fails,
 * the original currency and amount are sent under the same index with a "_FXFAIL" suffix.
 */
package ads.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;

import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * GARevenueReporter — sends design events:
 * "RevenueInt<N>:USD<amount>"
 * where N is per-session counter starting from 1.
 */
public final class GARevenueReporter {

    private static final String TAG = "GARevenueReporter";

    // per-session revenue counter
    private static final AtomicInteger revenueCounter = new AtomicInteger(0);

    /**
     * One worker thread, so conversions run one at a time, two conversions never load and save the
     * cache at once, and queued events are sent in submission order.
     */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final OkHttpClient http = new OkHttpClient();

    // cache for FX rates
    private static final String PREFS = "ga_fx_cache";
    private static final String KEY_RATES_JSON = "rates_json";
    private static final String KEY_RATES_TS = "rates_ts";     // long
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private static final long RATES_TTL_MS = 12 * 60 * 60 * 1000L; // 12 hours

    private GARevenueReporter() {}

    /** Call at new session start to reset counter to 0. */
    public static void resetSessionCounter() {
        // After a reset the next reported event gets index 1, because the counter is incremented
        // before it is used.
        revenueCounter.set(0);
    }

    /**
     * Report real revenue amount from ad network in any currency.
     * Non-USD amounts are converted to USD on a background thread.
     */
    public static void reportRevenueInt(Context context, String currencyCode, double adValue) {
        // Zero and negative amounts are dropped without using a counter index.
        if (adValue <= 0) return;

        try {
            final String currency = normalizeCurrency(currencyCode);
            // The index is taken here at call time, so a non-USD event that waits for conversion
            // can reach GameAnalytics after a later USD event with a higher index.
            final int idx = revenueCounter.incrementAndGet();
            final String eventName = "RevenueInt" + idx;

            // Sync part (USD fast-path)
            if ("USD".equals(currency)) {
                sendDesignEvent(eventName, "USD", adValue);
                return;
            }

            // IO part: convert and send
            io.execute(() -> {
                // Runs on the io thread; the event name and currency were fixed before queuing.
                double usd = convertToUsdWithCache(context, currency, adValue);
                // Example: 2.5 in a currency with no usable rate is sent as
                // "RevenueInt4_FXFAIL:XYZ2.500".
                if (usd > 0) {
                    sendDesignEvent(eventName, "USD", usd);
                } else {
                    // fallback: at least send original value (but note in name of event)
                    sendDesignEvent(eventName + "_FXFAIL", currency, adValue);
                }
            });

        } catch (Throwable t) {
            // Any failure before queuing is only logged, and a counter index already taken is not
            // given back.
            Log.w(TAG, "reportRevenueInt error: " + t);
        }
    }

    private static void sendDesignEvent(String eventName, String currencyCode, double value) {
        try {
            // Event id format: "RevenueInt1:USD1.230"
            String eventId = eventName + ":" + currencyCode + formatMoney(value);
            // Example: "RevenueInt2" with 1.5 gives "RevenueInt2:USD1.500".
            GameAnalytics.addDesignEvent(eventId);
            Log.d(TAG, "GA revenue -> " + eventId);
        } catch (Throwable t) {
            Log.w(TAG, "sendDesignEvent error: " + t);
        }
    }

    /**
     * Locale.US keeps the decimal separator a dot whatever the device locale; values round to
     * three decimals, so 0.0004 becomes "0.000".
     */
    private static String formatMoney(double value) {
        // 3 decimals
        return String.format(Locale.US, "%.3f", value);
    }

    private static String normalizeCurrency(String code) {
        // Null or empty codes are treated as USD and so take the synchronous path; " eur " becomes
        // "EUR".
        if (TextUtils.isEmpty(code)) return "USD";
        return code.trim().toUpperCase(Locale.US);
    }

    // ---------------- FX with cache ----------------

    private static double convertToUsdWithCache(Context context, String fromCurrency, double amount) {
        // Returns the amount in USD, or -1 on any failure.
        try {
            FxRates rates = loadRates(context);
            // A missing or expired cache triggers a network fetch; if that fetch returns null or
            // throws, the old rates are not used and the result is -1.
            if (rates == null || rates.isExpired()) {
                // fetch fresh
                rates = fetchRatesFromWeb();
                if (rates != null) saveRates(context, rates);
            }

            if (rates == null) return -1;

            Double usdTo = rates.getUsdTo(fromCurrency);
            if (usdTo == null || usdTo <= 0) return -1;

            // Rates are units per one USD, so the amount is divided: 1.8 at a rate of 0.9 gives
            // 2.0 USD.
            return amount / usdTo;

        } catch (Throwable t) {
            Log.w(TAG, "convertToUsdWithCache error: " + t);
            return -1;
        }
    }

    private static FxRates loadRates(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long ts = sp.getLong(KEY_RATES_TS, 0);
        String json = sp.getString(KEY_RATES_JSON, null);
        // A zero timestamp or empty JSON counts as no cache, which forces a fetch.
        if (ts <= 0 || TextUtils.isEmpty(json)) return null;

        try {
            return FxRates.fromJson(ts, new JSONObject(json));
        } catch (Throwable t) {
            // Corrupt stored JSON also counts as no cache.
            return null;
        }
    }

    private static void saveRates(Context context, FxRates rates) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The timestamp and rates JSON go in one edit; apply() writes asynchronously, and save
            // failures are ignored so the conversion still uses the fresh rates.
            sp.edit()
                    .putLong(KEY_RATES_TS, rates.timestampMs)
                    .putString(KEY_RATES_JSON, rates.toJson().toString())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Blocking network call, run here only from the io thread.
     */
    private static FxRates fetchRatesFromWeb() throws IOException {
        // Returns base=USD rates for all currencies; the system property fx.rates.url replaces the URL
        Request req = new Request.Builder()
                .url(System.getProperty("fx.rates.url", "https://open.er-api.com/v6/latest/USD"))
                .get()
                .build();

        try (Response resp = http.newCall(req).execute()) {
            // A non-2xx status or a missing body gives null, which the caller turns into -1.
            if (!resp.isSuccessful() || resp.body() == null) return null;

            String body = resp.body().string();
            JSONObject root = new JSONObject(body);
            JSONObject ratesObj = root.optJSONObject("rates");
            if (ratesObj == null) return null;

            // The stamp is the local fetch time, so the TTL counts from when this device fetched.
            return FxRates.fromRatesObject(System.currentTimeMillis(), ratesObj);
        } catch (Exception e) {
            // Parse errors are wrapped so the caller sees one exception type; try-with-resources
            // closes the response either way.
            throw new IOException(e);
        }
    }

    // --------------- Rates model ----------------

    private static final class FxRates {
        final long timestampMs;
        /**
         * Example: {"EUR":0.9} means 1 USD = 0.9 EUR.
         */
        final JSONObject usdTo; // rates where base is USD: 1 USD = rate[currency]

        FxRates(long timestampMs, JSONObject usdTo) {
            this.timestampMs = timestampMs;
            this.usdTo = usdTo;
        }

        boolean isExpired() {
            // A timestamp ahead of the current clock gives a negative age, so such rates count as
            // fresh.
            return (System.currentTimeMillis() - timestampMs) > RATES_TTL_MS;
        }

        Double getUsdTo(String currency) {
            // USD always has rate 1.0, even if it is absent from the map.
            if ("USD".equals(currency)) return 1.0;
            if (usdTo == null) return null;
            if (!usdTo.has(currency)) return null;
            // A non-numeric value yields -1, which the caller rejects like a missing rate.
            return usdTo.optDouble(currency, -1);
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                // Only the rates are wrapped under "usdTo"; the timestamp is stored under its own
                // preference key and passed back to fromJson.
                o.put("usdTo", usdTo);
            } catch (Throwable ignored) {
            }
            return o;
        }

        static FxRates fromJson(long ts, JSONObject obj) {
            JSONObject usdTo = obj.optJSONObject("usdTo");
            if (usdTo == null) return null;
            return new FxRates(ts, usdTo);
        }

        static FxRates fromRatesObject(long ts, JSONObject ratesObj) {
            // Store all positive rates as-is (USD -> currency)
            JSONObject usdTo = new JSONObject();
            Iterator<String> keys = ratesObj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                double v = ratesObj.optDouble(k, Double.NaN);
                // Non-numeric, NaN, zero and negative rates are left out, so getUsdTo later
                // reports them as missing.
                if (!Double.isNaN(v) && v > 0) {
                    try {
                        usdTo.put(k, v);
                    } catch (Throwable ignored) {
                    }
                }
            }
            return new FxRates(ts, usdTo);
        }
    }
}
