package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data type for a journal property definition. Its choices list is empty, never null, after either
 * constructor path unless setChoices is given null.
 */
public class Property extends Type {
	public final static int TYPE_CHOICE = 1;
	
	public final static int TYPE_MULTI_CHOICE = 2;
	
	public final static int TYPE_TEXT = 3;
	
	public final static int TYPE_DATE = 4;
	
	public final static int TYPE_LONG_TEXT = 5;

	private Integer id;
	
	private String name;
	
	private Integer type;
	
	private List<Choice> choices;
	
	private Boolean isAutocomplete;
	
	private Integer autocompleteAfterChars;
	
	private Integer ord;
	
	public Property() {
		init();
	}
	
	public Property(JSONObject data) throws ServiceException {
		super(data);
	}
	
	private void init() {
		id = null;
		name = null;
		type = null;
		// An empty list, not null, so getData can iterate without a null check.
		choices = new ArrayList<Choice>();
		isAutocomplete = null;
		autocompleteAfterChars = null;
		ord = null;
	}
	
	/**
	 * Internal id.
	 * @see Internal id.
	 */
	public void setId(Integer id) {
		this.id = id;
	}
	
	/**
	 * Internal id.
	 * @see Internal id.
	 */
	public Integer getId() {
		return id;
	}
	
	/**
	 * Name.
	 * @see Name.
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Name.
	 * @see Name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * One of the TYPE_ constants.
	 * @see One of the TYPE_ constants.
	 */
	public void setType(Integer type) {
		this.type = type;
	}
	
	/**
	 * One of the TYPE_ constants.
	 * @see One of the TYPE_ constants.
	 */
	public Integer getType() {
		return type;
	}
	
	/**
	 * List of choices.
	 * @see List of choices.
	 */
	public void setChoices(List<Choice> choices) {
		// Stores the given list itself, not a copy. Passing null makes getData throw a
		// NullPointerException.
		this.choices = choices;
	}
	
	/**
	 * List of choices.
	 * @see List of choices.
	 */
	public List<Choice> getChoices() {
		return choices;
	}
	
	/**
	 * Set to true if the property has autocomplete.
	 * @see Set to true if the property has autocomplete.
	 */
	public void setIsAutocomplete(Boolean isAutocomplete) {
		this.isAutocomplete = isAutocomplete;
	}
	
	/**
	 * Set to true if the property has autocomplete.
	 * @see Set to true if the property has autocomplete.
	 */
	public Boolean getIsAutocomplete() {
		return isAutocomplete;
	}
	
	/**
	 * If is_autocomplete = true, minimal count of characters
	 * @see If is_autocomplete = true, minimal count of characters
	 */
	public void setAutocompleteAfterChars(Integer autocompleteAfterChars) {
		this.autocompleteAfterChars = autocompleteAfterChars;
	}
	
	/**
	 * If is_autocomplete = true, minimal count of characters
	 * @see If is_autocomplete = true, minimal count of characters
	 */
	public Integer getAutocompleteAfterChars() {
		return autocompleteAfterChars;
	}
	
	/**
	 * Which comes first? Default value is null.
	 * @see Which comes first? Default value is null.
	 */
	public void setOrd(Integer ord) {
		this.ord = ord;
	}
	
	/**
	 * Which comes first? Default value is null.
	 * @see Which comes first? Default value is null.
	 */
	public Integer getOrd() {
		return ord;
	}
	
	@Override
	protected void setData(JSONObject data) throws ServiceException {
		id = data.isNull("id") ? null : data.optInt("id");
		name = data.isNull("name") ? null : data.optString("name");
		type = data.isNull("type") ? null : data.optInt("type");
		// The list is rebuilt on every read. A missing or non-array choices value gives an empty
		// list, not null.
		choices = new ArrayList<Choice>();
		JSONArray choicesJSONArray = data.optJSONArray("choices");
		if (choicesJSONArray != null) {
			for (int i=0; i<choicesJSONArray.length(); i++) {
				// A JSON null element is kept as a null entry, so the index positions match the
				// input array.
				choices.add(choicesJSONArray.isNull(i) ? null : new Choice(choicesJSONArray.optJSONObject(i) ));
			}
		}
		isAutocomplete = data.isNull("is_autocomplete") ? null : data.optBoolean("is_autocomplete");
		autocompleteAfterChars = data.isNull("autocomplete_after_chars") ? null : data.optInt("autocomplete_after_chars");
		ord = data.isNull("ord") ? null : data.optInt("ord");
	}
	
	@Override
	protected JSONObject getData() throws ServiceException {
		JSONObject data = new JSONObject();
		
		try {
			data.put("id", id == null ? JSONObject.NULL : id);
			data.put("name", name == null ? JSONObject.NULL : name);
			data.put("type", type == null ? JSONObject.NULL : type);
			JSONArray choicesJSONArray = new JSONArray();
			// A null entry in the list makes next().getData() throw. Such an entry can only come
			// from a null element in the input, so a read followed by a write of such data fails.
			Iterator<Choice> choicesIterator = choices.iterator();
			while (choicesIterator.hasNext()) {
				choicesJSONArray.put(choicesIterator.next().getData());
			}
			// choices is always written as an array, never as JSON null. An empty list gives [].
			data.put("choices", choicesJSONArray);
			data.put("is_autocomplete", isAutocomplete == null ? JSONObject.NULL : isAutocomplete);
			data.put("autocomplete_after_chars", autocompleteAfterChars == null ? JSONObject.NULL : autocompleteAfterChars);
			data.put("ord", ord == null ? JSONObject.NULL : ord);
		
		} catch (JSONException e) {
			throw new ServiceException(e);
		}
		
		return data;
	}
	
}
