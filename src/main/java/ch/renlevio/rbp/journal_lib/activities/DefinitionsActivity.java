/*
 * Lists the definitions of one project and opens EntriesActivity for the one tapped. onCreate
 * reads the project id from the intent, loads the project, and sets up the header and an empty
 * adapter. The first resume then fills the adapter with that project's definitions. The
 * definitions field and the adapter hold the same items in the same order, which onItemClick
 * relies on to map a position back to a model.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.DefinitionAdapter;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.ArrayList;
import java.util.List;

public class DefinitionsActivity extends DefaultHeaderActivity
    implements AdapterView.OnItemClickListener
{
    private List<DefinitionModel> definitions = null;
    private DefinitionAdapter listAdapter = null;
    private ProjectModel project = null;

    /**
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any exception during setup, such as from the layout or from loading the project, is
        // caught here and shown through showException while the activity stays open.
        try
        {
            setContentView(R.layout.definitions);
            // Without the extra the id defaults to 0.
            int projectId = getIntent().getIntExtra(EXTRA_PROJECT_ID, 0);
            project = Context.getInstance().project().getById(projectId);

            setSubject(getString(R.string.available_lists));
            addBreadcrumb(project.getName());

            // Starts empty and is filled later by init.
            listAdapter = new DefinitionAdapter(this, new ArrayList<DefinitionModel>());

            ListView vDefinitions = (ListView)findViewById(R.id.lstDefinitions);
            vDefinitions.setAdapter(listAdapter);
            vDefinitions.setOnItemClickListener(this);

            setHomeButton(true);
            displayUser();
        }
        catch(Exception x)
        {
            showException(x);
        }
    }

    /**
     * @param resumeCount
     */
    @Override
    protected void onResumeCounted(int resumeCount)
    {
        super.onResumeCounted(resumeCount);
        // Loads only on the first resume, so returning from EntriesActivity does not reload the
        // list; a project that onCreate could not load leaves no adapter and nothing to load.
        if(resumeCount == 0 && listAdapter != null)
        {
            init();
        }
    }

    /**
     * Inits activity
     */
    private void init()
    {
        // Clears first so the adapter holds only the freshly loaded list and no items from an
        // earlier call.
        listAdapter.clear();
        definitions = Context.getInstance().definition().getByProject(project);

        for(DefinitionModel definition : definitions)
        {
            listAdapter.add(definition);
        }

        listAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a list
     *
     * @param definition
     */
    private void openDefinition(DefinitionModel definition)
    {
        Intent intent = new Intent(this, EntriesActivity.class);
        intent.putExtra(EXTRA_DEFINITION_ID, definition.getId());
        startActivity(intent);
    }

    /**
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes definitions directly, which holds because init adds every
        // definition to the adapter in list order.
        openDefinition(definitions.get(position));
    }
}
