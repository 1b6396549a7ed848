/*
 * Callbacks for map view events: tile changes, marker changes and marking or unmarking, changes to
 * the visible extract, and changes to image position and zoom.
 */
package ch.renlevio.rbp.journal_lib.views;

import android.graphics.RectF;

public interface OnMapViewListener {
	public void OnTileChanged(int tileIndexX, int tileIndexY);
	public void OnMarkerChanged(MapViewMarker marker);
	public void OnMarkerMarked(MapViewMarker marker);
	public void OnMarkerUnMarked(MapViewMarker marker);
	public void OnExtractChanged(RectF extract);
	public void OnPositionChanged(float imageX, float imageY, float zoom);
}
