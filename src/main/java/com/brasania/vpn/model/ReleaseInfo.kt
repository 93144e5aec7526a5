/*
 * Describes a release by version and download URL, with notes defaulting to null.
 */
package com.brasania.vpn.model

data class ReleaseInfo(val version: String, val downloadUrl: String, val notes: String? = null)
