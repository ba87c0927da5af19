/*
 * Shows help for job-editor elements: it builds XHTML text for a read-only pad and launches
 * external viewers for module documentation. Each viewHelp overload assembles an XHTML body in a
 * StringBuilder, using simpleText, simpleH5Text and extractFromXHTML to escape and wrap each
 * piece, and passes the result to viewHelp(String), which replaces the pad's contents. The static
 * fields curValueObj and curLibNum remember the last dictionary object shown, so a repeat request
 * for the same value or library is skipped; buffer help clears that memory. viewDtModuleHelp looks
 * a module up on a worker thread and renders it through EventQueue.invokeLater, using
 * moduleToViewHelp to drop stale results. External help finds a PDF or HTML file in a patch's xdoc
 * directory or under the cluster.alt_root tree, then starts a configured program through
 * OutputConsole.
 */
package ru.dorroria.xjob.dictVisual;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang.StringEscapeUtils;

import ru.dorroria.dict.DtBufAttributeDef;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParAttribute;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParLibrary;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.HtmlUtil;
import ru.dorroria.util.UrlTest;
import ru.dorroria.xjob.console.OutputConsole;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobHelpViewable;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.utils.Translator;
import ru.telbeza.xhtmlpad.XHTMLPad;

/**
 * Swing panel that implements XjobHelpViewable and hosts one XHTMLPad in the centre of a
 * BorderLayout. Every rendering path ends in viewHelp(String), which replaces the whole pad text;
 * nothing is appended to what was shown before.
 */
public class DictionaryHelpView extends JPanel implements XjobHelpViewable {

    private static final long serialVersionUID = -2766965911649513669L;

    /**
     * Application model; supplies the current dictionary and the configured browser, PDF reader
     * and wiki base URL properties.
     */
    private final XjobModel xjobModel;
    /**
     * Read-only XHTML view that receives every rendered help page through setText in
     * viewHelp(String).
     */
    private final XHTMLPad descriptionPane;
    /**
     * Id most recently requested through viewDtModuleHelp. The worker thread and the EDT task
     * compare it with their own id and drop their result when a newer request has replaced it.
     */
    private String moduleToViewHelp;
    /**
     * Shows lists of patch help files and QED pages for module names. It is built from the same
     * model as this panel.
     */
    private final ExternalFilesViewer externalFilesViewer;

    /**
     * Создает новый объект вида помощи для данной модели приложения.
     *
     * @param model модель приложения.
     */
    public DictionaryHelpView(XjobModel model) {
        super();
        xjobModel = model;
        descriptionPane = new XHTMLPad();
        externalFilesViewer = new ExternalFilesViewer(model);

        // The pad only displays generated help, so user editing is switched off.
        descriptionPane.setEditable(false);

        // A 2-pixel empty border and a 2-pixel vertical gap keep the pad slightly away from the
        // panel edges.
        this.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        BorderLayout borderLayout = new BorderLayout();
        borderLayout.setVgap(2);
        setLayout(borderLayout);

        // A panel that has not been laid out yet reports a size of 0 by 0, so this preferred size
        // starts at zero. The pad still fills the panel because BorderLayout stretches its CENTER
        // child to the available space.
        descriptionPane.setPreferredSize(getSize());
        add(descriptionPane, BorderLayout.CENTER);
    }

    /**
     * Picks the help source from the runtime type of the instruction, testing the types in the
     * order written. A job-less instruction yields a null dictionary, and the string overload then
     * skips the patch lookup and goes straight to the shared documentation tree. Instruction types
     * not listed do nothing.
     */
    @Override
    public void viewExternalHelp(JobInstruction instr) {
        Job job = instr.getJob();
        DtDictionary dict = (job == null) ? null : job.getDict();
        if (instr instanceof JobUndefinedModule) {
            String name = ((JobUndefinedModule) instr).getName();
            viewExternalHelp(name, dict);
        } else if (instr instanceof JobLibrary) {
            viewExternalHelp(((JobLibrary) instr).getDtLibrary().getId(), dict);
        } else if (instr instanceof JobModule) {
            viewExternalHelp(((JobModule) instr).getDtModule().getId(), dict);
        } else if (instr instanceof JobPatch) {
            JobPatch jobPatch = (JobPatch) instr;
            // A JobPatch whose dictionary patch could not be resolved has no files to open, so the
            // user only gets a short status-bar notice naming the patch.
            if (jobPatch.getDtPatch() == null) {
                viewInStatusBar(Translator.translateJobEditor("THERE_IS_NO_DOCUMENTATION") + " " + jobPatch.getName());
            } else {
                viewExternalHelp(((JobPatch) instr).getDtPatch());
            }
        }
    }

    /**
     * Same type dispatch as viewExternalHelp, but it routes to the wiki/QED viewers. For a patch,
     * it opens the QED pages of every module that the patch lists.
     */
    @Override
    public void viewQEDHelp(JobInstruction instr) {
        Job job = instr.getJob();
        DtDictionary dict = (job == null) ? null : job.getDict();
        if (instr instanceof JobUndefinedModule) {
            String name = ((JobUndefinedModule) instr).getName();
            viewQEDHelp(name, dict);
        } else if (instr instanceof JobLibrary) {
            viewQEDHelp(((JobLibrary) instr).getDtLibrary().getId(), dict);
        } else if (instr instanceof JobModule) {
            viewQEDHelp(((JobModule) instr).getDtModule().getId(), dict);
        }  else if (instr instanceof JobPatch) {
            JobPatch jobPatch = (JobPatch) instr;
            if (jobPatch.getDtPatch() == null) {
                viewInStatusBar(Translator.translateJobEditor("THERE_IS_NO_DOCUMENTATION") + " " + jobPatch.getName());
            } else {
                viewQEDHelp(((JobPatch) instr).getDtPatch());
            }
        }
    }


