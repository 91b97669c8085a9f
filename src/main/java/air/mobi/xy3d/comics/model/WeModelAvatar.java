/*
 * Holds one avatar record as a plain bean and is the entity class that DaoSession registers for
 * WeModelAvatarDao. It keeps a numeric id, an idx string, a name, two integer identifiers and a
 * version. getId, getName and getVersion override the WeModelBase members.
 */
package air.mobi.xy3d.comics.model;

import air.mobi.xy3d.comics.data.WeModelBase;
import air.mobi.xy3d.comics.data.WeModelBaseImpl;

public class WeModelAvatar extends WeModelBaseImpl implements WeModelBase  {
	private Long id;
	private String idx;
    private String name;
    /**
     * mainID and subID are boxed Integers that stay null unless set, so unboxing either to int
     * then throws NullPointerException.
     */
    private Integer mainID;
    private Integer subID;
    private Integer version;

    public WeModelAvatar() {
    }

    public WeModelAvatar(Long id) {
        this.id = id;
    }

    /**
     * Argument order is id, idx, name, mainID, subID, version; mainID and subID share a type, so
     * swapping them compiles silently.
     */
    public WeModelAvatar(Long id, String idx, String name, Integer mainID, Integer subID, Integer version) {
        this.id = id;
        this.idx = idx;
        this.name = name;
        this.mainID = mainID;
        this.subID = subID;
        this.version = version;
    }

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

    public Integer getMainID() {
        return mainID;
    }

    public void setMainID(Integer mainID) {
        this.mainID = mainID;
    }

    public Integer getSubID() {
        return subID;
    }

    public void setSubID(Integer subID) {
        this.subID = subID;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
    
}
