/*
 * Holds the table and column names used to build SQL against the schema that Database creates, as
 * string constants with no state or methods. Names repeat across tables, such as id, type,
 * checksum, number, offset_x, left and top, so a constant shows its table only through its prefix,
 * and queries joining tables must qualify the column. Several columns exist only after a given
 * upgrade step has run.
 */
package ch.renlevio.rbp.journal_lib;

public abstract class Entity {
	
	/**
	 * These five tables are dropped and recreated by upgrade step 1.
	 */
	public static final String TABLE_PROJECT = "project";
	public static final String TABLE_DEFINITION = "definition";
	public static final String TABLE_PROPERTY = "property";		
	public static final String TABLE_ENTRY = "entry";
	public static final String TABLE_MEDIA = "media";
	
	/**
	 * The map tables come from upgrade step 2.
	 */
	public static final String TABLE_MAP = "map";
	public static final String TABLE_MAP_TILE = "map_tile";
	public static final String TABLE_MAP_MARKER = "map_marker";
	public static final String TABLE_ENTRY_MAP = "entry_map";
	public static final String TABLE_ENTRY_MAP_MARKER = "entry_map_marker";
	
	public static final String FIELD_PROJECT_ID = "id";
	public static final String FIELD_PROJECT_NAME = "project_name";
	public static final String FIELD_PROJECT_LOCATION = "location";
	
	public static final String FIELD_DEFINITION_ID = "id";
	public static final String FIELD_DEFINITION_PROJECT_ID = "project_id";
	public static final String FIELD_DEFINITION_NAME = "definition_name";
	/**
	 * Nullable, so a definition may have no title property.
	 */
	public static final String FIELD_DEFINITION_TITLE_PROPERTY_ID = "title_property_id";
	public static final String FIELD_DEFINITION_TRANSACTION_UID = "transaction_uid";
	/**
	 * This column and the next are added by ALTER TABLE in step 2 with default 0.
	 */
	public static final String FIELD_DEFINITION_IS_DELETED = "is_deleted";
	public static final String FIELD_DEFINITION_IS_MAP_ENABLED = "is_map_enabled";
	
	public static final String FIELD_PROPERTY_ID = "id";
	public static final String FIELD_PROPERTY_DEFINITION_ID = "definition_id";
	public static final String FIELD_PROPERTY_NAME = "property_name";
	public static final String FIELD_PROPERTY_TYPE = "type";
	public static final String FIELD_PROPERTY_REQUIRED = "required";
	public static final String FIELD_PROPERTY_ORD = "ord";
	public static final String FIELD_PROPERTY_CHOICES = "choices";
	/**
	 * Both autocomplete columns arrive in step 2; the character count is nullable while the flag
	 * defaults to 0.
	 */
	public static final String FIELD_PROPERTY_IS_AUTOCOMPLETE = "is_autocomplete";
	public static final String FIELD_PROPERTY_AUTOCOMPLETE_AFTER_CHARS = "autocomplete_after_chars";
	
	public static final String FIELD_ENTRY_ID = "id";
	public static final String FIELD_ENTRY_DEFINITION_ID = "definition_id";
	/**
	 * Nullable, so the schema does not require an entry to have a number.
	 */
	public static final String FIELD_ENTRY_NUMBER = "number";
	public static final String FIELD_ENTRY_NAME = "entry_name";
	public static final String FIELD_ENTRY_DATA = "data";
	/**
	 * Defaults to local time through DATETIME('now', 'localtime'), in the pattern of
	 * Database.dateTimeFormatter.
	 */
	public static final String FIELD_ENTRY_CREATED_AT = "created_at";
	/**
	 * The three flags are INT columns defaulting to 0.
	 */
	public static final String FIELD_ENTRY_IS_TEMPLATE = "is_template";
	public static final String FIELD_ENTRY_IS_SAVED = "is_saved";
	public static final String FIELD_ENTRY_IS_SYNCHRONIZED = "is_synchronized";	
	
	public static final String FIELD_MEDIA_ID = "id";
	public static final String FIELD_MEDIA_ENTRY_ID = "entry_id";
	public static final String FIELD_MEDIA_TYPE = "type";
	public static final String FIELD_MEDIA_INFOS = "infos";
	public static final String FIELD_MEDIA_IS_SYNCHRONIZED = "is_synchronized";	
	/**
	 * Added in step 4; rows that existed before get 1.
	 */
	public static final String FIELD_MEDIA_VERSION = "version";	
	
