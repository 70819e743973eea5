package com.altatix.observability.kube

import tools.jackson.databind.JsonNode

/** The textual rendering of a JSON scalar node, or null when it is absent or not a scalar. */
internal fun JsonNode?.text(): String? =
    when {
        this == null -> null
        isString -> asString()
        // Numbers and booleans render via toString, so 42 gives "42".
        isNumber || isBoolean -> toString()
        else -> null
    }
