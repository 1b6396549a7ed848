/*
 * Tile callbacks: a first tap marks a tile, a repeat tap selects it.
 */
package ch.renlevio.rbp.journal_lib.views;

public interface OnMapViewTileChooserListener {
	public void OnTileSelected(int tileX, int tileY);
	public void OnTileMarked(int tileX, int tileY);
}
