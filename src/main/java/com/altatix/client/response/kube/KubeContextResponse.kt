package com.altatix.client.response.kube

/** One kubeconfig context, whether it is the [current] one, and the AWS profile it suggests. */
data class KubeContextResponse(
  val name: String,
  val current: Boolean,
  val namespace: String?,
  val suggestedProfile: String?,
)
