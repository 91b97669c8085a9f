/*
 * Contract for a model exposing a creation flag, a boxed Long id, a name and an Integer version.
 */
package air.mobi.xy3d.comics.data;

public interface WeModelBase {


    boolean isNewCreated();

    Long getId();

    String getName();

    Integer getVersion();
}
