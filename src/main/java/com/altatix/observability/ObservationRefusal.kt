package com.altatix.observability

/**
 * A backend's refusal, kept together with the status the caller must see.
 */
class ObservationRefusal(
    val status: Int,
    override val message: String,
) : RuntimeException(message)
