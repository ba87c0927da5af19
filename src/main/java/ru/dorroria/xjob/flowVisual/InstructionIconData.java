package ru.dorroria.xjob.flowVisual;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

import ru.dorroria.dict.DtChapterIconInfo;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.JobGeoLib;
import ru.dorroria.xjob.job.JobGeoMod;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobPatch;
import ru.dorroria.xjob.job.JobPatchList;
import ru.dorroria.xjob.job.JobREADInstruction;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

/**
 * Класс вспомогательный для класса {@link FlowInstructionIcon}. Объекты класса содержат показатели внешнего вида
 * отображения инструкций в редакторе потоков.
 */
class InstructionIconData
{
    /** Текст, который должен быть отображен на иконке. */
    String  labelText    = null;
    /** Текст с аббревиатурой, выводимый в правом нижнем углу прямоугольника. */
    String  abbrText     = null;

    Font    abbrFont    = null;
    Font    labelFont   = null;

    DtChapterIconInfo.ShapeType shapeType = null;

    /** Изображение, выводимое на иконке инструкции. */
    ImageIcon image     = null;
    /** Границы ограничивающего иконки прямоугольника */
    Rectangle iconBounds  = null;

    /**
     * Only labelRect is fully recomputed on each init. abbrRect is valid only while abbrText is
     * non-null, and imageLocation only while image is non-null.
     */
    final Rectangle  labelRect    = new Rectangle();
    final Rectangle abbrRect   = new Rectangle();
    final Point  imageLocation   = new Point();

    /** Пул созданных объектов. */
    private static final List<InstructionIconData> instances = new ArrayList<InstructionIconData>();

    /**
     * Возвращает из пула объект данного класса с сохраненного параметрами вывода иконки инструкции
     * или новый, если пул пуст.
     * @param g      канва, на котором будет производиться рисование.
     * @param instr  инструкция, которой соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     * @return требуемый объект данного класса.
     */
    static InstructionIconData create(Graphics2D g, JobInstruction instr, Rectangle iconBounds, boolean abbreviation)
    {
        InstructionIconData result = getInstance();
        result.init(g, instr, iconBounds, abbreviation);

        return result;
    }

    /**
     * Возвращает из пула объект данного класса с сохраненного параметрами вывода иконки модуля
     * или новый, если пул пуст.
     * @param g      канва, на котором будет производиться рисование.
     * @param module модуль, которому соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     * @return требуемый объект данного класса.
     */
    static InstructionIconData createModuleData(Graphics2D g, JobModule module, Rectangle iconBounds, boolean abbreviation)
    {
        InstructionIconData result = getInstance();
        // CHPNT modules are drawn as a ball image with an empty label and no shape.
        if (module.getDtModule().getName().equals("CHPNT"))
            result.initServModule(g, module, iconBounds, abbreviation);
        else
            result.initModule(g, module, iconBounds, abbreviation);

        return result;
    }

    /**
     * Извлекает объект данного класса из пула. Если пул пуст, то объект создается
     * <b>new InstructionIconData()</b>.
     * @return объект данного класса из пула.
     */
    private static InstructionIconData getInstance()
    {
        // Takes the last pooled object, and it is re-filled by the caller's init.
        if (instances.size() > 0)
            return instances.remove(instances.size() - 1);
        else
            return new InstructionIconData();
    }

    /**
     * Возвращает объект данного класса в пул после очистки данных, которые в нем хранятся.
     */
    void clear()
    {
        labelText   = null;
        abbrText    = null;
        abbrFont    = null;
        labelFont   = null;
        shapeType   = null;
        image       = null;
        iconBounds  = null;

        // After this call the object belongs to the pool and must not be read, since the next
        // create may reuse it.
        instances.add(this);
    }

