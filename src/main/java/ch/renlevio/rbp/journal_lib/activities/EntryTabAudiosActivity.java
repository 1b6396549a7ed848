/*
 * Shows the audio recordings attached to the current journal entry, plays or stops one on tap or
 * through the context menu, records new ones and deletes chosen ones after a confirmation.
 * reloadData builds a fresh adapter from the media store's audios for the entry and registers this
 * tab as its selection listener. Selection changes reach updateView, which starts, retitles or
 * finishes the action mode whose delete item calls removeAudios. startNewAudio opens a temp file,
 * starts the recorder and shows a dialog whose buttons and Back all end in stopNewAudio. A
 * background thread polls the recorder's amplitude for as long as mediaRecorder is non-null, so
 * clearing that field ends the polling.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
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
import ch.renlevio.rbp.journal_lib.ExtAudioRecorder;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.adapters.EntryAudioAdapter;
import ch.renlevio.rbp.journal_lib.helpers.FileHelper;
import ch.renlevio.rbp.journal_lib.helpers.TimeHelper;
import ch.renlevio.rbp.journal_lib.listeners.OnMediaSelectionChangedListener;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.views.Microphone;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EntryTabAudiosActivity extends EntryTabActivity implements AdapterView.OnItemClickListener, OnMediaSelectionChangedListener {

	private View audioView = null;
	private EntryAudioAdapter listAudiosAdapter = null;
	private ListView listAudios = null;
	/**
	 * Non-null only while a recording runs: startNewAudio ignores calls while it is set, and the
	 * amplitude thread loops until stopNewAudio sets it back to null.
	 */
	private ExtAudioRecorder mediaRecorder;
	/**
	 * File the recorder writes to; stopNewAudio passes it to the media store when saving and
	 * deletes it afterwards in either case.
	 */
	private File mediaRecorderTempFile = null;
	/**
	 * Selection list received from the adapter through onEntrySelectionChanged; it is null again
	 * once the action mode is destroyed.
	 */
	private List<MediaModel> selectedAudio = null;
	/**
	 * Action mode currently shown, or null when there is none.
	 */
	private ActionMode mActionMode = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		audioView = inflater.inflate(R.layout.entry_tab_audios, container, false);

		try {
			listAudios = (ListView) audioView.findViewById(R.id.entry_audio_list);
			listAudios.setOnItemClickListener(this);
			registerForContextMenu(listAudios);
			// Must run after listAudios is assigned, because reloadData sets the new adapter on
			// that list.
			reloadData();

		} catch (Exception x) {
			Context.reportError(x);
			Toast.makeText(getActivity(), x.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Keeps this fragment instance across activity recreation, so fields such as the running
		// recorder are not lost.
		setRetainInstance(true);

		return audioView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh the play buttons so they show the current playing state
		if (this.listAudiosAdapter != null)
			this.listAudiosAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MediaModel model = listAudiosAdapter.getItem(position);
		startStopAudio(model);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (v.getId() == R.id.entry_audio_list) {
			menu.add(0, 0, 0, getString(R.string.play));
			menu.add(0, 1, 0, getString(R.string.remove));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int currentTabId = getEntryActivity().getCurrentTabId();

		// Context item selections are also delivered to the fragments of other tabs, so only the
		// tab that is showing acts on them.
		if (currentTabId == getTabId()) { // We check that we are on the good tab
			MediaModel media = listAudiosAdapter.getItem(info.position);
			switch (item.getItemId()) {
			// Ids 0 and 1 match the play and remove items added in onCreateContextMenu.
			case 0:
				startStopAudio(media);
				break;
			case 1:
				// removeAudios takes a list, so the single item is wrapped in one.
				List<MediaModel> list = new ArrayList<>();
				list.add(media);
				removeAudios(list);
				break;
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Keeps the action mode in step with the selection: an empty selection finishes an open mode,
	 * an open mode is retitled with the count, and a selection without a mode starts one. For
	 * example, 3 selected gives "3 " plus the plural string, and 1 selected gives "1 " plus the
	 * singular string.
	 */
	private void updateView() {
		int markedSize = 0;
		// Get number of selected items
		if (this.selectedAudio != null) {
			markedSize = this.selectedAudio.size();
		}

		if (markedSize <= 0 && mActionMode != null) {
			mActionMode.finish();
		} else if (mActionMode != null) {
			if (markedSize > 1) {
				mActionMode.setTitle(String.valueOf(markedSize + " " + getString(R.string.entries)));
			} else {
				mActionMode.setTitle(String.valueOf(markedSize + " " + getString(R.string.entry)));
			}
		} else if (markedSize > 0 && mActionMode == null) {
			mActionMode = ((ActionBarActivity) getActivity())
					.startSupportActionMode(new ActionBarCallBack());
			mActionMode.invalidate();
		}
	}

	/**
	 * Action mode for the selection, offering a single delete item that removes every selected
	 * audio.
	 */
	private class ActionBarCallBack implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			boolean handled = false;
			int itemId = item.getItemId();

			if (itemId == R.id.item_delete) {
				removeAudios(selectedAudio);
				handled = true;
			}

			return handled;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.delete, menu);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clears the selection field, unchecks the checkboxes of the rows currently shown and
			// empties the adapter's own selection list, so the next selection starts empty.
			selectedAudio = null;
			for (int i = 0; i < listAudios.getChildCount(); i++) {
				View viewItem = listAudios.getChildAt(i);
				CheckBox checkItem = (CheckBox) viewItem
						.findViewById(R.id.list_checkbox);
				if (checkItem.isChecked()) {
					checkItem.toggle();
				}
			}
			listAudiosAdapter.getSelectedMedias().clear();
			mActionMode = null;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Sets the first title with the singular string whatever the count; updateView
			// retitles the mode on later selection changes.
			mode.setTitle(String.valueOf(selectedAudio.size() + " " + getString(R.string.entry)));
			return true;
		}

	}

	/**
	 * Rebuilds the adapter from the audios stored for the entry, so added or removed recordings
	 * appear; it runs after view creation, after a save and after a removal.
	 */
	private void reloadData() {
		this.listAudiosAdapter = new EntryAudioAdapter(getActivity(), entry,
				Context.getInstance().media().getAudiosByEntry(entry));
		this.listAudiosAdapter.setOnMediaSelectionChangedListener(this);
		this.listAudiosAdapter.notifyDataSetChanged();
		this.listAudios.setAdapter(this.listAudiosAdapter);
		updateView();
	}

	private void startStopAudio(final MediaModel model) {
		// Stopping releases and drops the player, so the next tap builds a fresh MediaPlayer
		// instead of reusing a stopped one.
		if (model.getPlayingInfo().isPlaying) {
			model.getPlayingInfo().player.stop();
			model.getPlayingInfo().player.release();
			model.getPlayingInfo().player = null;
			model.getPlayingInfo().isPlaying = false;
			listAudiosAdapter.notifyDataSetChanged();
		} else {
			// The player is created before the try block; if setup fails it is released and
			// dropped, and isPlaying remains false.
			model.getPlayingInfo().player = new MediaPlayer();

			Context.getInstance().media();
			try {
				model.getPlayingInfo().player
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						model.getPlayingInfo().isPlaying = false;
						listAudiosAdapter.notifyDataSetChanged();
						mp.release();
						model.getPlayingInfo().player = null;
					}
				});
				model.getPlayingInfo().player.setDataSource(Context.getInstance().media().getFile(model).getAbsolutePath());
				model.getPlayingInfo().player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// prepare runs synchronously here, so start follows only once the file has loaded.
				model.getPlayingInfo().player.prepare();
				model.getPlayingInfo().player.start();
				model.getPlayingInfo().isPlaying = true;
				listAudiosAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				model.getPlayingInfo().player.release();
				model.getPlayingInfo().player = null;
				showException(e);
			}
		}
	}

	/**
	 * An empty list shows no dialog; on confirmation each item is removed from the media store and
	 * the list is rebuilt.
	 */
	private void removeAudios(final List<MediaModel> photos) {
		if (photos.size() > 0) {
			getConfirm(getString(R.string.remove),
					getString(R.string.are_you_sure),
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

	@SuppressLint("InflateParams")
	private void startNewAudio() {
		if (mediaRecorder == null) {
			try {
				// The output path is set before prepare and start, and any IOException from this
				// setup is shown, leaving mediaRecorder as it was.
				mediaRecorderTempFile = Context.getInstance().IO().createTempFile();

				mediaRecorder = ExtAudioRecorder.getInstance();

				mediaRecorder.setOutputFile(mediaRecorderTempFile.getAbsolutePath());
				mediaRecorder.prepare();
				mediaRecorder.start();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				builder.setView(inflater.inflate(R.layout.amplitude, null))
						// Add action buttons
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								stopNewAudio(true);
							}
						}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								stopNewAudio(false);
							}
						}).setTitle(getString(R.string.new_audio_recording_text));
				// Create the AlertDialog object
				final AlertDialog dialog = builder.create();
				// Only the OK or Cancel buttons or Back may end the dialog, and Back cancels like
				// Cancel, so every recording passes through stopNewAudio.
				dialog.setCanceledOnTouchOutside(false);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						stopNewAudio(false);
					}
				});
				dialog.show();
				// The microphone view is looked up only after show, because the dialog's content
				// views exist only once it is shown.
				final Microphone mic = (Microphone) dialog.findViewById(R.id.microphone);
				// Polls the recorder's maximum amplitude every 200 ms and posts it to the UI only
				// when it differs from the last posted value by more than 100. For example, after
				// 500 was posted, a reading of 550 is skipped but 650 is posted.
				new Thread(new Runnable() {
					public void run() {
						final int[] cur = { 0 };
						int lastMaxAmp = 0;
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								mic.setAmplitude(cur[0]);
							}
						};
						while (mediaRecorder != null) {
							// Checks again because stopNewAudio, running on the UI thread, can
							// clear the field between the loop test and this read.
							cur[0] = mediaRecorder != null ? mediaRecorder.getMaxAmplitude()
									: cur[0];
							if (Math.abs(cur[0] - lastMaxAmp) > 100) {
								lastMaxAmp = cur[0];
								// Views may be changed only on the UI thread, so the update is
								// posted there.
								getActivity().runOnUiThread(runnable);
							}
							try {
								Thread.sleep(200);
							} catch (Exception e) {
							}
						}
					}
				}).start();
			} catch (IOException x) {
				showException(x);
			}
		}
	}

	/**
	 * Stops and releases the recorder. When save is true, it stores the temp file as an audio
	 * media record of this entry with its info JSON, marks the entry saved, persists it and
	 * rebuilds the list. In every case the recorder is cleared and the temp file deleted, and any
	 * exception is shown.
	 */
	private void stopNewAudio(boolean save){
		try {
			mediaRecorder.stop();
			mediaRecorder.release();
			if (true == save) {
				MediaModel model = MediaModel.create();
				model.setEntryId(entry.getId());
				// The type marks the media record as audio for this entry.
				model.setType(MediaModel.TYPE_AUDIO);

				try {
					JSONObject data = new JSONObject();
					data.put("created_at", DateFormat.format("dd.MM.yyyy kk:mm:ss", new Date()));
					data.put("filesize", FileHelper.getSizeHR(mediaRecorderTempFile));
					data.put("duration", TimeHelper.getMillisecondsHR(mediaRecorder.getDuration()));
					model.setInfos(data);
				} catch (JSONException e) {
					// A JSON failure only drops the info block; the media record is still saved.
					showException(e);
				}

				Context.getInstance().media().save(model, mediaRecorderTempFile);
				reload();
				entry.setIsSaved(true);
				Context.getInstance().entry().save(entry);
				reloadData();
			}
			// Clearing the field ends the amplitude thread's loop and lets the next startNewAudio
			// call record again.
			mediaRecorder = null;
			mediaRecorderTempFile.delete();
		} catch (Exception x) {
			showException(x);
		}
	}

	@Override
	public void onEntrySelectionChanged(List<MediaModel> selectedPhotos) {
		this.selectedAudio = selectedPhotos;
		updateView();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.audio_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// The new_audio menu item starts a recording.
		if (itemId == R.id.new_audio) {
			startNewAudio();
		}

		return super.onOptionsItemSelected(item);
	}
}
