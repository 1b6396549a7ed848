/*
 * Base for the library's activities: holds the intent extra keys they share for passing ids and
 * data between screens. It also answers the SD card state callback with a no-op that subclasses
 * can override.
 */
package ch.renlevio.rbp.journal_lib.activities;

import android.support.v7.app.ActionBarActivity;

import ch.renlevio.rbp.journal_lib.listeners.OnCardChangedListener;

abstract public class DefaultActivity extends ActionBarActivity
    implements OnCardChangedListener
{
	protected static final String EXTRA_PROJECT_ID = "project_id";
	protected static final String EXTRA_DEFINITION_ID = "definition_id";
	protected static final String EXTRA_PROPERTY_ID = "property_id";
	protected static final String EXTRA_DATA = "data";
	protected static final String EXTRA_MEDIA_ID = "media_id";
    protected static final String EXTRA_ENTRY_MAP_ID = "entry_map_id";
	protected static final String EXTRA_ENTITY_ID = "entity_id";

    @Override
    public void onChangeSDCardState(boolean preseting)
    {
    }
}
