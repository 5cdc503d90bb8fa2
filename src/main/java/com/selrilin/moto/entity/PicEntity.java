/*
 * Holds a picture's id and url; only the url can be read back, and ImageGridAdapter loads it.
 */
package com.selrilin.moto.entity;

/**
 * A picture: its id and url.
 */
public class PicEntity {
    private String id;
    private String url;

    public String getUrl() {
        return url;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
