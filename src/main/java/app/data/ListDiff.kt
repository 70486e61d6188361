package app.data

/**
 * Compare two collections of elements.
 *
 * @receiver The new collection of elements to compare
 * @param other The old collection of elements to compare
 * @return true if the collections differ and one of them has an element that the other does not
 *
 */
fun <T> Collection<T>.hasNewElements(other: Collection<T>): Boolean =
    if (this != other) {
        // Example: [1,3] vs [1,2] and [1,2,3] vs [1,2] both give true.
        this.asSequence().map { other.contains(it) }.contains(false) || ArrayList(other).apply { removeAll(this@hasNewElements) }
            .isNotEmpty()
    } else false
