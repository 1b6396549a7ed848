/*
 * Pairs a ChoiceModel with a selected flag that starts false, so a list of options can record
 * which ones are picked.
 */
package ch.renlevio.rbp.journal_lib.models;

public class EntryChoiceModel {
    private ChoiceModel choiceModel = null;
    private boolean selected = false;

    public EntryChoiceModel(ChoiceModel choiceModel) {
        this.choiceModel = choiceModel;
    }

    public ChoiceModel getChoiceModel() {
        return choiceModel;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
