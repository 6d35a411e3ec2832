package util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Универсальный помощник для проверки страны по SIM и по IP (с кэшем).
 *
 * Методы:
 *  - isUserInAnyOf(Context, String...) — true, если effective страна (IP/SIM) входит в список ISO-кодов
 *  - isUserInAnyOf(Context, Collection<String>) — удобная версия для Set/List
 *  - isUserInAnyOfAsync(Context, Consumer<Boolean>, String...) — та же проверка, но в фоне
 *  - getSimCountry(Context) — возвращает IP-страну, если есть; иначе SIM-страну; иначе "UN"
 *  - getSimCountryPure(Context) — только SIM (без фоллбэка на IP)
 *  - getIpCountry() — последнее успешно полученное значение IP-страны (может быть null)
 *
 * Поведение:
 *  - На главном потоке НИКОГДА не блокирует UI, если кэш протух/пуст: сразу вернёт имеющееся
 *    значение (или null) и запустит фоновое обновление.
 *  - Есть короткий кэш (TTL = 10 минут). Можно "прогреть" его в Application.onCreate
 *    через warmUpIpCountryAsync(context).
 */
@SuppressLint("NewApi")
public class CountryChecker {

    private static final String TAG = "CountryChecker";

    // Время, после которого считаем кэш протухшим (мс)
    private static final long IP_CACHE_TTL_MS = TimeUnit.MINUTES.toMillis(10);

    // Таймауты на сетевые запросы (мс)
    private static final int HTTP_TIMEOUT_MS = 5000;

    // Источник IP-страны (системное свойство ip.country.url заменяет его)
    private static final String IP_ENDPOINT = "https://ipwho.is/"; // JSON, вернёт { "country_code": "US", ... }

    /* --------------------------- Кэш/состояние --------------------------- */
    private static volatile String cachedIpCountry = null;  // ISO-2 (uppercase) или null
    private static volatile long   cachedIpCountryAt = 0L;  // время получения/обновления кэша

    /* ============================ Публичное API ============================ */

    /**
     * (Опционально) Прогрев кэша IP-страны в фоне — удобно вызвать в Application.onCreate().
     */
    public static void warmUpIpCountryAsync(Context context) {
        new Thread(() -> {
            try {
                // Просто попробовать получить значение: это само обновит кэш
                getIpCountrySmart(context);
            } catch (Throwable t) {
                Log.w(TAG, "warmUpIpCountryAsync() failed: " + t.getMessage());
            }
        }, "CC-Warmup").start();
    }

    /**
     * Возвращает *эффективную* страну пользователя в порядке приоритета IP -> SIM.
     * Может вызывать быстрый возврат из кэша; на главном потоке не блокирует надолго.
     *
     * @return ISO-2 в UPPERCASE (например, "US") или "UN", если определить страну не удалось.
     */
    @NonNull
    public static String getSimCountry(@NonNull Context context) {
        // 1) Пытаемся взять неблокирующе/быстро из кэша или получить в фоне
        String byIp = getIpCountrySmart(context);
        if (byIp != null && !byIp.isEmpty()) {
            return byIp;
        }

        // 2) Фоллбэк на SIM
        String bySim = getSimCountryPure(context);
        if (bySim != null && !bySim.isEmpty()) {
            return bySim;
        }

        return "UN";
    }

