package ru.dorroria.xjob.visualizers.text;

import java.io.Serializable;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.xjob.job.JobLibrary;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobPropertyType;

/**
 * Способ наименования модулей УЗ
 * 
 */
public enum ModuleNaming implements Serializable
{
	/**
	 * Наименования модулей по каталогу УЗ ГСЛ
	 */
	GSL,

	/**
	 * Расширенное англоязычное наименование модулей УЗ
	 */
	GSLext,

	/**
	 * Наименования модулей, используемые на площадке ASL
	 */
	ASL,

	/**
	 * Расширенное англоязычное наименование блоков УЗ, используемое на площадке ASL
	 */
	ASLext,

	/**
	 * Наименование блоков УЗ по-русски, используемое на площадке ASL
	 */
	Cyrillic;

	/**
	 * Возвращает наименование модуля в соответствии с выбранным вариантом
	 * @param moduleGist объект, содержащий данные о модуле
	 * @return наименование модуля
	 */
	public static String getName(DtModuleGist moduleGist)
	{
		// The setting is read on every call, so a change to the naming option applies to the next
		// name produced without rebuilding anything.
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		String newModuleName = null;
		switch (mn)
		{
			case ASL:
				newModuleName = moduleGist.getASLID();
				break;
			case ASLext:
				newModuleName = moduleGist.getASLextID();
				break;
			case GSL:
				newModuleName = moduleGist.getModuleID();
				break;
			case GSLext:
				newModuleName = moduleGist.getGSLextID();
				break;
			case Cyrillic:
				newModuleName = moduleGist.getCyrillicID();
				break;
		default:
			break;		
		}
		// Every variant falls back to the module ID when its own name is null or empty, so this
		// method returns a null name only if the module ID itself is null.
		if (newModuleName==null || newModuleName.isEmpty())
		{
			newModuleName = moduleGist.getModuleID();
		}

		return newModuleName;
	}

	/**
	 * Возвращает строку, обрамляющую начало цикла
	 * @return строка заголовка
	 */
	public static String loopStartDeclaration()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		// Only GSL uses the DLOOP/ENDLP/PROCS/LIBRI markers. All other variants share the
		// ASL-style markers, and the section methods below follow the same split.
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "* Start"; //$NON-NLS-1$
		default:
			return "* DLOOP"; //$NON-NLS-1$
		}
	}

	/**
	 * Возвращает строку, обрамляющую конец цикла
	 * @return строка заголовка
	 */
	public static String loopEndDeclaration()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "* Final"; //$NON-NLS-1$
		default:
			return "* ENDLP"; //$NON-NLS-1$
		}
	}

	/**
	 * Возвращает строку, обрамляющую объявление процедур
	 * @return строка заголовка
	 */
	public static String procDeclaration()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "* Admin"; //$NON-NLS-1$
		default:
			return "* PROCS"; //$NON-NLS-1$
		}
	}

	/**
	 * Возвращает строку, обрамляющую описание библиотек
	 * @return строка заголовка
	 */
	public static String libraryDefinition()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "* Table"; //$NON-NLS-1$
		default:
			return "* LIBRI"; //$NON-NLS-1$
		}
	}

	/**
	 * Возвращает строку, обрамляющую закомментированное описание библиотек
	 * @return строка заголовка
	 */
	public static String commentedLibraryDefinition()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "**!Table"; //$NON-NLS-1$
		default:
			return "**!LIBRI"; //$NON-NLS-1$
		}
	}
	
