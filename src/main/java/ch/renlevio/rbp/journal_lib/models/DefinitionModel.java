/*
 * A mutable bean with a no-argument constructor and a getter and setter for each field. Every
 * field starts null except the map flag, which starts false, so code using it must handle unset
 * ids as null.
 */
package ch.renlevio.rbp.journal_lib.models;

/**
 * A list (table definition) of a project. The transaction id is null or empty while no upload
 * transaction is open.
 */
public class DefinitionModel {
    /**
     * Boxed ids can hold null, so a model whose id or project was never set reads null, not 0.
     */
    private Integer id = null;
    private Integer projectId = null;
    private String name = null;
    private Integer titlePropertyId = null;
    private String transactionId = null;
    /**
     * Accessors for this flag are named getIsMapEnabled and setIsMapEnabled, not isMapEnabled.
     */
    private boolean isMapEnabled = false;

    public DefinitionModel() {

    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitlePropertyId(Integer titlePropertyId) {
        this.titlePropertyId = titlePropertyId;
    }

    public Integer getTitlePropertyId() {
        return titlePropertyId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setIsMapEnabled(boolean isMapEnabled) {
        this.isMapEnabled = isMapEnabled;
    }

    public boolean getIsMapEnabled() {
        return isMapEnabled;
    }
}
