/*
 * Static helpers that size, colour and draw flow-editor icons for job instructions. Shared state
 * is the factory plus two visibility flags, set through the static setters before painting;
 * getProperty reads settings from the factory or falls back to each type's default.
 * paintModuleIcon and paintInstructionIcon follow one path: save the antialiasing hint, build
 * InstructionIconData, draw the shape with getFillColor, draw the content, record the option
 * rectangle, clear the data, then call paintSigns, which fills the caller's maps with sign
 * rectangles for tooltips. The finally block restores the hint. Sizes grow when the current module
 * naming is not GSL or ASL.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.util.Map;

import ru.dorroria.dict.DtChapterIconInfo;
import ru.dorroria.dict.DtChapterIconInfo.ShapeType;
import ru.dorroria.dict.DtModule;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUndefinedModule;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

/**
 * Рисование иконок инструкций задания в редакторе потока: модулей в циклах ({@link FlowLayoutView})
 * и инструкций вне циклов ({@link FlowOutloopView}). Размеры, шрифты, цвета и форма иконок;
 * расположение текста на иконке считает {@link InstructionIconData}.
 */
public class FlowInstructionIcon {

    /** Шрифт аббревиатуры опции модуля. */
    static final Font ABBRIVIATION_FONT = new Font("SansSerif", Font.PLAIN, 9);
    /** Шрифт надписи PATCH / UNPATCH на иконке патча. */
    static final Font PATCH_ABBREVIATION_FONT = new Font("SansSerif", Font.BOLD, 8);
    /** Шрифт имени модуля, который не найден в словаре (и надписи ELSE). */
    static final Font UNTESTED_MODULE_NAME_FONT = new Font("SansSerif", Font.PLAIN, 11);

    /**
     * Chosen by getLabelFont: the bold 11-point font for plain modules, the 10-point font for
     * libraries and other instructions.
     */
    private static final Font MODULE_NAME_FONT = new Font("SansSerif", Font.BOLD, 11);
    private static final Font INSTRUCTION_NAME_FONT = new Font("SansSerif", Font.BOLD, 10);

    /** Размер иконки модуля при именовании GSL/ASL. */
    private static final int MODULE_WIDTH = 60;
    /**
     * Base sizes are never used directly; getIconSize passes them through modifyModuleSizeX and
     * modifyModuleSizeY.
     */
    private static final int MODULE_HEIGHT = 44;
    /** Размер иконки инструкции вне циклов при именовании GSL/ASL. */
    private static final int INSTRUCTION_WIDTH = 70;
    private static final int INSTRUCTION_HEIGHT = 40;

    /**
     * Default fills when no user colour, highlight or special state applies; libraries get their
     * own green tone.
     */
    private static final Color MODULE_COLOR = new Color(214, 230, 245);
    private static final Color LIBRARY_COLOR = new Color(222, 240, 210);
    /**
     * Fill for instructions that are neither modules nor libraries.
     */
    private static final Color EXTERNAL_INSTRUCTION_COLOR = new Color(240, 232, 214);
    /**
     * Fill of a commented-out instruction; getFillColor checks it before any other colour.
     */
    private static final Color COMMENTED_COLOR = new Color(235, 235, 235);
    private static final Color BORDER_COLOR = new Color(120, 120, 120);
    /**
     * Outline and dot colour for a selected icon; BORDER_COLOR is used otherwise.
     */
    private static final Color FOCUS_COLOR = new Color(52, 52, 52);
    private static final Color TEXT_COLOR = Color.BLACK;
    private static final Color COMMENTED_TEXT_COLOR = Color.GRAY;
    /**
     * Sign colours; PATCHED_COLOR is chosen when isPatched() returns 0, UNPATCHED_COLOR for any
     * other value.
     */
    private static final Color WARNING_COLOR = new Color(255, 204, 0);
    private static final Color ERROR_COLOR = new Color(210, 30, 30);
    private static final Color PATCHED_COLOR = new Color(60, 160, 60);
    private static final Color UNPATCHED_COLOR = new Color(230, 130, 30);

