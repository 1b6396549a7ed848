/*
 * Turns the current row of an Android Cursor into one library model per call: entries, properties,
 * definitions, projects, media, maps, map tiles, map markers and the placements of entries and
 * markers on maps. Each static method creates a fresh model, looks up each column by name with
 * getColumnIndex and copies the value through the model's setters. Integer flag columns count as
 * true only when the stored value is exactly 1. JSON columns are parsed with org.json, and text
 * dates become Date values; a parse failure is swallowed so the rest of the row still maps. The
 * caller owns the cursor and must position it on a row first, and no method here moves or closes
 * it.
 */
package ch.renlevio.rbp.journal_lib;

import android.database.Cursor;
import android.graphics.RectF;

import ch.renlevio.rbp.journal_lib.models.DefinitionModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.EntryMapModel;
import ch.renlevio.rbp.journal_lib.models.EntryModel;
import ch.renlevio.rbp.journal_lib.models.MapMarkerModel;
import ch.renlevio.rbp.journal_lib.models.MapModel;
import ch.renlevio.rbp.journal_lib.models.MapTileModel;
import ch.renlevio.rbp.journal_lib.models.MediaModel;
import ch.renlevio.rbp.journal_lib.models.ProjectModel;
import ch.renlevio.rbp.journal_lib.models.PropertyModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelMapper
{
    /**
     * Loads entry model from cursor
     *
     * @param ctx
     * @param cursor
     *
     * @return
     */
    public static EntryModel entry(Context ctx, Cursor cursor)
    {
        EntryModel entry = new EntryModel();

        // The cursor must expose the name under the alias entry_name rather than name; the
        // property, definition and project mappers below follow the same prefixed pattern.
        entry.setId(cursor.getInt(cursor.getColumnIndex("id")));
        entry.setDefinitionId(cursor.getInt(cursor.getColumnIndex("definition_id")));
        entry.setNumber(cursor.getInt(cursor.getColumnIndex("number")));

        // properties
        entry.setName(cursor.getString(cursor.getColumnIndex("entry_name")));
        // Compared with 1, so 0, 2 or any other stored value reads as false; every flag column in
        // this class is read the same way.
        entry.setIsTemplate(cursor.getInt(cursor.getColumnIndex("is_template")) == 1);
        entry.setIsSaved(cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);
        entry.setIsSynchronized(cursor.getInt(cursor.getColumnIndex("is_synchronized")) == 1);

        // property array
        try
        {
            // A data value that does not parse as a JSON object is replaced with an empty
            // JSONObject rather than left unset.
            entry.setData(new JSONObject(cursor.getString(cursor.getColumnIndex("data"))));
        }
        catch (JSONException ignored)
        {
            entry.setData(new JSONObject());
        }

        // created date
        DateFormat format =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        // An empty string skips parsing. A value that does not match the yyyy-MM-dd HH:mm:ss
        // pattern above leaves createdAt unset instead of failing the whole row.
        String date = cursor.getString(cursor.getColumnIndex("created_at"));
        if (date.length() > 0)
        {
            try
            {
                entry.setCreatedAt(format.parse(date));
            }
            catch (ParseException ignored)
            {
            }
        }

        // Runs after every column has been copied, so ctx.entry().updateEntryModel receives an
        // entry that already carries its id, definition id, flags and data.
        ctx.entry().updateEntryModel(entry);

        return entry;
    }

    /**
     * Maps one property row; autocomplete_after_chars and type are copied as raw ints with no
     * range check.
     */
    public static PropertyModel property(Cursor cursor)
    {
        PropertyModel property = new PropertyModel();

        property.setId(cursor.getInt(cursor.getColumnIndex("id")));
        property.setName(cursor.getString(cursor.getColumnIndex("property_name")));
        property.setDefinitionId(cursor.getInt(cursor.getColumnIndex("definition_id")));
        property.setRequired(cursor.getInt(cursor.getColumnIndex("required")) == 1);
        property.setIsAutocomplete(cursor.getInt(cursor.getColumnIndex("is_autocomplete")) == 1);
        property.setAutocompleteAfterChars(cursor.getInt(cursor.getColumnIndex("autocomplete_after_chars")));
        property.setType(cursor.getInt(cursor.getColumnIndex("type")));

        try
        {
            // Unlike entry data, a choices value that is not a JSON array only prints a stack
            // trace, and setChoices is never called for that row.
            property.setChoices(new JSONArray(cursor.getString(cursor.getColumnIndex("choices"))));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return property;
    }

    /**
     * Maps one definition row; the name is read from definition_name, so the query must alias it
     * that way.
     */
    public static DefinitionModel definition(Cursor cursor)
    {
        DefinitionModel def = new DefinitionModel();

        def.setId(cursor.getInt(cursor.getColumnIndex("id")));
        def.setProjectId(cursor.getInt(cursor.getColumnIndex("project_id")));
        def.setName(cursor.getString(cursor.getColumnIndex("definition_name")));
        def.setTitlePropertyId(
            cursor.getInt(
                cursor.getColumnIndex("title_property_id")
            )
        );
        def.setTransactionId(cursor.getString(cursor.getColumnIndex("transaction_uid")));
        def.setIsMapEnabled(cursor.getInt(cursor.getColumnIndex("is_map_enabled")) == 1);

        return def;
    }

    /**
     * Maps one project row; the name comes from project_name and location is copied as plain text.
     */
    public static ProjectModel project(Cursor cursor)
    {
        ProjectModel project = new ProjectModel();
        project.setId(cursor.getInt(cursor.getColumnIndex("id")));
        project.setName(cursor.getString(cursor.getColumnIndex("project_name")));
        project.setLocation(cursor.getString(cursor.getColumnIndex("location")));

        return project;
    }

    /**
     * Loads MediaModel from cursor
     *
     * @param cursor
     *
     * @return
     */
    public static MediaModel media(Cursor cursor)
    {
        MediaModel media = new MediaModel();
        media.setId(cursor.getInt(cursor.getColumnIndex("id")));
        media.setEntryId(cursor.getInt(cursor.getColumnIndex("entry_id")));
        media.setType(cursor.getInt(cursor.getColumnIndex("type")));
        media.setIsSynchronized(cursor.getInt(cursor.getColumnIndex("is_synchronized")) == 1);
        media.setVersion(cursor.getInt(cursor.getColumnIndex("version")));

        try
        {
            // An infos value that fails to parse only prints a stack trace; the other media fields
            // are still filled.
            media.setInfos(new JSONObject(cursor.getString(cursor.getColumnIndex("infos"))));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return media;
    }

    /**
     * Maps one map row; unlike the entry, property, definition and project mappers, the name
     * column here is plain name. tile_count_x and tile_count_y are copied as stored, not derived
     * from width and height.
     */
    public static MapModel map(Cursor cursor)
    {
        MapModel map = new MapModel();
        map.setId(cursor.getInt(cursor.getColumnIndex("id")));
        map.setDefinitionId(cursor.getInt(cursor.getColumnIndex("definition_id")));
        map.setName(cursor.getString(cursor.getColumnIndex("name")));
        map.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        map.setIsActive(cursor.getInt(cursor.getColumnIndex("is_active")) == 1);
        map.setChecksum(cursor.getString(cursor.getColumnIndex("checksum")));
        map.setPosition(cursor.getInt(cursor.getColumnIndex("position")));
        map.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
        map.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
        map.setTileCountX(cursor.getInt(cursor.getColumnIndex("tile_count_x")));
        map.setTileCountY(cursor.getInt(cursor.getColumnIndex("tile_count_y")));

        return map;
    }

    public static MapTileModel mapTile(Cursor cursor)
    {
        MapTileModel tile = new MapTileModel();
        // Tile ids are read as strings; every other id read in this class is an int.
        tile.setId(cursor.getString(cursor.getColumnIndex("id")));
        tile.setMapId(cursor.getInt(cursor.getColumnIndex("map_id")));
        tile.setPosX(cursor.getInt(cursor.getColumnIndex("pos_x")));
        tile.setPosY(cursor.getInt(cursor.getColumnIndex("pos_y")));
        tile.setOffsetX(cursor.getInt(cursor.getColumnIndex("offset_x")));
        tile.setOffsetY(cursor.getInt(cursor.getColumnIndex("offset_y")));
        tile.setChecksum(cursor.getString(cursor.getColumnIndex("checksum")));

        return tile;
    }

    /**
     * label_border_color and label_position are copied as raw ints with no range check.
     */
    public static MapMarkerModel mapMarker(Cursor cursor)
    {
        MapMarkerModel marker = new MapMarkerModel();
        marker.setId(cursor.getInt(cursor.getColumnIndex("id")));
        marker.setName(cursor.getString(cursor.getColumnIndex("name")));
        marker.setIsSingle(cursor.getInt(cursor.getColumnIndex("is_single")) == 1);
        marker.setOffsetX(cursor.getInt(cursor.getColumnIndex("offset_x")));
        marker.setOffsetY(cursor.getInt(cursor.getColumnIndex("offset_y")));
        marker.setLabelBorderColor(cursor.getInt(cursor.getColumnIndex("label_border_color")));
        marker.setChecksum(cursor.getString(cursor.getColumnIndex("checksum")));
        marker.setLabelPosition(cursor.getInt(cursor.getColumnIndex("label_position")));

        return marker;
    }

    public static EntryMapModel entryMap(Cursor cursor)
    {
        EntryMapModel entryMap = new EntryMapModel();
        entryMap.setId(cursor.getInt(cursor.getColumnIndex("id")));
        entryMap.setEntryId(cursor.getInt(cursor.getColumnIndex("entry_id")));
        entryMap.setMapId(cursor.getInt(cursor.getColumnIndex("map_id")));
        entryMap.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
        // left, top and scale are read as floats, while number and the tile positions stay ints.
        entryMap.setLeft(cursor.getFloat(cursor.getColumnIndex("left")));
        entryMap.setTop(cursor.getFloat(cursor.getColumnIndex("top")));
        entryMap.setScale(cursor.getFloat(cursor.getColumnIndex("scale")));
        entryMap.setIsSynchronized(cursor.getInt(cursor.getColumnIndex("is_synchronized")) == 1);
        entryMap.setIsSaved(cursor.getInt(cursor.getColumnIndex("is_saved")) == 1);

        // modified date
        String date = cursor.getString(cursor.getColumnIndex("modified_at"));
        // modified_at is parsed with Database.dateTimeFormatter, not the local pattern used for
        // entries. An empty string or a parse failure leaves modifiedAt unset.
        if (date.length() > 0)
        {
            try
            {
                entryMap.setModifiedAt(Database.dateTimeFormatter.parse(date));
            }
            catch (ParseException ignored)
            {
            }
        }

        // RectF takes (left, top, right, bottom); extract_w and extract_h hold the right and
        // bottom edges, as EntryMapStorage.save writes them.
        entryMap.setExtract(
            new RectF(
                cursor.getFloat(cursor.getColumnIndex("extract_x")),
                cursor.getFloat(cursor.getColumnIndex("extract_y")),
                cursor.getFloat(cursor.getColumnIndex("extract_w")),
                cursor.getFloat(cursor.getColumnIndex("extract_h"))
            )
        );
        entryMap.setTilePosX(cursor.getInt(cursor.getColumnIndex("tile_pos_x")));
        entryMap.setTilePosY(cursor.getInt(cursor.getColumnIndex("tile_pos_y")));

        return entryMap;
    }

    /**
     * Links an entry map (entry_map_id) to a map marker (map_marker_id) at the float coordinates
     * left and top.
     */
    public static EntryMapMarkerModel entryMapMarker(Cursor cursor)
    {
        EntryMapMarkerModel entryMapMarker = new EntryMapMarkerModel();
        entryMapMarker.setId(cursor.getInt(cursor.getColumnIndex("id")));
        entryMapMarker.setEntryMapId(cursor.getInt(cursor.getColumnIndex("entry_map_id")));
        entryMapMarker.setMapMarkerId(cursor.getInt(cursor.getColumnIndex("map_marker_id")));
        entryMapMarker.setLeft(cursor.getFloat(cursor.getColumnIndex("left")));
        entryMapMarker.setTop(cursor.getFloat(cursor.getColumnIndex("top")));

        return entryMapMarker;
    }
}
