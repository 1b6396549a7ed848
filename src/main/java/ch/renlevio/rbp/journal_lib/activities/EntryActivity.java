/*
 * Edits one entry, chosen by the "entity_id" intent extra, across swipeable tabs for data, photos,
 * audio and, when the definition enables maps, a map. onCreate loads the entry, then its
 * definition and project, sets up the breadcrumbs and binds AppSectionsPagerAdapter to a ViewPager
 * and a PagerSlidingTabStrip. The activity registers itself with Context for SD card changes, and
 * updateView shows a status line while no card is present.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.R;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;

import com.astuetz.PagerSlidingTabStrip;

public class EntryActivity extends DefaultHeaderActivity {
    
	/**
	 * Maps each pager position to a new tab fragment, offering three tabs, or four when maps are
	 * enabled.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        private boolean mapsEnabled = false;
		
		public AppSectionsPagerAdapter(FragmentManager fm, boolean mapsEnabled) {
            super(fm);
            this.mapsEnabled = mapsEnabled;
        }

        @Override
        public Fragment getItem(int i) {     
        	EntryTabActivity fragment = null;
            switch (i) {
            	case 0:
                    fragment = new EntryTabDataActivity();
                    break;
            	case 1:
                    fragment = new EntryTabPhotosActivity();
                    break;
            	case 2:
                    fragment = new EntryTabAudiosActivity();
                    break;
            	case 3:
            		fragment = new EntryTabMapsActivity();
            		break;
            	default:
                    fragment = new EntryTabDataActivity();
            }
            fragment.setTabId(i);
            return fragment;
            
        }
        
        @Override
        public int getCount() {
        	// With a count of 3, position 3, the map tab, is never requested.
        	if (mapsEnabled == true) {
        		return 4;
        	} else {
        		return 3;
        	}
        }
        
        @Override
        public CharSequence getPageTitle(final int position) {
        	// Strings come from the app-wide Android context; the default case covers position 0,
        	// the data tab.
        	final Resources res = Context.getInstance().getAndroidContext().getResources();
        	String title;
        	switch (position) {
	        	case 1:
	        		title = res.getString(R.string.entry_tab_photos);
	        		break;
	        	case 2:
	        		title = res.getString(R.string.entry_tab_audio);
	        		break;
	        	case 3:
	        		title = res.getString(R.string.entry_tab_map);
	        		break;	        		
	        	default:
	        		title = res.getString(R.string.entry_tab_data);
	        		break;
        	}
        	return title;
        }

    	/**
    	 * Returns null for every position on API level 10 (GINGERBREAD_MR1) and below; on newer
    	 * levels, 1 is camera, 2 microphone, 3 map, and anything else the edit icon.
    	 */
    	public Drawable getIcon(final int position) {
    		Resources res = Context.getInstance().getAndroidContext().getResources();
    		Drawable image = null;
    			
    		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
    			switch (position) {
	    			case 1:
	    				image = null;
	    				break;
	    			case 2:
	    				image = null;
	    				break;
    	        	default:
    	        		image = null;
    	    			break;
    			}
    		} else {
    	    	switch (position) {
    	    		case 1:
    	    			image = res.getDrawable(android.R.drawable.ic_menu_camera);
    	    			break;
    	    		case 2:
    	    			image = res.getDrawable(R.drawable.microphone_icon);
    	    			break;
    	        	case 3:
    	        		image = res.getDrawable(android.R.drawable.ic_menu_mapmode);
    	        		break;
    	        	default:
    	        		image = res.getDrawable(android.R.drawable.ic_menu_edit);
    	    			break;
    	    	}	
    		}			
	    	return image;
    	}
    }
    
	protected AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	public ViewPager mViewPager;
	
	private EntryModel entry = null;
	private ProjectModel project = null;
	private DefinitionModel definition = null;

	private TextView statusText = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Context c = Context.getInstance();
		try {
			setContentView(R.layout.entry);
			statusText = (TextView)findViewById(R.id.state);
			final int entryId = getIntent().getIntExtra("entity_id", 0);		
			// Registration happens before the lookups, so onChangeSDCardState can refresh the
			// status line for this activity.
			c.setOnCardChangedListener(this);
			entry = c.entry().getById(entryId);
			definition = c.definition().getById(entry.getDefinitionId());
			project = c.project().getById(definition.getProjectId());	
			boolean mapsEnabled = false;
			if (definition.getIsMapEnabled() == true) {
				mapsEnabled = true;
			}		
			// The map flag fixes the tab count for the lifetime of this adapter.
			mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager(), mapsEnabled);
			this.setSubject(this.getString(R.string.edit_entry));
			this.addBreadcrumb(project.getName());
			this.addBreadcrumb(definition.getName());
			this.addBreadcrumb(String.valueOf(entry.getNumber()));
			this.setHomeButton(true);
			mViewPager = (ViewPager) findViewById(R.id.pager);
	        mViewPager.setAdapter(mAppSectionsPagerAdapter);
			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
			tabs.setShouldExpand(true);
			// The strip is bound after the adapter is set, so it can read the titles and count.
			tabs.setViewPager(mViewPager);
			// Sets the initial status line; later changes arrive through onChangeSDCardState.
			updateView();
			
			
		} catch (Exception e) {
			this.showException(e);
		}     
	}
	
	public int getCurrentTabId() {
		// The pager position equals the tab id, since getItem passes the position to setTabId.
		return mViewPager.getCurrentItem();
		
	}
	
	public ProjectModel getProject() {
		return this.project;
	}

	public DefinitionModel getDefinition() {
		return this.definition;
	}

	private void showException(final Exception x) {
		// The error is reported before its message is shown as a short toast.
		Context.reportError(x);
		Toast.makeText(this, x.getMessage(), Toast.LENGTH_SHORT).show();        
	}
	
	public void showMessage(final String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();        
	}

	@Override
	public void onChangeSDCardState(boolean preseting) {
		updateView();
	}

	private void updateView() {
		if (!Context.getInstance().isSDCardPresenting()) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText(R.string.sd_card_not_presenting); 
		} else {
			statusText.setVisibility(View.GONE);
		}
	}
	
	// the menu is invalidated later, from the pager's message queue
	@Override
	public void supportInvalidateOptionsMenu() {
		// EntryActivity.super calls the inherited implementation, so the posted runnable does not
		// loop back into this override.
		mViewPager.post(new Runnable() {
			@Override
			public void run() {
				EntryActivity.super.supportInvalidateOptionsMenu();
			}
		});
	}
}
