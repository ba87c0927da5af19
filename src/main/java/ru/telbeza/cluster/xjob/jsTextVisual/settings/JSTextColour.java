/*
 * Holds one display colour per kind of job-editor text, each with a flag for whether it paints the
 * background, a flag for whether it is drawn dimmed, and a hint label. The static initializer
 * fills in every constant through the put overloads. It runs only after all constants exist, so it
 * can set their instance fields. getColour and getDefaultValue return the stored colour, dimmed
 * when the flag is set. getValue parses a stored string and applies the same dimming, so a dimmed
 * constant yields a translucent colour from either path.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.settings;

import java.awt.Color;

import javax.swing.JTextPane;

import ru.dorroria.util.ColorUtils;
import ru.telbeza.utils.Translator;

/**
 * colours for range of text views
 *
 */
public enum JSTextColour implements JSProperty {
    /**
     * Each of the constants below gets its colour, flags and hint from a put call in the static
     * block. A constant left out there would keep a null colour.
     */
    PatchInstructionColour,
    PatchDetailsColour,
    PatchListInstructionColour,
    GeoModInstructionColour,
    PatchListDetailsColour,
    ReadInstructionColour,
    ReadDetailsColour,
    LoopNameColour,
    CommentColour,
    ModuleNameColour,
    ModuleCodingColour,
    UnknownModuleNameColour,
    LibriNameColour,
    LibriNumberColour,
    BufferNameColour,
    BufferCodingColour,
    OptionNameColour,
    OptionCodingColour,
    GroupNameColour,
    ParameterNameColour,
    ParameterCodingColour,
    DefaultValueColour,
    EditedValueColour,
    ModuleSwitchColour,
    PROCSInstructionColour,
    PROCSDetailsColour,
    AsproExpressionColour,
    RepeatMarkerColour,
    MiscellaneousColour,
    FlowAnnotationColour,
    InsertHintColour,
    EndMarkerColour,
    UnsupportedColour,
    ErrorHighlightColour,

    HighlightColour,
    SelectionColour,
    MandatoryColour,
    OptionalColour,
    GoodPreviewColour,
    BadPreviewColour;

