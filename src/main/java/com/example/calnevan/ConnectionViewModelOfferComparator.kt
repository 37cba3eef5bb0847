package com.example.calnevan

import kotlin.comparisons.compareValues

/** Orders offered files by the depth of their relative path. */
class ConnectionViewModelOfferComparator<T> : Comparator<T> {
    /**
     * Casts to PhoneOfferFile; shallower paths sort first, and equal depths tie at zero.
     */
    override fun compare(a: T, b: T): Int =
        compareValues(
            phonePathParts((a as PhoneOfferFile).relative).size,
            phonePathParts((b as PhoneOfferFile).relative).size
        )
}
