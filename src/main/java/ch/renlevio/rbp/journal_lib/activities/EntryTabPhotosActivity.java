/*
 * Shows the photos attached to the current journal entry in a list, and lets the user view, remove
 * or capture photos. Data comes from the media store of the shared Context and is wrapped in a new
 * EntryPhotoAdapter on each reloadData call. A tap or the context menu opens PhotoViewActivity,
 * and checking rows in the adapter starts a contextual action mode for deleting them. Capturing
 * hands a temporary file to the camera app, and on success PictureProcessTask saves it as a photo
 * of the entry in the background and then reloads the list.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryPhotoAdapter;
import ch.renlevio.rbp.journal_lib.helpers.FileHelper;
import ch.renlevio.rbp.journal_lib.listeners.OnCardChangedListener;
import ch.renlevio.rbp.journal_lib.listeners.OnMediaSelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.MediaModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryTabPhotosActivity extends EntryTabActivity implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener, OnMediaSelectionChangedListener, OnCardChangedListener {

    private View photoView = null;
    private EntryPhotoAdapter listPhotosAdapter = null;
    private ListView listPhotos = null;

    /**
     * Set by newPhoto before the camera is launched and read by PictureProcessTask once the camera
     * returns, so both must run on the same fragment instance.
     */
    private File temporaryPhotoFile = null;

    /**
     * Holds the adapter's current selection as reported through onEntrySelectionChanged; it is
     * null after the action mode ends and drives the count in the action mode title.
     */
    private List<MediaModel> markedMedias = null;

    private ActionMode mActionMode = null;

    /**
     * Kept so onStop can dismiss the task's progress dialog while the task is still running.
     */
    private PictureProcessTask pictureProcessTask = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        this.photoView = inflater.inflate(R.layout.entry_tab_photos, container, false);

        try {
            this.listPhotos = (ListView) this.photoView.findViewById(R.id.entry_photo_list);
            this.listPhotos.setOnItemClickListener(this);
            registerForContextMenu(this.listPhotos);
            // Builds the adapter only after listPhotos is assigned, because reloadData attaches
            // the adapter to that list.
            this.reloadData();
        } catch (final Exception x) {
            Context.reportError(x);
            Toast.makeText(this.getActivity(), x.getMessage(), Toast.LENGTH_LONG).show();
        }

        // A retained fragment survives configuration changes such as rotation, so
        // temporaryPhotoFile and the running task stay on the same instance between newPhoto and
        // onActivityResult.
        this.setRetainInstance(true);

        return this.photoView;
    }

    @Override
    public void onStop() {
        if (pictureProcessTask != null) {
            // Closes a dialog that is still showing, so it is not left attached to an activity
            // that is no longer visible.
            pictureProcessTask.dismissDialog();
        }

        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        MediaModel media = listPhotosAdapter.getItem(position);
        displayPhoto(media);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);

        // Item ids 0 and 1 set here are the cases that onContextItemSelected switches on.
        if (v.getId() == R.id.entry_photo_list) {
            menu.add(0, 0, 0, this.getString(R.string.show));
            menu.add(0, 1, 0, this.getString(R.string.remove));
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final int currentTabId = this.getEntryActivity().getCurrentTabId();

        // Context menu selections are delivered to every fragment of the activity, so only the tab
        // that is currently shown acts on the click.
        if (currentTabId == this.getTabId()) {
            final MediaModel media = listPhotosAdapter.getItem(info.position);

            switch (item.getItemId()) {
                case 0:
                    displayPhoto(media);
                    break;

                case 1:
                    // A single removal goes through the same confirmation path as a
                    // multi-selection delete, wrapped in a one-item list.
                    List<MediaModel> lst = new ArrayList<MediaModel>();
                    lst.add(media);
                    removePhotos(lst);
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listPhotosAdapter != null) {
            listPhotosAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mActionMode != null) {

        }
    }

    private void updateView() {
        // Decides among three cases: an empty selection finishes a running action mode, a running
        // mode gets a new title, and a non-empty selection with no mode starts one. For example, 3
        // marked photos with a mode already running give the title "3 " followed by the plural
        // string. An empty selection with no mode does nothing.
        int markedSize = markedMedias != null ? markedMedias.size() : 0;

        if (markedSize <= 0 && mActionMode != null) {
            mActionMode.finish();
        } else if (mActionMode != null) {
            if (markedSize > 1) {
                mActionMode.setTitle(String.valueOf(markedSize + " " + getString(R.string.entries)));
            } else {
                mActionMode.setTitle(String.valueOf(markedSize + " " + getString(R.string.entry)));
            }
        } else if (markedSize > 0 && mActionMode == null) {
            // The activity must be an ActionBarActivity for this cast; the callback created here
            // resets mActionMode to null when the mode ends.
            mActionMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new ActionBarCallBack());
            mActionMode.invalidate();
        }
    }

    private void reloadData() {
        List<MediaModel> photos = Context.getInstance().media().getPhotosByEntry(this.entry);

        // A fresh adapter replaces the old one on each reload, so any selection kept in the old
        // adapter is dropped and the listener has to be attached again.
        listPhotosAdapter = new EntryPhotoAdapter(this.getActivity(), this.entry, photos);
        listPhotosAdapter.setOnMediaSelectionChangedListener(this);
        listPhotosAdapter.notifyDataSetChanged();

        listPhotos.setAdapter(listPhotosAdapter);
        // Updates the action mode against markedMedias, which the new adapter has not changed.
        this.updateView();
    }

    private void displayPhoto(MediaModel m) {
        Intent intent = new Intent(this.getActivity(), PhotoViewActivity.class);
        // PhotoViewActivity reads this "media_id" extra to load the media.
        intent.putExtra("media_id", m.getId());
        this.startActivity(intent);
    }

    private void removePhotos(final List<MediaModel> photos) {

        // An empty list shows no dialog; otherwise the photos are removed and the list reloaded
        // only after the user confirms.
        if (photos.size() > 0) {
            getConfirm(this.getString(R.string.remove), this.getString(R.string.are_you_sure),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (MediaModel m : photos) {
                                Context.getInstance().media().remove(m);
                            }

                            reloadData();
                        }
                    });
        }
    }

    public void newPhoto() {
        if (!this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            new AlertDialog.Builder(this.getActivity())
                    .setMessage(this.getString(R.string.no_camera))
                    .setNegativeButton(this.getString(R.string.ok), null)
                    .show();
        } else {
            try {
                // The camera app writes the full-size image to the file URI given as EXTRA_OUTPUT
                // instead of returning it in the result intent.
                this.temporaryPhotoFile = Context.getInstance().IO().createTempFile();
                final Uri outputFileUri = Uri.fromFile(this.temporaryPhotoFile);
                final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

                // If no installed app can handle the capture intent, nothing is started and no
                // message is shown.
                if (intent.resolveActivity(this.getActivity().getPackageManager()) != null) {
                    this.startActivityForResult(intent, 0);
                }
            } catch (final IOException e) {
                this.showException(e);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        final Activity activity = this.getActivity();

        // The request code is not checked, so any result of RESULT_OK starts processing of
        // temporaryPhotoFile.
        if (resultCode == Activity.RESULT_OK) {
            pictureProcessTask = new PictureProcessTask(activity);
            pictureProcessTask.execute();
        }
    }

    @Override
    public void onEntrySelectionChanged(List<MediaModel> selectedMedias) {
        // The adapter's list is stored as given, so later changes the adapter makes to that list
        // are also seen through markedMedias.
        markedMedias = selectedMedias;
        this.updateView();
    }

    @Override
    public void onChangeSDCardState(boolean preseting) {
        this.updateView();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.photo_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.new_photo) {
            newPhoto();
        }

        return super.onOptionsItemSelected(item);
    }

    private class ActionBarCallBack implements ActionMode.Callback {
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = false;
            int i = item.getItemId();
            if (i == R.id.item_delete) {
                removePhotos(markedMedias);
                handled = true;
            }
            return handled;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.delete, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets the selection in three places: the stored list, the checkboxes of the rows
            // currently on screen (getChildCount covers only visible rows), and the adapter's own
            // selection list, which rows drawn later rely on.
            markedMedias = null;

            // clear selection
            for (int i = 0; i < listPhotos.getChildCount(); i++) {
                View viewItem = listPhotos.getChildAt(i);
                CheckBox checkItem = (CheckBox) viewItem.findViewById(R.id.list_checkbox);
                if (checkItem.isChecked()) {
                    checkItem.toggle();
                }
            }

            // clear all selected medias of adapter
            listPhotosAdapter.getSelectedMedias().clear();
            // Clearing the field lets updateView start a new action mode on the next selection.
            mActionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(String.valueOf(markedMedias.size() + " " + getString(R.string.entry)));
            return true;
        }
    }

    /**
     * This stores a captured photo as media of the entry, off the UI thread, while a progress
     * dialog is shown. The returned entry name is not used in onPostExecute; an error is shown
     * there, on the UI thread.
     */
    public class PictureProcessTask extends AsyncTask<String, Integer, String> {

        private ProgressDialog dialog;
        private Exception error = null;

        public PictureProcessTask(Activity activity) {
            dialog = new ProgressDialog(activity);
            dialog.setMessage(EntryTabPhotosActivity.this.getString(R.string.please_wait));
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected String doInBackground(final String... params) {

            try {
                // Each captured picture becomes a new media record tied to the entry's id.
                final MediaModel model = MediaModel.create();

                model.setEntryId(entry.getId());
                // The media is stored as a photo.
                model.setType(MediaModel.TYPE_PHOTO);

                try {
                    JSONObject data = new JSONObject();

                    // The info JSON holds the capture time and the file size in human-readable
                    // form. A JSONException is only recorded in error, and the media is still
                    // saved without the infos.
                    data.put("created_at", DateFormat.format("dd.MM.yyyy kk:mm:ss", new Date()));
                    data.put("filesize", FileHelper.getSizeHR(temporaryPhotoFile.length()));

                    model.setInfos(data);
                } catch (JSONException e) {
                    error = e;
                }

                Context.getInstance().media().save(model, temporaryPhotoFile);

                EntryTabPhotosActivity.this.reload();

                // The entry is marked saved and stored again after its photo has been added.
                entry.setIsSaved(true);
                Context.getInstance().entry().save(entry);

            } catch (Exception x) {
                error = x;
            }

            // The temporary file is deleted whether or not the save succeeded.
            if (temporaryPhotoFile != null) {
                temporaryPhotoFile.delete();
            }

            return EntryTabPhotosActivity.this.entry.getName();
        }

        @Override
        protected void onPostExecute(final String result) {
            // Runs on the UI thread after the save and rebuilds the adapter, so the new photo
            // shows up in the list.
            EntryTabPhotosActivity.this.reloadData();

            dismissDialog();
            if (error != null) {
                showException(error);
            }
        }

        public void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
