/*
 * Draws a country's flag as a round icon, falling back to the country code as text when no flag
 * image is bundled for it. A lowercase code lookup table maps codes to drawable ids, and
 * flagDrawableRes normalizes the caller's code before looking it up. FlagIcon resolves the
 * drawable id and decodes it into a bitmap, reusing a process-wide LRU cache so that each flag is
 * decoded at most once while it stays cached. It then clips the bitmap or the fallback text into a
 * bordered circle.
 */
package com.brasania.vpn.ui.components

import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasania.vpn.R
import com.brasania.vpn.ui.theme.PashaColors

// Flags bundled as drawable resources.
// Map keys are lowercase two-letter country codes → R.drawable ids.
private val LOCAL_FLAG_DRAWABLES: Map<String, Int> = mapOf(
    "ad" to R.drawable.flag_ad,
    "ae" to R.drawable.flag_ae,
    "af" to R.drawable.flag_af,
    "al" to R.drawable.flag_al,
    "am" to R.drawable.flag_am,
    "ao" to R.drawable.flag_ao,
    "ar" to R.drawable.flag_ar,
    "at" to R.drawable.flag_at,
    "au" to R.drawable.flag_au,
    "az" to R.drawable.flag_az,
    "ba" to R.drawable.flag_ba,
    "bb" to R.drawable.flag_bb,
    "bd" to R.drawable.flag_bd,
    "be" to R.drawable.flag_be,
    "bg" to R.drawable.flag_bg,
    "bh" to R.drawable.flag_bh,
    "bn" to R.drawable.flag_bn,
    "bo" to R.drawable.flag_bo,
    "br" to R.drawable.flag_br,
    "bs" to R.drawable.flag_bs,
    "bt" to R.drawable.flag_bt,
    "bw" to R.drawable.flag_bw,
    "by" to R.drawable.flag_by,
    "bz" to R.drawable.flag_bz,
    "ca" to R.drawable.flag_ca,
    "ch" to R.drawable.flag_ch,
    "ci" to R.drawable.flag_ci,
    "cl" to R.drawable.flag_cl,
    "cm" to R.drawable.flag_cm,
    "cn" to R.drawable.flag_cn,
    "co" to R.drawable.flag_co,
    "cr" to R.drawable.flag_cr,
    "cu" to R.drawable.flag_cu,
    "cy" to R.drawable.flag_cy,
    "cz" to R.drawable.flag_cz,
    "de" to R.drawable.flag_de,
    "dk" to R.drawable.flag_dk,
    "do" to R.drawable.flag_do,
    "dz" to R.drawable.flag_dz,
    "ec" to R.drawable.flag_ec,
    "ee" to R.drawable.flag_ee,
    "eg" to R.drawable.flag_eg,
    "es" to R.drawable.flag_es,
    "et" to R.drawable.flag_et,
    "fi" to R.drawable.flag_fi,
    "fj" to R.drawable.flag_fj,
    "fo" to R.drawable.flag_fo,
    "fr" to R.drawable.flag_fr,
    "gb" to R.drawable.flag_gb,
    "ge" to R.drawable.flag_ge,
    "gg" to R.drawable.flag_gg,
    "gh" to R.drawable.flag_gh,
    "gi" to R.drawable.flag_gi,
    "gl" to R.drawable.flag_gl,
    "gr" to R.drawable.flag_gr,
    "gt" to R.drawable.flag_gt,
    "gy" to R.drawable.flag_gy,
    "hk" to R.drawable.flag_hk,
    "hn" to R.drawable.flag_hn,
    "hr" to R.drawable.flag_hr,
    "ht" to R.drawable.flag_ht,
    "hu" to R.drawable.flag_hu,
    "id" to R.drawable.flag_id,
    "ie" to R.drawable.flag_ie,
    "il" to R.drawable.flag_il,
    "im" to R.drawable.flag_im,
    "in" to R.drawable.flag_in,
    "iq" to R.drawable.flag_iq,
    "ir" to R.drawable.flag_ir,
    "is" to R.drawable.flag_is,
    "it" to R.drawable.flag_it,
    "je" to R.drawable.flag_je,
    "jm" to R.drawable.flag_jm,
    "jo" to R.drawable.flag_jo,
    "jp" to R.drawable.flag_jp,
    "ke" to R.drawable.flag_ke,
    "kg" to R.drawable.flag_kg,
    "kh" to R.drawable.flag_kh,
    "kp" to R.drawable.flag_kp,
    "kr" to R.drawable.flag_kr,
    "kw" to R.drawable.flag_kw,
    "kz" to R.drawable.flag_kz,
    "la" to R.drawable.flag_la,
    "lb" to R.drawable.flag_lb,
    "li" to R.drawable.flag_li,
    "lk" to R.drawable.flag_lk,
    "lt" to R.drawable.flag_lt,
    "lu" to R.drawable.flag_lu,
    "lv" to R.drawable.flag_lv,
    "ly" to R.drawable.flag_ly,
    "ma" to R.drawable.flag_ma,
    "mc" to R.drawable.flag_mc,
    "md" to R.drawable.flag_md,
    "me" to R.drawable.flag_me,
    "mg" to R.drawable.flag_mg,
    "mk" to R.drawable.flag_mk,
    "mm" to R.drawable.flag_mm,
    "mn" to R.drawable.flag_mn,
    "mo" to R.drawable.flag_mo,
    "mt" to R.drawable.flag_mt,
    "mu" to R.drawable.flag_mu,
    "mv" to R.drawable.flag_mv,
    "mx" to R.drawable.flag_mx,
    "my" to R.drawable.flag_my,
    "mz" to R.drawable.flag_mz,
    "na" to R.drawable.flag_na,
    "nc" to R.drawable.flag_nc,
    "ng" to R.drawable.flag_ng,
    "ni" to R.drawable.flag_ni,
    "nl" to R.drawable.flag_nl,
    "no" to R.drawable.flag_no,
    "np" to R.drawable.flag_np,
    "nz" to R.drawable.flag_nz,
    "om" to R.drawable.flag_om,
    "pa" to R.drawable.flag_pa,
    "pe" to R.drawable.flag_pe,
    "pf" to R.drawable.flag_pf,
    "pg" to R.drawable.flag_pg,
    "ph" to R.drawable.flag_ph,
    "pk" to R.drawable.flag_pk,
    "pl" to R.drawable.flag_pl,
    "pr" to R.drawable.flag_pr,
    "ps" to R.drawable.flag_ps,
    "pt" to R.drawable.flag_pt,
    "py" to R.drawable.flag_py,
    "qa" to R.drawable.flag_qa,
    "ro" to R.drawable.flag_ro,
    "rs" to R.drawable.flag_rs,
    "ru" to R.drawable.flag_ru,
    "rw" to R.drawable.flag_rw,
    "sa" to R.drawable.flag_sa,
    "sd" to R.drawable.flag_sd,
    "se" to R.drawable.flag_se,
    "sg" to R.drawable.flag_sg,
    "si" to R.drawable.flag_si,
    "sk" to R.drawable.flag_sk,
    "sm" to R.drawable.flag_sm,
    "sn" to R.drawable.flag_sn,
    "sr" to R.drawable.flag_sr,
    "sv" to R.drawable.flag_sv,
    "sy" to R.drawable.flag_sy,
    "th" to R.drawable.flag_th,
    "tj" to R.drawable.flag_tj,
    "tl" to R.drawable.flag_tl,
    "tm" to R.drawable.flag_tm,
    "tn" to R.drawable.flag_tn,
    "to" to R.drawable.flag_to,
    "tr" to R.drawable.flag_tr,
    "tt" to R.drawable.flag_tt,
    "tw" to R.drawable.flag_tw,
    "tz" to R.drawable.flag_tz,
    "ua" to R.drawable.flag_ua,
    "ug" to R.drawable.flag_ug,
    "uk" to R.drawable.flag_gb,
    "un" to R.drawable.flag_un,
    "us" to R.drawable.flag_us,
    "uy" to R.drawable.flag_uy,
    "uz" to R.drawable.flag_uz,
    "va" to R.drawable.flag_va,
    "ve" to R.drawable.flag_ve,
    "vn" to R.drawable.flag_vn,
    "vu" to R.drawable.flag_vu,
    "ws" to R.drawable.flag_ws,
    "xk" to R.drawable.flag_xk,
    "ye" to R.drawable.flag_ye,
    "za" to R.drawable.flag_za,
    "zm" to R.drawable.flag_zm,
    "zw" to R.drawable.flag_zw,
)

