/*
 * Holds one person's row with every field as text and only getters; ContactsAdapter and
 * MemberAdapter read these values to fill their rows.
 */
package com.selrilin.moto.entity;

/**
 * A row of a contact or group list, as the server sends it.
 */
public class ContactsEntity {
    private String id;
    private String nickName;
    private String headImg;
    /**
     * MemberAdapter picks the girl styling only when this equals 女 exactly.
     */
    private String sex;
    private String age;
    private String distance;
    /**
     * AppUtils.formatTime reads this as seconds since 1970 written as digits.
     */
    private String optime;
    private String models;

    public String getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getHeadImg() {
        return headImg;
    }

    public String getSex() {
        return sex;
    }

    public String getAge() {
        return age;
    }

    public String getDistance() {
        return distance;
    }

    public String getOptime() {
        return optime;
    }

    public String getModels() {
        return models;
    }
}
