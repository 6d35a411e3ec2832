package ads.interstitial;

import java.util.Arrays;
import java.util.List;

/** Defaults de configuración de InterstitialAdManager centralizados para ajustes rápidos. */
public final class InterstitialAdConfigDefaults {
    /**
     * Holds constants only. The primitives are compile-time constants, so classes that read them
     * need recompiling after a change. CROSS_BLOCKED_COUNTRIES is fixed-size: add and remove
     * throw.
     */
    private InterstitialAdConfigDefaults() {}

    /** Habilita el cross-promo de intersticiales. */
    public static final boolean CROSS_MODE_ENABLED = true;
    /** Permite el provider LevelPlay. */
    public static final boolean ALLOW_LEVELPLAY = true;
    /** Mantén encendido el provider estándar. */
    public static final boolean ALLOW_STANDARD = true;

    /** Máximo de mostrados de cross-promo. */
    public static final int CROSS_MAX_SHOWS = 99;
    /** Mínimo de Ads reales antes de permitir cross-promo. */
    public static final int CROSS_MIN_REAL_ADS = 0;

    /** Países (ISO-2) en los que cross-promo se desactiva. */
    public static final List<String> CROSS_BLOCKED_COUNTRIES = Arrays.asList("RS", "SI");

    /** Tiempo de buffer inicial (ms) desde el arranque de la sesión antes del primer intersticial. */
    public static final long WARMUP_MS = 3_000L;
    /** Cooldown de la primera sesión (ms). */
    public static final long COOLDOWN_FIRST_SESSION_MS = 5_000L;
    /** Cooldown de las sesiones siguientes (ms). */
    public static final long COOLDOWN_NEXT_SESSIONS_MS = 5_000L;

    /** Estrategia del cursor por defecto. */
    public static final InterstitialAdManager.CursorMode CURSOR_MODE =
            InterstitialAdManager.CursorMode.RESTART_EACH_SHOW;
}
