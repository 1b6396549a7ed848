/*
 * A mutable holder linking one entry map to one marker type at a position. All five fields are
 * boxed and start null, so an unset position reads as null.
 */
package ch.renlevio.rbp.journal_lib.models;

/**
 * A marker placed on an entry map (table entry_map_marker), positioned in tile-image pixels.
 */
public class EntryMapMarkerModel {
    private Integer id = null;
    private Integer entryMapId = null;
    private Integer mapMarkerId = null;
    /**
     * Unboxing an unset left or top into a float throws a NullPointerException, so callers must
     * check for null first.
     */
    private Float left = null;
    private Float top = null;

    public EntryMapMarkerModel() {

    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setEntryMapId(Integer entryMapId) {
        this.entryMapId = entryMapId;
    }

    public Integer getEntryMapId() {
        return entryMapId;
    }

    public void setMapMarkerId(Integer mapMarkerId) {
        this.mapMarkerId = mapMarkerId;
    }

    public Integer getMapMarkerId() {
        return mapMarkerId;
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
}
