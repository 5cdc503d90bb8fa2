/*
 * Pairs a bike's models text with its list of PicEntity pictures, both exposed through getters
 * only.
 */
package com.selrilin.moto.entity;

import java.util.List;

/**
 * A bike: its models and pictures.
 */
public class EngineEntity {
    private String models;
    private List<PicEntity> pics;

    public String getModels() {
        return models;
    }

    public List<PicEntity> getPics() {
        return pics;
    }
}
