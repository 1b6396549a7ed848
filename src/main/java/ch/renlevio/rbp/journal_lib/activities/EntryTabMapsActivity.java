/*
 * Shows, inside a tab of an entry screen, the maps attached to the inherited entry and lets the
 * user open, add or remove them. reloadData reads the entry's available maps, its saved entry maps
 * and the latest entry map for the same definition from the Context singleton. It then rebuilds
 * the list adapter and shows one of three containers: the map list, a prompt to choose a map, or a
 * no-maps notice. The options menu either copies the latest entry map or opens a dialog of active
 * maps; either path ends by starting EntryMapActivity with the new entry map's id. Row checkboxes
 * report selections back through onMapSelectionChanged, which drives a support action mode
 * offering deletion behind a confirmation. onCreateView must hook up the views before reloadData
 * runs, because reloadData writes to mapList.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryMapAdapter;
import ch.renlevio.rbp.journal_lib.listeners.OnMapSelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents one tab of the entry. The tab will show the maps
 * associated to an entry.
 */
public class EntryTabMapsActivity extends EntryTabActivity implements AdapterView.OnItemClickListener, OnMapSelectionChangedListener {
    // -------------------------------------
    // Fields
    // -------------------------------------

    private List<MapModel> availableMaps;
    /**
     * Saved entry maps of the entry, in list order; onItemClick and onContextItemSelected use list
     * positions directly as indexes into it.
     */
    private List<EntryMapModel> entryMaps;
    /**
     * Latest entry map for the entry's definition; when null the "latest map" menu item is hidden
     * and chooseMap(true) falls back to the dialog.
     */
    private EntryMapModel latestEntryMap;

    private View mapView = null; // This is the root view of the tab fragment

    // Views in the layout
    private View containerNoMaps = null;
    private View containerChooseMap = null;
    private ListView mapList = null;
    /**
     * Selection last reported by the adapter; null when nothing has been reported or after the
     * action mode ends, and updateView treats null as zero marked maps.
     */
    private List<EntryMapModel> markedMaps = null;

    // Adapter for list elements
    private EntryMapAdapter mapListAdapter = null;

    /**
     * Cached chooser dialog, built on first use in chooseMap and cleared by dismissDialog.
     */
    private AlertDialog mapChooserDialog = null;

    // The ActionMode of the current application context.
    private ActionMode mActionMode = null;

    // -------------------------------------
    // Lifecycle methods
    // -------------------------------------

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate fragment and store root view
        mapView = inflater.inflate(R.layout.entry_tab_maps, container, false);

        // Any failure while hooking up views or loading data is reported and shown as a toast, but
        // the inflated root view is still returned.
        try {
            // Hook up views
            containerNoMaps = mapView.findViewById(R.id.container_no_maps);
            containerChooseMap = mapView.findViewById(R.id.container_choose_map);
            mapList = (ListView) mapView.findViewById(R.id.map_list);
            mapList.setOnItemClickListener((AdapterView.OnItemClickListener) this);
            // Registering the list makes long-press call onCreateContextMenu with the list as its
            // view.
            registerForContextMenu(mapList);
            // reloadData dereferences mapList, so it must come after the view lookups above.
            reloadData();
        } catch (Exception x) {
            Context.reportError(x);
            Toast.makeText(getActivity(), x.getMessage(), Toast.LENGTH_LONG).show();
        }

        // The fragment instance survives configuration changes, so its fields persist; the dialog
        // is still dropped in onStop.
        setRetainInstance(true);

