/*
 * Describes a map: two ids, a name, an optional description, an active flag, a checksum, a
 * position, dimensions and tile grid counts, all null or false until set. The equals overload
 * compares two MapModel instances field by field.
 */
package ch.renlevio.rbp.journal_lib.models;

public class MapModel {
    private Integer id = null;
    /**
     * Separate from id; equals compares id only.
     */
    private Integer definitionId = null;

    private String name = null;
    private String description = null;
    private boolean isActive = false;
    private String checksum = null;

    private Integer position = null;
    private Integer width = null;
    private Integer height = null;
    private Integer tileCountX = null;
    private Integer tileCountY = null;

    public MapModel() {

    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return this.id;
    }

    public void setDefinitionId(Integer id) {
        this.definitionId = id;
    }

    public Integer getDefinitionId() {
        return this.definitionId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Stores the argument as the active flag whatever its parameter name suggests.
     */
    public void setIsActive(boolean needsUpdate) {
        this.isActive = needsUpdate;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    /**
     * The int setters autobox, so the matching getters return null only until the first set.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Integer getWidth() {
        return width;
    }

    /**
     * Stores its argument as the height.
     */
    public void setHeight(int width) {
        this.height = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setTileCountX(int i) {
        this.tileCountX = i;
    }

    public Integer getTileCountX() {
        return this.tileCountX;
    }

    public void setTileCountY(int i) {
        this.tileCountY = i;
    }

    public Integer getTileCountY() {
        return this.tileCountY;
    }

    /**
     * Overload rather than an override of Object.equals, so collections won't use it. Compares all
     * fields but position and definitionId; the description may be null in either model, any other
     * null field throws NullPointerException.
     */
    public boolean equals(MapModel m2) {
        // Evaluation stops at the first mismatch, so fields after it are never read and cannot
        // throw.
        return (
            m2.id.equals(this.id) &&
            m2.name.equals(this.name) &&
            (m2.description == null ? this.description == null : m2.description.equals(this.description)) &&
            m2.isActive == this.isActive &&
            m2.checksum.equals(this.checksum) &&
            m2.width.equals(this.width) &&
            m2.height.equals(this.height) &&
            m2.tileCountX.equals(this.tileCountX) &&
            m2.tileCountY.equals(this.tileCountY)
        );
    }
}
