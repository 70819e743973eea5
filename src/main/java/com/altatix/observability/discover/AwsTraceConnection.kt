/*
 * An AWS trace connection record: id, name, optional account and regions.
 */
package com.altatix.observability.discover

data class AwsTraceConnection(val id: String, val name: String, val account: String?, val regions: List<String>)
