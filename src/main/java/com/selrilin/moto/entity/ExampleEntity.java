/*
 * Holds a group row as text; ExampleAdapter shows sname and created and keeps the whole entity as
 * the row's tag.
 */
package com.selrilin.moto.entity;

/**
 * A group the user is in.
 */
public class ExampleEntity {
    private String id;
    private String sname;
    private String created;
    private String lng;

    public String getId() {
        return id;
    }

    public String getSname() {
        return sname;
    }

    public String getCreated() {
        return created;
    }

    public String getLng() {
        return lng;
    }
}
