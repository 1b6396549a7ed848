/*
 * Describes one entry field: a type from the TYPE_ constants, a name, a required flag, an order
 * value, autocomplete settings and, for choice types, the options. Options are stored as a JSON
 * array and turned on demand into a ChoiceModel array cached in choiceModels. setChoices drops
 * that cache, so the next getChoiceModels call rebuilds it from the new array.
 */
package ch.renlevio.rbp.journal_lib.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class PropertyModel {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_CHOICE = 2;
    public static final int TYPE_MULTICHOICE = 3;
    public static final int TYPE_DATE = 4;
    public static final int TYPE_LONG_TEXT = 5;

    private Integer id = 0;
    private Integer definitionId = 0;
    private Integer ord = 0;
    private String name = null;
    private boolean required = false;
    /**
     * New properties are text fields until setType says otherwise.
     */
    private Integer type = TYPE_TEXT;
    private boolean isAutocomplete = false;
    private Integer autocompleteAfterChars = 0;
    /**
     * Returned as is by getChoices, so edits made through it do not reach an already built
     * choiceModels array; setChoices resets the cache.
     */
    private JSONArray choices = new JSONArray();
    /**
     * Lazy cache built from choices; null means it has not been built since the last setChoices.
     */
    private ChoiceModel choiceModels[] = null;

    public PropertyModel() {}

    public void setId(int id) {
        this.id = id;
    }

    public Integer getId() {
        return this.id;
    }

    public void setDefinitionId(int id) {
        this.definitionId = id;
    }

    public Integer getDefinitionId() {
        return this.definitionId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getRequired() {
        return this.required;
    }

    public void setRequired(boolean isRequired) {
        this.required = isRequired;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Integer getType() {
        return this.type;
    }

    public JSONArray getChoices() {
        return this.choices;
    }

    public void setChoices(JSONArray choices) {
        this.choices = choices;
        this.choiceModels = null;
    }

    public void setOrd(int ord) {
        this.ord = ord;
    }

    public Integer getOrd() {
        return this.ord;
    }

    public void setIsAutocomplete(boolean is) {
        this.isAutocomplete = is;
    }

    public boolean isAutocomplete() {
        return this.isAutocomplete;
    }

    public void setAutocompleteAfterChars(Integer afterChars) {
        this.autocompleteAfterChars = afterChars;
    }

    public Integer getAutocompleteAfterChars() {
        return this.autocompleteAfterChars;
    }

    /**
     * Each element must be an object with an int id and a string name;
     * [{"id":3,"name":"A"},{"id":4,"name":"B"}] yields two ChoiceModels in that order.
     */
    public ChoiceModel[] getChoiceModels() {
        if(this.choiceModels == null) {
            this.choiceModels = new ChoiceModel[this.choices.length()];
            try {
                for(int i=0; i < this.choices.length(); i++) {
                    JSONObject choice = this.choices.getJSONObject(i);
                    ChoiceModel choiceModel = new ChoiceModel(choice.getInt("id"), choice.getString("name"));
                    this.choiceModels[i] = choiceModel;
                }
            } catch (Exception x) {
                // From the first bad element on, the array slots stay null, and that partial array
                // is cached and returned on later calls too.
                x.printStackTrace();
            }
        }
        return this.choiceModels;
    }
}
