/*
 * Links an entry to a map through their ids and keeps position and scale values, a RectF extract,
 * a tile position, a number, a modification date and flags for saved and synchronized state.
 * Accessors are plain get and set pairs with no checks; object fields are null until set and both
 * flags start false.
 */
package ch.renlevio.rbp.journal_lib.models;

import android.graphics.RectF;

import java.util.Date;

public class EntryMapModel {
    private Integer id = null;
    private Integer entryId = null;
    private Integer mapId = null;
    /**
     * Left, top, scale and extract have no initializer, so they read as null until their setters
     * run.
     */
    private Float left;
    private Float top;
    private Float scale;
    private RectF extract;
    private Date modifiedAt;
    private String layer = null;
    private boolean isSynchronized = false;
    private boolean isSaved = false;
    private Integer tilePosX = null;
    private Integer tilePosY = null;
    private Integer number = null;

    public EntryMapModel(){}

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEntryId() {
        return entryId;
    }

    public void setEntryId(Integer entryId) {
        this.entryId = entryId;
    }

    public void setMapId(Integer mapId) {
        this.mapId = mapId;
    }

    public Integer getMapId() {
        return mapId;
    }

    public void setLeft(Float left) {
        this.left = left;
    }

    public Float getLeft() {
        return left;
    }

    public void setTop(Float top) {
        this.top = top;
    }

    public Float getTop() {
        return top;
    }

    public void setScale(Float scale) {
        this.scale = scale;
    }

    public Float getScale() {
        return scale;
    }

    /**
     * Stores the argument as the synchronized flag exactly as given.
     */
    public void setIsSynchronized(boolean needsUpdate) {
        this.isSynchronized = needsUpdate;
    }

    public boolean getIsSynchronized() {
        return isSynchronized;
    }

    /**
     * Keeps the given RectF reference, so later changes to that rectangle show through getExtract.
     */
    public void setExtract(RectF extract) {
        this.extract = extract;
    }

    public RectF getExtract() {
        return extract;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    public boolean getIsSaved() {
        return isSaved;
    }

    /**
     * Keeps the given Date reference rather than a copy, so changing that Date also changes this
     * model.
     */
    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Takes an int but stores an Integer, so getTilePosX returns null only before the first call.
     */
    public void setTilePosX(int tilePosX) {
        this.tilePosX = tilePosX;
    }

    public Integer getTilePosX() {
        return tilePosX;
    }

    public void setTilePosY(int tilePosY) {
        this.tilePosY = tilePosY;
    }

    public Integer getTilePosY() {
        return tilePosY;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }
}