    /**
     * Возвращает ISO-код страны из SIM-карты.
     *
     * @return ISO-2 в UPPERCASE или "UN", если недоступно.
     */
    @NonNull
    public static String getSimCountryPure(@NonNull Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String iso = tm.getSimCountryIso();
                if (iso != null && !iso.trim().isEmpty()) {
                    return iso.trim().toUpperCase(Locale.ROOT);
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "getSimCountryPure() failed: " + t.getMessage());
        }
        return "UN";
    }

    /**
     * Текущий кэш IP-страны (может быть null, если ещё не получали/были ошибки).
     */
    @Nullable
    public static String getIpCountry() {
        return getIpCountryFromCacheOrNull();
    }

    /**
     * true, если *эффективная* страна (IP → SIM) пользователя входит в список ISO-кодов.
     *
     * @param context контекст
     * @param targets список ISO-2 (регистр не важен), например: "US","GB","PL"
     */
    public static boolean isUserInAnyOf(@NonNull Context context, @Nullable String... targets) {
        Set<String> set = normalizeTargets(targets);
        if (set.isEmpty()) return false;
        String eff = getSimCountry(context); // уже ISO-2 uppercase или "UN"
        if (set.contains(eff)) {
            Log.d(TAG, "Matched by effective country: " + eff);
            return true;
        }
        Log.d(TAG, "No match. IP=" + getIpCountryFromCacheOrNull() + " SIM=" + getSimCountryPure(context) + " targets=" + set);
        return false;
    }

    /**
     * То же, что и выше, но принимает коллекцию (удобно из-за varargs в конце).
     */
    public static boolean isUserInAnyOf(@NonNull Context context, @Nullable Collection<String> targets) {
        if (targets == null || targets.isEmpty()) return false;
        return isUserInAnyOf(context, targets.toArray(new String[0]));
    }

    /**
     * Асинхронная версия проверки (result приходит в главный поток).
     */
    public static void isUserInAnyOfAsync(@NonNull Context context,
                                          @NonNull Consumer<Boolean> callback,
                                          @Nullable String... targets) {
        if (callback == null) return;
        new Thread(() -> {
            final boolean result = isUserInAnyOf(context, targets);
            new Handler(Looper.getMainLooper()).post(() -> callback.accept(result));
        }, "CountryChecker-Async").start();
    }

    /* ============================ Внутренние ============================ */

    /** Нормализация входного списка целей (upper-case ISO-2, без пробелов). */
    private static Set<String> normalizeTargets(@Nullable String... targets) {
        if (targets == null || targets.length == 0) return Collections.emptySet();
        Set<String> set = new HashSet<>();
        for (String t : targets) {
            if (t == null) continue;
            String up = t.trim().toUpperCase(Locale.ROOT);
            if (!up.isEmpty() && !"UN".equals(up)) {
                set.add(up);
            }
        }
        return set;
    }

    /**
     * Возвращает IP-страну "умно":
     *  - если кэш свежий — вернёт его мгновенно;
     *  - если кэш пуст/просрочен:
     *      * на главном потоке — запускает фоновое обновление и СРАЗУ вернёт текущее значение кэша (может быть null);
     *      * на фоновом потоке — выполнит синхронный запрос с таймаутами и вернёт результат.
     */
    @Nullable
    private static String getIpCountrySmart(@NonNull Context context) {
        final long now = System.currentTimeMillis();
        final String cachedValue = getIpCountryFromCacheOrNull();
        final boolean cacheFresh = isCacheFresh(now);

        if (cacheFresh && cachedValue != null) {
            return cachedValue;
        }

        // Кэш протух/пуст:
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Не блокируем UI: запускаем обновление в фоне и сразу возвращаем то, что есть (возможно null)
            if (!cacheFresh) {
                refreshIpCountryInBackground();
            }
            return cachedValue; // вернём то, что было в кэше (может быть null)
        } else {
            // Уже фон: синхронно дёрнем сеть и вернём результат
            String fresh = fetchIpCountryOnce();
            if (fresh != null) {
                cachedIpCountry = fresh;
                cachedIpCountryAt = now;
                return fresh;
            }
            // Ошибка сети — вернём старое значение кэша (даже если протухло)
            return cachedValue;
        }
    }

    private static boolean isCacheFresh(long now) {
        return cachedIpCountry != null && (now - cachedIpCountryAt) < IP_CACHE_TTL_MS;
    }

    @Nullable
    private static String getIpCountryFromCacheOrNull() {
        return cachedIpCountry; // доступ из любого потока
    }

    /** Стартует фоновое обновление IP-страны (если сеть позволит). */
    private static void refreshIpCountryInBackground() {
        new Thread(() -> {
            try {
                final String fresh = fetchIpCountryOnce();
                if (fresh != null) {
                    cachedIpCountry = fresh;
                    cachedIpCountryAt = System.currentTimeMillis();
                    Log.d(TAG, "IP country refreshed in background: " + fresh);
                }
            } catch (Throwable t) {
                Log.w(TAG, "Background IP refresh failed: " + t.getMessage());
            }
        }, "CC-RefreshIP").start();
    }

    /**
     * Однократный запрос на IP-геолокацию. Возвращает ISO-2 (uppercase) или null при ошибке.
     * Важно: выполняется в текущем потоке (в фоне).
     */
    @Nullable
    private static String fetchIpCountryOnce() {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(System.getProperty("ip.country.url", IP_ENDPOINT));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(HTTP_TIMEOUT_MS);
            conn.setReadTimeout(HTTP_TIMEOUT_MS);

            int code = conn.getResponseCode();
            if (code != 200) {
                Log.w(TAG, "IP lookup HTTP " + code);
                return null;
            }

            reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder(256);
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            JSONObject obj = new JSONObject(sb.toString());
            // { "success": true, "country_code": "US", ... }
            if (obj.has("success") && !obj.optBoolean("success", true)) {
                return null;
            }
            String cc = obj.optString("country_code", null);
            if (cc != null && !cc.trim().isEmpty()) {
                return cc.trim().toUpperCase(Locale.ROOT);
            }
            return null;

        } catch (Throwable t) {
            Log.w(TAG, "fetchIpCountryOnce() failed: " + t.getMessage());
            return null;
        } finally {
            if (reader != null) try { reader.close(); } catch (Throwable ignored) {}
            if (conn != null) conn.disconnect();
        }
    }
}
