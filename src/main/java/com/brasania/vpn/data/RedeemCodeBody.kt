/*
 * Redeems a code by posting the code, device id and platform as JSON, then turns the reply into a
 * RedeemOutcome. The status code is not checked; only the leniently parsed body decides the
 * outcome. Any exception while building, sending or reading gives the fixed network error.
 */
package com.brasania.vpn.data

import com.brasania.vpn.domain.ProCore
import com.brasania.vpn.model.ProState
import com.brasania.vpn.model.RedeemOutcome
import java.time.Instant
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun PashaApiClient.redeemCodeBody(code: String, deviceId: String): RedeemOutcome {
            return try {
                val payload = JSONObject()
                    .put("code", code)
                    .put("device_id", deviceId)
                    .put("platform", "android")
                    .toString()
                val req = Request.Builder()
                    .url("https://redeem-service.example/api/public/redeem")
                    .post(payload.toRequestBody(jsonMedia))
                    .build()
                client.newCall(req).execute().use { resp ->
                    val raw = resp.body?.string().orEmpty()
                    // A missing or malformed body becomes an empty object and falls through to the
                    // error branch with the code unknown.
                    val j = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                    if (j.optBoolean("ok", false)) {
                        val pro = j.optJSONObject("pro")
                        // Success needs ok true and a pro object; ok without pro is handled as an
                        // error.
                        if (pro != null) {
                            // Blank strings and counts of zero or less become null, so
                            // devices_used 0 leaves that field unset.
                            val state = ProState(
                                active = true,
                                plan = pro.optString("plan").takeIf { it.isNotBlank() },
                                expiresAt = pro.optString("expires_at").takeIf { it.isNotBlank() },
                                checkedAt = Instant.now().toString(),
                                devicesUsed = pro.optInt("devices_used", 0).takeIf { it > 0 },
                                maxDevices = pro.optInt("max_devices", 0).takeIf { it > 0 },
                            )
                            // This returns from the whole function; use still closes the response
                            // first.
                            return RedeemOutcome.Success(state)
                        }
                    }
                    val errCode = j.optString("error").ifBlank { "unknown" }
                    val msg = j.optString("message").ifBlank {
                        // A message from the reply wins; otherwise the code's local text is used,
                        // and codes without one get the invalid_code text.
                        ProCore.REDEEM_MESSAGES[errCode] ?: ProCore.REDEEM_MESSAGES.getValue("invalid_code")
                    }
                    RedeemOutcome.Error(errCode, msg)
                }
            } catch (e: Exception) {
                RedeemOutcome.Error(
                    "network",
                    "Can't reach PASHA VPN right now. Check your internet and try again."
                )
            }
    }
