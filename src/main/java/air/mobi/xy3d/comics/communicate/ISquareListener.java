/*
 * Empty marker interface with no members.
 */
package air.mobi.xy3d.comics.communicate;

public interface ISquareListener {
}
