/*
 * Reads and writes rows of the entry table, turning cursor rows into EntryModel objects through
 * ModelMapper and filling in each model's title from its definition's title property. create
 * numbers a new entry one past the highest saved, non-template number and seeds it with the
 * definition's template data. saveAsTemplate keeps a single template per definition. remove and
 * resetTransaction also act on the entry's media and entry maps, through the storages reached from
 * the shared Context. The definition-based lists all pass through getByDefinitionAndTemplate,
 * which returns only saved rows and reuses cached models by id.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryDataModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.util.ArrayList;
import java.util.List;

public class EntryStorage extends Storage{

	public EntryStorage(Context c) {
		super(c);
	}

	/**
	 * Throws when no row has the id, closing the cursor first. A found row is mapped and its title
	 * is filled by updateEntryModel before the model is returned. This lookup reads the table
	 * directly, not the model cache.
	 */
	public EntryModel getById(Integer id) throws Exception {
		
		EntryModel model = null;
		Cursor c = getDB().query("SELECT * FROM entry WHERE id = ?", new String[]{String.valueOf( id)});
	    if(false == c.moveToFirst()) {
	    	c.close();
	    	throw new Exception("no entry with id "+id);
	    }
	    
	    model = ModelMapper.entry(getContext(), c);
	    
	    updateEntryModel(model);
	    
	    c.close();
		return model;
	}
	
	public EntryModel create(DefinitionModel definition) throws Exception {
		EntryModel model = new EntryModel();
		model.setDefinitionId(definition.getId());

		//number
		Cursor c = getDB().query("SELECT\tMAX(number) FROM entry WHERE is_saved = 1 " +
				"\tAND is_template = 0 ");
		// Only saved non-template rows count, so drafts and templates don't raise the next number;
		// for example, a highest saved number of 41 gives the new entry 42.
		if(c.moveToFirst()) {
			model.setNumber(c.getInt(0)+1);
		}
		
		c.close();
		
		//template
		EntryModel template = getTemplateByDefinition(definition);
		if(null != template){
			model.setData(template.getData());
		}
		
		// save inserts the row and sets the id only when insert returns a positive id. The entry
		// is then read back so the caller gets the stored row with its title. If the id stays
		// null, getById finds no row and throws.
		save(model);
		
		return getById(model.getId());
	}

	/**
	 * Any existing template for the definition is removed first, with its media and entry maps. A
	 * fresh row is then inserted, flagged both as template and saved, carrying only the definition
	 * id and data of the model.
	 */
	public void saveAsTemplate(EntryModel model) {
		
		EntryModel template = this.getTemplateByDefinition(this.getContext().definition().getById(model.getDefinitionId()));
		if(null != template) {
			this.remove(template);
		}
		
		template = new EntryModel();
		template.setDefinitionId(model.getDefinitionId());
		template.setData(model.getData());
		template.setIsTemplate(true);
		template.setIsSaved(true);
		
		save(template);
	}
	
	public EntryModel getTemplateByDefinition(DefinitionModel definitionModel){
		// With an empty orderBy no ORDER BY clause is added, so when several templates match,
		// which one comes first is left to the database.
		List<EntryModel> models = this.getByDefinitionAndTemplate(definitionModel, true, "");
		if(models.size() >= 1)
			return models.get(0);
		else
			return null;
	}

	/**
	 * Only a synchronized entry is changed: its flag is cleared and saved, then each of its media
	 * and entry maps is reset. An entry that is already unsynchronized is left untouched, and so
	 * are its children.
	 */
	public void resetTransaction(EntryModel model) throws Exception {
		if(true == model.getIsSynchronized()){
			model.setIsSynchronized(false);
			this.save(model);
			
			//Media zurücksetzen
	    	List<MediaModel> medias = this.getContext().media().getByEntry(model);
	    	for(MediaModel media : medias){
				this.getContext().media().resetTransaction(media);
			}
	    	
	    	//EntryMap zurücksetzen
	    	List<EntryMapModel> entryMaps = this.getContext().entryMap().getAllByEntryId(model.getId());
	    	for(EntryMapModel entryMap : entryMaps){
	    		this.getContext().entryMap().resetTransaction(entryMap);
	    	}
		}
	}

	
	/**
	 * orderBy is placed into the SQL text as given after ORDER BY, so it must be a valid column
	 * expression. The overloads without it sort by number.
	 */
	public List<EntryModel> getByDefinition(DefinitionModel definition, String orderBy) {
		return getByDefinitionAndTemplate(definition, false, orderBy);
	}
	
	public List<EntryModel> getByDefinition(DefinitionModel definition) {
		return getByDefinition(definition, "number");
	}
	
	public List<EntryModel> getByDefinitionId(int definitionId, String orderBy) {
		return getByDefinitionAndTemplate(definitionId, false, orderBy);
	}
	
	public List<EntryModel> getByDefinitionId(int definitionId) {
		return getByDefinitionId(definitionId, "number");
	}

	
	/**
	 * Returns every row, including templates and unsaved entries. Titles are not filled and the
	 * cache is not used.
	 */
	public List<EntryModel> getAll() {
		Cursor c = getDB().query("SELECT * FROM entry");
		ArrayList<EntryModel> entries = new ArrayList<EntryModel>();
		while(c.moveToNext()) {
			EntryModel m = ModelMapper.entry(getContext(), c);
			entries.add(m);
		}
		c.close();
		return entries;
	}
	
	/**
	 * Joins through definition to count saved, non-template entries across all definitions of the
	 * project; gives 0 if the cursor has no row.
	 */
	public Integer getCountByProject(ProjectModel project) {
		Cursor c = this.getDB().query("SELECT COUNT(*) FROM entry e INNER JOIN definition d" +
				"\tON d.id = e.definition_id WHERE d.project_id = ? AND e.is_template = 0 AND e.is_saved = 1", new String[]{String.valueOf(project.getId())});
		Integer counter = 0;
		if(c.moveToFirst()){
			counter = c.getInt(0);
		}
		
		c.close();
		return counter;
	}
	
	public Integer getCountByDefinition(DefinitionModel definitionModel) {
		Cursor c = this.getDB().query("SELECT COUNT(*) FROM entry WHERE definition_id = ? AND is_template = 0 AND is_saved = 1", new String[]{String.valueOf(definitionModel.getId())});
		Integer counter = 0;
		if(c.moveToFirst()){
			counter = c.getInt(0);
		}
		
		c.close();
		return counter;
	}
	
	/**
	 * Booleans are stored as 1 or 0, and null data is stored as "{}". A null id means insert, and
	 * any other id means update by id. The title is refreshed afterwards.
	 */
	public void save(EntryModel e){

		ContentValues c = new ContentValues();
		c.put("entry_name", e.getName());
		c.put("definition_id", e.getDefinitionId());
		c.put("number", e.getNumber());
		c.put("is_template", e.getIsTemplate() ? 1 : 0);
		c.put("is_saved", e.getIsSaved() ? 1 : 0);
		c.put("is_synchronized", e.getIsSynchronized() ? 1 : 0);
		if(null != e.getData()){
			c.put("data", e.getData().toString());
		}else{
			c.put("data", "{}");
		}
		if(e.getId() != null) {
			getDB().update("entry", c, "id=?", new String[]{String.valueOf(e.getId())});
		}
		else {
			int id = getDB().insert("entry", c);
			if(id > 0) {
				e.setId(id);
			}
		}
		this.updateEntryModel(e);
	}
	
	/**
	 * Each entry goes through remove, so its media and entry maps are deleted along with it.
	 */
	public void clearAllEntries() {
		
		List<EntryModel> entries = getAll();
		for(EntryModel entry : entries) {
			this.remove(entry);
		}
	}
	
	public void remove(EntryModel e){
		//Media entfernen
		List<MediaModel> medias = this.getContext().media().getByEntry(e);
		for(MediaModel media : medias){
			this.getContext().media().remove(media);
		}
		
		//EntryMap entfernen
    	List<EntryMapModel> entryMaps = this.getContext().entryMap().getAllByEntryId(e.getId());
    	for(EntryMapModel entryMap : entryMaps){
    		this.getContext().entryMap().remove(entryMap);
    	}
		
		//Entry entfernen
		String query = "DELETE FROM entry WHERE id = ?";
		getDB().execute(query, new String[] { String.valueOf(e.getId()) });
	}
	
	private List<EntryModel> getByDefinitionAndTemplate(DefinitionModel definition, boolean template, String orderBy) {
		return getByDefinitionAndTemplate(definition.getId(), template, orderBy);
	}
	
	private List<EntryModel> getByDefinitionAndTemplate(int definitionId, boolean template, String orderBy) {
		// For example, definition 5, template false and orderBy "number" bind "5" and "0" and
		// append "ORDER BY number". Unsaved rows never appear.
		String query = "SELECT * FROM entry WHERE definition_id = ? AND is_template= ? AND is_saved= 1 " + (null == orderBy || orderBy.length() == 0  ? "" : "ORDER BY "+orderBy);
		
		Cursor c = getDB().query(query, new String[]{String.valueOf(definitionId), template ? "1" : "0"});
		ArrayList<EntryModel> entries = new ArrayList<EntryModel>();
		while(c.moveToNext()) {
			int id = c.getInt(c.getColumnIndex("id"));
			ModelCache modelCache = this.getCachedModel(id);
			// A cached model for the id is returned in place of the row just read, so the list
			// keeps whatever state the cached instance holds.
			if(null != modelCache) {
				entries.add((EntryModel)modelCache.getModel());
			}
			else {
				EntryModel m = ModelMapper.entry(getContext(), c);
				this.cache(m.getId(), m);
				entries.add(m);
			}
		}
		c.close();
		return entries;
	}

	/**
	 * The title is set only when the definition names a title property. A property that cannot be
	 * found gives an empty title. A property with no stored value leaves the title unchanged.
	 */
	public void updateEntryModel(EntryModel models) {
		
		Context c = getContext();
		
		DefinitionModel definition = c.definition().getById(models.getDefinitionId());
		
		if(definition != null &&
				definition.getTitlePropertyId() != null) {
			
			PropertyModel property = c.property().getById(definition.getTitlePropertyId());
			
			if(property == null ) {
				
				models.setTitle("");
			}
			else {
	
				EntryDataModel data = c.entryData().getByEntryAndPropertyId(models, property.getId());
				if(data != null) {
					models.setTitle(c.entryData().getValueAsString(property, data));
				}
			}
		}
	}

	class EntryCache extends ModelCache {
		@Override
		EntryModel getModel() {
			return (EntryModel)getModelObject();
		}
	}
	
	@Override
	protected ModelCache createCacheInstance(Object key, Object model) {
		return null;
	}
}
