/*
 * Holds one WE_MODEL_SNS_USER row in boxed, nullable fields, so NULL columns stay null. The
 * seven-argument constructor takes the values in table column order: id, idx, name, platform,
 * iconUrl, sex, version. It is the one WeModelSnsUserDao.readEntity uses.
 */
package air.mobi.xy3d.comics.model;

import air.mobi.xy3d.comics.data.WeModelBase;
import air.mobi.xy3d.comics.data.WeModelBaseImpl;

/**
 * Entity stored through WeModelSnsUserDao: a friend known only from an SNS platform.
 */
public class WeModelSnsUser extends WeModelBaseImpl implements WeModelBase {
    private Long id;
    private String idx;
    private String name;
    private String platform;
    private String iconUrl;
    /**
     * Stored in the SEX INTEGER column, at ordinal 5.
     */
    private Integer sex;
    private Integer version;

    public WeModelSnsUser() {
    }

    public WeModelSnsUser(Long id) {
        this.id = id;
    }

    /**
     * Argument order must match the column order that WeModelSnsUserDao.readEntity reads, or
     * values land in the wrong fields.
     */
    public WeModelSnsUser(Long id, String idx, String name, String platform, String iconUrl, Integer sex, Integer version) {
        this.id = id;
        this.idx = idx;
        this.name = name;
        this.platform = platform;
        this.iconUrl = iconUrl;
        this.sex = sex;
        this.version = version;
    }

    /**
     * getId, getName and getVersion override members inherited through WeModelBaseImpl or
     * WeModelBase.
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

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getSex() {
        return sex;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    @Override
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

}
