/*
 * Binds each ProjectModel of a list into an inflated project_row view, showing the name, the
 * location only when non-empty and the project's entry count only when above zero. getView looks
 * the project up in the kept list and inflates a row only when none is recycled. It caches the
 * row's three TextViews in a ViewHolder stored as the view's tag, and fetches the entry count from
 * the library's own singleton on every bind.
 */
package ch.renlevio.rbp.journal_lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import java.util.List;

public class ProjectAdapter extends ArrayAdapter<ProjectModel> {

    /**
     * Kept so getView can index the same list that was handed to the superclass.
     */
    private List<ProjectModel> projects=null;
    /**
     * Shared field reassigned on every getView call; it only refers to the holder of the row being
     * bound right now.
     */
    private ViewHolder holder=null;

    public ProjectAdapter(Context context, List<ProjectModel> objects) {
        super(context, R.layout.project_row, objects);

        projects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProjectModel project = projects.get(position);

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.project_row, parent, false);

            holder = new ViewHolder();
            holder.subject = (TextView)convertView.findViewById(R.id.subject);
            holder.description = (TextView)convertView.findViewById(R.id.description);
            holder.entryCount = (TextView)convertView.findViewById(R.id.entry_count);

            convertView.setTag(holder);

        } else {
            // Recycled row: reuse the cached views instead of searching the hierarchy again.
            holder = (ViewHolder)convertView.getTag();
        }

        // An empty name empties the subject, so a recycled row does not keep the previous
        // project's name.
        if(project.getName().length() > 0) {
            holder.subject.setText(project.getName());
        } else {
            holder.subject.setText("");
        }

        if(project.getLocation().length() > 0) {
            holder.description.setText(project.getLocation());
            holder.description.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than empty text, so rows without a location take no space; the VISIBLE
            // above restores a recycled row that was hidden.
            holder.description.setVisibility(View.GONE);
        }

        Integer entryCount = ch.renlevio.rbp.journal_lib.Context.getInstance().entry().getCountByProject(project);
        if(entryCount > 0) {
            holder.entryCount.setText(entryCount.toString());
            holder.entryCount.setVisibility(View.VISIBLE);
        } else {
            holder.entryCount.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView subject;
        TextView description;
        TextView entryCount;
    }
}
