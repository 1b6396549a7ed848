/*
 * Edits where one journal entry sits on a map and which markers it carries. onCreate loads the
 * entry map, map, entry, current tile and stored markers. It then shows either a tile chooser over
 * the whole map image or a MapView of one tile. MapView callbacks write offset, scale, extract and
 * marker positions into the in-memory models, and storage is written only when the ok item runs
 * saveAndClose. A single decoded bitmap is kept in currentBitmap and recycled before each new
 * decode. Tile images are loaded on a separate thread, and the MapView is attached to the
 * container on the UI thread.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;
import ch.renlevio.rbp.journal_lib.models.MapTileModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.storages.MapTileStorage;
import ch.renlevio.rbp.journal_lib.views.MapView;
import ch.renlevio.rbp.journal_lib.views.MapViewMarker;
import ch.renlevio.rbp.journal_lib.views.MapViewTileChooser;
import ch.renlevio.rbp.journal_lib.views.OnMapViewListener;
import ch.renlevio.rbp.journal_lib.views.OnMapViewTileChooserListener;

import java.io.File;
import java.util.List;

/**
 * The activity for editing an entry map
 * @see OnMapViewListener, OnMapViewTileChooserListener
 *
 */
public class EntryMapActivity extends DefaultHeaderActivity implements OnMapViewListener, OnMapViewTileChooserListener {

	/** The entry map */
	private EntryMapModel entryMap = null;
	
	/** The actual map */
	private MapModel map = null;
	
	/** The entry */
	private EntryModel entry = null;
	
	/** The tile */
	private MapTileModel mapTile = null;
	
	/** The list of entry map markers on the map */
	private List<EntryMapMarkerModel> entryMapMarkers = null;
	
	/** The marker choices to choose from */
	private List<MapMarkerModel> mapMarkers;
	
	/** The actually selected marker on the map view */
	private MapViewMarker selectedMarker = null;
	
	/** The marker chooser dialog */
	private AlertDialog markerChooser = null;
	
	/** The container for the mapview */
	private LinearLayout editorContainer;
	
	/** The map view showing the selected tile */
	private MapView mapImage;
	
	/** The tile selector */
	private MapViewTileChooser tileChooserImage;
	
	/** the buffer for the bitmaps to recycle the in destroyCurrentBitmaps */
	private Bitmap currentBitmap = null;
	
	/** helper text for status */
	private TextView infoText = null;
	
	/** true, when changing tiles are done from map overview */
	private boolean tileChangeFromOverview = false;
	
	
	/**
	 * Cleanup on destroy.
	 */
	@Override 
	protected void onDestroy() {
		// Asks the map storage to recycle the bitmap it keeps for this map before the activity
		// goes away.
		Context.getInstance().map().recycleBitmap(map);
		super.onDestroy();	
	}
	