    /**
     * "Инициализация" объекта <b>this</b>
     * @param g      канва, на котором будет производиться рисование.
     * @param module модуль, которому соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     */
    private void initModule(Graphics2D g, JobModule module, Rectangle iconBounds, boolean abbreviation)
    {
        this.iconBounds = iconBounds;

        labelText = ModuleNaming.getName(module);
        labelFont = FlowInstructionIcon.getLabelFont(module);
        // Пока считаем что нет нерисуемых инструкций :)
        image = module.getDtModule().getChapter().getIcon().getIcon();
        shapeType = FlowInstructionIcon.getShape(module);

        if (abbreviation)
        {
            abbrText = module.getDtOption().getAbbreviation();
            abbrFont = FlowInstructionIcon.ABBRIVIATION_FONT;
        }

        // An empty abbreviation is treated as none, so no space is reserved for it.
        if (abbrText != null && abbrText.length() == 0)
            abbrText = null;

        calculateBounds(g);
    }

    /**
     * "Инициализация" объекта <b>this</b>
     * @param g      канва, на котором будет производиться рисование.
     * @param patch патч, которому соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     */
    private void initPatch(Graphics2D g, JobPatch patch, Rectangle iconBounds, boolean abbreviation)
    {
        DtPatch dp = patch.getDtPatch();
        shapeType = DtChapterIconInfo.ShapeType.OVAL;
        this.iconBounds = iconBounds;
        if (dp == null)
            labelText = "UNKNOWN";
        else
        {
            String modules = dp.getProperties().get("Module");
            String libraries = dp.getProperties().get("Library");

            // Empty or "NA" counts as absent. The label is the first word of Module, else of
            // Library, else "NAN".
            boolean nonModule = (modules == null || modules.isEmpty() || modules.equals("NA"));
            if (nonModule && (libraries == null || libraries.isEmpty() || libraries.equals("NA")))
                labelText = "NAN";
            else
            {
                labelText = nonModule ? libraries.split(" ")[0] : modules.split(" ")[0];
            }
        }

        // The font is set even when no abbreviation is requested.
        abbrFont = FlowInstructionIcon.PATCH_ABBREVIATION_FONT;
        labelFont = FlowInstructionIcon.getLabelFont(patch);

        if (abbreviation)
        {
            if (patch.isPatched())
            {
                abbrText = "PATCH";
            }
            else
            {
                abbrText = "UNPATCH";
            }
        }

        if (abbrText != null && abbrText.length() == 0)
            abbrText = null;

        calculateBounds(g);
    }


    /**
     * "Инициализация" объекта <b>this</b>
     * @param g      канва, на котором будет производиться рисование.
     * @param module модуль, которому соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     */
    private void initServModule(Graphics2D g, JobModule module, Rectangle iconBounds, boolean abbreviation)
    {
        this.iconBounds = iconBounds;

        labelText = "";
        labelFont = FlowInstructionIcon.getLabelFont(module);
        // Пока считаем что нет нерисуемых инструкций :)
        image = JobEditorResourceManager.BALL_ICON_16;
        shapeType = null;
        abbrText = null;

        calculateBounds(g);
    }

    /**
     * "Инициализация" объекта <b>this</b>
     * @param g      канва, на котором будет производиться рисование.
     * @param instr  инструкция, которой соответствует иконка.
     * @param iconBounds  границы ограничивающего иконку прямоугольника.
     * @param abbreviation {@code true} нужно ли вывод аббревиатуру модуля.
     */
    private void init(Graphics2D g, JobInstruction instr, Rectangle iconBounds, boolean abbreviation)
    {
        this.iconBounds = iconBounds;

        // The fields are reset because a pooled object keeps whatever the previous use set.
        labelText = null;
        abbrText = null;
        labelFont = FlowInstructionIcon.getLabelFont(instr);
        abbrFont = FlowInstructionIcon.ABBRIVIATION_FONT;
        shapeType = null;
        image = null;

        if (instr instanceof JobLibrary)
        {
            JobLibrary lib = (JobLibrary)instr;
            DtModuleGist moduleGist = lib.getDtLibrary().getChapter().getModuleGist(lib.getDtLibrary().toString());
            labelText = ModuleNaming.getName(moduleGist);
            image = lib.getDtLibrary().getChapter().getIcon().getIcon();
            shapeType = DtChapterIconInfo.ShapeType.RECTANGLE;
        }
        else if (instr instanceof JobModule)
        {
            // Returns early because initModule and initPatch compute the bounds themselves.
            initModule(g, (JobModule)instr, iconBounds, abbreviation);
            return;
        }
        else if (instr instanceof JobREADInstruction)
        {
            labelText = "READ";
            shapeType = DtChapterIconInfo.ShapeType.OVAL;
        }
        else if (instr instanceof JobPatchList)
        {
            labelText = "PLIST";
            shapeType = DtChapterIconInfo.ShapeType.OVAL;
        }
        else if (instr instanceof JobGeoMod)
        {
            labelText = "GEOMOD";
            shapeType = DtChapterIconInfo.ShapeType.OVAL;
        }
        else if (instr instanceof JobGeoLib)
        {
            labelText = "GEOLIB";
            shapeType = DtChapterIconInfo.ShapeType.OVAL;
        }
        else if (instr instanceof JobPatch)
        {
            initPatch(g, (JobPatch)instr, iconBounds, abbreviation);
            return;
        }
        else
            labelText = instr.toString();

        calculateBounds(g);
    }

