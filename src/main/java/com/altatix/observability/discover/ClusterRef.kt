/*
 * Names a cluster by context, with an optional profile that defaults to null.
 */
package com.altatix.observability.discover

data class ClusterRef(val context: String, val profile: String? = null)
