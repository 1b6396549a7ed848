/*
 * Persists photo and audio media records in the media table and manages their files and thumbnails
 * in the media directory. Reads go straight to the database; a cache entry type is defined but
 * nothing here stores into the cache. save updates when the model has an id and otherwise inserts,
 * then uses the new id to move a temporary file to its final path and, for photos, to build a
 * thumbnail. File paths are derived from id, optional suffix, version and type, so every method
 * that locates a file must see the same values the file was written with.
 */
package ch.renlevio.rbp.journal_lib.storages;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ch.renlevio.rbp.journal_lib.Context;
import ch.renlevio.rbp.journal_lib.ModelMapper;
import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.services.BitmapService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * handles media model
 * - saving, updating and saves the binary
 */
public class MediaStorage extends Storage {

	private List<Integer> playingMediaIds;

	public MediaStorage(Context c) {
		super(c);
		playingMediaIds = new ArrayList<>();
	}

	/**
	 * Unlike the other storages, a missing row raises a plain Exception instead of returning null.
	 */
	public MediaModel getById(int mediaId) throws Exception {
		Cursor c = this.getDB().query("SELECT * FROM media WHERE id = ?", new String[]{String.valueOf(mediaId)});
		if (false == c.moveToFirst()) {
			c.close();
			throw new Exception("no media with id " + String.valueOf(mediaId));
		}
		MediaModel media = ModelMapper.media(c);
		c.close();
		return media;
	}

	public List<MediaModel> getByEntry(EntryModel entry) {
		List<MediaModel> result = new ArrayList<>();
		Cursor c = this.getDB().query("SELECT * FROM media WHERE entry_id = ?", new String[]{String.valueOf(entry.getId())});
		while (c.moveToNext()) {
			result.add(ModelMapper.media(c));
		}
		c.close();
		return result;
	}

	/**
	 * @param m
	 */
	public void remove(MediaModel m) {

		// Files are located from the model's id and version, so they are resolved before the row
		// goes; the row is deleted whether or not the files existed.
		File f = getFile(m);
		if (f.exists()) {
			f.delete();
		}

		File thumb = this.getThumbnailFile(m);
		if (thumb.exists()) {
			thumb.delete();
		}

		String query = "DELETE FROM media WHERE id = ?";
		this.getDB().execute(query, new String[]{String.valueOf(m.getId())});

		return;
	}

	public Integer getCountByDefinition(DefinitionModel definition) {
		// Counts joined media rows, so an entry with three media counts three; only saved,
		// non-template entries of the definition are included.
		Cursor c = this.getDB().query("SELECT COUNT(*) " +
				"FROM entry e INNER JOIN media m \t" +
				"ON m.entry_id = e.id " +
				"WHERE definition_id = ? AND is_template = 0 AND is_saved = 1", new String[]{String.valueOf(definition.getId())});
		Integer counter = 0;
		if (c.moveToFirst()) {
			counter = c.getInt(0);
		}
		c.close();
		return counter;
	}

	public List<Integer> getHasByDefinition(DefinitionModel definition) {
		List<Integer> ids = new ArrayList();
		// DISTINCT returns each entry id once even when the entry has several media.
		Cursor c = this.getDB().query("SELECT DISTINCT e.id " +
				"FROM entry e INNER JOIN media m \t" +
				"ON m.entry_id = e.id " +
				"WHERE definition_id = ? AND is_template = 0 AND is_saved = 1", new String[]{String.valueOf(definition.getId())});
		Integer counter = 0;
		while (c.moveToNext()) {
			ids.add(c.getInt(0));
		}
		c.close();
		return ids;
	}

	public List<MediaModel> getPhotosByEntry(EntryModel entry) {
		// type 1 = photo
		return this.getByEntryAndType(entry, MediaModel.TYPE_PHOTO);
	}

	public List<MediaModel> getAudiosByEntry(EntryModel entry) {
		// type 2 = audio
		return this.getByEntryAndType(entry, MediaModel.TYPE_AUDIO);
	}

	/**
	 * @param media
	 * @throws Exception
	 */
	public void resetTransaction(MediaModel media) throws Exception {
		// Writes only when the flag is set; an already unsynchronized model causes no query.
		if (media.getIsSynchronized()) {
			media.setIsSynchronized(false);
			this.save(media);
		}
	}

	/**
	 * @param m MediaModel
	 */
	public void save(MediaModel m) {
		this.save(m, null);
	}

