/*
 * Collects integer resource identifiers into nested holder classes grouped by kind: layouts,
 * views, strings, drawables, menus and a boolean. Each field copies the same-named R constant when
 * its holder class is first initialized. Nothing is computed here; callers only read these fields.
 */
package it.valrevan.common;

/**
 * The app's resources used by the file picker and the save-to activity.
 */
public final class ResourceIds {
    /**
     * Private and empty, so the outer class is never instantiated; only the nested classes carry
     * values.
     */
    private ResourceIds() {
    }

    /**
     * Layout identifiers. As in every group here, the fields are static but not final, so a read
     * returns whatever was last assigned, starting from the R value.
     */
    public static final class LayoutIds {
        public static int file_picker = R.layout.file_picker;
        public static int file_picker_item = R.layout.file_picker_item;
        public static int send_to_sdcard = R.layout.send_to_sdcard;
    }

    /**
     * View identifiers are copied from R.id. A name can repeat in another group with a different
     * value: ViewIds.confirm comes from R.id and StringIds.confirm from R.string, so the two are
     * not interchangeable.
     */
    public static final class ViewIds {
        public static int cancel = R.id.cancel;
        public static int confirm = R.id.confirm;
        public static int current_path = R.id.current_path;
        public static int file_name = R.id.file_name;
        public static int home = R.id.home;
        public static int image = R.id.image;
        public static int new_folder = R.id.new_folder;
        public static int recycler_view = R.id.recycler_view;
        public static int save = R.id.save;
        public static int save_as = R.id.save_as;
        public static int save_as_grp = R.id.save_as_grp;
        public static int save_mode_grp = R.id.save_mode_grp;
        public static int text = R.id.text;
    }

    /**
     * These are string resource ids, not text; getString or a similar lookup turns them into
     * words.
     */
    public static final class StringIds {
        public static int confirm = R.string.confirm;
        public static int confirm_file_overwrite = R.string.confirm_file_overwrite;
        public static int error = R.string.error;
        public static int error_access_denied = R.string.error_access_denied;
        public static int error_cant_create_folder = R.string.error_cant_create_folder;
        public static int error_mandatory_field = R.string.error_mandatory_field;
        public static int error_readonly_directory = R.string.error_readonly_directory;
        public static int error_readonly_file = R.string.error_readonly_file;
        public static int folder_name = R.string.folder_name;
        public static int new_folder = R.string.new_folder;
        public static int save_to_sd_card = R.string.save_to_sd_card;
        public static int sdcard = R.string.sdcard;
    }

    /**
     * Icon identifiers, one for a file and one for a folder.
     */
    public static final class DrawableIds {
        public static int ic_file = R.drawable.ic_file;
        public static int ic_folder = R.drawable.ic_folder;
    }

    /**
     * Menu resource identifiers, kept apart from the same-named layout ids.
     */
    public static final class MenuIds {
        public static int file_picker = R.menu.file_picker;
        public static int save_to = R.menu.save_to;
    }

    /**
     * A boolean resource id; its value has to be read from resources at run time.
     */
    public static final class BoolIds {
        public static int large_layout = R.bool.large_layout;
    }
}