        return mapView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops the cached chooser so the next chooseMap builds it again from the current
        // availableMaps.
        dismissDialog();
    }

    // -------------------------------------
    // Custom logic and view listeners
    // -------------------------------------

    /**
     * Will hide all views contained on the fragment view. After
     * calling this method, you can toggle the visibility of the views one by
     * one using the showXXX methods
     */
    private void hideAll() {
        containerNoMaps.setVisibility(View.GONE);
        containerChooseMap.setVisibility(View.GONE);
        mapList.setVisibility(View.GONE);
    }

    /**
     * Will show the list with all maps belonging to the entry
     */
    private void showMapList() {
        hideAll();
        mapList.setVisibility(View.VISIBLE);
        // A fresh adapter is built from the current entryMaps with this fragment as selection
        // listener, so row checkbox changes reach onMapSelectionChanged.
        mapListAdapter = new EntryMapAdapter(this.getActivity(),entry,entryMaps);
        mapListAdapter.setOnMapSelectionChangedListener(this);
        mapListAdapter.notifyDataSetChanged();
        mapList.setAdapter(mapListAdapter);
    }

    /**
     * Will offer the user to choose from available maps
     */
    private void showChooseMap() {
        hideAll();
        containerChooseMap.setVisibility(View.VISIBLE);
    }

    /**
     * Will tell the user that no maps are available
     */
    private void showNoMapsAvailable() {
        hideAll();
        containerNoMaps.setVisibility(View.VISIBLE);
    }

    /**
     * Will let the user choose a map
     *
     * @param useLatestMap
     */
    private void chooseMap(boolean useLatestMap) {
        try {
            // The latest map is used only when requested and present; otherwise the chooser dialog
            // is shown.
            if (true == useLatestMap && latestEntryMap!=null) {
                // A new entry map for this entry is made from the latest one and opened at once,
                // with no dialog.
                EntryMapModel entryMap = Context.getInstance().entryMap().copy(entry, latestEntryMap);
                openEntryMap(entryMap);
            } else {

                // The dialog is built once and reused until dismissDialog clears it when the
                // fragment stops, so it is rebuilt from the current availableMaps after that.
                if (mapChooserDialog == null) {
                    // Two passes over availableMaps: the first counts active maps to size the
                    // array, the second stores their positions. For example, active flags [true,
                    // false, true] give activeMapPositions [0, 2], so dialog row 1 is
                    // availableMaps index 2.
                    int count = 0;
                    for (MapModel map : availableMaps) {
                        if(map.getIsActive()){
                            count++;
                        }
                    }

                    final Integer[] activeMapPositions = new Integer[count];
                    count = 0;
                    for(int pos = 0; pos < availableMaps.size(); pos++){
                        if(availableMaps.get(pos).getIsActive()){
                            activeMapPositions[count] = pos;
                            count++;
                        }
                    }

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
                    // The adapter's items are positions into availableMaps; getView below turns
                    // each position into a row showing that map.
                    ListAdapter adapter = new ArrayAdapter<Integer>(getActivity().getApplicationContext(),
                            R.layout.subject_description_row, activeMapPositions)

                    {
                        // A single holder field is shared across getView calls and reassigned on
                        // each call before use.
                        ViewHolder holder;
                        Drawable icon;

                        class ViewHolder {
                            TextView title;
                            TextView description;
                        }

                        public View getView(int position, View convertView, ViewGroup parent) {

                            LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(
                                    android.content.Context.LAYOUT_INFLATER_SERVICE);

                            // A new row is inflated only when no recycled view is passed in;
                            // otherwise the holder stored in its tag is reused.
                            if (convertView == null) {
                                convertView = inflater.inflate(R.layout.subject_description_row,
                                        parent, false);
                                holder = new ViewHolder();
                                holder.title = (TextView) convertView.findViewById(R.id.subject);
                                holder.description = (TextView) convertView
                                        .findViewById(R.id.description);
                                convertView.setTag(holder);
                            } else {
                                holder = (ViewHolder) convertView.getTag();
                            }


                            // Dialog row position is mapped through activeMapPositions, so
                            // inactive maps never appear as rows.
                            MapModel map = availableMaps.get(activeMapPositions[position]);
                            holder.title.setText(map.getName());
                            // The description line is hidden when the description is null or
                            // empty, leaving only the title.
                            if (map.getDescription() != null
                                    && map.getDescription().length() > 0) {
                                holder.description.setText(map.getDescription());

                                holder.description.setVisibility(View.VISIBLE);
                            } else {
                                holder.description.setVisibility(View.GONE);
                            }
                            return convertView;
                        }
                    };

                    builder.setAdapter(adapter,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {

                                    // The entry is marked saved and persisted before an entry map
                                    // is created for it.
                                    reload();
                                    entry.setIsSaved(true);
                                    Context.getInstance().entry().save(entry);
                                    // The larger of the two tile counts decides the path: a 1x1
                                    // map is created at tile 0,0 and opened directly, while for
                                    // example a 3x2 map (max 3) goes through createEntryMap.
                                    if (Math.max(availableMaps.get(activeMapPositions[item]).getTileCountX(), availableMaps.get(activeMapPositions[item]).getTileCountY()) == 1) {
                                        EntryMapModel entryMap = Context.getInstance().entryMap().create(availableMaps.get(activeMapPositions[item]), entry, 0, 0);
                                        openEntryMap(entryMap);
                                    } else {
                                        createEntryMap(availableMaps.get(activeMapPositions[item]));
                                    }


                                }
                            });

                    // The built dialog is kept so later calls only show it again.
                    mapChooserDialog = builder.create();
                }

                mapChooserDialog.show();
            }

        } catch (Exception x) {
            // Any exception in either path goes to showException rather than a toast.
            showException(x);

        }
    }

    /**
     * Will open the provided entryMap
     *
     * @param entryMap
     */
    private void openEntryMap(EntryMapModel entryMap) {
        Intent intent = new Intent(getActivity(), EntryMapActivity.class);
        // EntryMapActivity receives only the id under the "entry_map_id" key.
        intent.putExtra("entry_map_id", entryMap.getId());
        startActivity(intent);
    }

    /**
     * Will create a new entry map and open it
     *
     * @param map
     */
    private void createEntryMap(MapModel map) {
        // Created with -1, -1 as the two coordinates, unlike the 0, 0 used for single-tile maps in
        // the chooser.
        EntryMapModel entryMap = Context.getInstance().entryMap().create(map, entry, -1, -1);
        openEntryMap(entryMap);
    }

    private void removeEntryMap(final List<EntryMapModel> maps) {
        // An empty list does nothing and shows no confirmation.
        if(maps.size() > 0 ) {
            getConfirm(getString(ch.renlevio.rbp.journal_lib.R.string.remove), getString(ch.renlevio.rbp.journal_lib.R.string.are_you_sure), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (EntryMapModel m : maps) {
                        // Removal runs only after the user confirms; reloadData then refreshes the
                        // lists, the view and the action mode state.
                        Context.getInstance().entryMap().remove(m);
                    }
                    reloadData();

                }
            });
        }
    }

    /*
     * Reloads the data whenever the tab is resumed
     */
    @Override
    public void onResume(){
        super.onResume();
        // Reloading on resume shows changes made elsewhere, such as in EntryMapActivity.
        reloadData();
    }

    private void reloadData(){
        Context context = Context.getInstance();
        // Update associated models
        availableMaps = context.map().getByDefinitionId(entry.getDefinitionId());
        entryMaps = context.entryMap().getSavedByEntryId(entry.getId());
        latestEntryMap = context.entryMap().getLatestByDefinitionId(entry.getDefinitionId());
        // Refresh content of tab
        mapListAdapter = new EntryMapAdapter(this.getActivity(),entry,entryMaps);
        mapListAdapter.setOnMapSelectionChangedListener(this);
        mapListAdapter.notifyDataSetChanged();
        mapList.setAdapter(mapListAdapter);

        // Saved entry maps take precedence; the choose prompt shows only when there are none but
        // the definition has maps.
        if (entryMaps != null && entryMaps.size() > 0) {
            // The entry contains maps, show a list of them
            showMapList();
        } else if (availableMaps.size() > 0) {
            // No maps yet on the entry, but some are available for it, offer
            // the to chose one
            showChooseMap();
        } else {
            // Inform user that definition doesn't have maps...
            showNoMapsAvailable();
        }
        // updateView keeps the action mode in step with markedMaps, which reloading does not
        // reset.
        updateView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        openEntryMap(entryMaps.get(position));
    }

    private void updateView() {
        // Three cases: no marks with an open mode finishes it; an open mode with marks gets a
        // title with the count, e.g. 2 marks gives "2 " plus the entries string; marks without a
        // mode start one.
        int markedSize = 0;

        if (markedMaps != null) {
            markedSize = markedMaps.size();
        }

        if (markedSize <= 0 && mActionMode != null) {
            mActionMode.finish();
        } else if (mActionMode != null) {
            if(markedSize > 1) {
                mActionMode.setTitle(String.valueOf(markedSize + " "
                        + getString(R.string.entries)));
            }else{
                mActionMode.setTitle(String.valueOf(markedSize + " "
                        + getString(R.string.entry)));
            }
        } else if (markedSize > 0 && mActionMode == null) {
            // Starting the mode needs the host to be an ActionBarActivity; any other host makes
            // this cast throw.
            mActionMode = ((ActionBarActivity) getActivity())
                    .startSupportActionMode(new ActionBarCallBack());
            mActionMode.invalidate();
        }
    }

    @Override
    public void onMapSelectionChanged(List<EntryMapModel> selectedMaps) {
        markedMaps = selectedMaps;
        updateView();
    }

    // -------------------------------------
    // Context- and Option-Menu handling
    // -------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the map list gets items; ids 0 and 1 are the ones switched on in
        // onContextItemSelected.
        if (v.getId() == R.id.map_list) {
            menu.add(0, 0, 0, this.getString(R.string.show));
            menu.add(0, 1, 0, this.getString(R.string.remove));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        // An integer that indicates the position of the item in its list.
        final int position = info.position;

        // The menu item's position is used only when this tab is the current one, so a selection
        // made on another tab is not applied to this tab's list.
        int currentTabId = getEntryActivity().getCurrentTabId();

        // Check if this is the current tab, only in this case react
        if (currentTabId == getTabId()) {
            // info.position indexes entryMaps, the same list the adapter shows.
            final EntryMapModel map = entryMaps.get(position);
            switch (item.getItemId()) {
                case 0: // open it
                    openEntryMap(map);
                    break;
                case 1: // delete it
                    // The single map is wrapped in a list so it shares the confirmation and
                    // removal path with the action mode delete.
                    List<EntryMapModel> lst = new ArrayList<>();
                    lst.add(map);
                    removeEntryMap(lst);
                    break;
            }
        }

        // The superclass result is returned even when an item was handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.map_menu, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem new_map = menu.findItem(R.id.choose_new_map);
        // The icon is shown at full alpha when enabled and dimmed to 65 of 255 when disabled, so
        // the disabled state is visible.
        if (availableMaps.size() > 0) {
            new_map.setEnabled(true);
            new_map.getIcon().setAlpha(255);
        } else {
            new_map.setEnabled(false);
            new_map.getIcon().setAlpha(65);
        }

        // The latest-map item is shown only when latestEntryMap is non-null.
        MenuItem latest_map = menu.findItem(R.id.choose_latest_map);
        if (latestEntryMap == null) {
            latest_map.setVisible(false);
        } else {
            latest_map.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.choose_new_map) {
            chooseMap(false);
        } else if (itemId == R.id.choose_latest_map) {
            chooseMap(true);
        }

        // The superclass result is returned whether or not one of the two items matched.
        return super.onOptionsItemSelected(item);
    }

    private void dismissDialog() {
        // The reference is cleared also when the dialog was dismissed in some other way, e.g. by
        // picking a map, so no dialog of an older activity or map list is reused.
        if (mapChooserDialog != null && mapChooserDialog.isShowing()) {
            mapChooserDialog.dismiss();
        }
        mapChooserDialog = null;
    }

    private class ActionBarCallBack implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            boolean handled = false;

            if (itemId == R.id.item_delete) {
                // Deletes the currently marked maps through the same confirmation as the context
                // menu.
                removeEntryMap(markedMaps);
                handled = true;
            }

            return handled;

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The action mode's menu comes from the delete menu resource, whose item_delete id is
            // handled above.
            mode.getMenuInflater().inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // All selected items will be deselected after actionmode closes
            markedMaps = null;

            // Only the list's current child views are walked, so only on-screen checkboxes are
            // unchecked here.
            for(int i = 0; i < mapList.getChildCount(); i++){
                View viewItem = mapList.getChildAt(i);
                CheckBox checkItem = (CheckBox)viewItem.findViewById(R.id.list_checkbox);
                if(checkItem.isChecked()){
                    checkItem.toggle();
                }
            }
                        // Will deselect all selected views
            mapListAdapter.getSelectedMaps().clear();

            // With the reference cleared, updateView starts a new action mode on the next
            // selection.
            mActionMode = null;

        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Sets the initial title from the marked count; markedMaps is non-null here because
            // updateView starts the mode only when the count is above zero.
            mode.setTitle(String.valueOf(markedMaps.size() + " "
                    + getString(R.string.entry)));
            return true;
        }

    }
}
