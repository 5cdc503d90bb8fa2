/*
 * Holds a profile as text fields read through getters, with isfriend as the one numeric field.
 */
package com.selrilin.moto.entity;

/**
 * A user's profile, as getUserinfo sends it.
 */
public class UserEntity {
    private String id;
    private String nickName;
    private String headImg;
    private String sex;
    private String age;
    private String constellation;
    private String motoid;
    private String signature;
    private String area;
    /**
     * Being an int, this reads as 0 when nothing sets it.
     */
    private int isfriend;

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

    public String getConstellation() {
        return constellation;
    }

    public String getMotoid() {
        return motoid;
    }

    public String getSignature() {
        return signature;
    }

    public String getArea() {
        return area;
    }

    public int getIsfriend() {
        return isfriend;
    }
}
