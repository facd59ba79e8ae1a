/*
 * Returns 1 when the first int is smaller, otherwise 2, including when they are equal.
 */
package app.browser;

public class ValueComparer {

    public static int compare(int first, int second) {
        if (first < second) {
            return 1;
        } else {
            return 2;
        }
    }

}
