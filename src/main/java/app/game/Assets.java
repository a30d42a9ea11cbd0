/*
 * All fields are static, so every caller shares one copy. screenWidth, screenHeight, sx and sy are
 * assigned nowhere in this class and must be set first. initResources then points the active
 * tables at the built-in arrays and picks layoutHeight from the screen's size class and aspect
 * ratio. The sprite factories scale an activeIcons entry by screenWidth over its authored width,
 * so they need both steps. The toPixel and toDesign methods are inverse linear maps, through sx
 * horizontally and sy vertically.
 */
package app.game;

import android.content.Context;
import android.content.res.Configuration;

import app.graphics.Sprite;
import com.alleto.boomballons.R;

/**
 * Converts the 4096-unit design space to pixels using sx and sy, and holds the resource tables
 * chosen by initResources.
 */
public class Assets {
    /**
     * Null until initResources runs, so either sprite factory called earlier throws
     * NullPointerException.
     */
    public static int[] activeIcons = null;
    public static float[] activeIconSizes = null;
    public static int[][] activeBackgrounds = null;
    /**
     * initResources assigns the reference, not a copy, so this and uiSprites are one array and a
     * write through either shows in both.
     */
    public static int[] activeUiSprites = null;
    public static float[] activeUiSizes = null;
    /**
     * spriteIndex indexes this and iconSizes together, so valid indexes are 0 to 16 and an entry
     * moved here must move there too.
     */
    public static final int[] icons = {R.drawable.highscores, R.drawable.about, R.drawable.howtoplay, R.drawable.budynki, R.drawable.budynki2, R.drawable.budynki3, R.drawable.budynki4, R.drawable.rate, R.drawable.no_logo, R.drawable.budynki5, R.drawable.help_movie, R.drawable.classic_icon, R.drawable.puzzle_icon, R.drawable.splash, R.drawable.splash_puzzle, R.drawable.sel_back, R.drawable.ad_elements};
    /**
     * Parallel to icons, with 17 entries each. Each value is the width the image was authored for
     * and is used as the scale divisor.
     */
    public static final float[] iconSizes = {1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1280.0f, 1080.0f, 1080.0f, 720.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f};
    /**
     * Every row must have nine entries.
     */
    public static final int[][] backgroundSprites = {new int[]{R.drawable.bga, R.drawable.bgb, R.drawable.bgc, R.drawable.bgd, R.drawable.bge, R.drawable.bgf, R.drawable.bgg, R.drawable.bgh, R.drawable.bgi}, new int[]{R.drawable.bba, R.drawable.bbb, R.drawable.bbc, R.drawable.bbd, R.drawable.bbe, R.drawable.bbf, R.drawable.bbg, R.drawable.bbh, R.drawable.bbi}, new int[]{R.drawable.boa, R.drawable.bob, R.drawable.boc, R.drawable.bod, R.drawable.boe, R.drawable.bof, R.drawable.bog, R.drawable.boh, R.drawable.boi}, new int[]{R.drawable.bpa, R.drawable.bpb, R.drawable.bpc, R.drawable.bpd, R.drawable.bpe, R.drawable.bpf, R.drawable.bpg, R.drawable.bph, R.drawable.bpi}, new int[]{R.drawable.bra, R.drawable.brb, R.drawable.brc, R.drawable.brd, R.drawable.bre, R.drawable.brf, R.drawable.brg, R.drawable.brh, R.drawable.bri}, new int[]{R.drawable.bya, R.drawable.byb, R.drawable.byc, R.drawable.byd, R.drawable.bye, R.drawable.byf, R.drawable.byg, R.drawable.byh, R.drawable.byi}, new int[]{R.drawable.bma, R.drawable.bmb, R.drawable.bmc, R.drawable.bmd, R.drawable.bme, R.drawable.bmf, R.drawable.bmg, R.drawable.bmh, R.drawable.bmi}, new int[]{R.drawable.bca, R.drawable.bcb, R.drawable.bcc, R.drawable.bcd, R.drawable.bce, R.drawable.bcf, R.drawable.bcg, R.drawable.bch, R.drawable.bci}, new int[]{R.drawable.bda, R.drawable.bdb, R.drawable.bdc, R.drawable.bdd, R.drawable.bde, R.drawable.bdf, R.drawable.bdg, R.drawable.bdh, R.drawable.bdi}, new int[]{R.drawable.bea, R.drawable.beb, R.drawable.bec, R.drawable.bed, R.drawable.bee, R.drawable.bef, R.drawable.beg, R.drawable.beh, R.drawable.bei}, new int[]{R.drawable.b2a, R.drawable.b2b, R.drawable.b2c, R.drawable.b2d, R.drawable.b2e, R.drawable.b2f, R.drawable.b2g, R.drawable.b2h, R.drawable.b2i}, new int[]{R.drawable.b3a, R.drawable.b3b, R.drawable.b3c, R.drawable.b3d, R.drawable.b3e, R.drawable.b3f, R.drawable.b3g, R.drawable.b3h, R.drawable.b3i}};
    /**
     * Not final, unlike icons; replacing it leaves activeUiSprites on the old array until
     * initResources runs again.
     */
    public static int[] uiSprites = {R.drawable.przycisk_share, R.drawable.extra_time, R.drawable.bonus_score_x2, R.drawable.bonus_score_x3, R.drawable.tryb_przebijania, R.drawable.game_over, R.drawable.chmura1, R.drawable.chmura2, R.drawable.scorenapis, R.drawable.przycisk, R.drawable.przycisk_aktywny, R.drawable.bonus_x2_status, R.drawable.bonus_x3_status, R.drawable.balon_czerwony, R.drawable.balon_zielony, R.drawable.balon_zolty, R.drawable.balon_fioletowy, R.drawable.chmura3, R.drawable.chmura4, R.drawable.chmura5, R.drawable.tryb_boom, R.drawable.tryb_normal, R.drawable.tryb_modern, R.drawable.dif, R.drawable.score_for_legend, R.drawable.sound_on, R.drawable.sound_off, R.drawable.lapka_zaznaczenie, R.drawable.home, R.drawable.back, R.drawable.kid, R.drawable.splash, R.drawable.blink_2, R.drawable.scorerecord, R.drawable.goodwork, R.drawable.ic_classic, R.drawable.ic_paris, R.drawable.ic_rome, R.drawable.ic_egypt, R.drawable.ic_sydney};
    /**
     * Parallel to uiSprites, with 40 entries each. Adding a sprite requires adding its size at the
     * same index.
     */
    public static float[] uiSpriteSizes = {1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 1080.0f, 960.0f, 960.0f, 1080.0f, 960.0f, 960.0f, 1600.0f, 1600.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 960.0f, 1080.0f, 1080.0f, 1280.0f, 1280.0f, 1280.0f, 1280.0f, 1280.0f, 960.0f, 1080.0f, 1280.0f, 1080.0f, 1080.0f, 1400.0f, 1400.0f, 1400.0f, 1500.0f, 1500.0f};
    public static boolean enabled;
    /**
     * Eleven [start, end] pixel spans in increasing order. letterSpans below holds 26.
     */
    public static final int[][] digitSpans = {new int[]{0, 78}, new int[]{90, 138}, new int[]{150, 222}, new int[]{232, 302}, new int[]{314, 386}, new int[]{398, 467}, new int[]{481, 554}, new int[]{567, 632}, new int[]{639, 711}, new int[]{725, 797}, new int[]{801, 837}};
    public static int adFrameHeight = 0;
    /**
     * TextRenderer, given these as spans, cuts glyph i from pixel columns spans[i][0] to
     * spans[i][1], so the first entry yields a 72 px wide glyph.
     */
    public static final int[][] letterSpans = {new int[]{0, 72}, new int[]{85, 156}, new int[]{168, 233}, new int[]{242, 316}, new int[]{328, 395}, new int[]{404, 473}, new int[]{481, 553}, new int[]{568, 639}, new int[]{653, 691}, new int[]{695, 752}, new int[]{765, 831}, new int[]{843, 882}, new int[]{894, 998}, new int[]{1013, 1085}, new int[]{1098, 1171}, new int[]{1183, 1257}, new int[]{1269, 1342}, new int[]{1356, 1418}, new int[]{1424, 1485}, new int[]{1495, 1549}, new int[]{1561, 1630}, new int[]{1641, 1745}, new int[]{1753, 1823}, new int[]{1835, 1908}, new int[]{1918, 1986}, new int[]{1992, 2066}};
    public static float layoutHeight = 0.0f;

