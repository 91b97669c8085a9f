/*
 * Declares an empty public interface that defines no methods at all.
 */
package air.mobi.xy3d.comics.event;

public interface ExceptionHandler  {
}
