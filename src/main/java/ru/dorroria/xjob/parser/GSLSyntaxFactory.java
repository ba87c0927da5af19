/*
 * Supplies the style (color, font, error or warning flag and a highlighted span) that the job
 * editor applies to pieces of job text, chosen either from one raw line plus a column or from a
 * leaf of the parsed tree. One lazily created instance keeps a default Attributes set and a
 * working copy, currentAttributes; every lookup, getter and setter reads or writes the working
 * copy, and useDefaults swaps in a fresh copy of the defaults. Settings travel as string key/value
 * pairs: getProperties exports them, and propertyChange, as a PropertyChangeListener, parses
 * incoming values back into colors, fonts, size and antialiasing. Both getAttribute overloads hand
 * out shared attribute objects rather than new ones, so styles changed through setters or events
 * show up in later lookups.
 */
package ru.dorroria.xjob.parser;

import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.parser.tree.NodeAsproCommand;
import ru.dorroria.xjob.parser.tree.NodeAsproRegister;
import ru.dorroria.xjob.parser.tree.NodeAsproScript;
import ru.dorroria.xjob.parser.tree.NodeCommentLine;
import ru.dorroria.xjob.parser.tree.NodeCommentedLibrary;
import ru.dorroria.xjob.parser.tree.NodeCommentedModule;
import ru.dorroria.xjob.parser.tree.NodeDelimiter;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvr;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrCommand;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrPrint;
import ru.dorroria.xjob.parser.tree.NodeDirectiveGvrPrintNumber;
import ru.dorroria.xjob.parser.tree.NodeError;
import ru.dorroria.xjob.parser.tree.NodeGeoLib;
import ru.dorroria.xjob.parser.tree.NodeGeoLibHost;
import ru.dorroria.xjob.parser.tree.NodeGeoLibPath;
import ru.dorroria.xjob.parser.tree.NodeGeoMod;
import ru.dorroria.xjob.parser.tree.NodeGeoModHost;
import ru.dorroria.xjob.parser.tree.NodeGeoModPath;
import ru.dorroria.xjob.parser.tree.NodeGroup;
import ru.dorroria.xjob.parser.tree.NodeInstructionName;
import ru.dorroria.xjob.parser.tree.NodeLeaf;
import ru.dorroria.xjob.parser.tree.NodeLeftPart;
import ru.dorroria.xjob.parser.tree.NodeLevel;
import ru.dorroria.xjob.parser.tree.NodeLevelNumber;
import ru.dorroria.xjob.parser.tree.NodeLibrary;
import ru.dorroria.xjob.parser.tree.NodeLoopBegin;
import ru.dorroria.xjob.parser.tree.NodeLoopEnd;
import ru.dorroria.xjob.parser.tree.NodeLoopNumber;
import ru.dorroria.xjob.parser.tree.NodeModule;
import ru.dorroria.xjob.parser.tree.NodeModuleBuffer;
import ru.dorroria.xjob.parser.tree.NodeModuleDescription;
import ru.dorroria.xjob.parser.tree.NodeModuleOption;
import ru.dorroria.xjob.parser.tree.NodeModuleSwitch;
import ru.dorroria.xjob.parser.tree.NodeParameter;
import ru.dorroria.xjob.parser.tree.NodePatch;
import ru.dorroria.xjob.parser.tree.NodePatchList;
import ru.dorroria.xjob.parser.tree.NodePatchName;
import ru.dorroria.xjob.parser.tree.NodePatchPath;
import ru.dorroria.xjob.parser.tree.NodeProcs;
import ru.dorroria.xjob.parser.tree.NodeProcsExpression;
import ru.dorroria.xjob.parser.tree.NodeRead;
import ru.dorroria.xjob.parser.tree.NodeReadPath;
import ru.dorroria.xjob.parser.tree.NodeRightPart;
import ru.dorroria.xjob.parser.tree.NodeRoot;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalDelimiter;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalGroup;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalLeft;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalRight;
import ru.dorroria.xjob.parser.tree.NodeSeriesIntervalStep;
import ru.dorroria.xjob.parser.tree.NodeSeriesRandomValue;
import ru.dorroria.xjob.parser.tree.NodeUnknownParameter;
import ru.dorroria.xjob.parser.tree.NodeUnpatch;
import ru.dorroria.xjob.parser.tree.NodeValue;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.utils.Translator;

/**
 * Implements PropertyChangeListener so that settings events can be routed straight into
 * propertyChange; all state lives in the one instance returned by getInstance.
 */
public class GSLSyntaxFactory implements PropertyChangeListener
{
	/**
	 * Null until getInstance first runs; afterwards the same object serves every caller.
	 */
	private static GSLSyntaxFactory instance = null;
	/**
	 * Working style set read by every lookup and changed by every setter and by propertyChange.
	 * useDefaults replaces it wholesale, so a list or attribute object obtained earlier keeps
	 * pointing at the old set after a reset.
	 */
	private Attributes currentAttributes;
	/**
	 * Built once by Attributes() with the built-in colors, fonts and translated labels; in this
	 * class it is never handed out or changed, only copied into currentAttributes.
	 */
	private final Attributes defaultAttributes = new Attributes();

