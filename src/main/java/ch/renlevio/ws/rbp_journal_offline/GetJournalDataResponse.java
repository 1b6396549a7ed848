/*
 * Parses the get_journal_data reply into a list of definitions, a list of projects and a state
 * object, and can serialize them back. setData rebuilds both lists from JSON arrays, with a
 * missing or non-array key giving an empty list, and reads state as null when it is absent or JSON
 * null. getData writes definitions, then projects, then state, turning each element into JSON
 * through its own getData. The no-argument constructor starts with two empty lists and no state.
 */
package ch.renlevio.ws.rbp_journal_offline;

import ch.renlevio.ws.common.ServiceException;
import ch.renlevio.ws.common.Type;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetJournalDataResponse extends Type 
{
	private List<Definition> definitions;
	private List<Project> projects;
	private State state;
	
	public GetJournalDataResponse()
	{
		init();
	}

	public GetJournalDataResponse(JSONObject data) throws ServiceException
	{
		super(data);
	}
	
	private void init()
	{
		// Empty lists rather than null keep getData's iteration loops safe after this constructor.
		definitions = new ArrayList<Definition>();
		projects = new ArrayList<Project>();
		state = null;
	}

	public void setDefinitions(List<Definition> definitions)
	{
		this.definitions = definitions;
	}

	public List<Definition> getDefinitions()
	{
		return definitions;
	}

	public void setProjects(List<Project> projects)
	{
		this.projects = projects;
	}

	public List<Project> getProjects()
	{
		return projects;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public State getState()
	{
		return state;
	}

	@Override
	protected void setData(JSONObject data) throws ServiceException
	{
		JSONArray definitionsJSONArray;
		JSONArray projectsJSONArray;

		definitions = new ArrayList<Definition>();
		// optJSONArray returns null for a missing key or a value that is not an array; in either
		// case the list stays empty instead of null.
		definitionsJSONArray = data.optJSONArray("definitions");
		
		if(definitionsJSONArray != null)
			for(int i = 0; i < definitionsJSONArray.length(); i++) 
				definitions.add(definitionsJSONArray.isNull(i) ? null : new Definition(definitionsJSONArray.optJSONObject(i)));
		
		projects = new ArrayList<Project>();
		projectsJSONArray = data.optJSONArray("projects");
		
		if(projectsJSONArray != null)
			for(int i = 0; i < projectsJSONArray.length(); i++) 
				projects.add(projectsJSONArray.isNull(i) ? null : new Project(projectsJSONArray.optJSONObject(i)));

		// JSONObject.isNull treats a missing key and an explicit JSON null alike, so both give a
		// null state.
		state = !data.isNull("state") ? new State(data.optJSONObject("state")) : null;
	}

	@Override
	protected JSONObject getData() throws ServiceException
	{
		JSONObject data = new JSONObject();
		JSONArray definitionsJSONArray;
		Iterator<Definition> definitionsIterator;
		JSONArray projectsJSONArray;
		Iterator<Project> projectsIterator;

		try 
		{
			definitionsJSONArray = new JSONArray();
			
			// Elements go into the array in list order through each element's getData.
			for(definitionsIterator = definitions.iterator(); definitionsIterator.hasNext(); )
				definitionsJSONArray.put(definitionsIterator.next().getData());
			
			data.put("definitions", definitionsJSONArray);
			
			projectsJSONArray = new JSONArray();
			
			for(projectsIterator = projects.iterator(); projectsIterator.hasNext(); )
				projectsJSONArray.put(projectsIterator.next().getData());
			
			data.put("projects", projectsJSONArray);
			
			// A null state is written as JSON null, so the key is present in every output.
			data.put("state", state == null ? JSONObject.NULL : state.getData());
			
			return data;
		} 
		catch (JSONException e) 
		{
			throw new ServiceException(e);
		}
	}
}
