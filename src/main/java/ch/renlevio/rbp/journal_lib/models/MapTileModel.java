/*
 * Describes one tile of a map: a string id, the owning map id, a grid position, two integer
 * offsets and a checksum, with an equals overload comparing two tiles.
 */
package ch.renlevio.rbp.journal_lib.models;

public class MapTileModel {
    private String id = null;
    private Integer mapId = null;
    private Integer posX = null;
    private Integer posY = null;
    /**
     * Offsets are primitive and default to 0, while the other fields stay null until set.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private String checksum = null;

    public MapTileModel() {

    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return this.id;
    }

    public void setMapId(Integer id) {
        this.mapId = id;
    }

    public Integer getMapId() {
        return this.mapId;
    }

    public void setPosX(int x) {
        this.posX = x;
    }

    public Integer getPosX() {
        return this.posX;
    }

    public void setPosY(int y) {
        this.posY = y;
    }

    public Integer getPosY() {
        return this.posY;
    }

    public void setOffsetX(int x) {
        this.offsetX = x;
    }

    public int getOffsetX() {
        return this.offsetX;
    }

    public void setOffsetY(int y) {
        this.offsetY = y;
    }

    public int getOffsetY() {
        return this.offsetY;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * An overload, not an Object.equals override, so collections ignore it, and mapId is not
     * compared. A null checksum, id, posX or posY in the argument throws NullPointerException when
     * reached, while nulls in this instance just give false.
     */
    public boolean equals(MapTileModel m2) {
        return (
            m2.checksum.equals(this.checksum) &&
            m2.id.equals(this.id) &&
            m2.posX.equals(this.posX) &&
            m2.posY.equals(this.posY) &&
            m2.offsetX == this.offsetX &&
            m2.offsetY == this.offsetY &&
            m2.checksum.equals(this.checksum)
        );
    }
}