    /**
     * The selected outline is 2 px wide; it is also the stroke for the cross in the error sign.
     */
    private static final Stroke SELECTED_STROKE = new BasicStroke(2f);
    /**
     * Dashes of 3 px on and 3 px off mark a commented-out icon.
     */
    private static final Stroke COMMENTED_STROKE = new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER,
            10f, new float[] {3f, 3f}, 0f);
    /**
     * Combines the dashes with the 2 px width for a commented-out icon that is also selected.
     */
    private static final Stroke SELECTED_COMMENTED_STROKE = new BasicStroke(2f, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 10f, new float[] {3f, 3f}, 0f);

    /** Размер значков предупреждения, ошибки и патча. */
    private static final int SIGN_SIZE = 12;

    /**
     * Null until setFactory is called; getProperty then returns each property's default value.
     */
    private static FlowJobViewFactory factory;
    /**
     * Both flags start as true, and their setters turn null back into true.
     */
    private static boolean abbreviationsVisible = true;
    private static boolean warningsVisible = true;

    private FlowInstructionIcon() {
    }

    /**
     * Replaces the factory for every later paint call, because the field is static.
     */
    static void setFactory(FlowJobViewFactory newFactory) {
        factory = newFactory;
    }

    static FlowJobViewFactory getFactory() {
        return factory;
    }

    /**
     * A null argument counts as visible, so setAbbreviationsVisible(null) leaves abbreviations
     * shown.
     */
    static void setAbbreviationsVisible(Boolean value) {
        abbreviationsVisible = value == null || value;
    }

    static void setWarningsVisible(Boolean value) {
        warningsVisible = value == null || value;
    }

    /**
     * Ширина с поправкой на способ наименования модулей: длинные имена требуют более широких ячеек.
     */
    static int modifyModuleSizeX(int size) {
        // Integer arithmetic: under GSL naming a width of 60 stays 60; under any other naming it
        // becomes 60*3/2 = 90, and 70 becomes 105.
        return isShortNaming() ? size : size * 3 / 2;
    }

    /**
     * Высота с поправкой на способ наименования модулей: длинные имена выводятся в несколько строк.
     */
    static int modifyModuleSizeY(int size) {
        // With long naming, 44 becomes 176/3 = 58 and 40 becomes 160/3 = 53, because the division
        // truncates.
        return isShortNaming() ? size : size * 4 / 3;
    }

    /**
     * Размер иконки инструкции; для модулей - размер иконки в ячейке редактора потока.
     */
    static Dimension getIconSize(JobInstruction instr) {
        // Libraries are excluded here, so they get the wider, lower instruction size even when
        // they are JobModule instances.
        if (instr instanceof JobModule && !(instr instanceof JobLibrary))
            return new Dimension(modifyModuleSizeX(MODULE_WIDTH), modifyModuleSizeY(MODULE_HEIGHT));
        return new Dimension(modifyModuleSizeX(INSTRUCTION_WIDTH), modifyModuleSizeY(INSTRUCTION_HEIGHT));
    }

    static Font getLabelFont(JobInstruction instr) {
        // Checked first, so an undefined module gets the plain font even if it would also match
        // the module test.
        if (instr instanceof JobUndefinedModule)
            return UNTESTED_MODULE_NAME_FONT;
        if (instr instanceof JobModule && !(instr instanceof JobLibrary))
            return MODULE_NAME_FONT;
        return INSTRUCTION_NAME_FONT;
    }

    /**
     * Форма иконки модуля задается главой словаря, в которой он описан.
     */
    static ShapeType getShape(JobModule module) {
        // Falls back to RECTANGLE when there is no dictionary module, no chapter, no icon info or
        // no shape.
        DtModule dtModule = module.getDtModule();
        if (dtModule != null && dtModule.getChapter() != null) {
            DtChapterIconInfo iconInfo = dtModule.getChapter().getIcon();
            if (iconInfo != null && iconInfo.getShape() != null)
                return iconInfo.getShape();
        }
        return ShapeType.RECTANGLE;
    }

    /**
     * Цвет модуля: заданный пользователем, иначе цвет неопределенного модуля, модуля с кодировкой
     * параметров не по умолчанию или обычный цвет модуля (библиотеки).
     */
    static Color getColor(JobModule module) {
        // Precedence: a user colour, then the undefined-module colour, then the non-default-coding
        // colour, and only then the default fill.
        if (module.getColor() != null)
            return module.getColor();
        if (module instanceof JobUndefinedModule
                || (module.getDtModule() != null && module.getDtModule().isUndefinedModule()))
            return (Color) getProperty(FlowPropertyType.UndefModuleColor);
        // Applies only when the parser node is a NodeModule that uses a coding other than the
        // default.
        if (module.getNode() instanceof NodeModule && !((NodeModule) module.getNode()).useOnlyDefaultCoding())
            return (Color) getProperty(FlowPropertyType.ModuleWithoutDefaultCoding);
        return module instanceof JobLibrary ? LIBRARY_COLOR : MODULE_COLOR;
    }

    /**
     * Прямоугольник, занимаемый именем модуля на иконке с границами {@code iconBounds}.
     */
    static Rectangle getIconLabelRect(Graphics2D g, JobModule module, Rectangle iconBounds) {
        // With no caller graphics, a 1x1 image supplies one for font metrics. That graphics is
        // disposed afterwards; a caller's graphics is left open.
        Graphics2D graphics = g != null ? g : new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        InstructionIconData data = InstructionIconData.createModuleData(graphics, module, iconBounds, abbreviationsVisible);
        // Copied before data.clear(), so the result does not share the rectangle held by the icon
        // data.
        Rectangle result = new Rectangle(data.labelRect);
        data.clear();
        if (g == null)
            graphics.dispose();
        return result;
    }

    /**
     * Рисует иконку модуля цикла и запоминает в картах положение значков предупреждения, ошибки,
     * патча и аббревиатуры опции (для всплывающих подсказок).
     */
    static void paintModuleIcon(Graphics2D g2, JobModule module, Rectangle iconBounds, boolean switchesVisible,
            Map<JobInstruction, Rectangle> warningIcons, Map<JobInstruction, Rectangle> errorIcons,
            Map<JobInstruction, Rectangle> patchIcons, Map<JobInstruction, Rectangle> optionIcons) {
        // The previous hint is saved so the finally block can restore it, including after the
        // early returns below.
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            // An ENDIF module is drawn as a filled dot with no text, outline or signs.
            if (module.getName().equals("ENDIF")) {
                g2.setColor(module.isSelected() ? FOCUS_COLOR : BORDER_COLOR);
                g2.fillOval(iconBounds.x, iconBounds.y, iconBounds.width, iconBounds.height);
                return;
            }
            boolean commented = module.isCommentedOut();
            // When commented-out modules are hidden, only an unfilled dashed outline keeps their
            // place in the cell.
            if (commented && !(Boolean) getProperty(FlowPropertyType.CommentedVisible)) {
                paintShape(g2, getShape(module), iconBounds, null, module.isSelected(), true);
                return;
            }
            InstructionIconData data = InstructionIconData.createModuleData(g2, module, iconBounds, abbreviationsVisible);
            // The shape is painted before the content so the text and image lie on top of the
            // fill.
            paintShape(g2, data.shapeType, iconBounds, getFillColor(module), module.isSelected(), commented);
            paintContent(g2, data, commented);
            // Stored as a copy in icon coordinates; module icons need no cell offset.
            if (data.abbrText != null)
                optionIcons.put(module, new Rectangle(data.abbrRect));
            data.clear();
            // Commented-out instructions get no signs, so they never appear in the warning, error
            // or patch maps. A zero offset keeps sign rectangles in the same coordinates as
            // iconBounds.
            if (!commented)
                paintSigns(g2, module, iconBounds, switchesVisible, new Point(),
                        warningIcons, errorIcons, patchIcons);
        } finally {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }
    }

    /**
     * Рисует иконку инструкции вне циклов в ячейке списка. Прямоугольники значков запоминаются
     * в координатах списка: к ним прибавляется положение ячейки {@code cellLocation}.
     */
    static void paintInstructionIcon(Graphics2D g2, JobInstruction instr, Rectangle iconBounds,
            Map<JobInstruction, Rectangle> warningIcons, Map<JobInstruction, Rectangle> errorIcons,
            Map<JobInstruction, Rectangle> patchIcons, Map<JobInstruction, Rectangle> optionIcons, Point cellLocation) {
        // A null cell location means no shift, so rectangles stay in icon coordinates.
        Point offset = cellLocation != null ? cellLocation : new Point();
        Object antialiasing = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        try {
            boolean commented = instr.isCommentedOut();
            InstructionIconData data = InstructionIconData.create(g2, instr, iconBounds, abbreviationsVisible);
            paintShape(g2, data.shapeType, iconBounds, getFillColor(instr), instr.isSelected(), commented);
            paintContent(g2, data, commented);
            // Only modules record an option rectangle, even when other instructions carry
            // abbreviation text.
            if (data.abbrText != null && instr instanceof JobModule) {
                Rectangle rect = new Rectangle(data.abbrRect);
                rect.translate(offset.x, offset.y);
                optionIcons.put(instr, rect);
            }
            data.clear();
            // Switches are never shown in the list, so a patch sign always sits in the top-left
            // corner here.
            if (!commented)
                paintSigns(g2, instr, iconBounds, false, offset, warningIcons, errorIcons, patchIcons);
        } finally {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        }
    }

    /**
     * Naming that is unset, GSL or ASL counts as short; any other value enlarges icons. XjobModel
     * must already have been created.
     */
    private static boolean isShortNaming() {
        ModuleNaming naming = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
        return naming == null || naming == ModuleNaming.GSL || naming == ModuleNaming.ASL;
    }

    private static Object getProperty(FlowPropertyType type) {
        return factory != null ? factory.getProperty(type) : type.getDefaultValue();
    }

    /**
     * Commented-out beats highlighting, and highlighting beats getColor. The highlight colour is
     * read from the library or module setting according to the instruction type.
     */
    private static Color getFillColor(JobInstruction instr) {
        if (instr.isCommentedOut())
            return COMMENTED_COLOR;
        if (instr instanceof JobModule) {
            JobModule module = (JobModule) instr;
            if (module.isHightlighted())
                return (Color) getProperty(module instanceof JobLibrary
                        ? FlowPropertyType.LibraryHighlightColor : FlowPropertyType.ModuleHighlightColor);
            return getColor(module);
        }
        return instr instanceof JobLibrary ? LIBRARY_COLOR : EXTERNAL_INSTRUCTION_COLOR;
    }

    /**
     * Рисует контур иконки (прямоугольник, овал или ромб), закрашенный цветом {@code fill}
     * (без заливки, если цвет не задан). Без формы рисуется только рамка выделения.
     */
    private static void paintShape(Graphics2D g2, ShapeType shapeType, Rectangle bounds, Color fill,
            boolean selected, boolean commented) {
        // Without a shape, only a selection frame 2 px outside the bounds is drawn. For bounds
        // (10,10,60,44) the frame starts at (8,8) with size 63x47.
        if (shapeType == null) {
            if (selected) {
                g2.setColor(FOCUS_COLOR);
                g2.drawRect(bounds.x - 2, bounds.y - 2, bounds.width + 3, bounds.height + 3);
            }
            return;
        }
        Shape shape = createShape(shapeType, bounds);
        if (fill != null) {
            // The gradient runs from a lighter tint at the top edge to the fill colour at the
            // bottom edge.
            g2.setPaint(new GradientPaint(bounds.x, bounds.y, brighter(fill), bounds.x, bounds.y + bounds.height, fill));
            g2.fill(shape);
        }
        // The caller's stroke is saved and restored after the outline, so later drawing is not
        // dashed or thickened.
        Stroke stroke = g2.getStroke();
        if (commented)
            g2.setStroke(selected ? SELECTED_COMMENTED_STROKE : COMMENTED_STROKE);
        else if (selected)
            g2.setStroke(SELECTED_STROKE);
        g2.setColor(selected ? FOCUS_COLOR : BORDER_COLOR);
        g2.draw(shape);
        g2.setStroke(stroke);
    }

    /**
     * Width and height are reduced by 1 so the outline stays inside the bounds.
     */
    private static Shape createShape(ShapeType shapeType, Rectangle b) {
        switch (shapeType) {
            case OVAL:
                return new Ellipse2D.Float(b.x, b.y, b.width - 1, b.height - 1);
            case RHOMB:
                // Vertices lie at the edge midpoints: for bounds (0,0,60,44) they are (30,0),
                // (59,22), (30,43) and (0,22).
                return new Polygon(
                        new int[] {b.x + b.width / 2, b.x + b.width - 1, b.x + b.width / 2, b.x},
                        new int[] {b.y, b.y + b.height / 2, b.y + b.height - 1, b.y + b.height / 2}, 4);
            // RECTANGLE and any other shape give a rectangle with 8 px rounded corners.
            default:
                return new RoundRectangle2D.Float(b.x, b.y, b.width - 1, b.height - 1, 8, 8);
        }
    }

    /** Рисует изображение главы, имя и аббревиатуру, расположенные {@link InstructionIconData}. */
    private static void paintContent(Graphics2D g2, InstructionIconData data, boolean commented) {
        if (data.image != null && data.image.getImage() != null)
            g2.drawImage(data.image.getImage(), data.imageLocation.x, data.imageLocation.y, null);
        g2.setColor(commented ? COMMENTED_TEXT_COLOR : TEXT_COLOR);
        if (data.labelText != null && data.labelText.length() > 0) {
            g2.setFont(data.labelFont);
            // The ascent is added so the top of the first line starts at labelRect.y instead of
            // sitting above it.
            InstructionIconData.drawMultiLineString(g2, data.labelText, data.labelRect.x,
                    data.labelRect.y + g2.getFontMetrics().getAscent());
        }
        if (data.abbrText != null) {
            g2.setFont(data.abbrFont);
            // The abbreviation baseline sits on the bottom edge of its rectangle.
            g2.drawString(data.abbrText, data.abbrRect.x, data.abbrRect.y + data.abbrRect.height);
        }
    }

    /**
     * Значки в правом верхнем углу: ошибка (модуль не найден в словаре) или предупреждение (инструкция
     * некорректна; только если предупреждения показываются); значок патча - в левом верхнем углу,
     * а если там показываются переключатели - в левом нижнем.
     */
    private static void paintSigns(Graphics2D g2, JobInstruction instr, Rectangle bounds, boolean switchesVisible,
            Point offset, Map<JobInstruction, Rectangle> warningIcons, Map<JobInstruction, Rectangle> errorIcons,
            Map<JobInstruction, Rectangle> patchIcons) {
        // Top-right corner, inset 2 px: for bounds (0,0,60,44) the sign is at (46,2), 12x12. The
        // rectangle is reused for the patch sign, so the maps receive translated copies.
        Rectangle sign = new Rectangle(bounds.x + bounds.width - SIGN_SIZE - 2, bounds.y + 2, SIGN_SIZE, SIGN_SIZE);
        // The error sign excludes the warning and does not depend on warningsVisible.
        if (instr instanceof JobUndefinedModule) {
            paintErrorSign(g2, sign);
            errorIcons.put(instr, translated(sign, offset));
        } else if (warningsVisible && !instr.isCorrect()) {
            paintWarningSign(g2, sign);
            warningIcons.put(instr, translated(sign, offset));
        }
        if (instr instanceof JobModule && ((JobModule) instr).getPatch() != null) {
            sign.x = bounds.x + 2;
            // With switches shown, the sign moves to the bottom-left: for a 44 px height, y = 44 -
            // 12 - 2 = 30.
            sign.y = switchesVisible ? bounds.y + bounds.height - SIGN_SIZE - 2 : bounds.y + 2;
            paintPatchSign(g2, sign, ((JobModule) instr).isPatched() == 0);
            patchIcons.put(instr, translated(sign, offset));
        }
    }

    private static void paintWarningSign(Graphics2D g2, Rectangle r) {
        // The apex is at the top centre, and the base spans the bottom edge of the sign.
        Polygon triangle = new Polygon(new int[] {r.x + r.width / 2, r.x + r.width, r.x},
                new int[] {r.y, r.y + r.height, r.y + r.height}, 3);
        g2.setColor(WARNING_COLOR);
        g2.fill(triangle);
        g2.setColor(Color.DARK_GRAY);
        g2.draw(triangle);
        g2.setColor(Color.BLACK);
        // The exclamation stroke runs from y+4 to y+height-5, and the dot is a one-pixel line at
        // y+height-2; for a 12 px sign that is rows 4 to 7 and row 10.
        g2.drawLine(r.x + r.width / 2, r.y + 4, r.x + r.width / 2, r.y + r.height - 5);
        g2.drawLine(r.x + r.width / 2, r.y + r.height - 2, r.x + r.width / 2, r.y + r.height - 2);
    }

    private static void paintErrorSign(Graphics2D g2, Rectangle r) {
        g2.setColor(ERROR_COLOR);
        g2.fillOval(r.x, r.y, r.width, r.height);
        g2.setColor(Color.WHITE);
        Stroke stroke = g2.getStroke();
        g2.setStroke(SELECTED_STROKE);
        // The two diagonals are inset 4 px and drawn with the 2 px stroke, which is then restored.
        g2.drawLine(r.x + 4, r.y + 4, r.x + r.width - 4, r.y + r.height - 4);
        g2.drawLine(r.x + r.width - 4, r.y + 4, r.x + 4, r.y + r.height - 4);
        g2.setStroke(stroke);
    }

    private static void paintPatchSign(Graphics2D g2, Rectangle r, boolean patched) {
        g2.setColor(patched ? PATCHED_COLOR : UNPATCHED_COLOR);
        g2.fillRect(r.x, r.y, r.width, r.height);
        g2.setColor(Color.WHITE);
        g2.setFont(PATCH_ABBREVIATION_FONT);
        int w = g2.getFontMetrics().stringWidth("P");
        // The letter is centred horizontally, with its baseline 3 px above the bottom edge.
        g2.drawString("P", r.x + (r.width - w) / 2, r.y + r.height - 3);
    }

    private static Rectangle translated(Rectangle r, Point offset) {
        // Returns a new rectangle, so the caller can keep moving its own sign rectangle.
        Rectangle result = new Rectangle(r);
        result.translate(offset.x, offset.y);
        return result;
    }

    private static Color brighter(Color c) {
        // Each channel moves halfway to 255, so (214,230,245) becomes (234,242,250).
        return new Color((c.getRed() + 255) / 2, (c.getGreen() + 255) / 2, (c.getBlue() + 255) / 2);
    }
}