	/**
	 * Creates the instance on the first call, and its constructor loads the defaults; later calls
	 * return that same object.
	 */
	public static GSLSyntaxFactory getInstance()
	{
		if (instance == null)
		{
			instance = new GSLSyntaxFactory();
		}
		return instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the factory; it starts from a copy of the
	 * defaults rather than the defaults themselves.
	 */
	private GSLSyntaxFactory()
	{
		useDefaults();
	}

	/**
	 * Drops every customization by building a new working set through the copying constructor. The
	 * GSLSyntaxAttribute objects in it are new, so setters that later reassign color or font on
	 * the working set leave defaultAttributes as it was.
	 */
	public void useDefaults()
	{
		currentAttributes = new Attributes(defaultAttributes);
	}

	/**
	 * Takes a snapshot of the current settings as strings, keyed by the names that propertyChange
	 * parses. ShowModuleDescription is always written as "false". Font size and antialiasing are
	 * editor-wide keys, and each syntax attribute adds two keys built by GSLSyntaxAttribute.getID
	 * with the suffixes "Color" and "Font".
	 */
	public Map<String, String> getProperties()
	{
		Map<String, String> properties = new HashMap<String, String>();

		setProperty(properties, "ShowModuleDescription", false);

		setProperty(properties, "TextFontSize", getEditorFontSize());
		setProperty(properties, "TextFontAntialias", getEditorFontAntiAlias());

		setProperty(properties, "SelectionColor", getSelectionColor());
		setProperty(properties, "HighlightColor", getHightlightColor());
		setProperty(properties, "ValueHighlightColor", getValueHightlightColor());

		// The map is a new HashMap on each call, so the caller may change it without affecting the
		// factory.
		for (GSLSyntaxAttribute attr : getSyntaxAttributes())
		{
			setProperty(properties, GSLSyntaxAttribute.getID(attr, "Color"), Util.toString(attr.color));
			// The font style is encoded as "Bold", "Italic", "BoldItalic", or an empty string for
			// plain. Family and size are not stored per attribute: size comes from TextFontSize,
			// and propertyChange rebuilds fonts with the editor family.
			setProperty(properties, GSLSyntaxAttribute.getID(attr, "Font"), (attr.font.isBold() ? "Bold" : "") + (attr.font.isItalic() ? "Italic" : ""));
		}
		return properties;
	}

	/**
	 * Returns the working list itself, not a copy. Changing its entries changes what both
	 * getAttribute overloads return until useDefaults replaces the set.
	 */
	public List<GSLSyntaxAttribute> getSyntaxAttributes()
	{
		return currentAttributes.attributes;
	}

	public Color getSelectionColor()
	{
		return currentAttributes.selectionColor;
	}

	/**
	 * Stored in the working set only, so useDefaults brings back the default color; exported as
	 * SelectionColor.
	 */
	public void setSelectionColor(Color selColor)
	{
		currentAttributes.selectionColor = selColor;
	}

	public Color getHightlightColor()
	{
		return currentAttributes.hightlightColor;
	}

	/**
	 * Exported as HighlightColor; propertyChange calls this setter for that key.
	 */
	public void setHightlightColor(Color hColor)
	{
		currentAttributes.hightlightColor = hColor;
	}
	
	public Color getValueHightlightColor()
	{
		return currentAttributes.valueHightlightColor;
	}

	/**
	 * Exported as ValueHighlightColor; propertyChange calls this setter for that key.
	 */
	public void setValueHightlightColor(Color hColor)
	{
		currentAttributes.valueHightlightColor = hColor;
	}

	public String getEditorFontFamily()
	{
		return currentAttributes.editorFontFamily;
	}

	/**
	 * Only recorded: existing attribute fonts keep their family until propertyChange rebuilds one
	 * from a Font key, which uses this value, while setEditorFontSize keeps each font's current
	 * name.
	 */
	public void setEditorFontFamily(String eff)
	{
		currentAttributes.editorFontFamily = eff;
	}

	public int getEditorFontSize()
	{
		return currentAttributes.editorFontSize;
	}

	/**
	 * Records the size and rebuilds every attribute font with its existing name and style at the
	 * new size, because a java.awt.Font carries its size. For example, going from 13 to 16 turns
	 * the italic comment font into the same family, italic, at 16.
	 */
	public void setEditorFontSize(int efs)
	{
		currentAttributes.editorFontSize = efs;
		
		for(GSLSyntaxAttribute attr: currentAttributes.attributes)
		{
			attr.font = new Font(attr.font.getName(), attr.font.getStyle(), currentAttributes.editorFontSize);
		}
	}

	public int getEditorFontStyle()
	{
		return currentAttributes.editorFontStyle;
	}

	/**
	 * Only records the base style; no existing font is rebuilt here. propertyChange ORs Bold and
	 * Italic flags onto this base when it rebuilds an attribute font, so a non-plain base affects
	 * every attribute rebuilt that way.
	 */
	public void setEditorFontStyle(int efs)
	{
		currentAttributes.editorFontStyle = efs;
	}

	public boolean getEditorFontAntiAlias()
	{
		return currentAttributes.editorFontAntiAlias;
	}

	/**
	 * A flag only: this class does not apply it to any Font. It is exported as TextFontAntialias
	 * and set back from that key.
	 */
	public void setEditorFontAntiAlias(boolean editorFontAntiAlias)
	{
		currentAttributes.editorFontAntiAlias = editorFontAntiAlias;
	}

	/**
	 * Classifies the token starting at column pos of one raw line, using only the line prefix and
	 * the column, and returns the matching shared attribute with its span set to this line, or
	 * null when nothing matches. Prefix rules come first and win at any pos unless they add their
	 * own column limit; then come the fixed two-character fields, then delimiters past column 30.
	 * The same instance is returned every time for a category, so its start and stop fields are
	 * overwritten by the next call and must be read first.
	 */
	public GSLSyntaxAttribute getAttribute(String text, int lineNumber, int pos)
	{
		if (text == null)
			return null;

		// pos must not exceed text.length() or substring throws; at pos equal to the length the
		// word is empty.
		String word = text.substring(pos);

		GSLSyntaxAttribute attribute = null;

		if (word == null)
			return null;

		// GVR directive lines are matched by prefix ahead of the generic "**" comment rule, which
		// would otherwise take them. The span runs from pos for the full line length: a
		// 20-character line queried at pos 3 yields columns 3 to 23.
		if (text.startsWith("** GVRAX@") || //
				text.startsWith("** GVRPA@") || //
				text.startsWith("** GVRPP@") || //
				text.startsWith("** GVRPRINT") || //
				text.startsWith("** GVRPX@") || //
				text.startsWith("** GVRXC@")) //
		{
			attribute = currentAttributes.directive_gvr_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith("** PATCH"))
		{
			attribute = currentAttributes.directive_patch_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith("** UNPATCH"))
		{
			attribute = currentAttributes.directive_unpatch_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith("** LEVEL") && pos < 8)
		{
			attribute = currentAttributes.directive_level_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = 8;
		}
		else if (text.startsWith("*GEOMOD"))
		{
			attribute = currentAttributes.instruction_geomod_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith("*GEOLIB"))
		{
			attribute = currentAttributes.instruction_geolib_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith("*READ"))
		{
			attribute = currentAttributes.instruction_read_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith(ModuleNaming.loopStartDeclaration()))
		{
			attribute = currentAttributes.loop_begin_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith(ModuleNaming.loopEndDeclaration()))
		{
			attribute = currentAttributes.loop_end_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + text.length();
		}
		else if (text.startsWith(ModuleNaming.procDeclaration()) && pos < 7)
		{
			attribute = currentAttributes.procs_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = 7;
		}
		else if (text.startsWith("* ") && pos < 7)
		{
			attribute = currentAttributes.module_name;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = 7;
		}
		else if (text.startsWith("**!"))
		{
			attribute = currentAttributes.commentedModule;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + word.length();
		}
		else if (text.startsWith("**"))
		{
			attribute = currentAttributes.comment;

			attribute.startLine = lineNumber;
			attribute.stopLine = lineNumber;

			attribute.startPos = pos;
			attribute.stopPos = pos + word.length();
		}
		else if (pos > 7 && pos < 29)
		{
			// two-character option/buffer fields at fixed columns
			String wordSubstring = word.substring(0, Math.min(2, word.length()));
			// Accepts exactly two characters, each an uppercase Latin letter or a digit, such as
			// "AB", "07" or "X9"; a lowercase letter or punctuation leaves the column unstyled.
			if (wordSubstring.matches("[A-Z][A-Z]|[0-9][0-9]|[A-Z][0-9]|[0-9][A-Z]"))
			{
				// This path cannot tell a library line from a module line, so these columns always
				// map to the module_ attributes.
				switch (pos)
				{
					// Option columns accept letters only: "AB" at column 8 gets module_option1 and
					// "A1" there gets nothing. The buffer columns 14 and 22 accept any letter and
					// digit mix, such as "01".
					case 8:
						if (wordSubstring.matches("[A-Z][A-Z]"))
						{
							attribute = currentAttributes.module_option1;
						}
						break;
					case 11:
						if (wordSubstring.matches("[A-Z][A-Z]"))
						{
							attribute = currentAttributes.module_option2;
						}
						break;
					case 14:
						attribute = currentAttributes.module_buffer1;
						break;
					case 22:
						attribute = currentAttributes.module_buffer2;
						break;
				}

				// Set only when a case matched, so the span is always two columns wide: pos 14
				// gives 14..16.
				if (attribute != null)
				{
					attribute.startLine = lineNumber;
					attribute.stopLine = lineNumber;

					attribute.startPos = pos;
					attribute.stopPos = pos + 2;
				}
			}
		}
		else if (pos > 30)
		{
			char c = word.charAt(0);
			if (c == '(' || c == ')' || c == '=' || c == ',')
			{
				attribute = currentAttributes.delimiter;

				attribute.startLine = lineNumber;
				attribute.stopLine = lineNumber;

				attribute.startPos = pos;
				attribute.stopPos = pos + 1;
			}
		}

		// Null when no rule matched, for example columns 0 to 7 of a line with no recognised
		// prefix.
		return attribute;
	}

	/**
	 * Chooses a style from the parsed tree rather than from raw text. In most branches the leaf's
	 * own class decides; for name, left or right part, patch, option, buffer and value leaves, the
	 * class of the parent node refines the choice. Unlike the text overload it sets no span
	 * fields. It returns null for a null leaf, an unlisted leaf type, a missing parent where one
	 * is needed, or an option, buffer or command type other than 0 or 1.
	 */
	public GSLSyntaxAttribute getAttribute(NodeLeaf element)
	{
		if (element == null)
			return null;

		GSLSyntaxAttribute attribute = null;

		// Any leaf below a commented-out module or library gets commentedModule as a whole, ahead
		// of every specific rule below; a parameter value inside such a module is therefore not
		// colored as a value.
		if (element.parent().findAncestorNodeRoot(NodeCommentedModule.class, NodeCommentedLibrary.class) != null)
		{
			attribute = currentAttributes.commentedModule;
		}
		else
		{
			// Comment lines and module descriptions share one style.
			if (element instanceof NodeCommentLine || element instanceof NodeModuleDescription)
			{
				attribute = currentAttributes.comment;
			}
			else if (element instanceof NodeInstructionName)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeLibrary)
					{
						attribute = currentAttributes.library_name;
					}
					else if (root instanceof NodeModule)
					{
						// Module names get one of three looks: unknown when the dictionary entry
						// is missing, flagged undefined, or has the id "XXXXX"; the
						// alternative-coding style when the node does not use only the default
						// coding; otherwise the normal module name style.
						DtModule dtModule = ((NodeModule) root).getDtModule();
						if (dtModule == null || dtModule.isUndefinedModule())
						{
							attribute = currentAttributes.unknown_module_name;
						}
						else
						{
							if (dtModule.getId().equals("XXXXX"))
							{
								attribute = currentAttributes.unknown_module_name;
							}
							else if (!((NodeModule) root).useOnlyDefaultCoding())
							{
								attribute = currentAttributes.module_name_without_default_coding;
							}
							else
							{
								attribute = currentAttributes.module_name;
							}
						}
					}

					else if (root instanceof NodeLoopBegin)
					{
						attribute = currentAttributes.loop_begin_name;
					}
					else if (root instanceof NodeLoopEnd)
					{
						attribute = currentAttributes.loop_end_name;
					}
					else if (root instanceof NodeDirectiveGvr)
					{
						attribute = currentAttributes.directive_gvr_name;
					}
					else if (root instanceof NodeDirectiveGvrPrint)
					{
						attribute = currentAttributes.directive_gvrprint_name;
					}
					else if (root instanceof NodeLevel)
					{
						attribute = currentAttributes.directive_level_name;
					}
					else if (root instanceof NodeUnpatch)
					{
						attribute = currentAttributes.directive_unpatch_name;
					}
					else if (root instanceof NodePatch)
					{
						attribute = currentAttributes.directive_patch_name;
					}
					else if (root instanceof NodeRead)
					{
						attribute = currentAttributes.instruction_read_name;
					}
					else if (root instanceof NodeGeoMod)
					{
						attribute = currentAttributes.instruction_geomod_name;
					}
					else if (root instanceof NodeGeoLib)
					{
						attribute = currentAttributes.instruction_geolib_name;
					}
					else if (root instanceof NodePatchList)
					{
						attribute = currentAttributes.directive_patch_list_name;
					}
					else if (root instanceof NodeProcs)
					{
						attribute = currentAttributes.procs_name;
					}
					else if (root instanceof NodeLevel)
					{
						attribute = currentAttributes.directive_level_name;
					}
				}
			}
			else if (element instanceof NodeLeftPart)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeModuleSwitch)
					{
						attribute = currentAttributes.module_switch_name;
					}
					else if (root instanceof NodeGroup)
					{
						attribute = currentAttributes.group_left;
					}
					else if (root instanceof NodeParameter)
					{
						attribute = currentAttributes.parameter_left;
					}
				}
			}
			else if (element instanceof NodeRightPart)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeGroup)
					{
						attribute = currentAttributes.group_right;
					}
					else if (root instanceof NodeParameter)
					{
						attribute = currentAttributes.parameter_right;
					}
				}
			}
			else if (element instanceof NodeDirectiveGvrCommand)
			{
				attribute = currentAttributes.directive_gvr_command;
			}
			else if (element instanceof NodeDirectiveGvrPrintNumber)
			{
				attribute = currentAttributes.directive_gvrprint_number;
			}
			else if (element instanceof NodeLevelNumber)
			{
				attribute = currentAttributes.directive_level_number;
			}
			else if (element instanceof NodePatchName)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeUnpatch)
					{
						attribute = currentAttributes.directive_unpatch_patch_name;
					}
					else
					{
						attribute = currentAttributes.directive_patch_patch_name;
					}
				}
			}
			else if (element instanceof NodePatchPath)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeUnpatch)
					{
						attribute = currentAttributes.directive_unpatch_patch_path;
					}
					else
					{
						attribute = currentAttributes.directive_patch_patch_path;
					}
				}
			}
			else if (element instanceof NodeReadPath)
			{
				attribute = currentAttributes.instruction_read_path;
			}
			else if (element instanceof NodeGeoModPath)
			{
				attribute = currentAttributes.instruction_geomod_path;
			}
			else if (element instanceof NodeGeoModHost)
			{
				attribute = currentAttributes.instruction_geomod_host;
			}
			else if (element instanceof NodeGeoLibPath)
			{
				attribute = currentAttributes.instruction_geolib_path;
			}
			else if (element instanceof NodeGeoLibHost)
			{
				attribute = currentAttributes.instruction_geolib_host;
			}
			else if (element instanceof NodeModuleOption)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeLibrary)
					{
						switch (((NodeModuleOption) element).type())
						{
							case 0:
								attribute = currentAttributes.library_option1;
								break;
							case 1:
								attribute = currentAttributes.library_option2;
								break;
						}
					}
					else
					{
						switch (((NodeModuleOption) element).type())
						{
							case 0:
								attribute = currentAttributes.module_option1;
								break;
							case 1:
								attribute = currentAttributes.module_option2;
								break;
						}
					}
				}
			}
			else if (element instanceof NodeModuleBuffer)
			{
				NodeRoot root = element.parent();
				if (root != null)
				{
					if (root instanceof NodeLibrary)
					{
						switch (((NodeModuleBuffer) element).type())
						{
							case 0:
								attribute = currentAttributes.library_buffer1;
								break;
							case 1:
								attribute = currentAttributes.library_buffer2;
								break;
						}
					}
					else
					{
						switch (((NodeModuleBuffer) element).type())
						{
							case 0:
								attribute = currentAttributes.module_buffer1;
								break;
							case 1:
								attribute = currentAttributes.module_buffer2;
								break;
						}
					}
				}
			}
			else if (element instanceof NodeProcsExpression)
			{
				attribute = currentAttributes.procs_expression;
			}
			else if (element instanceof NodeLoopNumber)
			{
				attribute = currentAttributes.loop_begin_number;
			}
			else if (element instanceof NodeDelimiter)
			{
				attribute = currentAttributes.delimiter;
			}
			else if (element instanceof NodeAsproCommand)
			{
				switch (((NodeAsproCommand) element).type())
				{
					case 0:
						attribute = currentAttributes.aspro_start;
						break;
					case 1:
						attribute = currentAttributes.aspro_stop;
						break;
				}
			}
			else if (element instanceof NodeAsproScript)
			{
				attribute = currentAttributes.aspro_block;
			}
			else if (element instanceof NodeAsproRegister)
			{
				attribute = currentAttributes.aspro_register;
			}
			else if (element instanceof NodeUnknownParameter)
			{
				attribute = currentAttributes.unknown;
			}
			else if (element instanceof NodeError)
			{
				attribute = currentAttributes.error;
			}

			else if (element instanceof NodeSeriesIntervalLeft)
			{
				attribute = currentAttributes.series_left;
			}
			else if (element instanceof NodeSeriesIntervalRight)
			{
				attribute = currentAttributes.series_right;
			}
			else if (element instanceof NodeSeriesIntervalDelimiter)
			{
				attribute = currentAttributes.series_delimiter;
			}
			else if (element instanceof NodeSeriesIntervalStep)
			{
				attribute = currentAttributes.series_step;
			}
			else if (element instanceof NodeSeriesIntervalGroup)
			{
				attribute = currentAttributes.series_group;
			}
			else if (element instanceof NodeSeriesRandomValue)
			{
				attribute = currentAttributes.series_random_value;
			}
			else if (element instanceof NodeValue)
			{
				attribute = currentAttributes.value;

				NodeRoot root = element.parent();
				if (root != null && root instanceof NodeParameter)
				{
					DtParameter p = ((NodeParameter) root).getDtParameter();

					if (p instanceof DtParCheckBox)
					{
						attribute = currentAttributes.checkbox_value;
					}
					else if (p instanceof DtParText)
					{
						attribute = currentAttributes.text_value;
					}
					else if (p instanceof DtParMenu)
					{
						attribute = currentAttributes.menu_value;
					}
				}
			}
		}
		return attribute;
	}

	/**
	 * One complete style set: a named field per syntax category for direct lookup by the
	 * getAttribute overloads, a list of the created attribute objects for iteration, and the
	 * editor-wide colors and font settings.
	 */
	private static class Attributes
	{
		/**
		 * List entries are the objects these fields point to, so a color or font changed through
		 * the list is seen by the lookups, and the other way round.
		 */
		GSLSyntaxAttribute comment;
		GSLSyntaxAttribute commentedModule;
		GSLSyntaxAttribute directive_gvr_name;
		GSLSyntaxAttribute directive_gvr_command;
		GSLSyntaxAttribute directive_gvrprint_name;
		GSLSyntaxAttribute directive_gvrprint_number;
		GSLSyntaxAttribute directive_level_name;
		GSLSyntaxAttribute directive_level_number;
		GSLSyntaxAttribute directive_patch_name;
		GSLSyntaxAttribute directive_patch_patch_name;
		GSLSyntaxAttribute directive_patch_patch_path;
		GSLSyntaxAttribute directive_patch_list_name;
		GSLSyntaxAttribute directive_patch_list_path;
		GSLSyntaxAttribute directive_patch_list_end;
		GSLSyntaxAttribute directive_unpatch_name;
		GSLSyntaxAttribute directive_unpatch_patch_name;
		GSLSyntaxAttribute directive_unpatch_patch_path;
		GSLSyntaxAttribute instruction_read_name;
		GSLSyntaxAttribute instruction_read_path;
		GSLSyntaxAttribute instruction_geomod_name;
		GSLSyntaxAttribute instruction_geomod_host;
		GSLSyntaxAttribute instruction_geomod_path;
		GSLSyntaxAttribute instruction_geolib_name;
		GSLSyntaxAttribute instruction_geolib_host;
		GSLSyntaxAttribute instruction_geolib_path;
		GSLSyntaxAttribute library_name;
		GSLSyntaxAttribute library_option1;
		GSLSyntaxAttribute library_option2;
		GSLSyntaxAttribute library_buffer1;
		GSLSyntaxAttribute library_buffer2;
		GSLSyntaxAttribute module_name;
		GSLSyntaxAttribute unknown_module_name;
		GSLSyntaxAttribute module_name_without_default_coding;
		GSLSyntaxAttribute module_option1;
		GSLSyntaxAttribute module_option2;
		GSLSyntaxAttribute module_buffer1;
		GSLSyntaxAttribute module_buffer2;
		GSLSyntaxAttribute module_switch_name;
		GSLSyntaxAttribute module_switch_value;
		GSLSyntaxAttribute loop_begin_name;
		GSLSyntaxAttribute loop_begin_number;
		GSLSyntaxAttribute loop_end_name;
		GSLSyntaxAttribute procs_name;
		GSLSyntaxAttribute procs_expression;
		GSLSyntaxAttribute group_left;
		GSLSyntaxAttribute group_right;
		GSLSyntaxAttribute parameter_left;
		GSLSyntaxAttribute parameter_right;

		/**
		 * Series parts and the random value; chosen only by the tree overload.
		 */
		GSLSyntaxAttribute series_left;
		GSLSyntaxAttribute series_right;
		GSLSyntaxAttribute series_delimiter;
		GSLSyntaxAttribute series_step;
		GSLSyntaxAttribute series_group;
		
		GSLSyntaxAttribute series_random_value;
		
		/**
		 * Command, register and block styles for the aspro leaves; chosen only by the tree
		 * overload.
		 */
		GSLSyntaxAttribute aspro_start;
		GSLSyntaxAttribute aspro_stop;
		GSLSyntaxAttribute aspro_register;
		GSLSyntaxAttribute aspro_block;

		/**
		 * error and unknown carry flags besides their color, set in the default constructor.
		 */
		GSLSyntaxAttribute error;
		GSLSyntaxAttribute delimiter;
		GSLSyntaxAttribute unknown;

		GSLSyntaxAttribute text; // не используется
		GSLSyntaxAttribute value;

		/**
		 * Refinements of value, chosen by the parameter's dictionary class.
		 */
		GSLSyntaxAttribute checkbox_value;
		GSLSyntaxAttribute text_value;
		GSLSyntaxAttribute menu_value;

		/**
		 * Insertion order follows the constructor statements; getProperties, setEditorFontSize and
		 * propertyChange walk this list.
		 */
		List<GSLSyntaxAttribute> attributes;
		/**
		 * Editor-wide colors not tied to a syntax category.
		 */
		Color selectionColor;
		Color hightlightColor;
		Color valueHightlightColor;
		
		/**
		 * Base font settings: family and style feed the fonts rebuilt in propertyChange, and size
		 * feeds every attribute font.
		 */
		String editorFontFamily;
		int editorFontStyle;
		int editorFontSize;
		boolean editorFontAntiAlias;

		/**
		 * Builds the built-in style set with Monospaced, plain, size 13 and antialiasing on,
		 * taking display names from Translator.translateJobEditor keys. The font settings must be
		 * assigned first, because each explicit Font below is built from editorFontFamily and
		 * editorFontSize; an attribute given only a color keeps whatever font GSLSyntaxAttribute
		 * itself starts with.
		 */
		Attributes()
		{
			attributes = new ArrayList<GSLSyntaxAttribute>();

			editorFontFamily = "Monospaced";
			editorFontStyle = Font.PLAIN;
			editorFontSize = 13;
			editorFontAntiAlias = true;

			selectionColor = new Color(164, 223, 255);
			hightlightColor = new Color(232, 242, 254);
			valueHightlightColor = new Color(220, 230, 240);
			
			// Comments and commented-out modules share color and italic font; only their labels
			// and the getAttribute path that picks them tell them apart.
			comment = new GSLSyntaxAttribute(Translator.translateJobEditor("COMMENT"));
			comment.color = new Color(193, 203, 233);
			comment.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(comment);

			commentedModule = new GSLSyntaxAttribute(Translator.translateJobEditor("COMMENTED_MODULE"));
			commentedModule.color = new Color(193, 203, 233);
			commentedModule.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(commentedModule);

			// GVR directive keywords and their commands differ only in color; both are italic.
			directive_gvr_name = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_NAME"));
			directive_gvr_name.color = new Color(88, 144, 116);
			directive_gvr_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_gvr_name);

			directive_gvr_command = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_COMMAND"));
			directive_gvr_command.color = Color.BLACK;
			directive_gvr_command.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_gvr_command);

			directive_gvrprint_name = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_PRINT_COMMAND"));
			directive_gvrprint_name.color = new Color(88, 144, 116);
			directive_gvrprint_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_gvrprint_name);

			directive_gvrprint_number = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_PRINT_NUMBER"));
			directive_gvrprint_number.color = Color.BLACK;
			directive_gvrprint_number.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_gvrprint_number);

			// The level keyword and its number are bold, unlike the italic directive styles around
			// them.
			directive_level_name = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_LEVEL_NAME"));
			directive_level_name.color = new Color(178, 0, 0);
			directive_level_name.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(directive_level_name);

			directive_level_number = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_LEVEL_NUMBER"));
			directive_level_number.color = new Color(0, 124, 0);
			directive_level_number.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(directive_level_number);

			directive_patch_name = new GSLSyntaxAttribute(Translator.translateJobEditor("KEYWORD_PATCH_NAME"));
			directive_patch_name.color = new Color(88, 144, 116);
			directive_patch_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_name);

			directive_patch_patch_name = new GSLSyntaxAttribute(Translator.translateJobEditor("DIRECTIVE_PATCH_NAME"));
			directive_patch_patch_name.color = Color.BLACK;
			directive_patch_patch_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_patch_name);

			directive_patch_patch_path = new GSLSyntaxAttribute(Translator.translateJobEditor("PATCH_PATCH_PATH"));
			directive_patch_patch_path.color = Color.BLACK;
			directive_patch_patch_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_patch_path);

			directive_unpatch_name = new GSLSyntaxAttribute(Translator.translateJobEditor("KEYWORD_UNPATCH_NAME"));
			directive_unpatch_name.color = new Color(88, 144, 116);
			directive_unpatch_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_unpatch_name);

			directive_unpatch_patch_name = new GSLSyntaxAttribute(Translator.translateJobEditor("UNPATCH_PATCH_NAME"));
			directive_unpatch_patch_name.color = Color.BLACK;
			directive_unpatch_patch_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_unpatch_patch_name);

			directive_unpatch_patch_path = new GSLSyntaxAttribute(Translator.translateJobEditor("UNPATCH_PATCH_PATH"));
			directive_unpatch_patch_path.color = Color.BLACK;
			directive_unpatch_patch_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_unpatch_patch_path);
			
			directive_patch_list_name = new GSLSyntaxAttribute(Translator.translateJobEditor("PLIST_NAME"));
			directive_patch_list_name.color = new Color(88, 144, 116);
			directive_patch_list_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_list_path);
			
			directive_patch_list_path = new GSLSyntaxAttribute(Translator.translateJobEditor("PLIST_PATH"));
			directive_patch_list_path.color = new Color(88, 144, 116);
			directive_patch_list_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_list_path);			

			directive_patch_list_end = new GSLSyntaxAttribute(Translator.translateJobEditor("PLIST_END"));
			directive_patch_list_end.color = new Color(88, 144, 116);
			directive_patch_list_end.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(directive_patch_list_end);			
			
			// All READ, GEOMOD and GEOLIB parts share one color and italic font, so they look the
			// same until a user recolors one.
			instruction_read_name = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_READ_NAME"));
			instruction_read_name.color = new Color(0, 178, 0);
			instruction_read_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_read_name);

			instruction_read_path = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_READ_PATH"));
			instruction_read_path.color = new Color(0, 178, 0);
			instruction_read_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_read_path);

			instruction_geomod_name = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOMOD_NAME"));
			instruction_geomod_name.color = new Color(0, 178, 0);
			instruction_geomod_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geomod_name);

			instruction_geomod_path = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOMOD_PATH"));
			instruction_geomod_path.color = new Color(0, 178, 0);
			instruction_geomod_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geomod_path);

			instruction_geomod_host = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOMOD_HOST"));
			instruction_geomod_host.color = new Color(0, 178, 0);
			instruction_geomod_host.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geomod_host);

			instruction_geolib_name = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOLIB_NAME"));
			instruction_geolib_name.color = new Color(0, 178, 0);
			instruction_geolib_name.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geolib_name);

			instruction_geolib_path = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOLIB_PATH"));
			instruction_geolib_path.color = new Color(0, 178, 0);
			instruction_geolib_path.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geolib_path);

			instruction_geolib_host = new GSLSyntaxAttribute(Translator.translateJobEditor("INSTRUCTION_GEOLIB_HOST"));
			instruction_geolib_host.color = new Color(0, 178, 0);
			instruction_geolib_host.font = new Font(editorFontFamily, Font.ITALIC, editorFontSize);
			attributes.add(instruction_geolib_host);

			// The library and module fields below mostly set only a color, so their font is left
			// as GSLSyntaxAttribute supplies it.
			library_name = new GSLSyntaxAttribute(Translator.translateJobEditor("LIBRARY_NAME"));
			library_name.color = new Color(178, 0, 0);
			attributes.add(library_name);

			library_option1 = new GSLSyntaxAttribute(Translator.translateJobEditor("LIBRARY_OPTION_1"));
			library_option1.color = new Color(89, 89, 89);
			attributes.add(library_option1);

			library_option2 = new GSLSyntaxAttribute(Translator.translateJobEditor("LIBRARY_OPTION_2"));
			library_option2.color = new Color(89, 89, 89);
			attributes.add(library_option2);

			library_buffer1 = new GSLSyntaxAttribute(Translator.translateJobEditor("LIBRARY_BUFFER_1"));
			library_buffer1.color = new Color(0, 0, 178);
			attributes.add(library_buffer1);

			library_buffer2 = new GSLSyntaxAttribute(Translator.translateJobEditor("LIBRARY_BUFFER_2"));
			library_buffer2.color = new Color(0, 0, 178);
			attributes.add(library_buffer2);

			module_name = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_NAME"));
			module_name.color = new Color(178, 0, 0);
			attributes.add(module_name);

			// Unknown modules and modules using alternative coding share color and bold font; only
			// the label tells them apart in the settings list.
			unknown_module_name = new GSLSyntaxAttribute(Translator.translateJobEditor("UNKNOWN_MODULE_NAME"));
			unknown_module_name.color = new Color(0, 255, 0);
			unknown_module_name.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(unknown_module_name);

			module_name_without_default_coding = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_USING_ALTERNATIVE_CODING"));
			module_name_without_default_coding.color = new Color(0, 255, 0);
			module_name_without_default_coding.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(module_name_without_default_coding);

			module_option1 = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_OPTION_1"));
			module_option1.color = new Color(89, 89, 89);
			attributes.add(module_option1);

			module_option2 = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_OPTION_2"));
			module_option2.color = new Color(89, 89, 89);
			attributes.add(module_option2);

			module_buffer1 = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_BUFFER_1"));
			module_buffer1.color = new Color(0, 0, 178);
			attributes.add(module_buffer1);

			module_buffer2 = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_BUFFER_2"));
			module_buffer2.color = new Color(0, 0, 178);
			attributes.add(module_buffer2);

			module_switch_name = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_SWITCH_NAME"));
			module_switch_name.color = new Color(178, 0, 178);
			attributes.add(module_switch_name);

			module_switch_value = new GSLSyntaxAttribute(Translator.translateJobEditor("MODULE_SWITCH_VALUE"));
			module_switch_value.color = Color.BLACK;
			attributes.add(module_switch_value);

			// The loop begin keyword, its number and the loop end share one color and bold font.
			loop_begin_name = new GSLSyntaxAttribute(Translator.translateJobEditor("LOOP_BEGIN_NAME"));
			loop_begin_name.color = new Color(0, 124, 0);
			loop_begin_name.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(loop_begin_name);

			loop_begin_number = new GSLSyntaxAttribute(Translator.translateJobEditor("LOOP_BEGIN_NUMBER"));
			loop_begin_number.color = new Color(0, 124, 0);
			loop_begin_number.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(loop_begin_number);

			loop_end_name = new GSLSyntaxAttribute(Translator.translateJobEditor("LOOP_END_NAME"));
			loop_end_name.color = new Color(0, 124, 0);
			loop_end_name.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(loop_end_name);

			// The procedure keyword and its expression are both bold and differ only in color.
			procs_name = new GSLSyntaxAttribute(Translator.translateJobEditor("PROCS_NAME"));
			procs_name.color = new Color(178, 0, 0);
			procs_name.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(procs_name);

			procs_expression = new GSLSyntaxAttribute(Translator.translateJobEditor("PROCS_EXPRESSION"));
			procs_expression.color = Color.BLACK;
			procs_expression.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(procs_expression);

			// Group, parameter, series and delimiter styles all start with one color; they are
			// separate entries so each can be recolored on its own.
			group_left = new GSLSyntaxAttribute(Translator.translateJobEditor("GROUP_LEFT"));
			group_left.color = new Color(178, 0, 178);
			attributes.add(group_left);

			group_right = new GSLSyntaxAttribute(Translator.translateJobEditor("GROUP_RIGHT"));
			group_right.color = new Color(178, 0, 178);
			attributes.add(group_right);

			parameter_left = new GSLSyntaxAttribute(Translator.translateJobEditor("PARAMETER_LEFT"));
			parameter_left.color = new Color(178, 0, 178);
			attributes.add(parameter_left);

			parameter_right = new GSLSyntaxAttribute(Translator.translateJobEditor("PARAMETER_RIGHT"));
			parameter_right.color = new Color(178, 0, 178);
			attributes.add(parameter_right);

			series_left = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_LEFT"));
			series_left.color = new Color(178, 0, 178);
			attributes.add(series_left);

			series_right = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_RIGHT"));
			series_right.color = new Color(178, 0, 178);
			attributes.add(series_right);

			series_delimiter = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_DELIMITER"));
			series_delimiter.color = new Color(178, 0, 178);
			attributes.add(series_delimiter);

			series_step = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_STEP"));
			series_step.color = new Color(178, 0, 178);
			attributes.add(series_step);
			
			series_group = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_GROUP"));
			series_group.color = new Color(178, 0, 178);
			attributes.add(series_group);
			
			series_random_value = new GSLSyntaxAttribute(Translator.translateJobEditor("SERIES_RANDOM_VALUE"));
			series_random_value.color = new Color(178, 0, 178);
			attributes.add(series_random_value);			

			// All four aspro styles start with the same color and no explicit font.
			aspro_start = new GSLSyntaxAttribute(Translator.translateJobEditor("TABLE_WORK_START"));
			aspro_start.color = new Color(88, 144, 116);
			attributes.add(aspro_start);

			aspro_stop = new GSLSyntaxAttribute(Translator.translateJobEditor("TABLE_WORK_STOP"));
			aspro_stop.color = new Color(88, 144, 116);
			attributes.add(aspro_stop);

			aspro_register = new GSLSyntaxAttribute(Translator.translateJobEditor("TABLE_WORK_REGISTER"));
			aspro_register.color = new Color(88, 144, 116);
			attributes.add(aspro_register);
			
			aspro_block = new GSLSyntaxAttribute(Translator.translateJobEditor("TABLE_WORK_BLOCK"));
			aspro_block.color = new Color(88, 144, 116);
			attributes.add(aspro_block);

			// error sets the error flag and unknown the warning flag; both are bold and red by
			// default.
			error = new GSLSyntaxAttribute(Translator.translateJobEditor("ERROR"));
			error.color = Color.RED;
			error.error = true;
			error.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(error);

			delimiter = new GSLSyntaxAttribute(Translator.translateJobEditor("DELIMITER"));
			delimiter.color = new Color(178, 0, 178);
			attributes.add(delimiter);

			unknown = new GSLSyntaxAttribute(Translator.translateJobEditor("UNKNOWN"));
			unknown.warning = true;
			unknown.color = Color.RED;
			unknown.font = new Font(editorFontFamily, Font.BOLD, editorFontSize);
			attributes.add(unknown);

			text = new GSLSyntaxAttribute(Translator.translateJobEditor("TEXT"));
			text.color = Color.RED;
			attributes.add(text);

			// The generic value style, used when no parameter-specific style below applies.
			value = new GSLSyntaxAttribute(Translator.translateJobEditor("VALUE"));
			value.color = Color.BLACK;
			attributes.add(value);
			
			checkbox_value = new GSLSyntaxAttribute(Translator.translateJobEditor("CHECKBOX_VALUE"));
			checkbox_value.color = new Color(170, 0, 170);
			attributes.add(checkbox_value);
			
			text_value = new GSLSyntaxAttribute(Translator.translateJobEditor("TEXT_VALUE"));
			text_value.color = new Color(80, 0, 80);
			attributes.add(text_value);
			
			menu_value = new GSLSyntaxAttribute(Translator.translateJobEditor("MENU_VALUE"));
			menu_value.color = new Color(190, 0, 190);
			attributes.add(menu_value);			
		}

		/**
		 * Copies a style set field by field. Scalar settings and Color references are shared,
		 * which is harmless because java.awt.Color is immutable; each syntax category gets a new
		 * GSLSyntaxAttribute built from its counterpart, so reassigning color or font on the copy
		 * leaves the source as it was. The list is rebuilt from the new objects, so its order
		 * follows the statements below rather than the source list.
		 */
		Attributes(Attributes a)
		{
			attributes = new ArrayList<GSLSyntaxAttribute>();

			// Primitive and String settings are plain value copies, so later setter calls on
			// either set leave the other unchanged.
			editorFontFamily = a.editorFontFamily;
			editorFontStyle = a.editorFontStyle;
			editorFontSize = a.editorFontSize;
			editorFontAntiAlias = a.editorFontAntiAlias;

			selectionColor = a.selectionColor;
			hightlightColor = a.hightlightColor;
			valueHightlightColor = a.valueHightlightColor;
			
			comment = new GSLSyntaxAttribute(a.comment);
			attributes.add(comment);

			commentedModule = new GSLSyntaxAttribute(a.commentedModule);
			attributes.add(commentedModule);

			directive_gvr_name = new GSLSyntaxAttribute(a.directive_gvr_name);
			attributes.add(directive_gvr_name);

			directive_gvr_command = new GSLSyntaxAttribute(a.directive_gvr_command);
			attributes.add(directive_gvr_command);

			directive_gvrprint_name = new GSLSyntaxAttribute(a.directive_gvrprint_name);
			attributes.add(directive_gvrprint_name);

			directive_gvrprint_number = new GSLSyntaxAttribute(a.directive_gvrprint_number);
			attributes.add(directive_gvrprint_number);

			directive_level_name = new GSLSyntaxAttribute(a.directive_level_name);
			attributes.add(directive_level_name);

			directive_level_number = new GSLSyntaxAttribute(a.directive_level_number);
			attributes.add(directive_level_number);

			directive_patch_name = new GSLSyntaxAttribute(a.directive_patch_name);
			attributes.add(directive_patch_name);

			directive_patch_patch_name = new GSLSyntaxAttribute(a.directive_patch_patch_name);
			attributes.add(directive_patch_patch_name);

			directive_patch_patch_path = new GSLSyntaxAttribute(a.directive_patch_patch_path);
			attributes.add(directive_patch_patch_path);

			directive_unpatch_name = new GSLSyntaxAttribute(a.directive_unpatch_name);
			attributes.add(directive_unpatch_name);

			directive_unpatch_patch_name = new GSLSyntaxAttribute(a.directive_unpatch_patch_name);
			attributes.add(directive_unpatch_patch_name);

			directive_unpatch_patch_path = new GSLSyntaxAttribute(a.directive_unpatch_patch_path);
			attributes.add(directive_unpatch_patch_path);
			
			directive_patch_list_name = new GSLSyntaxAttribute(a.directive_patch_list_name);
			attributes.add(directive_patch_list_name);
			
			directive_patch_list_path = new GSLSyntaxAttribute(a.directive_patch_list_path);
			attributes.add(directive_patch_list_path);
			
			instruction_read_name = new GSLSyntaxAttribute(a.instruction_read_name);
			attributes.add(instruction_read_name);

			instruction_read_path = new GSLSyntaxAttribute(a.instruction_read_path);
			attributes.add(instruction_read_path);

			instruction_geomod_name = new GSLSyntaxAttribute(a.instruction_geomod_name);
			attributes.add(instruction_geomod_name);

			instruction_geomod_path = new GSLSyntaxAttribute(a.instruction_geomod_path);
			attributes.add(instruction_geomod_path);

			instruction_geomod_host = new GSLSyntaxAttribute(a.instruction_geomod_host);
			attributes.add(instruction_geomod_host);

			instruction_geolib_name = new GSLSyntaxAttribute(a.instruction_geolib_name);
			attributes.add(instruction_geolib_name);

			instruction_geolib_path = new GSLSyntaxAttribute(a.instruction_geolib_path);
			attributes.add(instruction_geolib_path);

			instruction_geolib_host = new GSLSyntaxAttribute(a.instruction_geolib_host);
			attributes.add(instruction_geolib_host);

			library_name = new GSLSyntaxAttribute(a.library_name);
			attributes.add(library_name);

			library_option1 = new GSLSyntaxAttribute(a.library_option1);
			attributes.add(library_option1);

			library_option2 = new GSLSyntaxAttribute(a.library_option2);
			attributes.add(library_option2);

			library_buffer1 = new GSLSyntaxAttribute(a.library_buffer1);
			attributes.add(library_buffer1);

			library_buffer2 = new GSLSyntaxAttribute(a.library_buffer2);
			attributes.add(library_buffer2);

			module_name = new GSLSyntaxAttribute(a.module_name);
			attributes.add(module_name);

			// Copied before unknown_module_name, the reverse of the default constructor, so the
			// exported list order differs from a default-built set here.
			module_name_without_default_coding = new GSLSyntaxAttribute(a.module_name_without_default_coding);
			attributes.add(module_name_without_default_coding);

			unknown_module_name = new GSLSyntaxAttribute(a.unknown_module_name);
			attributes.add(unknown_module_name);

			module_option1 = new GSLSyntaxAttribute(a.module_option1);
			attributes.add(module_option1);

			module_option2 = new GSLSyntaxAttribute(a.module_option2);
			attributes.add(module_option2);

			module_buffer1 = new GSLSyntaxAttribute(a.module_buffer1);
			attributes.add(module_buffer1);

			module_buffer2 = new GSLSyntaxAttribute(a.module_buffer2);
			attributes.add(module_buffer2);

			module_switch_name = new GSLSyntaxAttribute(a.module_switch_name);
			attributes.add(module_switch_name);

			module_switch_value = new GSLSyntaxAttribute(a.module_switch_value);
			attributes.add(module_switch_value);

			loop_begin_name = new GSLSyntaxAttribute(a.loop_begin_name);
			attributes.add(loop_begin_name);

			loop_begin_number = new GSLSyntaxAttribute(a.loop_begin_number);
			attributes.add(loop_begin_number);

			loop_end_name = new GSLSyntaxAttribute(a.loop_end_name);
			attributes.add(loop_end_name);

			procs_name = new GSLSyntaxAttribute(a.procs_name);
			attributes.add(procs_name);

			procs_expression = new GSLSyntaxAttribute(a.procs_expression);
			attributes.add(procs_expression);

			group_left = new GSLSyntaxAttribute(a.group_left);
			attributes.add(group_left);

			group_right = new GSLSyntaxAttribute(a.group_right);
			attributes.add(group_right);

			parameter_left = new GSLSyntaxAttribute(a.parameter_left);
			attributes.add(parameter_left);

			parameter_right = new GSLSyntaxAttribute(a.parameter_right);
			attributes.add(parameter_right);

			series_left = new GSLSyntaxAttribute(a.series_left);
			attributes.add(series_left);

			series_right = new GSLSyntaxAttribute(a.series_right);
			attributes.add(series_right);

			series_delimiter = new GSLSyntaxAttribute(a.series_delimiter);
			attributes.add(series_delimiter);

			series_step = new GSLSyntaxAttribute(a.series_step);
			attributes.add(series_step);
			
			series_group = new GSLSyntaxAttribute(a.series_group);
			attributes.add(series_group);
			
			series_random_value = new GSLSyntaxAttribute(a.series_random_value);
			attributes.add(series_random_value);

			aspro_start = new GSLSyntaxAttribute(a.aspro_start);
			attributes.add(aspro_start);

			aspro_stop = new GSLSyntaxAttribute(a.aspro_stop);
			attributes.add(aspro_stop);

			aspro_register = new GSLSyntaxAttribute(a.aspro_register);
			attributes.add(aspro_register);
			
			aspro_block = new GSLSyntaxAttribute(a.aspro_block);
			attributes.add(aspro_block);

			error = new GSLSyntaxAttribute(a.error);
			attributes.add(error);

			// unknown is copied before delimiter, again a different list order from the default
			// constructor.
			unknown = new GSLSyntaxAttribute(a.unknown);
			attributes.add(unknown);

			delimiter = new GSLSyntaxAttribute(a.delimiter);
			attributes.add(delimiter);

			text = new GSLSyntaxAttribute(a.text);
			attributes.add(text);

			value = new GSLSyntaxAttribute(a.value);
			attributes.add(value);
			
			checkbox_value = new GSLSyntaxAttribute(a.checkbox_value);
			attributes.add(checkbox_value);
			
			text_value = new GSLSyntaxAttribute(a.text_value);
			attributes.add(text_value);
			
			menu_value = new GSLSyntaxAttribute(a.menu_value);
			attributes.add(menu_value);
		}
	}

	/**
	 * Applies one setting received as an event. The new value is cast straight to String, so the
	 * event must carry text in the form getProperties writes. Named editor-wide keys are handled
	 * first; any other name is compared against each attribute's Color and Font IDs, and a name
	 * matching none of them changes nothing.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		String name = evt.getPropertyName();
		String value = (String) evt.getNewValue();

		if (Util.compare(name, "TextFontSize"))
		{
			// Integer.parseInt throws NumberFormatException on non-numeric text; a valid size
			// rebuilds all attribute fonts through setEditorFontSize.
			setEditorFontSize(Integer.parseInt(value));
		}
		else if (Util.compare(name, "TextFontAntialias"))
		{
			// Boolean.parseBoolean gives true only for "true", ignoring case, so any other text
			// turns antialiasing off.
			setEditorFontAntiAlias(Boolean.parseBoolean(value));
		}
		else if (Util.compare(name, "SelectionColor"))
		{
			// Util.valueOf turns the text into a Color, with Color.BLACK passed as its fallback
			// argument.
			setSelectionColor(Util.valueOf(Color.class, value, Color.BLACK));
		}
		else if (Util.compare(name, "HighlightColor"))
		{
			setHightlightColor(Util.valueOf(Color.class, value, Color.BLACK));
		}
		else if (Util.compare(name, "ValueHighlightColor"))
		{
			setValueHightlightColor(Util.valueOf(Color.class, value, Color.BLACK));
		}
		else
		{
			// The loop goes on after a hit, and continue skips the Font comparison for an
			// attribute whose Color ID already matched.
			for (GSLSyntaxAttribute attr : currentAttributes.attributes)
			{
				String id = GSLSyntaxAttribute.getID(attr, "Color");
				if (Util.compare(id, name))
				{
					attr.color = Util.valueOf(Color.class, value, Color.BLACK);
					continue;
				}
				id = GSLSyntaxAttribute.getID(attr, "Font");
				if (Util.compare(id, name))
				{
					// The style starts from the editor base style and ORs in the flags found in
					// the value: "BoldItalic" on a plain base gives BOLD|ITALIC (1|2 = 3), and an
					// empty string gives the base style. The family is the editor family, not the
					// attribute's previous font name, and the size is the current editor size.
					int type = currentAttributes.editorFontStyle;
					if (value.contains("Bold"))
					{
						type |= Font.BOLD;
					}
					if (value.contains("Italic"))
					{
						type |= Font.ITALIC;
					}
					attr.font = new Font(currentAttributes.editorFontFamily, type, getEditorFontSize());
				}
			}
		}
	}

	/**
	 * Every overload ends here, so all exported values are strings, and a repeated name replaces
	 * the earlier entry in the map.
	 */
	private void setProperty(Map<String, String> properties, String name, String value)
	{
		properties.put(name, value);
	}

	private void setProperty(Map<String, String> properties, String name, int value)
	{
		// Integers are written in decimal, so 13 becomes "13", which propertyChange reads back
		// with Integer.parseInt.
		setProperty(properties, name, Integer.toString(value));
	}

	private void setProperty(Map<String, String> properties, String name, boolean value)
	{
		// Booleans become "true" or "false", the form Boolean.parseBoolean reads back in
		// propertyChange.
		setProperty(properties, name, Boolean.toString(value));
	}

	private void setProperty(Map<String, String> properties, String name, Color value)
	{
		// Colors are written by Util.toString, the same text propertyChange passes to Util.valueOf
		// for Color keys.
		setProperty(properties, name, Util.toString(value));
	}
}