	/**
	 * Initialization and population of the view and components.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Context c = Context.getInstance();
			setContentView(R.layout.entry_map);
			
			// A missing extra yields id 0, which is passed to the lookup unchanged.
			int entryMapId = this.getIntent().getIntExtra("entry_map_id", 0);
			
			this.entryMap = c.entryMap().getById(entryMapId);
			this.map = c.map().getById(entryMap.getMapId());
			this.entry = c.entry().getById(entryMap.getEntryId());
			// The tile may be null, for example when no tile exists at the stored position; that
			// case is handled below by opening the tile selector.
			this.mapTile = c.mapTile().getByPosition(map.getId(), entryMap.getTilePosX(), entryMap.getTilePosY());
			
			enableHeaderLogo(false);
			
			// The definition and project are read only to build the breadcrumb trail below.
			DefinitionModel definitionModel = c.definition().getById(entry.getDefinitionId());
			ProjectModel projectModel = c.project().getById(definitionModel.getProjectId());
			
			this.addBreadcrumb(projectModel.getName());
			this.addBreadcrumb(definitionModel.getName());
			this.addBreadcrumb(entry.getNumber().toString());
			this.addBreadcrumb(this.map.getName());
			
			this.setHomeButton(true);
			this.setSubject(this.getString(R.string.edit_entry_map));
			
			// Markers are loaded once into a list that is edited in memory; saveAndClose writes
			// this whole list back.
			this.entryMapMarkers = c.entryMapMarker().getByEntryMapId(entryMap.getId());
			// These are all marker types offered for adding, used directly when there is exactly
			// one and otherwise through the chooser dialog.
			this.mapMarkers = Context.getInstance().mapMarker().getAll();
			
			infoText = (TextView)findViewById(R.id.info);
			
			editorContainer = (LinearLayout)findViewById(R.id.editor_container);
		
			// Without a tile the user first picks one from the overview. Otherwise the stored tile
			// loads directly, and because tileChangeFromOverview is still false, the stored scale
			// and extract are kept.
			if (mapTile == null) {
				showTileSelector();
			} else {
				selectTile(mapTile);
			}
			
		} catch ( Exception x ) {
			// Any failure while loading shows a dialog, and the activity stays open with whatever
			// was set up so far.
			showException(x);
		}

	}
	
	/**
	 * Add a marker to the map view
	 * @param mapMarker
	 */
	private void addMarker(MapMarkerModel mapMarker) {
		// Extract editing is switched off before the new marker is placed.
		this.mapImage.extractModificationEnabled(false);
		
		EntryMapMarkerModel newEntryMapMarker = new EntryMapMarkerModel();
		newEntryMapMarker.setEntryMapId(this.entryMap.getId());
		newEntryMapMarker.setMapMarkerId(mapMarker.getId());
		
		// The new marker starts at the point the map view reports as its current center.
		PointF center = this.mapImage.getRealCurrentCenterPoint();
		
		newEntryMapMarker.setLeft(center.x);
		newEntryMapMarker.setTop(center.y);
		
		// The marker is only appended in memory; it reaches storage when saveAndClose runs.
		entryMapMarkers.add(newEntryMapMarker);
		
		MapViewMarker mapViewMarker = getMapViewMarker(newEntryMapMarker);
		mapImage.addMarker(mapViewMarker);
		
	}
	
	/**
	 * Remove a single marker from the map view
	 * @param mapViewMarker
	 */
	private void removeMarker(MapViewMarker mapViewMarker) {

		// The key is the model the view marker was built from in getMapViewMarker, so the same
		// object is removed from the list.
		EntryMapMarkerModel m = (EntryMapMarkerModel)mapViewMarker.key;
		
		if (m != null) {
			entryMapMarkers.remove(m);
			mapImage.removeMarker(mapViewMarker);
		}
			
	}
	
	/**
	 * The key links the view marker back to its model, which OnMarkerChanged and removeMarker rely
	 * on. Every marker is labelled with the entry number, and the marker type is fetched from
	 * storage on each call.
	 */
	private MapViewMarker getMapViewMarker(EntryMapMarkerModel m) {
		MapMarkerModel mapMarker = Context.getInstance().mapMarker().getById(m.getMapMarkerId());
		MapViewMarker mapViewMarker = new MapViewMarker(mapMarker);
		mapViewMarker.key = m;
		mapViewMarker.x = m.getLeft();
		mapViewMarker.y = m.getTop();
		mapViewMarker.name = entry.getNumber().toString();
		
		return mapViewMarker;
	}
	
	/**
	 * Save the data, then close
	 */
	private void saveAndClose() {
		Context c = Context.getInstance();

		entryMap.setIsSaved(true);
		// The entry map is saved with the position, scale, extract and tile gathered from the view
		// callbacks.
		c.entryMap().save(entryMap);
		// All stored markers for this entry map are deleted first, then every marker in the list
		// is saved. This way removed markers vanish and the rest are written fresh; reversing the
		// order would delete what was just saved.
		c.entryMapMarker().removeByEntryMapId(entryMap.getId());
		for(EntryMapMarkerModel entryMapMarker : entryMapMarkers)
		{
			c.entryMapMarker().save(entryMapMarker);
		}
		
		// The entry is written only if it is not yet flagged saved, and it is flagged at the same
		// time.
		if (!this.entry.getIsSaved()) {
			this.entry.setIsSaved(true);
			c.entry().save(this.entry);
		}
		
		// False keeps the in-memory entry map, which matches storage at this point.
		close(false);
	}
	
