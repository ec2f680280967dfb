/*
 * Validates a size limit before it is used.
 */
package checks

object Dimensions {

    /**
     * Lets -1 ("could not be read") and every size above 0 through; throws for anything else.
     */
    fun check(name: String, value: Float) {
        // NaN fails the > test and so throws as well; 0 gives "Invalid width: 0.0" when name is
        // width.
        if (value != -1f && !(value > 0f)) {
            throw IllegalArgumentException("Invalid $name: $value")
        }
    }
}
