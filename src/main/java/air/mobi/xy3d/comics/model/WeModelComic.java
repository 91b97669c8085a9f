/*
 * Holds one WE_MODEL_COMIC row in boxed, nullable fields, so a NULL column stays null. The
 * five-argument constructor takes the values in column order and is the one
 * WeModelComicDao.readEntity calls.
 */
package air.mobi.xy3d.comics.model;

import air.mobi.xy3d.comics.data.WeModelBase;
import air.mobi.xy3d.comics.data.WeModelBaseImpl;

/**
 * Entity stored through WeModelComicDao: one comic (idx, version) known to the client.
 */
public class WeModelComic extends WeModelBaseImpl implements WeModelBase {
    private Long id;
    private String idx;
    private String name;
    private Integer version;
    /**
     * Stored in the SIZE INTEGER column, at ordinal 4.
     */
    private Integer size;

    public WeModelComic() {
    }

    public WeModelComic(Long id) {
        this.id = id;
    }

    public WeModelComic(Long id, String idx, String name, Integer version, Integer size) {
        this.id = id;
        this.idx = idx;
        this.name = name;
        this.version = version;
        this.size = size;
    }

    /**
     * getId, getName and getVersion override members inherited through WeModelBaseImpl or
     * WeModelBase, so code working with that base type reads these fields.
     */
    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getIdx() {
        return idx;
    }

    public void setIdx(String idx) {
        this.idx = idx;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