    /**
     * Отрисовывает многострочное имя модуля
     * @param g отрисовщик
     * @param text многострочное имя модула
     * @param x координата начала строк
     * @param y координата основной линии текста
     */
    public static void drawMultiLineString(Graphics g, String text, int x, int y)
    {
        int yShifted = y;
        List<String> lines = getMultiLineModuleName(text);
        for (String line : lines)
        {
            g.drawString(line, x, yShifted);
            // Lines advance by the full height of the current font, and y is the baseline of the
            // first line.
            yShifted += g.getFontMetrics().getHeight();
        }
    }

    /**
     * Разбивает имя модуля на строки, выровненные по центру.
     */
    public static List<String> getMultiLineModuleName(String text)
    {
        ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
        if (mn == ModuleNaming.ASLext || mn == ModuleNaming.GSLext && text.length() > 5)
        {
            for (char i = 'A'; i < 'Z'; i++)
                text = text.replace(i + "", " " + i);
            // Removes the double spaces left where a capital already followed a space, and the
            // leading space before a first capital. Example: "AbcDef" becomes "Abc Def".
            text = text.replace("  ", " ").trim();
        }
        // Every word becomes its own line before being regrouped below.
        text = text.replace(" ", "\n");
        String[] lines = text.split("\n");
        int maxLength = 0;
        for (String line : lines)
            maxLength = Math.max(maxLength, line.length());
        // Lines are never narrower than 12 characters. An empty name gives a single line of 12
        // spaces.
        maxLength = Math.max(maxLength, 12);
        List<String> result = new ArrayList<String>();
        int currLength = 0;
        String currItem = "";
        // Greedy packing of words into lines. Only word lengths are summed, not spaces, and the
        // first word always fits because maxLength is at least the longest word.
        for (String line : lines)
            if (currLength + line.length() <= maxLength)
            {
                currItem += line + " ";
                currLength += line.length();
            }
            else
            {
                result.add(currItem);
                currItem = line + " ";
                currLength = line.length();
            }
        if (!currItem.isEmpty())
            result.add(currItem);
        // Pads both sides equally. Example: "READ" with maxLength 12 becomes 4 spaces, READ, 4
        // spaces. An odd difference leaves the line one character short.
        for (int i = 0; i < result.size(); i++)
        {
            StringBuilder line = new StringBuilder(result.get(i).trim());
            int lengthDifference = maxLength - line.length();
            for (int j = 0; j < lengthDifference / 2; j++)
                line = new StringBuilder(" " + line + " ");
            result.set(i, line.toString());
        }
        return result;
    }