	/**
	 * Close this activity
	 * @param revert
	 */
	private void close(boolean revert) {
		
			// Revert: Recreate the entrymap from db
		if ( true == revert ) {

			// Reverting reloads the entry map from storage, dropping unsaved edits in this object;
			// a failed reload is ignored and the old object stays.
			try { this.entryMap = Context.getInstance().entryMap().getById(this.entryMap.getId()); }
			catch (Exception e) { }
		}
		
		// The overridden finish below removes the views and recycles the bitmap before closing.
		finish();
	}

	/**
	 * OnMapViewListener event method: OnPositionChanged
	 */
	@Override
	public void OnPositionChanged(float x, float y, float scale) {
		// Pan and zoom only update the model; they are persisted on save.
		entryMap.setLeft(x);
		entryMap.setTop(y);
		entryMap.setScale(scale);
	}
	/**
	 * OnMapViewListener event method: OnMarkerChanged
	 */
	@Override
	public void OnMarkerChanged(MapViewMarker marker) {
		// The cast relies on getMapViewMarker having set the key.
		EntryMapMarkerModel entryMapMarker = (EntryMapMarkerModel)marker.key;
		entryMapMarker.setLeft(marker.x);
		entryMapMarker.setTop(marker.y);
	}
	/**
	 * OnMapViewListener event method: OnMarkerMarked
	 */
	@Override
	public void OnMarkerMarked(MapViewMarker marker) {
		// The marked marker is remembered for remove_marker, and invalidating the menu reruns
		// onPrepareOptionsMenu so that item becomes visible.
		this.selectedMarker = marker;
		this.supportInvalidateOptionsMenu();
	}
	/**
	 * OnMapViewListener event method: OnMarkerUnMarked
	 */
	@Override
	public void OnMarkerUnMarked(MapViewMarker marker) {
		this.selectedMarker = null;
		this.supportInvalidateOptionsMenu();
	}
	/**
	 * OnMapViewListener event method: OnExtractChanged
	 */
	@Override
	public void OnExtractChanged(RectF extract) {
		// A null extract clears the stored one.
		entryMap.setExtract(extract);
	}
	/**
	 * The dialog for choosing the markers
	 * @return the marker chooser dialog
	 */
	private AlertDialog getMarkerChooserDialog() {
		// The dialog is built on first use and cached, so later calls reuse the same list built
		// from mapMarkers.
		if (markerChooser == null)
		{
			// Names are stored in the same order as mapMarkers, so a row position or clicked index
			// maps straight to mapMarkers.get(index).
			String[] mapString = new String[mapMarkers.size()];

			int i = 0;
			for( MapMarkerModel mapMarker : mapMarkers) {
				mapString[i] = mapMarker.getName();
				i++;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// getView does not call the base implementation; it fills each row's icon from the
			// marker's image path.
			ListAdapter adapter = new ArrayAdapter<String>(getApplicationContext(),R.layout.icon_text_row,mapString) {
				Drawable icon;
				ViewHolder holder;
				class ViewHolder {
				    ImageView icon;
				  }

				@Override
		        public View getView(int position, View convertView, ViewGroup parent) {

					LayoutInflater inflater = (LayoutInflater) EntryMapActivity.this.getApplicationContext().getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

		            // Recycled rows keep their holder in the tag, so the icon lookup happens once
		            // per inflated row.
		            if (convertView == null) {
		            	convertView = inflater.inflate(R.layout.icon_text_row, parent, false);
		                holder = new ViewHolder();
		                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
		                convertView.setTag(holder);
		            } else {
		                holder = (ViewHolder) convertView.getTag();
		            }

		            MapMarkerModel mapMarker = mapMarkers.get(position);
		            // The marker storage supplies a file path, which is parsed as a URI for the
		            // image view.
		            holder.icon.setImageURI(Uri.parse(Context.getInstance().mapMarker().getPath(mapMarker)));

		            // The row height is the drawable's minimum height times the screen density,
		            // truncated to an int after multiplying, e.g. 64 * 0.75 = 48.
		            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (holder.icon.getDrawable().getMinimumHeight() * getContext().getResources().getDisplayMetrics().density));
		            holder.icon.setLayoutParams(layoutParams);

		            return convertView;
		        }
		    };
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int item) {
					// The clicked index matches the mapMarkers order used to build the names.
					addMarker(mapMarkers.get(item));
				}
			});

			markerChooser = builder.create();
		}
		return markerChooser;
	}
	
	/**
	 * Destroy the actual bitmaps to free memory 
	 */
	private void destroyCurrentBitmaps() {
		// The field is cleared after recycling so this bitmap is not recycled again or handed out
		// later.
		if (currentBitmap != null) {
			currentBitmap.recycle();
			currentBitmap = null;
		}
			
	}
	
	/**
	 * Decode a bitmap
	 * @param path the path for the file
	 * @return the ready bitmap
	 */
	private Bitmap decodeBitmap(String path)
	{
		// The previous bitmap is recycled before decoding, so only one decoded image is held.
		// Callers remove the views showing it first through destroyImageViews.
		this.destroyCurrentBitmaps();
		File file = new File(path);
		// A missing file only shows the exception dialog; execution continues to the decode.
		if (!file.exists())
			showException(new Exception("file "+path+" invalid"));

		currentBitmap = BitmapFactory.decodeFile(path);
		return currentBitmap;
	}
	
	/**
	 * Shows the tile selector 
	 * @param tilePosX the x position of the selection
	 * @param tilePosY the y position of the selection
	 */
	public void showTileSelector(int tilePosX, int tilePosY) {
		// Negative positions are clamped to 0, so (-1, 3) selects (0, 3); there is no upper clamp.
		showTileSelector().selectTile(Math.max(tilePosX, 0), Math.max(tilePosY, 0));
	}
	
	/**
	 * Replaces the container's content with a chooser over the full map image divided into
	 * tileCountX by tileCountY cells.
	 */
	public MapViewTileChooser showTileSelector() {
		this.showStatus(getString(R.string.map_choose_tile_step_1));
		destroyImageViews();
		
		this.tileChooserImage = new MapViewTileChooser(this);

		this.tileChooserImage.setImageBitmap(decodeBitmap(Context.getInstance().map().getPath(map.getId())), map.getTileCountX(), map.getTileCountY());
		this.tileChooserImage.setOnMapViewTileChooserListener(this);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		tileChooserImage.setLayoutParams(layoutParams);

		editorContainer.addView(tileChooserImage);
		
		// A null tile makes onPrepareOptionsMenu hide every editing item after the invalidation
		// below.
		this.mapTile = null;
		
		supportInvalidateOptionsMenu();
		
		// This flag tells the next selectTile to reset scale and extract if a different tile is
		// picked.
		this.tileChangeFromOverview = true;
		
		return this.tileChooserImage;
		
	}
	
	/**
	 * Sets the current tile, shows a progress dialog, replaces the view with a fresh MapView and
	 * loads the tile on a worker thread.
	 */
	public void selectTile(final MapTileModel tile) {
		this.mapTile = tile;

		final ProgressDialog dialog = ProgressDialog.show(this, "", getString(R.string.please_wait), true);
		dialog.show();

		Runnable loadTask = new Runnable() {
			@Override
			public void run() {
				MapTileStorage mapTileStorage = Context.getInstance().mapTile();
					
				// Resets happen only for a choice from the overview that differs from the stored
				// tile. For example, with (1,2) stored, picking (1,2) keeps the zoom, while
				// picking (2,2) zeroes the scale and drops the extract.
				if (tileChangeFromOverview && (!entryMap.getTilePosX().equals(tile.getPosX()) ||  !entryMap.getTilePosY().equals(tile.getPosY()) ))
				{
					entryMap.setScale(0.0F);
					entryMap.setExtract(null);
				}

				entryMap.setTilePosX(tile.getPosX());
				entryMap.setTilePosY(tile.getPosY());
				
				// The stored scale and offsets are passed so the view reopens where the user left
				// it.
				mapImage.setImageBitmap(decodeBitmap(mapTileStorage.getPath(tile.getId())), entryMap.getScale(), entryMap.getLeft(), entryMap.getTop());
				
				// The neighbour flags say whether a tile exists on each side. For a 3 by 2 map at
				// (2,0): previous X 1 is at least 0, so left exists; previous Y -1 means no up;
				// next X 3 is not below 3, so no right; next Y 1 is below 2, so down exists.
				int tilePrevX = entryMap.getTilePosX()-1;
				int tilePrevY = entryMap.getTilePosY()-1;
				int tileNextX = entryMap.getTilePosX()+1;
				int tileNextY = entryMap.getTilePosY()+1;
				
				
				EntryMapActivity.this.mapImage.setTileBitmaps(
						tilePrevX >= 0,
						tilePrevY >= 0,
						tileNextX < map.getTileCountX(),
						tileNextY < map.getTileCountY()
					);
				// The activity listens so that pan, zoom, marker and tile changes update its
				// models.
				EntryMapActivity.this.mapImage.SetOnMapViewListener(EntryMapActivity.this);
				
				// A stored extract is applied only when it exists and has a positive width.
				if (entryMap.getExtract() != null && entryMap.getExtract().width() > 0) {
					mapImage.setExtractRect(entryMap.getExtract());
				}
				
				// The MapView is new on each load, so every marker is recreated on it.
				for(int i=0;i<entryMapMarkers.size();i++)
				{
					MapViewMarker mapViewMarker = getMapViewMarker(entryMapMarkers.get(i));
					mapImage.addMarker(mapViewMarker);
				}
				
				// Adding the view and dismissing the dialog happen on the UI thread, because
				// Android allows view hierarchy changes only there.
				runOnUiThread(new Runnable() {
			        public void run() {
			        	EntryMapActivity.this.hideStatus();
			        	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
			        	editorContainer.addView(mapImage, layoutParams);
			        	dialog.dismiss();
			        }
				});
			}
		};
				
		// This runs on the calling thread before the task starts, so the task finds the new
		// MapView in mapImage.
		destroyImageViews();
		this.mapImage = new MapView(this);
		// The tile is now set, so the editing items reappear.
		supportInvalidateOptionsMenu();
		
		// load Tile in thread
		Thread loadThread = new Thread(null, loadTask, "loading_map_tile");
		loadThread.start();
				
	}

	/**
	 * OnMapViewTileChooserListener Event method OnTileMarked
	 */
	@Override
	public void OnTileMarked(int tilePosX, int tilePosY) {
        // The first tap marks a tile, and the status moves to the second instruction.
        this.showStatus(getString(R.string.map_choose_tile_step_2));
	}
	/**
	 * OnMapViewTileChooserListener Event method OnTileSelected
	 */
	@Override
	public void OnTileSelected(int tilePosX, int tilePosY) {
		// The chosen cell is turned into its tile model for this map.
		MapTileModel tileModel = Context.getInstance().mapTile().getByPosition(map.getId(), tilePosX, tilePosY);
		selectTile(tileModel);
	}
	
	/**
	 * OnMapViewListener event method: OnTileChanged
	 */
	@Override
	public void OnTileChanged(int tileDeltaX, int tileDeltaY) {
		
		// After crossing a tile edge, the offset is placed a 50 unit margin into the new tile. For
		// example, moving left with map width 1000 and scale 0.5 sets left to -(500 + 50) = -550;
		// moving right sets left to 50.
		float offsetWidth = 50;
		
		if (tileDeltaX == -1)
			entryMap.setLeft(0-(map.getWidth() * entryMap.getScale() + offsetWidth));
		else if (tileDeltaX == 1)
			entryMap.setLeft(offsetWidth);

		if (tileDeltaY == -1)
			entryMap.setTop(0-(map.getHeight() * entryMap.getScale() + offsetWidth));
		else if (tileDeltaY == 1)
			entryMap.setTop(offsetWidth);
		
		// The extract belongs to the old tile, so it is dropped.
		entryMap.setExtract(null);

		// The target tile is the current position plus the delta; selectTile then stores the new
		// position in the entry map.
		MapTileModel newTile = Context.getInstance().mapTile().getByPosition(
				entryMap.getMapId(),
				entryMap.getTilePosX() + tileDeltaX, entryMap.getTilePosY() + tileDeltaY);
		
		// The flag is cleared so selectTile keeps the scale and offsets just set instead of
		// zeroing the scale.
		this.tileChangeFromOverview = false;
		selectTile(newTile);
		
	}

	/**
	 * Finish activity and cleanup
	 */
	@Override
	public void finish() {

		// The views are detached and their drawing caches freed before the bitmap is recycled and
		// the activity finishes.
		if (this.mapImage != null) {
			editorContainer.removeView(this.mapImage);
			this.mapImage.destroyDrawingCache();
			this.mapImage = null;
		}
		
		if (this.tileChooserImage != null) {
			editorContainer.removeView(this.tileChooserImage);
			this.tileChooserImage.destroyDrawingCache();
			this.tileChooserImage = null;
		}
		
		this.destroyCurrentBitmaps();
		
		// finish
		super.finish();
	}
	
	/**
	 * Show a status text
	 * @param message
	 */
	private void showStatus(String message)
	{
		// The info text is made visible if it was hidden by hideStatus.
		infoText.setText(message);
		if (infoText.getVisibility() != View.VISIBLE)
			infoText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide status text
	 */
	private void hideStatus()
	{
		// GONE also releases the space the text took in the layout.
		if (infoText.getVisibility() == View.VISIBLE)
			infoText.setVisibility(View.GONE);
	}
	
	/**
	 * Remove the image views and free their bitmaps
	 */
    private void destroyImageViews() {
    	
    	// Removing every child covers whichever of the two views is showing. The references are
    	// dropped next, and the bitmap is recycled last, once no view shows it.
    	if (editorContainer != null)
    		editorContainer.removeAllViews();
    	
		if(tileChooserImage != null) {
			tileChooserImage.destroyDrawingCache();
			tileChooserImage = null;
		}

		if(mapImage != null) {
			mapImage.destroyDrawingCache();
			mapImage = null;
		}

		this.destroyCurrentBitmaps();
	}
	
	/**
	 * The menu has been created
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.edit_map_menu, menu);
   
        return true;
    }
	
	/**
	 * Prepare menu
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem remove_marker = menu.findItem(R.id.remove_marker);
		MenuItem add_marker = menu.findItem(R.id.add_marker);
		MenuItem fit_map = menu.findItem(R.id.fit_map);
		MenuItem choose_extract = menu.findItem(R.id.choose_extract);
		MenuItem map_ok = menu.findItem(R.id.map_ok);
		
		// Remove is offered only while a marker is marked.
		if (this.selectedMarker == null)
			remove_marker.setVisible(false);
		
		// While the tile chooser is shown, every editing action and ok are hidden.
		if (this.mapTile == null) {
			map_ok.setVisible(false);
			add_marker.setVisible(false);
			remove_marker.setVisible(false);
			fit_map.setVisible(false);
			choose_extract.setVisible(false);
		}
		
        return true;
	}
    /**
     * The menu has been selected
     * @param item the selected item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle item selection
        int id = item.getItemId();
        if(id==R.id.map_ok)
        	saveAndClose();
        else if(id==R.id.add_marker)
        	if (mapMarkers.size() == 1) {
        		// With a single marker type it is added at once, without the dialog.
        		addMarker(mapMarkers.get(0));
        	}
        	else
        		getMarkerChooserDialog().show();
        else if(id==R.id.remove_marker)
        {
        	if (this.selectedMarker != null) {
            	removeMarker(this.selectedMarker);
            }
        }
        else if(id==R.id.fit_map) {
        	// A single-tile map is fitted into the view; a map with several tiles reopens the
        	// chooser preselected at the current tile.
        	if (Math.max(this.map.getTileCountX(), this.map.getTileCountY()) == 1) {
        		this.mapImage.fitMap();
        	} else {
        		this.showTileSelector(this.entryMap.getTilePosX(), this.entryMap.getTilePosY());
        	}
        } else if (id==R.id.choose_extract) {
        	// The contextual mode switches extract editing on while it is active and off when it
        	// ends.
        	this.startSupportActionMode(new ActionBarCallBack()).invalidate();
        }
        // Every selection is also passed to the base class.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Actionbar Callback methods to show contextual menu
     * @see ActionMode
     *
     */
    private class ActionBarCallBack implements ActionMode.Callback
    {

       @Override
       public boolean onCreateActionMode(ActionMode mode, Menu menu) 
       {
          EntryMapActivity.this.mapImage.extractModificationEnabled(true);
          return true;
       }

       @Override
       public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
          // Returning false means no item clicks are handled in this mode.
          return false;
       }

       @Override
       public void onDestroyActionMode(ActionMode mode) {
          EntryMapActivity.this.mapImage.extractModificationEnabled(false);
          EntryMapActivity.this.mActionMode = null;
       }

       @Override
       public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
          // The title is set each time the mode is prepared.
          mode.setTitle(String.valueOf(EntryMapActivity.this.getString(R.string.choose_extract)));
          return true;
       }
    }

    private ActionMode mActionMode = null;
	

}
