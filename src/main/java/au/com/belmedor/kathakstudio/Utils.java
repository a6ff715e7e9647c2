/*
 * Declares an empty package-private class with no members.
 */
package au.com.belmedor.kathakstudio;

class Utils {
}