    /**
     * Renders a full help page for the selected instruction. An undefined module shows its patch
     * state and candidate patches. A library or module shows dictionary help, and a module also
     * shows its option and buffer attributes. A READ lists its loaded libraries, and a patch shows
     * its properties. Any other instruction type leaves the body empty, which viewHelp(String)
     * turns into the "no description" page.
     */
    @Override
    public void viewHelp(JobInstruction instr) {
        StringBuilder text = new StringBuilder("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">");
        if (instr instanceof JobUndefinedModule) {
            final JobUndefinedModule module = (JobUndefinedModule) instr;
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MODULE")).append(": ").append(module.getName())
                    .append("</xhtml:h1><xhtml:p>")
                    .append(Translator.translateJobEditor("NOT_REFERENCED_IN_THE_DEFAULT_DICTIONARY"))
                    .append("</xhtml:p>");
            // Reports whether the patch named on the undefined module actually loaded as a
            // dictionary patch and whether it carries module definitions.
            if (((JobUndefinedModule) instr).getPatch() != null) {
                text.append("<xhtml:div class='note'><xhtml:b>").append(Translator.translateJobEditor("PATCH_APPLIED")).append(": ").append("</xhtml:b>").append(module.getPatch().getName()).append("</xhtml:div>");
                DtPatch dtp = module.getPatch().getDtPatch();
                if (dtp == null) {
                    text.append("<xhtml:div class='warning'>").append(Translator.translateJobEditor("THE_PATCH")).append(module.getPatch().getName()).append(" ").append(Translator.translateJobEditor("IS_NOT_A_VALID_PATCH")).append("</xhtml:div>");
                } else {
                    boolean isXmlExists;
                    // An explicit Xml_exists property takes precedence, and only the exact string
                    // "1" counts as present. For example, "0" or "yes" both give false. Without
                    // the property, the answer falls back to whether the patch defines modules.
                    if (dtp.getProperties().containsKey("Xml_exists")) {
                        isXmlExists = dtp.getProperties().get("Xml_exists").equals("1");
                    } else {
                        isXmlExists = dtp.containsModules();
                    }
                    if (!isXmlExists) {
                        text.append("<xhtml:div class='warning'>").append(Translator.translateJobEditor("THE_PATCH")).append(module.getPatch().getName()).append(" ").append(Translator.translateJobEditor("DOES_NOT_CONTAIN_ANY_DICTIONARY")).append(Translator.translateJobEditor("IF_YOU_ENCOUNTERED")).append("</xhtml:div>");
                    }
                }
            }
            // The map is keyed by module name and gives every known patch that lists this module.
            // A null result means no patch mentions it, and then the whole table is left out.
            SortedSet<DtPatch> patches = DictionariesManager.getInstance().getPatch4Mod().get(module.getName());
            if (patches != null) {
                text.append("<xhtml:h2>").append(Translator.translateJobEditor("POSSIBLE_PATCHES")).append(": ").append("</xhtml:h2><xhtml:table >");
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("NAME_UPPER_CASE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEVELOPER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DICTIONARY"))).append("</xhtml:td><xhtml:td>").append(Translator.translateJobEditor("DISTRIBUTION_DATE")).append("</xhtml:td></xhtml:tr>");
                for (DtPatch p : patches) {
                    // Missing Developer or Distribution_date properties give null, which
                    // simpleText renders as a paragraph holding a single space. The dictionary
                    // column prints "true" or "false" according to whether the patch lists any
                    // module names.
                    text.append("<xhtml:tr><xhtml:td>").append(simpleText(p.getName())).append("</xhtml:td><xhtml:td>").append(simpleText(p.getProperties().get("Developer"))).append("</xhtml:td><xhtml:td>").append(simpleText(Boolean.toString(!p.getModuleNames().isEmpty()))).append("</xhtml:td><xhtml:td>").append(simpleText(p.getProperties().get("Distribution_date"))).append("</xhtml:td></xhtml:tr>");
                }
                text.append("</xhtml:table>");
            }
        } else if (instr instanceof JobLibrary) {
            final JobLibrary lib = (JobLibrary) instr;
            // Skips re-rendering when the same DtLibrary instance with the same number is shown
            // again, so the current text stays. The check uses identity and shares the static
            // fields with viewHelp(JobValue).
            if ((lib.getDtLibrary() == curValueObj) && (lib.getNumber() == curLibNum)) {
                return;
            }
            curValueObj = lib.getDtLibrary();
            curLibNum = lib.getNumber();
            // Pads the library number to two digits for display. For example, 7 becomes "07" and
            // 12 stays "12".
            String strNum = (lib.getNumber() < 10) ? ("0" + lib.getNumber()) : (String.valueOf(lib.getNumber()));
            // Combines the library's own help with the help of its first option, so the library is
            // expected to have at least one option. An empty option list makes get(0) throw.
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("LIBRARY")).append(": ").append(lib.getType()).append("  ").append(strNum).append("</xhtml:h1><xhtml:p>").append("(").append(lib.getOrigin()).append(")").append(extractFromXHTML(lib.getDtLibrary().getXHTMLHelp())).append(extractFromXHTML((lib.getDtLibrary().getOptions().get(0)).getXHTMLHelp())).append("</xhtml:p>");
        } else if (instr instanceof JobModule) {
            final JobModule module = (JobModule) instr;
            // Records the module as the last shown object. Unlike a library, a module is always
            // re-rendered, because no comparison is made here.
            curValueObj = module.getDtModule();
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MODULE")).append(": ").append(module.getName()).append("</xhtml:h1>");
            // When the module comes from a patched dictionary and names a patch, the page only
            // notes the patch. Otherwise, any isPatched() result other than -1 means a patch was
            // requested but supplied no dictionary, so a warning follows the note.
            if (module.getDtModule().getDict() instanceof DtPatchedDictionary && module.getPatch() != null) {
                text.append("<xhtml:div class='note'><xhtml:b>").append(Translator.translateJobEditor("PATCH_APPLIED")).append(": ").append("</xhtml:b>").append(module.getPatch().getName()).append("</xhtml:div>");
            } else if (module.isPatched() != -1) {
                text.append("<xhtml:div class='note'><xhtml:b>").append(Translator.translateJobEditor("PATCH_APPLIED")).append(": ").append("</xhtml:b>").append(module.getPatch().getName()).append("</xhtml:div>");
                text.append("<xhtml:div class='warning'>").append(Translator.translateJobEditor("THE_PATCH")).append(module.getPatch().getName()).append(" ").append(Translator.translateJobEditor("DOES_NOT_CONTAIN_ANY_DICTIONARY")).append(Translator.translateJobEditor("IF_YOU_ENCOUNTERED")).append("</xhtml:div>");
            }
            text.append("<xhtml:p>").append(extractFromXHTML(module.getDtModule().getXHTMLHelp())).append("</xhtml:p>");
            text.append("<xhtml:h2>").append(Translator.translateJobEditor("OPTION")).append(": ").append(module.getDtOption().getName()).append("</xhtml:h2><xhtml:p>").append(extractFromXHTML(module.getDtOption().getXHTMLHelp())).append("</xhtml:p>");
            // Type 2 asks the module overload for both the main input and the main output
            // attribute tables.
            text.append(getBufAttDescription(module, 2));
        } else if (instr instanceof JobREADInstruction) {
            final JobREADInstruction read = (JobREADInstruction) instr;
            // The READ path is raw text, so it goes through escapeXml before being placed inside
            // the paragraph.
            text.append("<xhtml:h1>").append("READ").append("</xhtml:h1><xhtml:p>").append(escapeXml(read.getPath())).append("</xhtml:p>");
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("LIBRARIES")).append("</xhtml:h1>");
            if (read.getLibraries().isEmpty()) {
                text.append(simpleText(Translator.translateJobEditor("THERE_IS_NO_LIBRARY_LOADED")));
            } else {
                for (JobLibrary lib : read.getLibraries()) {
                    // Each loaded library is written as raw text: the word LIBRI, the library type
                    // and its two-digit number.
                    String strNum = (lib.getNumber() < 10) ? ("0" + lib.getNumber()) : (String.valueOf(lib.getNumber()));
                    text.append("LIBRI  ").append(lib.getType()).append("  ").append(strNum);
                }
            }
        } else if (instr instanceof JobPatch) {
            final JobPatch patch = (JobPatch) instr;
            // The heading states the direction of the instruction: PATCH when isPatched() is true,
            // otherwise UNPATCH.
            if (patch.isPatched()) {
                text.append("<xhtml:h1>").append(Translator.translateJobEditor("PATCH")).append(": ");
            } else {
                text.append("<xhtml:h1>").append(Translator.translateJobEditor("UNPATCH")).append(": ");
            }
            if (patch.getName() == null) {
                text.append(Translator.translateJobEditor("UNKNOWN_NAME"));
            } else {
                text.append(patch.getName());
            }
            text.append("</xhtml:h1>");
            if (patch.getDtPatch() == null) {
                text.append(simpleText(Translator.translateJobEditor("THERE_IS_NO_REAL_PATCH")));
            } else {
                // A Required_patch property is shown as a warning above the usual patch
                // description.
                if (patch.getDtPatch().getProperties().containsKey("Required_patch")) {
                    text.append("<xhtml:div class='warning'><xhtml:b>").append(Translator.translateJobEditor("REQUIRED_PATCHES")).append(": </xhtml:b>").append(patch.getDtPatch().getProperties().get("Required_patch")).append("</xhtml:div>");
                }
                text.append(getPatchDescription(patch.getDtPatch()));
            }
        }
        text.append("</xhtml:body>");
        viewHelp(text.toString());
        // The scroll runs after setText so that a long page opens at its top rather than at the
        // previous scroll position.
        scrollTextToBeginning();
    }

    /**
     * Normalises a dictionary help string into XHTML. Null gives the translated "no description"
     * text. An empty string is returned as is. Text containing the "<xhtml:" prefix is treated as
     * ready-made markup and inserted verbatim. Anything else is escaped and wrapped by simpleText.
     * For example, "Gain <5 dB" has no prefix, so its "<" becomes "&lt;" inside a left-aligned
     * paragraph.
     */
    private String extractFromXHTML(String xhtmlHelp) {
        if (xhtmlHelp == null) {
            return Translator.translateJobEditor("NO_DESCRIPTION");
        }
        if (xhtmlHelp.isEmpty()) {
            return xhtmlHelp;
        }
        final String BODY = "<xhtml:";
        return (xhtmlHelp.contains(BODY)) ? xhtmlHelp : simpleText(xhtmlHelp);
    }

    /**
     * Эскейпит xml.
     *
     * @param str текст для эскейпинга.
     * @return результирующая строка с эскейпингом.
     */
    public String escapeXml(String str) {
        StringBuilder result = new StringBuilder();
        for (char c : str.toCharArray()) {
            Character ch = c;
            result.append(escapeCharacter(ch.toString()));
        }
        return result.toString();
    }

    /**
     * Метод обрабатывает имеющие в написании знаки, в указанном здесь формате,
     * преобразуя их в безопасные html-элементы
     *
     * @param str исходный текст
     * @return текст с экранированными символами.
     */
    public String escapeCharacter(String str) {
        // The pattern matches a string made of exactly one ASCII character. Commons Lang's
        // escapeXml would also turn non-ASCII characters into numeric references, so this test
        // leaves them literal. A string longer than one character never matches and is returned
        // unchanged.
        if (str.matches("\\p{ASCII}")) {
            return StringEscapeUtils.escapeXml(str);
        }
        return str;
    }

    /**
     * Last dictionary object rendered, shared by every instance and by the value, library and
     * module paths. It is compared by identity to skip redundant repaints. Buffer help resets it
     * to null.
     */
    static DtObject curValueObj = null;
    /**
     * Number of the library last rendered. Together with curValueObj, it identifies a library that
     * is already on screen.
     */
    static int curLibNum = 0;

    @Override
    public void viewHelp(JobValue jobValue) {
        if (jobValue == null) {
            return;
        }
        // Menus are exempt from the repeat check, because their page also shows the currently
        // selected item, which can change while the DtParMenu instance stays the same.
        if ((jobValue.getDtObject() == curValueObj) && !(jobValue.getDtObject() instanceof DtParMenu)) {
            return;
        }
        curValueObj = jobValue.getDtObject();
        // curValueObj has already been overwritten, so returning here also clears the memory. The
        // next value with any object will then render.
        if (curValueObj == null) {
            return;
        }
        StringBuilder text = new StringBuilder();

        text.append("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:h1>").append(curValueObj.getName()).append("</xhtml:h1><xhtml:table>");

        if (jobValue.getDtObject() instanceof DtParValue) {
            DtParValue dtValue = (DtParValue) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("VALUE"))).append("</xhtml:td></xhtml:tr>");
            if ((dtValue.getDefaultValue() != null) && (!dtValue.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            // The minimum arrives as a string and is shown only when it differs from
            // Float.toString(Float.NEGATIVE_INFINITY), that is "-Infinity". An unbounded lower
            // limit therefore gives no row. The maximum is handled the same way with "Infinity".
            if (!Objects.equals(dtValue.getMinValue(), Float.toString(Float.NEGATIVE_INFINITY))) {
                if (dtValue.getType() == DtParValue.ValueType.FLOAT) {
                    text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MIN") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getMinValue())).append("</xhtml:td></xhtml:tr>");
                } else {
                    text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MIN") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getMinValue())).append("</xhtml:td></xhtml:tr>");
                }
            }
            if (!Objects.equals(dtValue.getMaxValue(), Float.toString(Float.POSITIVE_INFINITY))) {
                if (dtValue.getType() == DtParValue.ValueType.FLOAT) {
                    text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getMaxValue())).append("</xhtml:td></xhtml:tr>");
                } else {
                    text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getMaxValue())).append("</xhtml:td></xhtml:tr>");
                }
            }
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("FORMAT_WITHOUT_SPACES") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getType().value())).append("</xhtml:td></xhtml:tr>");
            // getUnit() must not be null here, because equals is called on it. Only an empty unit
            // hides the row.
            if (!dtValue.getUnit().equals("")) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("UNIT_WITHOUT_SPACES") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtValue.getUnit())).append("</xhtml:td></xhtml:tr>");
            }
        } else if (jobValue.getDtObject() instanceof DtParLibrary) {
            DtParLibrary dtLibrary = (DtParLibrary) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("LIBRARY"))).append("</xhtml:td></xhtml:tr>");
            if ((dtLibrary.getDefaultValue() != null) && (!dtLibrary.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtLibrary.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("LIBRARY") + ": ")).append("</xhtml:td><xhtml:td>").append(simpleText(dtLibrary.getLIBRI())).append("</xhtml:td></xhtml:tr>");
        } else if ((Object) jobValue.getDtObject() instanceof DtParFile) {
            DtParFile dtFile = (DtParFile) (Object) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("FILE"))).append("</xhtml:td></xhtml:tr>");
            if ((dtFile.getDefaultValue() != null) && (!dtFile.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtFile.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX_LENGTH") + ": ")).append("</xhtml:td><xhtml:td>").append(simpleText(dtFile.getMaxLength())).append("</xhtml:td></xhtml:tr>");
        } else if (jobValue.getDtObject() instanceof DtParText) {
            DtParText dtText = (DtParText) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("TEXT"))).append("</xhtml:td></xhtml:tr>");
            if ((dtText.getDefaultValue() != null) && (!dtText.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtText.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX_LENGTH") + ": ")).append("</xhtml:td><xhtml:td>").append(simpleText(dtText.getMaxLength())).append("</xhtml:td></xhtml:tr>");
        } else if (jobValue.getDtObject() instanceof DtParCallLoop) {
            DtParCallLoop dtCallLoop = (DtParCallLoop) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("CALL_LOOP"))).append("</xhtml:td></xhtml:tr>");
            // For a call-loop flag, the default is shown as yes or no instead of its raw text. Any
            // non-empty default, even "0", counts as yes.
            if ((dtCallLoop.getDefaultValue() != null) && (!dtCallLoop.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("YES_LOWER_CASE"))).append("</xhtml:td></xhtml:tr>");
            } else {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("NO_LOWER_CASE"))).append("</xhtml:td></xhtml:tr>");
            }
        } else if (jobValue.getDtObject() instanceof DtParAuxBuffer) {
            DtParAuxBuffer dtAuxBuffer = (DtParAuxBuffer) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("USE_BUFFER"))).append("</xhtml:td></xhtml:tr>");
            if ((dtAuxBuffer.getDefaultValue() != null) && (!dtAuxBuffer.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("YES_LOWER_CASE"))).append("</xhtml:td></xhtml:tr>");
            } else {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("NO_LOWER_CASE"))).append("</xhtml:td></xhtml:tr>");
            }
        } else if (jobValue.getDtObject() instanceof DtParCheckBox) {
            DtParCheckBox dtCheckBox = (DtParCheckBox) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("CHECK"))).append("</xhtml:td></xhtml:tr>");
            // A check box with no default is displayed as "0".
            if ((dtCheckBox.getDefaultValue() != null) && (!dtCheckBox.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtCheckBox.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            } else {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText("0")).append("</xhtml:td></xhtml:tr>");
            }
        } else if ((Object) jobValue.getDtObject() instanceof DtParSeries) {
            DtParSeries dtSeries = (DtParSeries) (Object) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("SERIES"))).append("</xhtml:td></xhtml:tr>");
            if ((dtSeries.getDefaultValue() != null) && (!dtSeries.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtSeries.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            // Series limits are floats, so they are compared directly against the infinities.
            // simpleText(float) prints them with Float.toString; for example, 2.5 gives
            // "<xhtml:p>2.5</xhtml:p>".
            if (dtSeries.getMinValue() != Float.NEGATIVE_INFINITY) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MIN") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtSeries.getMinValue())).append("</xhtml:td></xhtml:tr>");
            }
            if (dtSeries.getMaxValue() != Float.POSITIVE_INFINITY) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtSeries.getMaxValue())).append("</xhtml:td></xhtml:tr>");
            }
            if (!dtSeries.getUnit().equals("")) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("UNIT_WITHOUT_SPACES") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtSeries.getUnit())).append("</xhtml:td></xhtml:tr>");
            }
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DIRECTION") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtSeries.getDirection().value())).append("</xhtml:td></xhtml:tr>");
        } else if (jobValue.getDtObject() instanceof DtParMenu) {
            DtParMenu dtMenu = (DtParMenu) jobValue.getDtObject();
            // A DtParMenu object is expected to belong to a JobParMenu. Any other holder makes
            // this cast throw ClassCastException.
            JobParMenu parMenu = (JobParMenu) jobValue;
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("MENU") + ":")).append("</xhtml:td></xhtml:tr>");

            // The menu page closes the property table early, so the menu's own help appears
            // between the type row and the small default and selection tables.
            text.append("</xhtml:table>").append(extractFromXHTML(jobValue.getDtObject().getXHTMLHelp()));
            DtParMenuItem defaultItem = dtMenu.getDefaultItem();
            if (defaultItem != null) {
                text.append("<xhtml:table><xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(defaultItem.getName())).append("</xhtml:td></xhtml:tr></xhtml:table>");
            }
            // Looks up the job item that matches the menu's current value. A null result means
            // nothing matches, and the selection block is left out.
            JobParameter selectedItem = parMenu.getItem(parMenu.getValue());
            if (selectedItem != null) {
                text.append("<xhtml:table><xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("SELECTED_ITEM") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(selectedItem.getDtObject().getName())).append("</xhtml:td></xhtml:tr>");
                text.append("</xhtml:table>").append(extractFromXHTML(selectedItem.getDtObject().getXHTMLHelp()));

            }
            // The menu branch finishes and shows its own page and returns, so the shared
            // table-close and description tail below is not added a second time.
            text.append("</xhtml:body>");
            viewHelp(text.toString());
            return;
        } else if ((Object) jobValue.getDtObject() instanceof DtParAttribute) {
            DtParAttribute dtAttr = (DtParAttribute) (Object) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("ATTRIBUTE"))).append("</xhtml:td></xhtml:tr>");

            if ((dtAttr.getDefaultValue() != null) && (!dtAttr.getDefaultValue().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEFAULT") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtAttr.getDefaultValue())).append("</xhtml:td></xhtml:tr>");
            }
            if (dtAttr.getType() != null) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("ATTRIBUTE_TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtAttr.getType().value())).append("</xhtml:td></xhtml:tr>");
            }

        } else if (jobValue.getDtObject() instanceof DtParDataBase) {
            DtParDataBase dtDataBase = (DtParDataBase) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("VALUE"))).append("</xhtml:td></xhtml:tr>");
            if (dtDataBase.getDataStoreType() != null) {
                dtDataBase.getDataStoreType();
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DATASTORE_TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtDataBase.getDataStoreType().value())).append("</xhtml:td></xhtml:tr>");
            }
            if ((dtDataBase.getBusinessType() != null) && (!dtDataBase.getBusinessType().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("BUSINESS_TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtDataBase.getBusinessType())).append("</xhtml:td></xhtml:tr>");
            }
            // The linked data-base parameter is listed only when it exists and has a non-empty
            // name.
            if ((dtDataBase.getLinkedDtParDataBase() != null) && (!dtDataBase.getLinkedDtParDataBase().getName().equals(""))) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEPENDS_FROM") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtDataBase.getLinkedDtParDataBase().getName())).append("</xhtml:td></xhtml:tr>");
            }

        } else if (jobValue.getDtObject() instanceof DtGroup) {
            DtGroup dtGroup = (DtGroup) jobValue.getDtObject();
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(Translator.translateJobEditor("GROUP"))).append("</xhtml:td></xhtml:tr>");

            // Occurrence limits of 1 or less are treated as unremarkable and are not shown. For
            // example, min 2 and max 1 produce only the minimum row.
            if (dtGroup.getMinOccurs() > 1) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MIN_OCCURRENCES") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtGroup.getMinOccurs())).append("</xhtml:td></xhtml:tr>");
            }
            if (dtGroup.getMaxOccurs() > 1) {
                text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("MAX_LENGTH") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(dtGroup.getMaxOccurs())).append("</xhtml:td></xhtml:tr>");
            }
        } else if (jobValue.getDtObject() instanceof DtParMenuItem) {
            // A menu item shows its parent menu's page instead. The parent's object is a
            // DtParMenu, which is exempt from the repeat check, so the page is always redrawn. The
            // parent must be a JobParMenu.
            JobParMenu parMenu = (JobParMenu) jobValue.getParent();
            viewHelp(parMenu);
            return; // Показываем description родителя.
        }

        // Shared tail for every non-menu type: it closes the property table and appends the
        // object's help, normalised by extractFromXHTML.
        text.append("</xhtml:table>").append(extractFromXHTML(jobValue.getDtObject().getXHTMLHelp())).append("</xhtml:body>");
        viewHelp(text.toString());

    }

    @Override
    public void viewHelp(JobBufferable jobBuffer) {
        if (jobBuffer == null) {
            return;
        }
        JobModule module = jobBuffer.getOwner();
        curValueObj = null;

        String header = "";
        String type = null;
        String name = null;
        String description = null;
        String attributes = null;

        if (jobBuffer instanceof JobMainBuffer) {
            header = Translator.translateJobEditor("MAIN_BUFFER_OF") + " " + module.getName();
            // A main buffer is marked as unreal when the owning module has no buffers in that
            // direction. hasBuffers takes 0 for input and 1 for output, the same codes used by
            // attribute types.
            if ((jobBuffer.getType() == DtParAuxBuffer.BufferType.INPUT) && !module.hasBuffers(0)) {
                type = Translator.translateJobEditor("UNREAL");
            }
            if ((jobBuffer.getType() == DtParAuxBuffer.BufferType.OUTPUT) && !module.hasBuffers(1)) {
                type = Translator.translateJobEditor("UNREAL");
            }
            attributes = getBufAttDescription(jobBuffer);
        } else if (jobBuffer instanceof JobAuxBuffer) {
            header = Translator.translateJobEditor("AUXILIARY_BUFFER_OF") + " " + module.getName();
            DtParameter dtParam = ((JobAuxBuffer) jobBuffer).getDtParameter();
            name = dtParam.getName();
            description = extractFromXHTML(dtParam.getXHTMLHelp());
            attributes = getBufAttDescription(jobBuffer);
        } else if (jobBuffer instanceof JobPseudoBuffer) {
            header = Translator.translateJobEditor("BUFFER_OF_ELSE_BRANCH") + " " + module.getName();
            type = Translator.translateJobEditor("UNREAL");
            description = Translator.translateJobEditor("IT_BEGINS_THE_ELSE");
        }
        StringBuilder text = new StringBuilder();
        text.append("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:h1>").append(header).append("</xhtml:h1><xhtml:table>");
        // The type cell is the buffer type's value() text. When a marker was set above, it follows
        // after a comma, for example "<type>, <unreal>".
        if (type == null) {
            type = jobBuffer.getType().value();
        } else {
            type = jobBuffer.getType().value() + ", " + type;
        }
        text.append("<xhtml:tr><xhtml:td>").append(simpleText(Translator.translateJobEditor("TYPE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(type)).append("</xhtml:td></xhtml:tr>");
        text.append("<xhtml:tr><xhtml:td>").append(simpleText(Translator.translateJobEditor("VALUE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(jobBuffer.getValue())).append("</xhtml:td></xhtml:tr>");
        text.append("<xhtml:tr><xhtml:td>").append(simpleText(Translator.translateJobEditor("CALLS_LOOP") + ":")).append("</xhtml:td><xhtml:td>");
        // Four loop states: no post-processing loop object shows NEVER; an empty value shows
        // NO_CALL_LOOP; "0" shows that the loop is not defined; any other value, such as "3", is
        // placed into the YES_LOOP_NUMBER format string.
        if (jobBuffer.getPostProcessingLoop() == null) {
            text.append(simpleText(Translator.translateJobEditor("NEVER")));
        } else if (jobBuffer.getPostProcessingLoop().getValue().equals("")) {
            text.append(simpleText(Translator.translateJobEditor("NO_CALL_LOOP")));
        } else if (jobBuffer.getPostProcessingLoop().getValue().equals("0")) {
            text.append(simpleText(Translator.translateJobEditor("YES_LOOP_IS_NOT_DEFINED")));
        } else {
            text.append(simpleText(String.format(Translator.translateJobEditor("YES_LOOP_NUMBER"), jobBuffer.getPostProcessingLoop().getValue())));
        }
        text.append("</xhtml:td></xhtml:tr>");
        if (name != null) {
            text.append("<xhtml:tr><xhtml:td>").append(simpleText(Translator.translateJobEditor("NAME_UPPER_CASE") + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(name)).append("</xhtml:td></xhtml:tr>");
        }
        text.append("</xhtml:table>");
        // Attribute tables come before the description text, and each is left out when its value
        // is null.
        if (attributes != null) {
            text.append(attributes);
        }
        if (description != null) {
            text.append(description);
        }
        text.append("</xhtml:body>");
        viewHelp(text.toString());
    }

    /**
     * Builds attribute tables for a buffer backed by a dictionary parameter. Only attributes whose
     * type code matches the buffer direction are kept: 0 for an input buffer, 1 for an output
     * buffer. The buffer must be a JobParameter, because of the cast. A main buffer without a
     * parameter is passed to the module overload; any other buffer without one gives an empty
     * string.
     */
    private String getBufAttDescription(JobBufferable buff) {
        List<DtBufAttributeDef> i_atts_list = new ArrayList<>();
        List<DtBufAttributeDef> o_atts_list = new ArrayList<>();
        DtParameter dtParam = ((JobParameter) buff).getDtParameter();
        if (dtParam != null) {
            DtParAuxBuffer dtParMain = (DtParAuxBuffer) dtParam;
            for (DtBufAttributeDef attDef : dtParMain.getListBufAttributes()) {
                // Example: an INPUT buffer whose attributes have type codes 0, 1 and 0 yields two
                // input rows and no output table. The type-1 attribute matches neither branch and
                // is dropped.
                if (dtParMain.getType().equals(DtParAuxBuffer.BufferType.INPUT) && attDef.getType() == 0) {
                    i_atts_list.add(attDef);
                } else if (dtParMain.getType().equals(DtParAuxBuffer.BufferType.OUTPUT) && attDef.getType() == 1) {
                    o_atts_list.add(attDef);
                }
            }
        } else if (buff instanceof JobMainBuffer) {
            // Maps the main buffer's direction onto the module overload's selector: INPUT gives 0
            // and anything else gives 1, so only the matching table is produced.
            return getBufAttDescription(buff.getOwner(), buff.getType().equals(DtParAuxBuffer.BufferType.INPUT) ? 0 : 1);
        }
        // Both lists are sorted by the natural ordering of DtBufAttributeDef, so the table order
        // does not depend on dictionary order.
        Collections.sort(i_atts_list);
        Collections.sort(o_atts_list);
        StringBuilder text = new StringBuilder();
        if (i_atts_list.size() > 0) {
            text.append("<xhtml:h2>").append(Translator.translateJobEditor("INPUT_ATTRIBUTES_FOR")).append("</xhtml:h2><xhtml:p><xhtml:table>");
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(" " + Translator.translateJobEditor("ATTRIBUTE_NAME"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PARAMETER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PRESENCE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DETAILS"))).append("</xhtml:td></xhtml:tr>");
            for (DtBufAttributeDef at : i_atts_list) {
                // Builds the parameter cell, for example "Menu : Item - GSL : code - Col9-10 : x -
                // Col12-13 : y". A menu item is prefixed with its parent's name, and each code
                // suffix appears only when it is set. With no parameter, the cell is empty.
                String parameter = "";
                if (at.getParameter() != null) {
                    if (at.getParameter() instanceof DtParMenuItem) {
                        DtParMenuItem menuItem = (DtParMenuItem) at.getParameter();
                        parameter = menuItem.getParent().getName();
                        parameter += " : ";
                    }
                    parameter += at.getParameter().getName();
                    // A parameter that is present must return a non-null default GSL code, because
                    // getDefaultGSLCode() is dereferenced for all three suffixes without a check.
                    if (!at.getParameter().getCodes().isEmpty() && (!at.getParameter().getDefaultGSLCode().getValue().isEmpty())) {
                        parameter += " - GSL : " + at.getParameter().getDefaultGSLCode().getValue();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol910()) {
                        parameter += " - Col9-10 : " + at.getParameter().getDefaultGSLCode().getCol910();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol1213()) {
                        parameter += " - Col12-13 : " + at.getParameter().getDefaultGSLCode().getCol1213();
                    }
                }
                // Input rows use simpleText with true, so an empty cell still renders as a
                // paragraph holding a space. The output rows below pass false, which leaves an
                // empty cell empty.
                text.append("<xhtml:tr><xhtml:td>").append(simpleText(at.getAttributeName())).append("</xhtml:td><xhtml:td>").append(simpleText(parameter, true)).append("</xhtml:td><xhtml:td>").append(simpleText(at.getPresenceTypeStr(), true)).append("</xhtml:td><xhtml:td>").append(simpleText(((at.getDescription() != null) ? at.getDescription() : ""), true)).append("</xhtml:td></xhtml:tr>");
            }
            text.append("</xhtml:table></xhtml:p>");
        }
        if (o_atts_list.size() > 0) {
            text.append("<xhtml:h2>").append(Translator.translateJobEditor("OUTPUT_ATTRIBUTES_FOR_CURRENT")).append("</xhtml:h2><xhtml:p><xhtml:table>");
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(" " + Translator.translateJobEditor("ATTRIBUTE_NAME"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PARAMETER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PRESENCE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DETAILS"))).append("</xhtml:td></xhtml:tr>");
            for (DtBufAttributeDef at : o_atts_list) {
                String parameter = "";
                if (at.getParameter() != null) {
                    if (at.getParameter() instanceof DtParMenuItem) {
                        DtParMenuItem menuItem = (DtParMenuItem) at.getParameter();
                        parameter = menuItem.getParent().getName();
                        parameter += " : ";
                    }
                    parameter += at.getParameter().getName();
                    if (!at.getParameter().getCodes().isEmpty() && (!at.getParameter().getDefaultGSLCode().getValue().isEmpty())) {
                        parameter += " - GSL : " + at.getParameter().getDefaultGSLCode().getValue();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol910()) {
                        parameter += " - Col9-10 : " + at.getParameter().getDefaultGSLCode().getCol910();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol1213()) {
                        parameter += " - Col12-13 : " + at.getParameter().getDefaultGSLCode().getCol1213();
                    }
                }
                text.append("<xhtml:tr><xhtml:td>").append(simpleText(at.getAttributeName())).append("</xhtml:td><xhtml:td>").append(simpleText(parameter, false)).append("</xhtml:td><xhtml:td>").append(simpleText(at.getPresenceTypeStr(), false)).append("</xhtml:td><xhtml:td>").append(simpleText(((at.getDescription() != null) ? at.getDescription() : ""), false)).append("</xhtml:td></xhtml:tr>");
            }
            text.append("</xhtml:table></xhtml:p>");
        }
        return text.toString();
    }

    /**
     * Builds the module's main-buffer attribute tables from the attributes of its selected option.
     * The selector works as follows: 0 gives input only, 1 gives output only, and 2 gives both. An
     * attribute is kept only when the module really has a buffer in that direction. For example, a
     * type-0 attribute on a module without input buffers is dropped.
     */
    private String getBufAttDescription(JobModule module, int type) {
        List<DtBufAttributeDef> i_atts_list = new ArrayList<>();
        List<DtBufAttributeDef> o_atts_list = new ArrayList<>();
        for (DtBufAttributeDef attDef : module.getDtOption().getListBufAttributes()) {
            if (module.hasBuffers(0) && (attDef.getType() == 0)) {
                i_atts_list.add(attDef);
            } else if (module.hasBuffers(1) && (attDef.getType() == 1)) {
                o_atts_list.add(attDef);
            }
        }

        Collections.sort(i_atts_list);
        Collections.sort(o_atts_list);

        StringBuilder text = new StringBuilder();
        // A table is written only when its list is non-empty and the selector asks for it. For
        // example, type 1 with only input attributes produces an empty string.
        if ((i_atts_list.size() > 0) && ((type == 0) || (type == 2))) {
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MAIN_INPUT_ATTRIBUTES")).append("</xhtml:h1><xhtml:table>");

            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(" " + Translator.translateJobEditor("ATTRIBUTE_NAME"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PARAMETER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PRESENCE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DETAILS"))).append("</xhtml:td></xhtml:tr>");
            for (DtBufAttributeDef at : i_atts_list) {
                String parameter = "";
                if (at.getParameter() != null) {
                    if (at.getParameter() instanceof DtParMenuItem) {
                        DtParMenuItem menuItem = (DtParMenuItem) at.getParameter();
                        parameter = menuItem.getParent().getName();
                        parameter += " : ";
                    }
                    parameter += at.getParameter().getName();
                    if (!at.getParameter().getCodes().isEmpty() && (!at.getParameter().getDefaultGSLCode().getValue().isEmpty())) {
                        parameter += " - GSL : " + at.getParameter().getDefaultGSLCode().getValue();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol910()) {
                        parameter += " - Col9-10 : " + at.getParameter().getDefaultGSLCode().getCol910();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol1213()) {
                        parameter += " - Col12-13 : " + at.getParameter().getDefaultGSLCode().getCol1213();
                    }
                }
                // Input rows here use the one-argument simpleText, so empty cells become a
                // paragraph holding a space, unlike the output rows below.
                text.append("<xhtml:tr><xhtml:td>").append(simpleText(at.getAttributeName())).append("</xhtml:td><xhtml:td>").append(simpleText(parameter)).append("</xhtml:td><xhtml:td>").append(simpleText(at.getPresenceTypeStr())).append("</xhtml:td><xhtml:td>").append(simpleText(((at.getDescription() != null) ? at.getDescription() : ""))).append("</xhtml:td></xhtml:tr>");
            }
            text.append("</xhtml:table>");
        }
        if ((o_atts_list.size() > 0) && ((type == 1) || (type == 2))) {
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MAIN_OUTPUT_ATTRIBUTES")).append("</xhtml:h1><xhtml:p><xhtml:table>");
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(" " + Translator.translateJobEditor("ATTRIBUTE_NAME"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PARAMETER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("PRESENCE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DETAILS"))).append("</xhtml:td></xhtml:tr>");
            for (DtBufAttributeDef at : o_atts_list) {
                String parameter = "";
                if (at.getParameter() != null) {
                    if (at.getParameter() instanceof DtParMenuItem) {
                        DtParMenuItem menuItem = (DtParMenuItem) at.getParameter();
                        parameter = menuItem.getParent().getName();
                        parameter += " : ";
                    }
                    parameter += at.getParameter().getName();
                    if (!at.getParameter().getCodes().isEmpty() && (!at.getParameter().getDefaultGSLCode().getValue().isEmpty())) {
                        parameter += " - GSL : " + at.getParameter().getDefaultGSLCode().getValue();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol910()) {
                        parameter += " - Col9-10 : " + at.getParameter().getDefaultGSLCode().getCol910();
                    }
                    if (at.getParameter().getDefaultGSLCode().isSetCol1213()) {
                        parameter += " - Col12-13 : " + at.getParameter().getDefaultGSLCode().getCol1213();
                    }
                }
                text.append("<xhtml:tr><xhtml:td>").append(simpleText(at.getAttributeName())).append("</xhtml:td><xhtml:td>").append(simpleText(parameter, false)).append("</xhtml:td><xhtml:td>").append(simpleText(at.getPresenceTypeStr(), false)).append("</xhtml:td><xhtml:td>").append(simpleText(((at.getDescription() != null) ? at.getDescription() : ""), false)).append("</xhtml:td></xhtml:tr>");
            }
            text.append("</xhtml:table></xhtml:p>");
        }

        return text.toString();
    }

    /**
     * Отображает html-текст в окне просмотра справки.
     *
     * @param htmlText текст отображаемый в окне просмотра в html-формате.
     */
    @Override
    public void viewHelp(final String htmlText) {
        String viewHtmlText = htmlText;
        if (viewHtmlText.equals("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"></xhtml:body>")) {
            viewHtmlText = "<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:p>" + Translator.translateJobEditor("NO_DESCRIPTION") + "</xhtml:p></xhtml:body>";
        }
        descriptionPane.setText(viewHtmlText);
    }

    /**
     * Отображает справку о заданном патче.
     *
     * @param dtPatch патч, информацию о котором нужно отобразить.
     * @param dict словарь, по которому определяется, является ли патч патчем по умолчанию.
     */
    void viewHelp(DtPatch dtPatch, DtDictionary dict) {
        final StringBuilder text = new StringBuilder();
        text.append("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:h1>").append(Translator.translateJobEditor("PATCH")).append(": ").append(dtPatch.getName()).append("</xhtml:h1>");
        if (dict.getDefaultPatches().contains(dtPatch)) {
            text.append(simpleText("(" + Translator.translateJobEditor("DEFAULT_LOWER_CASE") + ")"));
        }
        if (dtPatch.getProperties().containsKey("Required_patch")) {
            text.append("<xhtml:div class='warning'><xhtml:b>").append(Translator.translateJobEditor("REQUIRED_PATCHES")).append(": </xhtml:b>").append(dtPatch.getProperties().get("Required_patch")).append("</xhtml:div>");
        }
        text.append(getPatchDescription(dtPatch));
        text.append("</xhtml:body>");
        viewHelp(text.toString());
        scrollTextToBeginning();
    }

    /**
     * Отображает возможную справку вовне для заданного патча.
     *
     * @param dtPatch патч, для которого пытаемся отобразить справку.
     */
    void viewExternalHelp(DtPatch dtPatch) {
        if (dtPatch == null) {
            return;
        }
        List<File> files = getAllHelpFiles(dtPatch);
        if (files.isEmpty()) {
            viewInStatusBar(Translator.translateJobEditor("THERE_IS_NO_DOCUMENTATION") + " " + dtPatch.getName());
        } else if (files.size() > 1) {
            // Case-insensitive name order, so "b.pdf" and "A.html" are listed as "A.html", then
            // "b.pdf".
            files.sort(new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return o1.getName().compareToIgnoreCase(o2.getName());
                }

                @Override
                public boolean equals(Object obj) {
                    return false;
                }
            });
        }
        externalFilesViewer.viewFiles(files);
    }

    /**
     * Отображает QED-справку для всех модулей заданного патча.
     *
     * @param dtPatch патч, для модулей которого отображается справка.
     */
    void viewQEDHelp(DtPatch dtPatch) {
        if (dtPatch == null) {
            return;
        }
        // Passes every module name of the patch to the QED viewer in one call.
        List<String> modules = dtPatch.getAllModuleNames();
        externalFilesViewer.viewQED(modules);
    }

    /**
     * Данный метод при помощи WIKI формирует справку для выбранного модуля.
     *
     * @param moduleID идентификатор модуля,которой отрыть в WIKI
     * @param dict не используется.
     */
    void viewQEDHelp(final String moduleID, DtDictionary dict) {
        
        // The page address is the WikiUrl property text with the module id appended directly. For
        // example, a base ending in "/" plus id ABC gives the base followed by ABC. The property
        // must be set, because toString() is called on it.
        String url = xjobModel.getProperty(XjobPropertyType.WikiUrl).toString()+moduleID;
            // When UrlTest rejects the address, the reason goes to the console's error stream, and
            // a dialog repeats it with an added "no wiki page" line. No browser is started.
            if(!UrlTest.test(url))
         {
                    String consoleMessage = String.format(Translator.translateJobEditor("CANNOT_OPEN_WIKI_HELP"), moduleID)+" "
                            + String.format(Translator.translateJobEditor("URL_NOT_VALID"),url)
                            +"\n";
                    String message =consoleMessage
                            + String.format(Translator.translateJobEditor("NO_WIKI_PAGE"),moduleID);
                   OutputConsole.getInstance().addLineToOutput(
                            System.err,consoleMessage);
                   JOptionPane.showMessageDialog(null, message);
                   return;
         }
            // The command is the configured browser program followed by the URL as its single
            // argument. Only an IOException from launching is reported, in a dialog.
            String[] commandArray = {
                (String) xjobModel.getProperty(XjobPropertyType.HTMLBrowser), url
            };
        try {
            OutputConsole.getInstance().executeCommand(commandArray, false, true);
        } catch (IOException e) {
            String message = String.format(Translator.translateJobEditor("CANNOT_OPEN_WIKI_HELP"), moduleID);
            JOptionPane.showMessageDialog(null, message + ":\n" + e.getMessage());
        }
    }

    /**
     * Пытается отобразить справку, ассоциированную с заданным модулем или
     * библиотекой. При этом происходит поиск во всех используемых в данный
     * момент патчах.
     *
     * @param moduleID идентификатор модуля или библиотеки, для которого
     * пытаемся отобразить справку.
     * @param dict словарь, в патчах которого ищется справка.
     */
    void viewExternalHelp(String moduleID, DtDictionary dict) {
        String path = null;

        String fileName = moduleID.startsWith("LIB") ? "LIB" + moduleID.substring(3) : moduleID;

        if (dict instanceof DtPatchedDictionary) {
            DtPatchedDictionary patchedDict = (DtPatchedDictionary) dict;

            File helpFile = null;
            // The used patch's xdoc/PDF.english directory is searched for an exact file name. For
            // ids starting with LIB, a second attempt is made with the raw id.
            // findExternalHelpInPatch returns null for a null patch, so that call needs no guard.
            if (patchedDict.getUsedPatch(moduleID) != null) {
                helpFile = findExternalHelpInPatch(fileName + ".pdf", patchedDict.getUsedPatch(moduleID));
            }
            if (helpFile == null && moduleID.startsWith("LIB")) {
                helpFile = findExternalHelpInPatch(moduleID + ".pdf", patchedDict.getUsedPatch(moduleID));
            }
            if (helpFile != null) {
                path = helpFile.getAbsolutePath();
            }
        }
        if (path == null) {
            // If the system property is unset, string concatenation puts the text "null" at the
            // start of the path, and the later existence checks fail.
            String altRoot = System.getProperty("cluster.alt_root");
            String level = DictionariesManager.getInstance().getCurrentLevel();
            String sep = System.getProperty("file.separator");
            path = altRoot + sep + "lv" + level + sep + "doc" + sep + "modules" + sep;
            File dir = new File(path);
            // fileName is used as a regular expression, followed by any characters and ".pdf". For
            // example, id ABC accepts "ABC_draft.pdf" and "ABC.pdf".
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches(fileName + ".*\\.pdf");
                }
            };
            if (!new File(path + fileName + ".pdf").exists()) {
                System.out.println("Cannot open help file " + path + fileName + ".pdf: (there is no such file).");
                System.out.println("Look for a provisional documentation...");
                // File.list returns null when the directory is missing or unreadable. When several
                // files match, the first one in the listing is taken, and that listing has no
                // guaranteed order.
                String files[] = dir.list(filter);
                if (files == null || files.length == 0) {
                    System.out.println("Cannot open provisional help file " + path + fileName + "*.pdf: (there is no such file).");
                    System.out.println("Look for help file in P4DOC directory...");
                    path = altRoot + sep + "lv" + level + sep + "doc" + sep + "P4DOC" + sep;
                    path += fileName + ".pdf";
                    System.out.println("Cannot open help file " + path + ": (there is no such file).");
                    System.out.println("Look for help file in UDOC directory...");
                    // The UDOC tree is split by the first character of the id. For example, ABC
                    // resolves to .../PDF/A/ABC.pdf. If that is not a regular file, an error is
                    // printed and nothing is opened.
                    path = altRoot + sep + "lv" + level + sep + "doc" + sep + "UDOC" + sep + "DocFiles" + sep + "MODULES" + sep + "PDF" + sep + moduleID.charAt(0) + sep;
                    path = path + fileName + ".pdf";
                    if (new File(path).isFile() || new File(path).isFile()) {
                    } else {
                        System.err.println("Cannot open help file " + path + ": (there is no such file).");
                        return;
                    }
                } else {
                    path += files[0];
                }
            } else {
                path = path + fileName + ".pdf";
            }
        }

        // Starts the PDF reader with the resolved path. Any exception from the launch is shown in
        // a dialog owned by this panel.
        try {
            String[] commandArray = {
                (String) xjobModel.getProperty(XjobPropertyType.PDFReader),
                path
            };
            OutputConsole.getInstance().executeCommand(commandArray, false, true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    this,
                    Translator.translateJobEditor("CANNOT_OPEN_HELP_FILE") + " " + path + ":\n" + e.getMessage()
            );
        }

    }

    /**
     * Отображает справку по модулю словаря с заданным идентификатором.
     * Модуль ищется во вспомогательном потоке; если за это время для просмотра
     * был выбран другой модуль, результат не отображается.
     *
     * @param moduleID идентификатор модуля.
     */
    void viewDtModuleHelp(final String moduleID) {
        // The worker first records its own id in moduleToViewHelp, so a later call overwrites it.
        // The dictionary lookup then runs off the EDT, and only Swing work is posted back.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                moduleToViewHelp = moduleID;
                final DtModule module = xjobModel.getCurrentDict().getModule(moduleID);
                if (module == null) {
                    return;
                }
                // Discards the result when another module was requested while the lookup was
                // running.
                if (!moduleToViewHelp.equals(moduleID)) {
                    return;
                }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the EDT, because a newer request may have arrived
                        // between posting this task and running it.
                        if (!moduleToViewHelp.equals(moduleID)) {
                            return;
                        }
                        String title;
                        // Library ids are shown without their first three characters, so an id
                        // LIB012 is titled "012". Other modules are titled by their name.
                        if (module.getId().startsWith("LIB")) {
                            title = Translator.translateJobEditor("LIBRARY") + ": " + (module.getId()).substring(3);
                        } else {
                            title = Translator.translateJobEditor("MODULE") + ": " + module.getName();
                        }
                        String category = module.getCategory();
                        String shortHelp = module.getDescription().getShorthelp();
                        // When the requested id differs from the id of the module found, the
                        // category and short description come from the dictionary's chapter and
                        // gist entries for the requested id rather than from the module itself.
                        if (!moduleID.equals(module.getId())) {
                            category = (module.getDict().getChapterOfModule(moduleID)).getName();
                            shortHelp = module.getDict().getModuleGist(moduleID).getShortDesc();
                        }
                        StringBuilder text = new StringBuilder("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\"><xhtml:h1>" + title + "</xhtml:h1><xhtml:h2>" + Translator.translateJobEditor("CATEGORY") + ": </xhtml:h2>" + category);
                        // The short help is shown when present. Without it, the section appears
                        // only when the XHTML help is null, which extractFromXHTML renders as the
                        // "no description" text.
                        if (shortHelp != null) {
                            text.append("<xhtml:h2>").append(Translator.translateJobEditor("SHORT_HELP")).append(": ").append("</xhtml:h2>").append(simpleText(shortHelp));
                        } else if (module.getXHTMLHelp() == null) {
                            text.append("<xhtml:h2>").append(Translator.translateJobEditor("SHORT_HELP")).append(": ").append("</xhtml:h2>").append(extractFromXHTML(module.getXHTMLHelp()));
                        }
                        // Lists every option of the module as a heading followed by its normalised
                        // help.
                        for (DtOption option : module.getOptions()) {
                            text.append("<xhtml:h2>").append(Translator.translateJobEditor("OPTION")).append(": ").append(simpleText(option.getName())).append("</xhtml:h2>").append(extractFromXHTML(option.getXHTMLHelp()));
                        }
                        SortedSet<DtPatch> patches = DictionariesManager.getInstance().getPatch4Mod().get(moduleID);
                        if (patches != null) {
                            text.append("<xhtml:h2>").append(Translator.translateJobEditor("POSSIBLE_PATCHES")).append(": ").append("</xhtml:h2><xhtml:table >");
                            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("NAME_UPPER_CASE"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DEVELOPER"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DICTIONARY"))).append("</xhtml:td><xhtml:td>").append(simpleH5Text(Translator.translateJobEditor("DISTRIBUTION_DATE"))).append("</xhtml:td></xhtml:tr>");
                            for (DtPatch p : patches) {
                                text.append("<xhtml:tr><xhtml:td>").append(simpleText(p.getName())).append("</xhtml:td><xhtml:td>").append(simpleText(p.getProperties().get("Developer"))).append("</xhtml:td><xhtml:td>").append(simpleText(Boolean.toString(!p.getModuleNames().isEmpty()))).append("</xhtml:td><xhtml:td>").append(simpleText(p.getProperties().get("Distribution_date"))).append("</xhtml:td></xhtml:tr>");
                            }
                            text.append("</xhtml:table>");
                        }
                        text.append("</xhtml:body>");

                        viewHelp(text.toString());
                        scrollTextToBeginning();
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * Оборачивает текст в тэг <xhtml:p style="text-align:left"></xhtml:p> .
     *
     * @param str исходный текст.
     * @return результирующий текст с тэгами.
     */
    private String simpleText(String str) {
        return simpleText(str, true);
    }

    /**
     * Оборачивает текст в тэг <xhtml:p style="text-align:left"></xhtml:p> .
     *
     * @param str исходный текст.
     * @param p для пустой строки: если true - возвращается абзац с пробелом,
     * если false - возвращается сама строка после эскейпинга.
     * @return результирующий текст с тэгами.
     */
    private String simpleText(String str, boolean p) {
        // Non-empty text is escaped first and then passed through HtmlUtil.html2xhtml inside a
        // left-aligned paragraph. For example, "a&b" enters html2xhtml as "a&amp;b".
        if (str == null || str.isEmpty()) {
            if (p == true) {
                // The numeric space reference keeps the paragraph from being empty, so table cells
                // keep their height.
                return "<xhtml:p>&#x20;</xhtml:p>";
            } else {
                return escapeXml(str);
            }
        }
        return "<xhtml:p style=\"text-align:left\">" + HtmlUtil.html2xhtml(escapeXml(str)) + "</xhtml:p>";
    }

    /**
     * Оборачивает текст в тэг <xhtml:p><xhtml:h5></xhtml:h5></xhtml:p> .
     *
     * @param str исходный текст.
     * @return результирующий текст с тэгами.
     */
    private String simpleH5Text(String str) {
        // The text is escaped before it is wrapped in an h5 heading inside a paragraph. It must
        // not be null, because escapeXml iterates over its characters.
        return "<xhtml:p><xhtml:h5>" + escapeXml(str) + "</xhtml:h5></xhtml:p>";
    }

    /**
     * Оборачивает число в тэг <xhtml:p></xhtml:p> .
     *
     * @param value исходное число.
     * @return результирующий текст с тэгами.
     */
    private String simpleText(float value) {
        // Float.toString formatting applies. For example, 2.5f gives "2.5" and 1e7f gives "1.0E7".
        return "<xhtml:p>" + value + "</xhtml:p>";
    }

    /**
     * Оборачивает число в тэг <xhtml:p></xhtml:p> .
     *
     * @param value исходное число.
     * @return результирующий текст с тэгами.
     */
    private String simpleText(int value) {
        // Plain decimal formatting. For example, 3 gives "<xhtml:p>3</xhtml:p>".
        return "<xhtml:p>" + value + "</xhtml:p>";
    }

    /**
     * Находит файлы документации в заданном патче к заданному модулю (способно
     * искать только файлы "<имя_модуля>.pdf").
     *
     * @param fileName имя файла документации, который пытаемся найти.
     * @param dtPatch патч, в котором пытаемся найти файл документации.
     * @return файл "помощи", либо null, если он им быть не может.
     */
    private File findExternalHelpInPatch(String fileName, DtPatch dtPatch) {
        // Returns null when the patch is null, when its xdoc/PDF.english directory cannot be read,
        // or when no file name matches exactly. The comparison is case-sensitive.
        if (dtPatch == null) {
            return null;
        }
        File helpFiles[] = getModuleHelpFiles(dtPatch);
        if (helpFiles == null) {
            return null;
        }
        for (File file : helpFiles) {
            if (file.getName().equals(fileName)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Пытается отобразить информационное сообщение в строке состояния (если она
     * имеется)
     *
     * @param message сообщение, которое выводим в строке состояния.
     */
    private void viewInStatusBar(String message) {
        // Status messages are optional: the method does nothing when no Xjob window is tied to
        // this model or when that window has no status bar.
        Xjob xjob = Xjob.getXjob(xjobModel);
        if (xjob == null) {
            return;
        }
        XjobStatusBar statusBar = xjob.getStatusBar();
        if (statusBar == null) {
            return;
        }
        statusBar.viewMessage(message, 2000);
    }

    /**
     * Возвращает справочный direсtory (xdoc) данного патча.
     *
     * @param dtPatch патч для которого ищем directory.
     * @return справочный directory либо null, если такового нет или он не
     * доступен для чтения.
     */
    private File getPatchXDocDir(DtPatch dtPatch) {
        // The directory is accepted only when "xdoc" under the patch directory exists, is a
        // directory and is readable.
        File xDocDir = new File(dtPatch.getDirectory(), "xdoc");
        if (!xDocDir.exists() || !xDocDir.isDirectory() || !xDocDir.canRead()) {
            return null;
        }
        return xDocDir;
    }

    /**
     * Переводит текст области отображения описания в начало.
     */
    private void scrollTextToBeginning() {
        // Posted to the event queue so it runs after the pending text update. scrollRectToVisible
        // asks the enclosing viewport to show the origin of this panel.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                scrollRectToVisible(new Rectangle(0, 0, 2, 3));
            }
        });
    }

    /**
     * Возвращает описание (в xhtml-формате) для данного патча.
     *
     * @param dtPatch патч для которого нужно получить описание.
     * @return описание в xhtml-формате для данного патча.
     */
    private String getPatchDescription(DtPatch dtPatch) {
        // Builds the patch help, then a table of all properties except Detailed, in the iteration
        // order of the property map. The Details and README sections are shown when getDetails()
        // and getREADME() are non-null. Their text is taken from the Detailed and Readme
        // properties.
        StringBuilder text = new StringBuilder(extractFromXHTML(dtPatch.getXHTMLHelp()));
        Map<String, String> properties = dtPatch.getProperties();

        text.append("<xhtml:table>");
        for (String key : properties.keySet()) {
            if (key.equals("Detailed")) {
                continue;
            }
            String value = properties.get(key);
            text.append("<xhtml:tr><xhtml:td>").append(simpleH5Text(key + ":")).append("</xhtml:td><xhtml:td>").append(simpleText(value)).append("</xhtml:td></xhtml:tr>");
        }
        text.append("</xhtml:table>");
        if (dtPatch.getDetails() != null) {
            text.append("<xhtml:p>");
            text.append("<xhtml:h2>").append(Translator.translateJobEditor("DETAILS")).append("</xhtml:h2>");
            text.append(simpleText(properties.get("Detailed")));
            text.append("</xhtml:p>");
        }
        if (dtPatch.getREADME() != null) {
            text.append("<xhtml:p>");
            text.append("<xhtml:h2>").append(Translator.translateJobEditor("README")).append("</xhtml:h2>");
            text.append(simpleText(properties.get("Readme")));
            text.append("</xhtml:p>");
        }
        return text.toString();
    }

    /**
     * Возвращает массив файлов с "справкой" (*.pdf) по модулям данного патча.
     *
     * @param dtPatch целевой патч.
     * @return массив файлов с "справкой" данного патча (или null).
     */
    private File[] getModuleHelpFiles(DtPatch dtPatch) {
        // Lists the .pdf files in the patch's xdoc/PDF.english directory. The result is null when
        // either directory is unusable, and listFiles can also return null on an I/O error.
        final String PDF_DIR_NAME = "PDF.english";
        File xDocDir = getPatchXDocDir(dtPatch);
        if (xDocDir == null) {
            return null;
        }
        File pdfXDocDir = new File(xDocDir, PDF_DIR_NAME);
        if (!pdfXDocDir.exists() || !pdfXDocDir.isDirectory() || !pdfXDocDir.canRead()) {
            return null;
        }
        return pdfXDocDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".pdf");
            }
        });
    }

    /**
     * Возвращает массив файлов с "справкой" по модулям данного патча всех видов
     * указанных в {@link ExternalFilesViewer#FILES_EXTENSIONS}.
     *
     * @param dtPatch целевой патч.
     * @return список файлов с "справкой" данного патча.
     */
    private List<File> getAllHelpFiles(DtPatch dtPatch) {
        // Gathers files whose names end in one of the viewer's extensions from PDF.english, then
        // from HTML.english. A missing or unreadable directory is skipped. No xdoc directory gives
        // an immutable empty list.
        File xDocDir = getPatchXDocDir(dtPatch);
        if (xDocDir == null) {
            return Collections.emptyList();
        }
        final String[] DIR_NAMES = {
            "PDF.english",
            "HTML.english",};
        FilenameFilter helpFilesFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (String ext : ExternalFilesViewer.FILES_EXTENSIONS) {
                    if (name.endsWith(ext)) {
                        return true;
                    }
                }
                return false;
            }
        };
        List<File> result = new ArrayList<>();
        for (String dirName : DIR_NAMES) {
            File dir = new File(xDocDir, dirName);
            if (!dir.exists() || !dir.canRead() || !dir.isDirectory()) {
                continue;
            }
            File files[] = dir.listFiles(helpFilesFilter);
            if (files != null) {
                Collections.addAll(result, files);
            }
        }
        return result;
    }

    /**
     * Показывает справку по объекту словаря для заданной инструкции.
     *
     * @param instr текущая инструкция.
     */
    @Override
    public void viewDtHelp(JobInstruction instr) {
        // Resolves the dictionary id to show and passes it to viewDtModuleHelp. Only an undefined
        // module and a patch without dictionary data are rendered directly here.
        String objectID = null;
        StringBuilder text = new StringBuilder();
        text.append("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">");
        if (instr instanceof JobUndefinedModule) {
            JobUndefinedModule module = (JobUndefinedModule) instr;
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MODULE")).append(": ").append(module.getName()).append("</xhtml:h1><xhtml:p>").append(Translator.translateJobEditor("NOT_REFERENCED_IN_THE_DICTIONARY")).append("</xhtml:p></xhtml:body>");
            viewHelp(text.toString());
            return; // Не окажемся дальше, поэтому можно return.
        } else if (instr instanceof JobLibrary) {
            JobLibrary lib = (JobLibrary) instr;
            objectID = lib.getDtLibrary().getId();
        } else if (instr instanceof JobModule) {
            JobModule module = (JobModule) instr;
            objectID = module.getDtModule().getId();
        } else if (instr instanceof JobREADInstruction) {
            JobREADInstruction read = (JobREADInstruction) instr;
            // For a READ, the id of the last loaded library wins. For example, libraries with ids
            // A and B give B. With no libraries, the READ's own id is kept.
            objectID = read.getId();
            if (read.getLibraries().isEmpty()) {
                objectID = read.getId();
            } else {
                for (JobLibrary lib : read.getLibraries()) {
                    objectID = lib.getDtLibrary().getId();
                }
            }
        } else if (instr instanceof JobPatch) {
            JobPatch patch = (JobPatch) instr;
            if (patch.getDtPatch() == null) {
                text.append(simpleText(Translator.translateJobEditor("THERE_IS_NO_REAL_PATCH")));
                text.append("</xhtml:body>");
                viewHelp(text.toString());
                return;
            }
            objectID = patch.getDtPatch().getId();
        }
        viewDtModuleHelp(objectID);
    }

    /**
     * Показывает справку по заданному объекту словаря.
     *
     * @param dto текущий объект словаря.
     */
    @Override
    public void viewHelp(DtObject dto) {

        StringBuilder text = new StringBuilder();
        text.append("<xhtml:body xmlns:xhtml=\"http://www.w3.org/1999/xhtml\">");
        if (dto instanceof DtModule) {
            DtModule module = (DtModule) dto;
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MODULE")).append(": ").append(module.getName()).append("</xhtml:h1><xhtml:h2>").append(Translator.translateJobEditor("CATEGORY")).append(": ").append("</xhtml:h2>").append(module.getCategory());
            if (module.getDescription().getShorthelp() != null) {
                text.append("<xhtml:h2>").append(Translator.translateJobEditor("SHORT_HELP")).append(": ").append("</xhtml:h2>").append(simpleText(module.getDescription().getShorthelp()));
            }
            text.append("<xhtml:p>").append(extractFromXHTML(module.getXHTMLHelp())).append("</xhtml:p>");
        } else if (dto instanceof DtOption) {
            DtOption option = (DtOption) dto;
            DtModule module = option.getModule();
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("MODULE")).append(": ").append(module.getName()).append("</xhtml:h1><xhtml:p>").append(extractFromXHTML(module.getXHTMLHelp())).append("</xhtml:p>");
            text.append("<xhtml:h1>").append(Translator.translateJobEditor("OPTION")).append(": ").append(option.getName()).append("</xhtml:h1><xhtml:p>").append(extractFromXHTML(option.getXHTMLHelp())).append("</xhtml:p>");
        } else if (dto != null) {
            text.append("<xhtml:h1>").append(dto.getName()).append("</xhtml:h1><xhtml:p>").append(extractFromXHTML(dto.getXHTMLHelp())).append("</xhtml:p>");
        }
        text.append("</xhtml:body>");
        viewHelp(text.toString());
    }
}