	/**
	 * @param m       MediaModel
	 * @param tmpFile File
	 */
	public void save(MediaModel m, File tmpFile) {
		ContentValues c = new ContentValues();
		c.put("entry_id", m.getEntryId());
		c.put("type", m.getType());
		// getInfos() must not be null, since its string form is stored.
		c.put("infos", m.getInfos().toString());
		c.put("is_synchronized", (m.getIsSynchronized() == true) ? 1 : 0);
		c.put("version", m.getVersion());

		// A non-null id always means update, with no check that the row exists, and the temporary
		// file is not used on this path.
		if (m.getId() != null) {
			this.getDB().update("media", c, "id=?", new String[]{String.valueOf(m.getId())});
		} else {
			int id = this.getDB().insert("media", c);
			// Only a positive insert result is taken as the new id.
			if (id > 0) {
				m.setId(id);
			}
			// The file is moved after the id is set because the target path is built from the id;
			// photos then also get a thumbnail.
			if (null != tmpFile) {
				File toFile = this.getFile(m);
				tmpFile.renameTo(toFile);
				if (m.getType() == MediaModel.TYPE_PHOTO) {
					this.createThumbnail(m);
				}
			}
		}
	}

	private List<MediaModel> getByEntryAndType(EntryModel entry, int type) {
		List<MediaModel> result = new ArrayList<>();
		Cursor c = this.getDB().query("SELECT * FROM media WHERE entry_id = ? AND type = ?", new String[]{String.valueOf(entry.getId()), String.valueOf(type)});
		while (c.moveToNext()) {
			result.add(ModelMapper.media(c));
		}
		c.close();
		return result;
	}

	public String getPath(MediaModel m) {
		return this.getPath(m, null);
	}

	/**
	 * The suffix comes before the extension, e.g. id 12, photo, version 2, suffix "_thumbnail"
	 * gives "<media dir>/12_thumbnail.jpg", while version 1 gives "<media dir>/12_thumbnail".
	 */
	private String getPath(MediaModel m, String postFix) {
		String path = this.getContext().IO().getMediaPath().getAbsolutePath() + "/" + m.getId();
		if (null != postFix) {
			path += postFix;
		}
		if (m.getVersion() > 1) {
			// only files of version 2 and later carry a file ending
			if (m.getType() == MediaModel.TYPE_AUDIO) {
				path += ".wav";
			} else if (m.getType() == MediaModel.TYPE_PHOTO) {
				path += ".jpg";
			}
		}
		return path;
	}

	public File getFile(MediaModel m) {
		File mediaModelFile = new File(this.getPath(m));
		return mediaModelFile;
	}

	/**
	 * @param m MediaModel
	 */
	private void createThumbnail(MediaModel m) {
		BitmapService bitmapService = new BitmapService();
		File mediaModelFile = this.getFile(m);
		// The orientation is read from the original file and passed on as the rotation, so the
		// thumbnail is written already turned.
		float rotation = bitmapService.getOrientation(this.getContext(), Uri.fromFile(mediaModelFile));
		bitmapService.resizeBitmapFileToFile(mediaModelFile, this.getThumbnailFile(m), 256, rotation);
	}

	/**
	 * @param m MediaModel
	 * @return Bitmap
	 */
	public Bitmap getThumbnailBitmap(MediaModel m) {
		File f = this.getThumbnailFile(m);
		// A missing thumbnail is generated on demand before decoding; BitmapFactory.decodeFile
		// returns null when the file cannot be decoded.
		if (false == f.exists()) {
			this.createThumbnail(m);
		}
		return BitmapFactory.decodeFile(f.getPath());
	}

	/**
	 * @param key
	 * @param model
	 * @return ModelCache
	 */
	@Override
	protected ModelCache createCacheInstance(Object key, Object model) {
		MediaCache c = new MediaCache();
		c.setModel(model);
		return c;
	}

	/**
	 * @param m
	 * @return
	 */
	private File getThumbnailFile(MediaModel m) {
		File mediaModelFile = new File(this.getPath(m, "_thumbnail"));
		return mediaModelFile;
	}

	/**
	 * Typed cache entry returning the stored object as a MediaModel.
	 */
	class MediaCache extends ModelCache {
		MediaCache() {
		}

		@Override
		MediaModel getModel() {
			return (MediaModel) this.getModelObject();
		}
	}
}
