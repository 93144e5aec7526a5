package com.brasania.vpn.model

/** Tier filter with a display label. */
enum class TierFilter(val label: String) { ALL("All"), FREE("Free"), PRO("Pro") }
