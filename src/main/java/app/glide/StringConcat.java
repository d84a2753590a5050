/*
 * Joins text with any value's string form, turning null into "null".
 */
package app.glide;

public final class StringConcat {
    public static String concat(String text, Object value) {
        return text + value;
    }
}