    static {
        //foreground
        put(PatchInstructionColour, Color.RED.darker().darker(),
                "PATCH_INSTRUCTIONS");
        put(PatchDetailsColour, Color.BLACK,
                "PATCH_DETAILS");
        // Color.darker scales each channel by 0.7, so RED.darker().darker() turns 255 into 178 and
        // then 124, giving (124, 0, 0).
        put(PatchListInstructionColour, Color.RED.darker().darker(),
                "PATCH_LIST_INSTRUCTIONS");
        put(GeoModInstructionColour, Color.RED.darker().darker(),
                "GEOMOD_INSTRUCTIONS");
        put(PatchListDetailsColour, Color.BLACK,
                "PATCH_LIST_DETAILS");
        put(ReadInstructionColour, Color.RED.darker().darker(),
                "READ_INSTRUCTIONS");
        put(ReadDetailsColour, Color.BLACK,
                "READ_DETAILS");
        put(LoopNameColour, Color.BLACK,
                "LOOP_NAMES");
        put(CommentColour, Color.CYAN.darker().darker(),
                "COMMENTS");
        put(ModuleNameColour, Color.BLUE.darker(),
                "MODULE_NAMES");
        put(ModuleCodingColour, Color.RED.darker(),
                "MODULE_GSL_CODING");
        put(UnknownModuleNameColour, Color.CYAN.darker(),
                "UNKNOWN_MODULE_NAMES");
        put(LibriNameColour, Color.MAGENTA.darker().darker(),
                "LIBRI_NAMES");
        put(LibriNumberColour, Color.RED.darker(),
                "LIBRI_NUMBERS");
        put(BufferNameColour, Color.RED.darker(),
                "BUFFER_NAMES");
        put(BufferCodingColour, Color.BLUE.darker(),
                "BUFFER_GSL_CODING");
        put(OptionNameColour, Color.YELLOW.darker().darker(),
                "OPTION_NAMES");
        put(OptionCodingColour, Color.GRAY.darker(),
                "OPTION_GSL_ENCODING");
        put(GroupNameColour, Color.GREEN.darker().darker(),
                "GROUP_NAMES");
        put(ParameterNameColour, Color.CYAN.darker().darker(),
                "PARAMETER_NAMES");
        put(ParameterCodingColour, Color.MAGENTA.darker(),
                "PARAMETER_GSL_CODING");
        put(DefaultValueColour, Color.BLUE.darker().darker(),
                "DEFAULT_PARAMETER_VALUES");
        put(EditedValueColour, Color.RED.darker(),
                "EDITED_PARAMETER_VALUES");
        put(ModuleSwitchColour, Color.MAGENTA.darker(),
                "MODULE_SWITCHES");
        put(PROCSInstructionColour, Color.RED.darker().darker(),
                "PROCS_INSTRUCTIONS");
        put(PROCSDetailsColour, Color.BLACK,
                "PROCS_DETAILS");
        put(AsproExpressionColour, Color.ORANGE.darker(),
                "TABLE_WORK_EXPRESSIONS");
        put(RepeatMarkerColour, Color.GREEN.darker().darker(),
                "REPEAT_MARKERS");
        put(MiscellaneousColour, Color.BLACK,
                "MISCELLANEOUS_TEXT");
        put(FlowAnnotationColour, Color.GRAY,
                "FLOW_ANNOTATION");
        // InsertHintColour is the only foreground constant with the dim flag set, so its black
        // comes back as (0, 0, 0, 60).
        put(InsertHintColour, Color.BLACK, false, true,
                "MODULE_INSERTION_HINTS");
        put(EndMarkerColour, Color.MAGENTA,
                "END_MARKERS");
        put(UnsupportedColour, new Color(179, 179, 255),
                "UNSUPPORTED_OBJECTS");
        put(ErrorHighlightColour, Color.RED,
                "ERROR_UNDERLINING");

        //background
        put(HighlightColour, new Color(0xD8, 0xF2, 0xF2), true,
                "HIGHLIGHTS");
        // A throwaway JTextPane is built during class initialization only to read its selection
        // colour. This default therefore follows the look and feel in effect when the enum first
        // loads.
        put(SelectionColour, new JTextPane().getSelectionColor(), true,
                "SELECTED_TEXT");
        // Both this constant and OptionalColour are background and dimmed, so getColour returns
        // (0xFF, 0xCC, 0x99, 60) here rather than the opaque colour.
        put(MandatoryColour, new Color(0xFF, 0xCC, 0x99), true, true,
                "MANDATORY_PARAMETERS");
        put(OptionalColour, new Color(0x99, 0x99, 0xFF), true, true,
                "OPTIONAL_PARAMETERS");
        put(GoodPreviewColour, new Color(0xCC, 0xFF, 0xCC), true,
                "SUCCESSFUL_PREVIEW");
        put(BadPreviewColour, new Color(0xFF, 0xCC, 0xCC), true,
                "FAILED_PREVIEW");
    }

    /**
     * Shortcut for a foreground colour that is not dimmed.
     */
    private static void put(JSTextColour c, Color colour, String h) {
        put(c, colour, false, h);
    }

    /**
     * Shortcut for a colour that is not dimmed, with b choosing background or foreground.
     */
    private static void put(JSTextColour c, Color colour, boolean b, String h) {
        put(c, colour, b, false, h);
    }

    /**
     * Sets the mutable fields of one constant and is called only from the static block. The hint
     * is translated once here, so the stored string is fixed from class load on.
     */
    private static void put(JSTextColour c, Color colour, boolean b, boolean d,
            String h) {
        c.colour = colour;
        c.background = b;
        c.dim = d;
        c.hint = Translator.translateJobEditor(h);
    }
    /**
     * Kept undimmed; dimming is applied each time the colour is read.
     */
    private Color colour;
    private boolean background;
    private boolean dim;
    private String hint;

    public Color getColour() {
        // For dimmed constants this builds a new Color on every call instead of returning the
        // stored instance.
        return dim ? makeDim(colour) : colour;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isDim() {
        return dim;
    }

    public String getHint() {
        return hint;
    }

    /**
     * Keeps the red, green and blue channels and replaces any alpha in c with 60 out of 255, about
     * 24 percent opacity.
     */
    public static Color makeDim(Color c) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), 60);
    }
    
    @Override
    public Object getDefaultValue() {
        // Matches getColour, so a dimmed constant reports the dimmed colour as its default.
        return getColour();
    }
    
    @Override
    public Object getValue(String strValue) {
        // Any exception from ColorUtils.getColorFor is printed and turned into null, so callers
        // must expect a null result. A parsed colour's own alpha is overwritten when dim is set.
        try {
            Color c = ColorUtils.getColorFor(strValue);
            
            return dim ? makeDim(c) : c;
        } catch (Exception exc) {
            exc.printStackTrace();
            return null;
        }
    }
}