// Decoded flag bitmaps shared across compositions, keyed by drawable id.
private val FLAG_BITMAP_CACHE = LruCache<Int, ImageBitmap>(180)

/** Country code -> bundled flag drawable, or null if none is bundled. */
fun flagDrawableRes(cc: String): Int? =
    LOCAL_FLAG_DRAWABLES[cc.trim().lowercase()]

/**
 * A code with no bundled flag still renders: for example, " De " normalizes to "de" and shows the
 * German flag labelled "DE flag", while "usa" misses the lookup and shows the text "US". The
 * caller's modifier is applied before the fixed size, so that size overrides any size the caller
 * sets.
 */
@Composable
fun FlagIcon(
    cc: String,
    size: Dp = 40.dp,
    modifier: Modifier = Modifier,
) {
    // This is read during composition because the decoding inside remember below needs Resources
    // and cannot call the composable accessor itself.
    val context = LocalContext.current
    // A blank or whitespace-only code becomes "UN", so the fallback text and the content
    // description never end up empty.
    val code = remember(cc) { cc.trim().uppercase().ifBlank { "UN" } }
    // flagDrawableRes applies its own trim and lowercase, so "GB", " gb" and "gb" all resolve to
    // the same id.
    val resId = remember(cc) { flagDrawableRes(cc) }
    // Keyed on the resolved id rather than on cc, so two spellings of the same country share one
    // remembered bitmap. "uk" and "gb" also share one, because both map to the same drawable.
    val imageBitmap = remember(resId) {
        // A null id skips decoding entirely, leaving imageBitmap null and selecting the text
        // fallback.
        resId?.let { id ->
            FLAG_BITMAP_CACHE.get(id) ?: run {
                // Any exception thrown while decoding is turned into null, so a bad resource
                // degrades to the text fallback instead of crashing composition.
                val decoded = runCatching {
                    // decodeResource can itself return null when the data cannot be decoded, which
                    // the safe call carries through as null.
                    BitmapFactory.decodeResource(context.resources, id)?.asImageBitmap()
                }.getOrNull()
                // Failures are not cached, so a later composition with a new remember key retries
                // the decode instead of reusing a stored failure. The cache holds 180 entries
                // because LruCache counts each entry as one unless sizeOf is overridden.
                if (decoded != null) FLAG_BITMAP_CACHE.put(id, decoded)
                // The freshly decoded bitmap is returned directly, so the first render does not
                // depend on reading it back from the cache.
                decoded
            }
        }
    }
    // Clipping comes before background so the fill is circular. The border is drawn with the same
    // CircleShape, so its outline matches the clip.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(PashaColors.secondary)
            .border(1.dp, PashaColors.borderStrong, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Null here covers three cases: no mapping for the code, a decode that returned null, and
        // a decode that threw.
        if (imageBitmap != null) {
            // ContentScale.Crop fills the whole circle even if the flag is not square, trimming
            // its edges rather than leaving empty bands.
            Image(
                bitmap = imageBitmap,
                contentDescription = "$code flag",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No bundled flag: show the code's first two letters instead
            Text(
                text = code.take(2),
                color = PashaColors.mutedForeground,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
