/*
 * A mutable bean whose name and location start as empty strings, not null.
 */
package ch.renlevio.rbp.journal_lib.models;

/**
 * A project (table project); name and location are never null.
 */
public class ProjectModel {
    private Integer id = null;
    private String name = "";
    private String location = "";

    public ProjectModel() {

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

    public String getLocation() {
        return location;
    }

    /**
     * No null check here: name and location stay non-null only while callers pass non-null values.
     */
    public void setLocation(String location) {
        this.location = location;
    }
}
