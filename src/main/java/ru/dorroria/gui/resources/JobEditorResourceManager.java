/*
 * Loads a fixed set of Swing icons and one texture image from resource files stored beside this
 * class, and exposes each as a public static final constant. Each constant is filled by getIcon or
 * getBufImage during static initialization, in the order the fields are declared, so every image
 * is read when the class is first initialized. A failed icon load prints a message and leaves its
 * constant null, so code that uses these constants must allow for null. createDefaultBufImage
 * builds a 16 by 16 transparent image without reading any file.
 */
package ru.dorroria.gui.resources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class JobEditorResourceManager extends ResourceManager {

	/**
	 * The view icons below use bare file names with no size in them; the suffixed groups further
	 * down follow the number that appears in each file name.
	 */
	public static final ImageIcon DICT_ICON = getIcon("dict_view.png");
	public static final ImageIcon FLOW_ICON = getIcon("flow_view.png");
	public static final ImageIcon UI_ICON = getIcon("ui.png");
	public static final ImageIcon DESCR_ICON = getIcon("descr.png");
	public static final ImageIcon GSL_ICON = getIcon("gsl.png");
	public static final ImageIcon KEY_ASSIST_ICON = getIcon("keyassist.png");
    public static final ImageIcon MASPRO_ICON = getIcon("maspro.png");
	public static final ImageIcon MP_ICON = getIcon("mp.png");
    public static final ImageIcon CONSOLE_ICON = getIcon("console_view.png");
    public static final ImageIcon PARAM_EXCEPTION_ICON = getIcon("care.png");

    /**
     * These three constants carry a _24 suffix to match the "24" in their file names, unlike the
     * unsuffixed care.png above.
     */
    public static final ImageIcon PARAM_EXCEPTION_ICON_24 = getIcon("care_24.png");
    public static final ImageIcon PARAM_EXCEPTION_ICON_1_24 = getIcon("care1_24.png");
    public static final ImageIcon PARAM_EXCEPTION_ICON_2_24 = getIcon("care2_24.png");



    public static final ImageIcon DRAG_MODULE_ICON = getIcon("drag_module.png");
    public static final ImageIcon DRAG_IFTHN_ICON = getIcon("drag_ifthn.png");
    

    public static final ImageIcon TELBEZA_LOGO_ICON = getIcon("telbeza.png");
    public static final ImageIcon WIKI_LOGO_ICON_22 = getIcon("wiki_22.png");
    public static final ImageIcon HELP_ICON_22 = getIcon("help_22.png");
    
    public static final ImageIcon PVR_ABOUT_ICON = getIcon("pvr-splash.png");
    public static final ImageIcon PVR_LOGO_ICON = getIcon("pvr-icon.png");
    
    public static final ImageIcon PVRM_ABOUT_ICON = getIcon("pvrmod-splash.png");
    
    public static final ImageIcon FLOW_CHART_ICON_16 = getIcon("flow_16.png");
    public static final ImageIcon DEFAULT_BLUE_ICON_12 = getIcon("default_blue12.png");
    public static final ImageIcon DEFAULT_GRAY_ICON_12 = getIcon("default_gray12.png");
    public static final ImageIcon SQUARE_BLUE_ICON_12 = getIcon("square_blue12.png");
    public static final ImageIcon SQUARE_GRAY_ICON_12 = getIcon("square_gray12.png");

    /**
     * The only GIF in the set; ImageIcon reads GIF as well as PNG, so no separate loader is
     * needed.
     */
    public static final ImageIcon DOC_ICON_16 = getIcon("doc_16.gif");
    
    public static final ImageIcon ADD_ICON_22 = getIcon("add22.png");
    public static final ImageIcon COPY_ICON_22 = getIcon("copy22.png");
    public static final ImageIcon CUT_ICON_22 = getIcon("cut22.png");
    public static final ImageIcon DUPLI_ICON_22 = getIcon("dupli22.png");
    public static final ImageIcon GRID_ICON_22 = getIcon("grid22.png");
    public static final ImageIcon SCROLL_ICON_22 = getIcon("scroll22.png");
    public static final ImageIcon LINK_ICON_2222 = getIcon("link_32.png");
    public static final ImageIcon GRID_ICON = getIcon("grid.png");
    public static final ImageIcon EXIT_ICON = getIcon("exit.png");
    public static final ImageIcon NEW_ICON_22 = getIcon("new22.png");
    public static final ImageIcon OK_ICON_22 = getIcon("ok22.png");
    public static final ImageIcon OPEN_ICON_22 = getIcon("open22.png");
    public static final ImageIcon PASTE_ICON_22 = getIcon("paste22.png");
    public static final ImageIcon REDO_ICON_22 = getIcon("redo22.png");
    public static final ImageIcon RELOAD_ICON_22 = getIcon("reload22.png");
    public static final ImageIcon REMOVE_ICON_22 = getIcon("remove22.png");
    public static final ImageIcon SAVE_ICON_22 = getIcon("save22.png");
    public static final ImageIcon SAVEAS_ICON_22 = getIcon("saveas22.png");
    public static final ImageIcon SUBMIT_ICON_22 = getIcon("submit22.png");
    public static final ImageIcon SUBMIT_ICON = getIcon("submit.png");
    public static final ImageIcon COMPARE_ICON_22 = getIcon("compare_22.png");
    public static final ImageIcon UNDO_ICON_22 = getIcon("undo22.png");
	public static final ImageIcon PIN_ICON_22 = getIcon("pin.png");


    //modifier icons
    public static final ImageIcon ALL_ICON_16 = getIcon("all16.png");
    public static final ImageIcon ALL_OR_NONE_ICON_16 = getIcon("all_or_none16.png");
    public static final ImageIcon SINGLE_ICON_16 = getIcon("single16.png");
    public static final ImageIcon SINGLE_OR_NONE_ICON_16 = getIcon("single_or_none16.png");
    /**
     * Resource lookup matches the file name exactly, so the file is spelled "greather" here while
     * the constant is spelled GREATER; renaming the file alone would make this icon null.
     */
    public static final ImageIcon SINGLE_OR_GREATER_ICON_16 = getIcon("single_or_greather16.png");
    public static final ImageIcon ALL_DIFFERENT_ICON_16 = getIcon("all_different16.png");

    public static final ImageIcon OCC_GREATER_ICON_16 = getIcon("occ_greather16.png");
    public static final ImageIcon OCC_GREATER_OR_EQUAL_ICON_16 = getIcon("occ_greather_or_equal16.png");
    public static final ImageIcon OCC_LOWER_ICON_16 = getIcon("occ_lower16.png");
    public static final ImageIcon OCC_LOWER_OR_EQUAL_ICON_16 = getIcon("occ_lower_or_equal16.png");

    public static final ImageIcon GREATER_ICON_16 = getIcon("greather16.png");
    public static final ImageIcon GREATER_OR_EQUAL_ICON_16 = getIcon("greather_or_equal16.png");

    public static final ImageIcon MULTIPLE_ICON_16 = getIcon("multiple16.png");

    public static final ImageIcon DEPENDENCY_ICON_16 = getIcon("dependency16.png");
    public static final ImageIcon INV_DEPENDENCY_ICON_16 = getIcon("invdependency16.png");
    public static final ImageIcon LINK_DEPENDENCY_ICON_16 = getIcon("linkdependency16.png");

    //modifier icons 8
    public static final ImageIcon ALL_ICON_8 = getIcon("all8.png");
    public static final ImageIcon ALL_OR_NONE_ICON_8 = getIcon("all_or_none8.png");
    public static final ImageIcon SINGLE_ICON_8 = getIcon("single8.png");
    public static final ImageIcon SINGLE_OR_NONE_ICON_8 = getIcon("single_or_none8.png");
    public static final ImageIcon SINGLE_OR_GREATER_ICON_8 = getIcon("single_or_greather8.png");
    public static final ImageIcon ALL_DIFFERENT_ICON_8 = getIcon("all_different8.png");

    public static final ImageIcon OCC_GREATER_ICON_8 = getIcon("occ_greather8.png");
    public static final ImageIcon OCC_GREATER_OR_EQUAL_ICON_8 = getIcon("occ_greather_or_equal8.png");
    public static final ImageIcon OCC_LOWER_ICON_8 = getIcon("occ_lower8.png");
    public static final ImageIcon OCC_LOWER_OR_EQUAL_ICON_8 = getIcon("occ_lower_or_equal8.png");

    public static final ImageIcon GREATER_ICON_8 = getIcon("greather8.png");
    public static final ImageIcon GREATER_OR_EQUAL_ICON_8 = getIcon("greather_or_equal8.png");

    public static final ImageIcon MULTIPLE_ICON_8 = getIcon("multiple8.png");

    public static final ImageIcon DEPENDENCY_ICON_8 = getIcon("dependency8.png");
    public static final ImageIcon INV_DEPENDENCY_ICON_8 = getIcon("invdependency8.png");
    public static final ImageIcon LINK_DEPENDENCY_ICON_8 = getIcon("linkdependency8.png");

    public static final ImageIcon MODULE_ICON_16 = getIcon("module16.png");
    public static final ImageIcon OPTION_ICON_16 = getIcon("option16.png");
    public static final ImageIcon GROUP_ICON_16 = getIcon("group16.png");
    public static final ImageIcon GROUPS_ICON_16 = getIcon("groups16.png");
    public static final ImageIcon RELATIONS_ICON_16 = getIcon("relations16.png");
    public static final ImageIcon PARAMETER_ICON_16 = getIcon("param16.png");

    public static final ImageIcon LINKED_OPTION_ICON_16 = getIcon("option_l_16.png");
    public static final ImageIcon LINKED_GROUP_ICON_16 = getIcon("group_l_16.png");

    public static final ImageIcon GROUP_ICON = getIcon("group.png");
    public static final ImageIcon AUXBUF_ICON = getIcon("auxbuf.png");
    public static final ImageIcon MAINBUF_ICON = getIcon("mainbuf.png");
    public static final ImageIcon CALLLOOP_ICON = getIcon("callloop.png");
    public static final ImageIcon CHECKBOX_ICON = getIcon("checkbox.png");
    public static final ImageIcon COMMENT_ICON = getIcon("comment.png");
    public static final ImageIcon FILE_ICON = getIcon("file.png");
    public static final ImageIcon DATABASE_ICON = getIcon("database.png");
    public static final ImageIcon LIBRARY_ICON = getIcon("library.png");
    public static final ImageIcon MENU_ICON = getIcon("menu.png");
    public static final ImageIcon SERIES_ICON = getIcon("series.png");
    public static final ImageIcon TEXT_ICON = getIcon("text.png");
    public static final ImageIcon VALUE_ICON = getIcon("value.png");
	public static final ImageIcon ATTRIBUTE_ICON = getIcon("attr_helper.png");

    public static final ImageIcon RECTANGLE_ICON = getIcon("rectangle.png");
    public static final ImageIcon RHOMB_ICON = getIcon("rhomb.png");
    public static final ImageIcon OVAL_ICON = getIcon("oval.png");
    
    public static final ImageIcon ADD_ICON = getIcon("add.png");
    public static final ImageIcon DELETE_ICON = getIcon("delete.png");   
    public static final ImageIcon ADD_DO_ICON = getIcon("addDO.png");
    public static final ImageIcon DELETE_DO_ICON = getIcon("deleteDO.png");       
    public static final ImageIcon CHECK_DICTIONARY = getIcon("checkDict.png");
    public static final ImageIcon TEST_PARAMETERS = getIcon("testParams.png");    
    public static final ImageIcon CHECK_DICTIONARY_16 = getIcon("checkDict16.png");
    public static final ImageIcon GSL_CONVERTION = getIcon("GSLConvertion24.png");    
    public static final ImageIcon CREATE_CODE = getIcon("create_code.png");    
    
    public static final ImageIcon AUTOPARSE_ON = getIcon("ap_on.png");    
    public static final ImageIcon AUTOPARSE_OFF = getIcon("ap_off.png");
    public static final ImageIcon AUTOPARSE_UNDO = getIcon("ap_undo.png");
    public static final ImageIcon AUTOPARSE_GLOB_UNDO = getIcon("ap_gl_undo.png");
    /**
     * Unlike the icons, this is a BufferedImage decoded by ImageIO, which gives direct pixel
     * access. It is filled in the middle of the icon fields, so any exception from getBufImage
     * here stops class initialization before the fields after it are set.
     */
    public static final BufferedImage TEXTURE =  getBufImage("theme.png");
    
    
    public static final ImageIcon COMMENT_BLOCK_ICON_16 = getIcon("pvr_comm16.png");
    public static final ImageIcon UNCOMMENT_BLOCK_ICON_16 = getIcon("pvr_uncomm16.png");
    public static final ImageIcon COMMENT_BLOCK_ICON_22 = getIcon("pvr_comm22.png");
    public static final ImageIcon MENU_VERT = getIcon("menu_vert.png");
    public static final ImageIcon PRINT_ICON_16 = getIcon("pvr_print16.png");
    
    public static final ImageIcon GOTO_ICON_16 = getIcon("pvr_goto16.png");
    public static final ImageIcon UNDO_ICON_16 = getIcon("pvr_undo16.png");
    public static final ImageIcon REDO_ICON_16 = getIcon("pvr_redo16.png");
    public static final ImageIcon UNCOMMENT_BLOCK_ICON_22 = getIcon("pvr_uncomm22.png");
    
    public static final ImageIcon  SWITCH_PARAMETER_NAMES =	getIcon("switch_prmtr_name.png");
    public static final ImageIcon  SWITCH_TEXT_LAYOUT = getIcon("switch_text_layout.png");


    /**
     * Builds an ImageIcon from a file name resolved against this class's package, and returns it
     * or null. Any exception is caught, so one missing icon never stops the rest of the static
     * fields from loading.
     */
    private static ImageIcon getIcon(String fileName) {
        ImageIcon icon = null;
        try {
            // A relative name such as "add22.png" is looked up by Class.getResource in the same
            // package directory as this class. When the file is absent, getResource returns null
            // and the ImageIcon(URL) constructor throws on that null URL, which sends control to
            // the catch block.
            icon = new ImageIcon(
                    JobEditorResourceManager.class.getResource(fileName));
        } catch (Exception e) {
            // The failure is only reported on standard error; e.getMessage() can itself be null,
            // in which case the text ends with "null".
            System.err.println(
                    "Cannot load icon from "+fileName+": "+e.getMessage());
        }
        // Stays null when construction failed, so the constant it initializes is null as well.
        return icon;
    }
    
    /**
     * Reads a resource into a BufferedImage using ImageIO, returning null if the read fails with
     * an IOException. Only IOException is absorbed, so any other exception raised while reading
     * escapes to the static initializer that called this method.
     */
    private static  BufferedImage getBufImage(String fileName) {
		
    	BufferedImage bufferedImage = null;
    	try {
			// Same relative lookup as getIcon. The file must exist, because a null URL here is
			// passed straight on to ImageIO.read.
			URL url = JobEditorResourceManager.class
					.getResource(fileName);
            bufferedImage = ImageIO.read(url);  //available in jar
             
            }catch (IOException e) {}
    	
    // Null after a caught IOException, and also null if ImageIO found no reader for the file's
    // format, since ImageIO.read returns null in that case.
    return bufferedImage;
	}
   
    /*Creates a blank transparent image*/
    private static BufferedImage createDefaultBufImage(){
		// A fixed side length, so the result is always 16 by 16, which is 256 pixels.
		int DEF_SIZE = 16;
		BufferedImage resBuffImage = null; 
		
		// A new TYPE_INT_ARGB image starts with every pixel set to zero, and a zero alpha channel
		// is what makes it fully transparent without drawing anything on it.
		resBuffImage = new BufferedImage(DEF_SIZE, DEF_SIZE, 
				  BufferedImage.TYPE_INT_ARGB);

	return resBuffImage;	
    }




}
