package ru.dorroria.xjob.main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.job.JobPatch;
import ru.telbeza.core.foundation.application.console.ExtCommand;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;

/**
 * Список заплат проекта (файл списка заплат).
 * <p>
 * Файл читается построчно. Строки заплат:
 * <PRE>
 * ** PATCH   NAME [DIRECTORY]
 * ** UNPATCH NAME [DIRECTORY]
 * NAME[@ORIGIN] [DIRECTORY]
 * </PRE>
 * Пустые строки, комментарии ({@code #}, {@code ***}) и заголовок {@code GVRPATLIST:} пропускаются.
 * Заплата без каталога ищется в каталоге заплат уровня словаря; заплаты, которых нет на диске, пропускаются.
 */
public class GVTPatchList {

	/** Проект, в ресурсах которого указан список заплат. */
	private static final String PROJECT = "AltairMSPS";
	/** Ресурс проекта с путем списка заплат. */
	private static final String RESOURCE = "PatchList";
	/** Имя файла списка заплат в каталоге проекта, если ресурс не задан. */
	public static final String DEFAULT_FILE_NAME = "patch.list";

	private static final Pattern PATCH_LINE = Pattern.compile("^\\*\\*\\s*(UN)?PATCH\\s+(.*)$");

	/**
	 * Путь файла списка заплат текущего проекта: ресурс {@code *PatchList} проекта,
	 * иначе {@value #DEFAULT_FILE_NAME} в домашнем каталоге проекта (или в текущем каталоге).
	 * Файла может не быть.
	 */
	public String getGVTPatchListFilePath() {
		String home = null;
		try {
			GVTProject gvtProject = new GVTProject(PROJECT);
			String path = gvtProject.getRessourceString(RESOURCE);
			if (path != null && !path.trim().isEmpty())
				return GVTProject.analysePath(path.trim());
			home = gvtProject.getRessourceString("Home");
			if (home != null)
				home = GVTProject.analysePath(home);
		} catch (GVTProjectException e) {
			home = null;
		}
		if (home == null || home.isEmpty())
			home = Util.getProjectPath();
		if (home == null || home.isEmpty())
			home = System.getProperty("user.dir");
		return home + File.separator + DEFAULT_FILE_NAME;
	}

	/**
	 * Читает локальный файл списка заплат.
	 * @param file файл списка
	 * @param dict словарь, к уровню которого относятся заплаты
	 * @return заплаты в порядке файла; пустой список, если файл не прочитан
	 */
	public static List<JobPatch> ParsePatchList(File file, DtDictionary dict) {
		try {
			return parse(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), dict);
		} catch (IOException e) {
			System.err.println("Can't read patch list " + file + ": " + e.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Читает файл списка заплат на узле host (через rcat), локальный - если host пуст или localhost.
	 * @param file файл списка на узле
	 * @param host узел
	 * @param dict словарь, к уровню которого относятся заплаты
	 * @return заплаты в порядке файла; пустой список, если файл не прочитан
	 */
	public static List<JobPatch> ParsePatchList(File file, String host, DtDictionary dict) {
		if (host == null || host.isEmpty() || host.equals("localhost"))
			return ParsePatchList(file, dict);
		try {
			ExtCommand.ProcessResult result = ExtCommand.execute(new String[] {"rcat", host + ":" + file.getPath()});
			List<String> lines = result.output.getStandardOutput();
			if (result.status != 0 || lines == null) {
				System.err.println("Can't read patch list " + host + ":" + file.getPath());
				return new ArrayList<>();
			}
			return parse(lines, dict);
		} catch (IOException e) {
			System.err.println("Can't read patch list " + host + ":" + file.getPath() + ": " + e.getMessage());
			return new ArrayList<>();
		}
	}

	private static List<JobPatch> parse(List<String> lines, DtDictionary dict) {
		List<JobPatch> patches = new ArrayList<>();
		for (String line : lines) {
			String text = line.trim();
			if (text.isEmpty() || text.startsWith("#") || text.startsWith("***") || text.contains("GVRPATLIST:"))
				continue;
			boolean patched = true;
			Matcher m = PATCH_LINE.matcher(text);
			if (m.matches()) {
				patched = m.group(1) == null;
				text = m.group(2).trim();
			} else if (text.startsWith("*")) {
				continue;
			}
			String[] words = text.split("\\s+");
			String name = words[0];
			int at = name.indexOf('@');
			if (at >= 0)
				name = name.substring(0, at);
			if (name.isEmpty())
				continue;
			JobPatch patch = createPatch(dict, name, words.length > 1 ? words[1] : null, patched);
			if (patch != null)
				patches.add(patch);
		}
		return patches;
	}

	private static JobPatch createPatch(DtDictionary dict, String name, String directory, boolean patched) {
		File dir;
		if (directory != null) {
			dir = new File(directory, name);
		} else {
			File[] roots = DictionariesManager.getInstance().getPatchesDirectories(dict.getLevel());
			if (roots == null || roots.length == 0)
				return null;
			dir = new File(roots[0], name);
		}
		if (!dir.isDirectory())
			return null;
		DtPatch patch = null;
		if (dict instanceof DtPatchedDictionary)
			patch = ((DtPatchedDictionary) dict).getPossiblePatch(directory == null ? name : dir.getPath());
		if (patch == null)
			patch = new DtPatch(dir, dict.getLevel());
		return new JobPatch(dict, patch, patched);
	}
}
