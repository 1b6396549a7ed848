/*
 * A mutable bean for a marker type. The id, name and checksum start null. The offsets, label
 * colour and label position start at 0, and the single flag starts false.
 */
package ch.renlevio.rbp.journal_lib.models;

/**
 * A marker type (table map_marker). The offsets are the pixel anchor of the marker image; the label
 * position is 0 centre, 1 top, 2 right, 3 bottom, 4 left.
 */
public class MapMarkerModel {
    private Integer id = null;
    private String name = null;
    private boolean isSingle = false;
    /**
     * The offsets are boxed but their setters take int, so once built they never hold null and
     * their getters never return null.
     */
    private Integer offsetX = 0;
    private Integer offsetY = 0;
    private int labelBorderColor = 0;
    /**
     * The setter accepts any int; the range 0 to 4 is not checked here.
     */
    private int labelPosition = 0;
    /**
     * Stays null until a checksum is set, so a null value marks a marker whose checksum was never
     * set.
     */
    private String checksum = null;

    public MapMarkerModel() {

    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIsSingle(boolean isSingle) {
        this.isSingle = isSingle;
    }

    public boolean getIsSingle() {
        return isSingle;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public Integer getOffsetX() {
        return offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public Integer getOffsetY() {
        return offsetY;
    }

    public void setLabelBorderColor(int labelBorderColor) {
        this.labelBorderColor = labelBorderColor;
    }

    public int getLabelBorderColor() {
        return labelBorderColor;
    }

    public void setLabelPosition(int labelPosition) {
        this.labelPosition = labelPosition;
    }

    public int getLabelPosition() {
        return labelPosition;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }
}
