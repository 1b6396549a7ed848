/*
 * Holds one attachment of an entry: its id, the owning entry id, a type code, a JSON object of
 * details, a sync flag and a version. getFilename derives a file name from the id and type, and
 * each instance carries its own PlayingInfo holding player state.
 */
package ch.renlevio.rbp.journal_lib.models;

import android.media.MediaPlayer;

import org.json.JSONObject;

public class MediaModel {
    // Possible types:
    public static final int TYPE_PHOTO = 1;
    public static final int TYPE_AUDIO = 2;

    private Integer id = null;
    private Integer entryId = null;
    /**
     * 0 matches neither TYPE_ constant until setType is called.
     */
    private int type = 0;
    private JSONObject infos = new JSONObject();
    private boolean isSynchronized = false;
    /**
     * One per model, created with it; its player field stays null until something assigns it.
     */
    private PlayingInfo playingInfos = new PlayingInfo();
    private Integer version = null;

    public MediaModel() {}

    /**
     * Unlike the bare constructor, which leaves version null, this sets version to 2.
     */
    public static MediaModel create() {
        MediaModel media = new MediaModel();
        media.setVersion(2);

        return media;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getEntryId() {
        return entryId;
    }

    public void setEntryId(Integer id) {
        this.entryId = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setInfos(JSONObject infos) {
        this.infos = infos;
    }

    public JSONObject getInfos() {
        return infos;
    }

    public String getFilename() {
        String ret = "";
        // Needs a non-null id because the comparison unboxes it. Id 7 with TYPE_AUDIO gives
        // attachment-7.wav, any other type including the default 0 gets .jpg, and an id of zero or
        // less gives an empty string.
        if(getId() > 0) {
            ret += "attachment-" + getId().toString();
            if(getType() == TYPE_AUDIO) {
                ret += ".wav";
            } else {
                ret += ".jpg";
            }
        }

        return ret;
    }

    public void setIsSynchronized(boolean needsUpdate) {
        this.isSynchronized = needsUpdate;
    }

    public boolean getIsSynchronized() {
        return isSynchronized;
    }

    public PlayingInfo getPlayingInfo() {
        return this.playingInfos;
    }

    public Integer getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Inner, non-static class, so each instance is tied to the MediaModel that created it.
     */
    public class PlayingInfo {
        public MediaPlayer player;
        public boolean isPlaying = false;
    }
}