    private void calculateBounds(Graphics2D g)
    {
        // Rectangles keep the abbreviation 3 px from the bottom edge, and all other shapes keep it
        // 6 px from the edge.
        final int ABBR_BOTTOM_GAP = shapeType == DtChapterIconInfo.ShapeType.RECTANGLE ? 3 : 6;

        FontMetrics fontMtrs = g.getFontMetrics(labelFont);

        List<String> moduleName = getMultiLineModuleName(labelText);
        // Находим ширину
        int lWidth = Integer.MIN_VALUE;
        for (String mLine : moduleName)
            lWidth = Math.max(lWidth, fontMtrs.stringWidth(mLine));
        labelRect.width = lWidth;
        // Height counts only the ascent of each line, not the full line height.
        labelRect.height = fontMtrs.getAscent() * moduleName.size();
        int labelX = iconBounds.x + (iconBounds.width - labelRect.width)/2;

        if (abbrText == null)
        {
            labelRect.x = labelX;
        }
        else
        {
            FontMetrics abbrFontMtrs = g.getFontMetrics(abbrFont);
            abbrRect.width = abbrFontMtrs.stringWidth(abbrText);
            abbrRect.height = abbrFontMtrs.getAscent();
            if (image != null)
            {
                // With an image, the label and abbreviation sit side by side with a 3 px gap and a
                // 3 px right margin. Example: x=0, width=100, label 60, abbr 30 gives labelX 20
                // and outEnd 16, so the label moves to 4 and the abbreviation to 67.
                int outEnd = labelX + labelRect.width + 3 + abbrRect.width - (iconBounds.x + iconBounds.width - 3);
                if (outEnd > 0)
                {
                    labelX -= outEnd;
                }

                labelRect.x = labelX;
                abbrRect.x = labelRect.x + labelRect.width + 3;
            }
            else
            {
                labelRect.x = labelX;
                if (shapeType == DtChapterIconInfo.ShapeType.RECTANGLE)
                    abbrRect.x = iconBounds.x  + iconBounds.width - abbrRect.width - 3;
                else
                    abbrRect.x = iconBounds.x  + (iconBounds.width - abbrRect.width)/2;
            }
        }

        if (image == null)          // рисуем вертикально по центру
        {
            int labelY = iconBounds.y + (iconBounds.height - labelRect.height)/2;
            if (abbrText == null) // если аббревиатура не нужна
                labelRect.y = labelY - (moduleName.size() - 1) * 12;
            else
            {
                // The abbreviation goes 3 px below the label, and both move up if it would come
                // closer than ABBR_BOTTOM_GAP to the bottom edge.
                int outEnd = labelY + labelRect.height +  3 + abbrRect.height  - (iconBounds.y + iconBounds.height - ABBR_BOTTOM_GAP);
                if (outEnd > 0)
                {
                    labelY -= outEnd;
                }

                labelRect.y = labelY - (moduleName.size() - 1) * 12;
                // Adds the same per-line offset back, so the abbreviation stays below the
                // unshifted label position.
                abbrRect.y = labelRect.y + labelRect.height + 3 + (moduleName.size() - 1) * 12;
            }
        }
        else
        {
            // The spare height is split into three equal gaps (above the image, between image and
            // label, below the label), with 2 px kept for the 1 px offsets. Example: height 60,
            // image 16, label 12 gives dh = 10, so the image is at y+11 and the label at y+37.
            float dh = (iconBounds.height - image.getIconHeight() - labelRect.height - 2)/3f;
            // When the image and label do not fit, the gaps collapse to zero rather than
            // overlapping upwards.
            if (dh < 0)
                dh = 0;

            labelRect.y = Math.round(iconBounds.y + 1 + dh + image.getIconHeight() + dh);
            // Keeps the label block inside the bottom edge even if this makes it overlap the
            // image.
            if (labelRect.y + labelRect.height > iconBounds.y + iconBounds.height)
            {
                labelRect.y = iconBounds.y + iconBounds.height - labelRect.height;
            }

            imageLocation.x = iconBounds.x + (iconBounds.width  - image.getIconWidth())/2 + 1;
            imageLocation.y = iconBounds.y + (int)dh + 1;

            // With an image, the abbreviation shares the label's top, because it was placed to the
            // right of the label.
            abbrRect.y = labelRect.y;
        }
    }
}
