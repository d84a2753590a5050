package util

/**
 * The n-th item counted from the end of the list: n = 1 gives the last item.
 */
fun <T> getFromEnd(list: List<T>, n: Int): T? {
    return list[list.size - n]
}
