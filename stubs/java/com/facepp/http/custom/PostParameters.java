// Stand-in for the Face++ request parameters.
package com.facepp.http.custom;

/**
 * Face++'s other request fields are absent here.
 */
public class PostParameters {
    private byte[] img;
    private String faceId;

    public PostParameters setImg(byte[] img) {
        this.img = img;
        return this;
    }

    public PostParameters setFaceId(String faceId) {
        this.faceId = faceId;
        return this;
    }

    byte[] getImg() {
        return img;
    }

    String getFaceId() {
        return faceId;
    }
}