/**
	 * Возвращает тип библиотеки в соответствии с выбранными настройками
	 * @param library - объект, содержащий данные о библиотеке
	 * */
	public static String getLibraryType(JobLibrary library)
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance()
				.getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				// The library's own gist is found by the text of its dictionary library, not by
				// the job module name.
				DtModuleGist moduleGist = library.getDtLibrary().getChapter().getModuleGist(library.getDtLibrary().toString());
				// The type is the second whitespace-separated token of the ASL ID. With a single
				// token, the library's own type is kept.
				String[] split = moduleGist.getASLID().split("\\s+"); //$NON-NLS-1$
				if (split.length >= 2)
					return split[1];
				return library.getType();
			default:
				return library.getType();
		}
	}

	/**
	 * Возвращает исходный тип библиотеки (в случае, если входная строка в любом из возможных стилей)
	 * @param type - строка
	 * @param dictionary - словарь с исходными данными
	 * @return corresponding original type of library
	 */
	public static String getOriginalLibraryType(String type, DtDictionary dictionary)
	{
		// This is the reverse of getLibraryType. For every non-GSL variant, the search covers only
		// the libraries chapter.
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				DtChapter librariesChapter = dictionary.getLibrariesChapter();
				for (DtModuleGist module : librariesChapter.getModules())
				{
					String[] split = module.getASLID().split("\\s+"); //$NON-NLS-1$
					if (split.length >= 2)
					if (module.getASLID().split("\\s+")[1].equals(type))	//$NON-NLS-1$
					{
						// Returns the characters at indices 3 and 4 of the module ID. A module ID
						// shorter than five characters throws here.
						return module.getModuleID().substring(3, 5);
					}
				}
		// When no library matches, control falls through to here and the input type is returned
		// unchanged.
		default:
			break;
		}
		return type;
	}

	/**
	 * Возвращает наименование процедуры
	 * @return строка наименования процедуры
	 */
	public static String procName()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return "Admin"; //$NON-NLS-1$
		default:
			return "PROCS"; //$NON-NLS-1$
		}
	}

	/**
	 * Возвращает наименования блоков начала
	 * @return массив наименований
	 */
	public static String[] startNames()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return new String[] { "Start" }; //$NON-NLS-1$
		default:
			// GSL recognises two names for a loop start, while the other variants recognise one.
			// stopNames keeps the same pairing.
			return new String[] { "DLOOP", "BOUCL" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Возвращает наименования блоков конца
	 * @return массив наименований
	 */
	public static String[] stopNames()
	{
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		switch (mn)
		{
			case ASL:
			case ASLext:
			case GSLext:
			case Cyrillic:
				return new String[] { "Final" }; //$NON-NLS-1$
		default:
			return new String[] { "ENDLP", "FINBO" }; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Возвращает наименование модуля в соответствии с выбранным вариантом
	 * @param module модуль задания
	 * @return наименование модуля
	 */
	public static String getName(JobModule module)
	{
		DtModuleGist moduleGist;
		// Libraries are looked up by their dictionary library text, and other modules by their job
		// name. With no gist found, the job name is shown as is.
		if (module instanceof JobLibrary)
			moduleGist = ((JobLibrary) module).getDtLibrary().getChapter().getModuleGist(((JobLibrary) module).getDtLibrary().toString());
		else
			moduleGist = module.getDtModule().getChapter().getModuleGist(module.getName());
		if (moduleGist == null)
			return module.getName();
		return getName(moduleGist);
	}

	/**
	 * Возвращает наименование модуля: ASL-ID для вариантов ASL, ASLext, GSLext и Cyrillic, иначе идентификатор модуля
	 * @param module модуль задания
	 * @return наименование модуля; если данных о модуле нет, возвращает имя модуля
	 */
	public static String getNameGSL(JobModule module)
	{
		DtModuleGist moduleGist = module.getDtModule().getChapter().getModuleGist(module.getName());
		ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
		String newModuleName = module.getName();
		if (moduleGist != null)
		{
			// Unlike getName, every non-GSL variant gives the raw ASL ID here, with no fallback
			// when it is null or empty.
			switch (mn)
			{
				case ASL:
				case ASLext:
				case GSLext:
				case Cyrillic:
					newModuleName = moduleGist.getASLID();
					break;
				case GSL:
					newModuleName = moduleGist.getModuleID();
					break;
			default:
				break;
			}
		}
		return newModuleName;
	}

	/**
	 * Возвращает оригинальное (искусственное) наименование модуля (в любом варианте формирования)
	 * @param moduleName - строка с наименованием модуля
	 * @param dictionary словарь с данными модулей
	 * @return оригинальное наменование. Если такого нет, возвращает moduleName
	 */
	public static String getOriginalName(String moduleName, DtDictionary dictionary)
	{
		// Chapters and modules are searched in order, and the first module whose name matches
		// under the current variant wins.
		for (DtChapter chapter : dictionary.getChapters())
		{
			for (DtModuleGist moduleGist : chapter.getModules())
			{
				ModuleNaming mn = (ModuleNaming) XjobModel.getCreatedInstance().getProperty(XjobPropertyType.ModuleNaming);
				switch (mn)
				{
					case ASL:
						if (moduleName.equals(moduleGist.getASLID()))
							return moduleGist.getModuleID();
					case ASLext:
						if (moduleName.equals(moduleGist.getASLextID()))
							return moduleGist.getModuleID();
					case GSL:
						if (moduleName.equals(moduleGist.getModuleID()))
							return moduleGist.getModuleID();
					case GSLext:
						if (moduleName.equals(moduleGist.getGSLextID()))
							return moduleGist.getModuleID();
						break;
					case Cyrillic:
						if (moduleName.equals(moduleGist.getCyrillicID()))
							return moduleGist.getModuleID();
				default:
					break;
				}
			}
		}

		return moduleName;
	}

	/**
	 * Возвращает оригинальное (искусственное) наименование модуля по его ASL-ID
	 * @param alterName - ASL-ID модуля
	 * @param dictionary словарь с данными модулей
	 * @return оригинальное наменование. Если такого нет, возвращает alterName
	 */
	public static String getModuleIDFromASL(String alterName, DtDictionary dictionary)
	{
		// Matches on the ASL ID whatever naming variant is selected.
		for (DtChapter chapter : dictionary.getChapters())
		{
			for (DtModuleGist moduleGist : chapter.getModules())
			{
				if (alterName.equals(moduleGist.getASLID()))
					return moduleGist.getModuleID();
			}
		}
		return alterName;
	}

}