    public static final int[] palette = {-807693, -404207, -11095809, -39125, -816588, -6585158, -9252306};

    public static int screenHeight = 0;
    public static int spacing = 4;

    public static int screenWidth = 0;
    /**
     * Pixels spanned by the 4096-unit design width, and sy likewise for height; while 0, every
     * toPixel method returns 0.
     */
    public static int sx = 0;
    public static int sy = 0;
    public static int longSide = 0;
    public static int shortSide = 0;

    public static Sprite createSprite(int spriteIndex, Context context) {
        // Only index 8 is authored at 720, so a 720 px screen draws it at scale 1 unfiltered; with
        // screenWidth still 0 the scale is 0 and Sprite clamps the bitmap to 1 x 1.
        float scale = screenWidth / activeIconSizes[spriteIndex];
        // scale = screen width / authored width, so a 720 px screen with a 1080 icon gives 0.667.
        // The flag is true only when scale differs from 1 by more than 10%.
        return new Sprite(context, activeIcons[spriteIndex], scale, Math.abs(1.0f - scale) > 0.1d);
    }

    /**
     * When flip is set, Sprite mirrors the bitmap horizontally once at load, so draws need no
     * mirroring transform.
     */
    public static Sprite createSpriteWithFlag(int spriteIndex, Context context, boolean flip) {
        float scale = screenWidth / activeIconSizes[spriteIndex];
        // Unlike createSprite, this variant sets the flag for any scale other than exactly 1.
        return new Sprite(context, activeIcons[spriteIndex], scale, Math.abs(1.0f - scale) > 0.0d, flip);
    }

