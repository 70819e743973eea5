package com.altatix.observability.kube

/**
 * Limits reads to a namespace and pod. A span is admitted unless a resource attribute
 * it carries names a different namespace or pod; a missing attribute does not exclude it.
 */
data class KubeScope(val namespace: String?, val pod: String?) {
    /**
     * A null namespace or pod admits everything, and a span lacking either attribute is still
     * admitted.
     */
    fun admits(attribute: (String) -> String?): Boolean {
        val ns = attribute("k8s.namespace.name")
        if (namespace != null && ns != null && ns != namespace) return false
        val name = attribute("k8s.pod.name")
        return pod == null || name == null || name == pod
    }
}
