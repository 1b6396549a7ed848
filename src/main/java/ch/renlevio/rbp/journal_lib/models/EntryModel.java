/*
 * A mutable bean with a getter and setter for each field. The boxed ids and number, the strings,
 * the data object and the creation date start null. The three flags start false.
 */
package ch.renlevio.rbp.journal_lib.models;

import java.util.Date;

import org.json.JSONObject;

/**
 * An entry of a definition (table entry); id null until inserted. The title is not stored: it is
 * derived from the definition's title property by EntryStorage.
 */
public class EntryModel {
    /**
     * Null until set, so a null id tells an entry that has not been inserted from a stored one.
     */
    private Integer id = null;
    private Integer definitionId = null;
    private Integer number = null;

    private String name = null;
    /**
     * A setter is offered even though the title is not stored, so a derived title can be placed
     * here for display.
     */
    private String title = null;
    /**
     * In the tests, keys are property ids written as strings and values are JSON arrays, for
     * example {"101":["Silene"]}.
     */
    private JSONObject data = null;
    private Date createdAt = null;

    private boolean isTemplate = false;
    /**
     * The editor tests set this flag to true before saving an entry built in code.
     */
    private boolean isSaved = false;
    private boolean isSynchronized = false;

    public EntryModel() {

    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setDefinitionId(Integer definitionId) {
        this.definitionId = definitionId;
    }

    public Integer getDefinitionId() {
        return definitionId;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public Integer getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setIsTemplate(boolean isTemplate) {
        this.isTemplate = isTemplate;
    }

    public boolean getIsTemplate() {
        return isTemplate;
    }

    public void setIsSaved(boolean isSaved) {
        this.isSaved = isSaved;
    }

    public boolean getIsSaved() {
        return isSaved;
    }

    public void setIsSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }

    public boolean getIsSynchronized() {
        return isSynchronized;
    }
}