    public static void initResources(Context context, float scale) {
        // Assigned before the large-screen return, so every call leaves all five tables non-null
        // whatever the screen size.
        activeUiSprites = uiSprites;
        activeUiSizes = uiSpriteSizes;
        activeIcons = icons;
        activeIconSizes = iconSizes;
        activeBackgrounds = backgroundSprites;
        // Reset on each call, so a repeat call after a size change recomputes from 2800.
        layoutHeight = 2800.0f;
        float width = screenWidth;
        // Floats avoid integer division in the aspect; with screenHeight still 0 it is Infinity or
        // NaN, both fail the tests below, and layoutHeight stays 2800.
        float height = screenHeight;
        // Large and xlarge screens keep 2800.
        if (isLargeScreen(context)) {
            return;
        }
        // Narrower screens use a shorter layout height
        float aspect = width / height;
        // For example, 1200x1920 gives 0.625 and 2450, while 1080x1920 gives 0.5625 and 2300.
        if (aspect <= 0.68f) {
            layoutHeight = 2450.0f;
        }
        // Not chained with the test above, so this one overrides 2450; swapping them would leave
        // 2450 for aspects at or below 0.6.
        if (aspect <= 0.6f) {
            layoutHeight = 2300.0f;
        }
    }

    /**
     * The mask keeps only the size bits; the constants rise from UNDEFINED (0) through SMALL and
     * NORMAL to LARGE and XLARGE, so only the last two pass.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static float toPixelX(float designValue) {
        return (sx * designValue) / 4096.0f;
    }

    /**
     * The product is formed in int, so it overflows once sx * designValue passes 2147483647, near
     * design 1,988,000 at sx 1080.
     */
    public static int toPixelXInt(int designValue) {
        // Integer division truncates: sx 1080 and design 2048 give 540, and design 3 gives 0.
        return (sx * designValue) / 4096;
    }

    public static float toPixelY(float designValue) {
        return (sy * designValue) / 4096.0f;
    }

    /**
     * Int division rounds toward zero, so negatives round up: sy 1920 and design -3 give -5760 /
     * 4096 = -1.
     */
    public static int toPixelYInt(int designValue) {
        return (sy * designValue) / 4096;
    }

    public static float toDesignX(float pixelX) {
        // Inverse of toPixelX: with sx 1080, pixel 540 gives 2048.
        return (4096.0f * pixelX) / sx;
    }

    /**
     * sy 1920 and pixel 960 give 2048; with sy 0 the float division yields Infinity, or NaN for
     * pixel 0.
     */
    public static float toDesignY(float pixelY) {
        return (4096.0f * pixelY) / sy;
    }
}
