/*
 * Declares an empty public class with no fields or methods.
 */
package air.mobi.xy3d.comics.comics;

public class WeManager {
}
