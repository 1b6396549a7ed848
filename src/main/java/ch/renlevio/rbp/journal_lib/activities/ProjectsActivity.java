/*
 * Lists the user's projects from the shared Context and opens a chosen one in DefinitionsActivity,
 * passing its id. Data loads once, on the resume counted as 0, when init refills the adapter from
 * Context and updateView swaps between the list and a warning view for an empty result. The reload
 * and logout menu items only set a result code and finish, and StartActivity reacts to that code.
 * Clicks index into the same projects list the adapter was filled from, so positions line up.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.ProjectAdapter;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects of the user.
 */
public class ProjectsActivity extends DefaultHeaderActivity implements AdapterView.OnItemClickListener
{
    private ProjectAdapter listAdapter = null;
    private ListView projectListView;
    private View noProjectsView;

    /**
     * Null until init runs; init fills the adapter in this list's order, which lets onItemClick
     * use the clicked position as an index here.
     */
    private List<ProjectModel> projects = null;
    private boolean isOnInit = true;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.projects);
            setSubject(getString(R.string.my_projects));

            noProjectsView = findViewById(R.id.warning_no_projects);
            // The adapter starts empty so the list can be bound before any data is loaded.
            listAdapter = new ProjectAdapter(this, new ArrayList<ProjectModel>());
            projectListView = (ListView) findViewById(R.id.project_list);
            projectListView.setAdapter(listAdapter);
            projectListView.setOnItemClickListener(this);

            setHomeButton(false);
            displayUser();
        }
        catch (Exception x) { showException(x); }
    }

    @Override
    protected void onResumeCounted(int resumeCount) {
        super.onResumeCounted(resumeCount);

        // Loads only when the count is 0, so later resumes keep the list already shown.
        if(resumeCount == 0)
            init();
    }

    private void init()
    {
        projects = Context.getInstance().project().getAll();

        // Clearing first keeps a second init from adding every project twice.
        listAdapter.clear();
        for(ProjectModel project : projects)
            listAdapter.add(project);

        listAdapter.notifyDataSetChanged();
        updateView();
    }

    private void logout()
    {
        // The result is set only when the confirm button's listener runs, so leaving the dialog
        // any other way keeps this screen open.
        confirm(
                getString(R.string.logout),
                getString(R.string.logout_question),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // On a logout StartActivity marks a sync as needed, logs
                        // out and restarts the login flow.
                        setResult(Context.INTENT_RESULT_LOGOUT);
                        finish();
                    }
                });
    }

    private void reload()
    {
        // On a reload StartActivity marks a sync as needed and runs its login
        // thread again, then reopens this list.
        setResult(Context.INTENT_RESULT_RELOAD);
        finish();
    }

    private void openProject(ProjectModel project)
    {
        Intent i = new Intent(this, DefinitionsActivity.class);
        i.putExtra("project_id", project.getId());
        startActivity(i);
    }

    private void updateView() {
        // A null list and an empty list both show the warning instead of the list.
        if(projects != null && projects.size() != 0)
        {
            projectListView.setVisibility(View.VISIBLE);
            noProjectsView.setVisibility(View.GONE);
        }
        else
        {
            projectListView.setVisibility(View.GONE);
            noProjectsView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.projects_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        int itemId = item.getItemId();
        // Handled items return true; any other id goes to the base class.
        if (itemId == R.id.reload) {
            reload();
            result = true;
        } else if (itemId == R.id.logout) {
            logout();
            result = true;
        } else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openProject(projects.get(position));
    }


}
