/*
 * Loads the application's shared icons once, when the class is initialised: each public constant
 * calls getIcon with a file name that Class.getResource resolves relative to this class's package.
 * The fields are final, so an icon that failed to load stays null for the whole run, and every
 * user of such a constant must cope with null.
 */
package ru.dorroria.gui.resources;

import javax.swing.ImageIcon;

/**
 * Общие иконки приложения. Изображения лежат в пакете этого класса.
 */
public class ResourceManager {

    /**
     * Each field is filled in source order during class initialisation, and a failure on one icon
     * does not stop the rest, because getIcon catches it.
     */
    public static final ImageIcon NEW_ICON_16 = getIcon("new16.png");
    public static final ImageIcon OPEN_ICON_16 = getIcon("open16.png");
    public static final ImageIcon SAVE_ICON_16 = getIcon("save16.png");
    public static final ImageIcon SAVEAS_ICON_16 = getIcon("saveas16.png");
    public static final ImageIcon CLOSE_ICON_16 = getIcon("close16.png");
    public static final ImageIcon EXIT_ICON_16 = getIcon("exit16.png");
    public static final ImageIcon IMPORT_ICON_16 = getIcon("import16.png");

    public static final ImageIcon CUT_ICON_16 = getIcon("cut16.png");
    public static final ImageIcon COPY_ICON_16 = getIcon("copy16.png");
    public static final ImageIcon PASTE_ICON_16 = getIcon("paste16.png");
    public static final ImageIcon DELETE_ICON_16 = getIcon("delete16.png");
    public static final ImageIcon RENAME_ICON_16 = getIcon("rename16.png");
    public static final ImageIcon SEARCH_ICON_16 = getIcon("search16.png");
    public static final ImageIcon REPLACE_ICON_16 = getIcon("replace16.png");
    public static final ImageIcon NEXT_ICON_16 = getIcon("next16.png");
    public static final ImageIcon RELOAD_ICON_16 = getIcon("reload16.png");
    public static final ImageIcon TOGGLE_CASE_ICON_16 = getIcon("toggle_case16.png");
    public static final ImageIcon FONT_ICON_16 = getIcon("font16.png");
    public static final ImageIcon TEXT_ICON_16 = getIcon("text16.png");

    public static final ImageIcon OK_ICON_16 = getIcon("ok16.png");
    public static final ImageIcon INFORMATION_ICON_16 = getIcon("information16.png");
    public static final ImageIcon WARNING_ICON_16 = getIcon("warning16.png");
    public static final ImageIcon WARNING_ICON_12 = getIcon("warning12.png");
    public static final ImageIcon PROPERTIES_ICON_16 = getIcon("properties16.png");
    public static final ImageIcon CONFIG_ICON_16 = getIcon("config16.png");
    public static final ImageIcon COMPARE_ICON_16 = getIcon("compare16.png");
    public static final ImageIcon SUBMIT_ICON_16 = getIcon("submit16.png");
    public static final ImageIcon SUBMITWITH_ICON_16 = getIcon("submitwith16.png");

    public static final ImageIcon ATTACH_ICON_16 = getIcon("attach16.png");
    public static final ImageIcon BALL_ICON_16 = getIcon("ball16.png");
    public static final ImageIcon CHECKPOINT_ICON_16 = getIcon("checkpoint16.png");

    //patch icons
    public static final ImageIcon PATCH_ICON_16 = getIcon("patch16.png");
    public static final ImageIcon PATCH_OK_16 = getIcon("patch_ok16.png");
    public static final ImageIcon PATCH_OBS_16 = getIcon("patch_obs16.png");
    public static final ImageIcon PATCH_BAD_16 = getIcon("patch_bad16.png");
    public static final ImageIcon PATCH_UNKNOWN_16 = getIcon("patch_unknown16.png");


    /**
     * Returns null instead of throwing. getResource yields null for a name not found in the
     * package, the ImageIcon constructor then fails on that null URL, and the catch below turns
     * that or any other exception into a message on standard error.
     */
    private static ImageIcon getIcon(String fileName) {
        ImageIcon icon = null;
        try {
            icon = new ImageIcon(ResourceManager.class.getResource(fileName));
        } catch (Exception e) {
            // Printing instead of rethrowing keeps the exception out of the static initialiser,
            // which would otherwise make every later use of ResourceManager fail.
            System.err.println(
                    "Cannot load icon from "+fileName+": "+e.getMessage());
        }
        // A null result means the load failed, and the message above is the only record of which
        // file it was.
        return icon;
    }
}