	//MAP entity fields
	public static final String FIELD_MAP_ID = "id";
	public static final String FIELD_MAP_DEFINITION_ID = "definition_id";
	public static final String FIELD_MAP_NAME = "name";
	public static final String FIELD_MAP_DESCRIPTION = "description";
	public static final String FIELD_MAP_IS_ACTIVE = "is_active";
	public static final String FIELD_MAP_WIDTH = "width";
	public static final String FIELD_MAP_HEIGHT = "height";
	public static final String FIELD_MAP_POSITION = "position";
	public static final String FIELD_MAP_TILE_COUNT_X = "tile_count_x";
	public static final String FIELD_MAP_TILE_COUNT_Y = "tile_count_y";
	public static final String FIELD_MAP_CHECKSUM = "checksum";
	
	// MAP_TILE entity fields
	public static final String FIELD_MAP_TILE_ID = "id";
	public static final String FIELD_MAP_TILE_MAP_ID = "map_id";
	public static final String FIELD_MAP_TILE_POS_X = "pos_x";
	public static final String FIELD_MAP_TILE_POS_Y = "pos_y";
	public static final String FIELD_MAP_TILE_OFFSET_X = "offset_x";
	public static final String FIELD_MAP_TILE_OFFSET_Y = "offset_y";	
	public static final String FIELD_MAP_TILE_CHECKSUM = "checksum";
	
	// MAP_MARKER entity fields
	public static final String FIELD_MAP_MARKER_ID = "id";
	public static final String FIELD_MAP_MARKER_IS_SINGLE = "is_single";
	public static final String FIELD_MAP_MARKER_NAME = "name";
	public static final String FIELD_MAP_MARKER_OFFSET_X = "offset_x";
	public static final String FIELD_MAP_MARKER_OFFSET_Y = "offset_y";
	public static final String FIELD_MAP_MARKER_LABEL_BORDER_COLOR = "label_border_color";
	public static final String FIELD_MAP_MARKER_LABEL_POSITION = "label_position";
	public static final String FIELD_MAP_MARKER_CHECKSUM = "checksum";
	
	// ENTRY_MAP entity fields
	public static final String FIELD_ENTRY_MAP_ID = "id";
	public static final String FIELD_ENTRY_MAP_ENTRY_ID = "entry_id";
	public static final String FIELD_ENTRY_MAP_MAP_ID = "map_id";
	public static final String FIELD_ENTRY_MAP_TOP = "top";
	public static final String FIELD_ENTRY_MAP_LEFT = "left";
	public static final String FIELD_ENTRY_MAP_SCALE = "scale";
	public static final String FIELD_ENTRY_MAP_EXTRACT_X = "extract_x";
	public static final String FIELD_ENTRY_MAP_EXTRACT_WIDTH = "extract_w";
	public static final String FIELD_ENTRY_MAP_EXTRACT_Y = "extract_y";
	public static final String FIELD_ENTRY_MAP_EXTRACT_HEIGHT = "extract_h";
	/**
	 * tile_pos_x and tile_pos_y are NOT NULL without defaults, so an entry_map insert must set
	 * both.
	 */
	public static final String FIELD_ENTRY_MAP_TILE_POS_X = "tile_pos_x";
	public static final String FIELD_ENTRY_MAP_TILE_POS_Y = "tile_pos_y";
	/**
	 * Added in step 5 and nullable.
	 */
	public static final String FIELD_ENTRY_MAP_NUMBER = "number";
	public static final String FIELD_ENTRY_MAP_IS_SAVED = "is_saved";
	public static final String FIELD_ENTRY_MAP_IS_SYNCHRONIZED = "is_synchronized";	
	/**
	 * Defaults to CURRENT_TIMESTAMP, which SQLite gives in UTC, while entry.created_at defaults to
	 * local time.
	 */
	public static final String FIELD_ENTRY_MAP_MODIFIED_AT = "modified_at";	
	
	// ENTRY_MAP_MARKER entity fields
	public static final String FIELD_ENTRY_MAP_MARKER_ID = "id";
	/**
	 * Links a row of entry_map to a row of map_marker; both ids are NOT NULL.
	 */
	public static final String FIELD_ENTRY_MAP_MARKER_ENTRY_MAP_ID = "entry_map_id";
	public static final String FIELD_ENTRY_MAP_MARKER_MAP_MARKER_ID = "map_marker_id";
	public static final String FIELD_ENTRY_MAP_MARKER_TOP = "top";
	public static final String FIELD_ENTRY_MAP_MARKER_LEFT = "left";
	
	/**
	 * These are not column names in the schema, though INFO_CREATED_AT has the same text as the
	 * entry column.
	 */
	public static final String INFO_CREATED_AT = "created_at";
	public static final String INFO_DURATION = "duration";
	public static final String INFO_FILE_SIZE = "filesize";

}
