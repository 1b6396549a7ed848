package ch.renlevio.rbp.journal_lib.models;

/**
 * One choice of a choice property, read from the property's choices JSON.
 */
public class ChoiceModel {
    /**
     * Set only by the constructor; the class has no setters.
     */
    private int id;
    private String name;

    public ChoiceModel(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
