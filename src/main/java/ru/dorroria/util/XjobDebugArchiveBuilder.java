/*
 * Builds a debugging zip in the system temp directory holding an info text, JVM system properties,
 * environment variables, an optional log file, an optional stack trace chain, two editor settings
 * files and any existing non-directory files named in the command-line args. Callers set the log
 * path and crash cause before calling buildZip, which reads them once, while the shared Status
 * reports progress as a percentage of a fixed step count. Entries written by buildZip sit under
 * one folder named after the app, version, date, user and a timestamp taken when buildZip starts.
 * A file that cannot be read becomes an error line inside its entry instead of stopping the
 * archive.
 */
package ru.dorroria.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.dorroria.xjob.main.Xjob;
import ru.telbeza.core.business.io.file.FileUtils;
import ru.telbeza.core.foundation.application.console.OutputListConsole;
import ru.telbeza.core.foundation.application.console.ProcessExec;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.core.foundation.io.config.IOConfigBuilder;

/**
 * This class implements a procedure that fills a zip file with application info,
 * known system information, settings files, a given log file and stack trace.
 * <p>
 * This archive is meant to help debugging software bugs.
 *
 */
public class XjobDebugArchiveBuilder {
	/**
	 * Set by initBaseDirName and prefixed to every entry name by addNewEntry; it stays null until
	 * buildZip has run.
	 */
	private String dirName_;
	private final String user_;
	private final String appName_;
	private final String appVersion_;
	private final String appDate_;
	private String logFilePath_;
	// for progress()
	private final Status status_;
	private Throwable crashCause_;
	/**
	 * Denominator for progress percentages; while it is zero, progress reports 0.
	 */
	private int stepsCount_;
	private final String[] args_;

	private static final Charset UTF8 = StandardCharsets.UTF_8;

	public XjobDebugArchiveBuilder(String appName, String appVersion, String appDate, String[] args) {
		appName_ = appName;
		appVersion_ = appVersion;
		appDate_ = appDate;
		// Falls back to "unknown" when the user.name property is absent.
		user_ = System.getProperty("user.name", "unknown");
		status_ = new Status("Idle");
		args_ = args;
	}

	/**
	 * Returns the status used to follow the progress of the zip writing.
	 */
	public Status getStatus() {
		return status_;
	}

	public void setLogFilePath(String logFilePath) {
		logFilePath_ = logFilePath;
	}

	public void setCrashCause(Throwable e) {
		crashCause_ = e;
	}

	private void initBaseDirName() {
		long now = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);

		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added to get the usual month number.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// Because the expression starts with a String, each int term is appended as text rather
		// than summed; writing tens and units separately pads to two digits, so month 3 gives "0"
		// then "3", i.e. "03".
		dirName_ = appName_ + '-' + appVersion_ + '-' + appDate_ + '-' + user_ + '-' + year
				+ month / 10 + month % 10 + day / 10 + day % 10 + hour / 10 + hour % 10 + minute / 10 + minute % 10
				+ second / 10 + second % 10;
	}

	/**
	 * Starts writing zip archive.
	 * <p>
	 * Because this operation could be length, please use status to check progress.
	 */
	public File buildZip() throws IOException {
		status_.setWorking(true);
		progress("Initializing", 0);
		initBaseDirName();
		String tmpDirName = System.getProperty("java.io.tmpdir");
		File f = new File(tmpDirName + File.separator + dirName_ + ".zip");

		ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(f.toPath()));

		int step = 1;
		// Progress is 100*step/14 with integer division, so step 3 is reported as 21.
		stepsCount_ = 14;

		progress("Writing application info", step++);
		writeInfoData(zipOut);

		progress("Writing java properties", step++);
		writeSystemProperties(zipOut);

		progress("Writing environment", step++);
		writeEnvironment(zipOut);

		// The log and stack trace steps are skipped when unset, which shifts the numbers of the
		// later steps down.
		if (logFilePath_ != null) {
			progress("Writing log file", step++);
			writeFile(zipOut, "app_log.txt", logFilePath_, false);
		}

		if (crashCause_ != null) {
			progress("Writing stack trace", step++);
			writeCrashCause(zipOut);
		}

		progress("Writing settings", step++);
		writeJobEditorConfigFiles(zipOut);

		progress("Writing args ", step++);
		if (args_ != null)
			for (String arg : args_) {
				File farg = new File(arg);
				// Only existing non-directory paths are added, named by their base name;
				// ZipOutputStream throws ZipException if two args share a base name or reuse an
				// entry name already written.
				if (!farg.isDirectory() && farg.exists())
					writeFile(zipOut, farg.getName(), farg.getPath(), false);
			}

		progress("Closing zip", step++);
		// Closing writes the zip central directory; without it the archive cannot be read.
		zipOut.close();

		return f;
	}

	/**
	 * write a given file into the zip, replacing the zip previous content
	 *
	 * @param zip the zip archive file
	 * @param f   the file to push in
	 * @throws IOException
	 */
	public void addToZip(File zip, File f) throws IOException {
		status_.setWorking(true);
		// Files.newOutputStream truncates an existing file, so the zip ends up holding only this
		// one entry, which is prefixed with dirName_ from the last buildZip.
		ZipOutputStream zipOut = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
		writeFile(zipOut, f.getName(), f.getPath(), false);
		zipOut.close();
	}

	private void progress(String text, int step) {
		status_.setProgress(text, stepsCount_ == 0 ? 0 : 100 * step / stepsCount_);
	}

	private void addNewEntry(ZipOutputStream zipOut, String entryName) throws IOException {
		// Joining with the platform separator places every entry under the dirName_ folder.
		ZipEntry entry = new ZipEntry(dirName_ + File.separator + entryName);
		zipOut.putNextEntry(entry);
	}

	/**
	 * Write user Config files
	 *
	 * @throws IOException
	 */
	private void writeUserConfigFiles(ZipOutputStream zipOut) throws IOException {

		File dir = IOConfigBuilder.instance().getRoot();
		if (dir == null)
			return;
		// Used to cut the root prefix off each file path, e.g. root /a/b (length 4) and file
		// /a/b/x.xml give "/x.xml", stored as "ConfigUser/x.xml".
		int rootPathLength = dir.getAbsolutePath().length();

		walkDirectoryTree("ConfigUser", rootPathLength, dir, zipOut);
	}

	/**
	 * Write job Editor Config files (settings.xml, .jobeditor.xml)
	 *
	 * @throws IOException
	 */
	private void writeJobEditorConfigFiles(ZipOutputStream zipOut) throws IOException {

		// jobeditor.xml
		writeFile(zipOut, ".jobeditor.xml", Xjob.getSettingsDirPath() + File.separator + ".jobeditor.xml", false);

		// settings.xml
		writeFile(zipOut, "settings.xml",
				System.getProperty("cluster.dir", "") + File.separator + "settings.xml", false);
	}

	private void writeAdminConfigFiles(ZipOutputStream zipOut) throws IOException {
		// The admin config directory comes from the APPLISITE system property; when it is absent
		// nothing is written.
		String s = System.getProperty("APPLISITE");
		if (s == null)
			return;
		File dir = new File(s);

		int rootPathLength = dir.getAbsolutePath().length();

		walkDirectoryTree("ConfigAdmin", rootPathLength, dir, zipOut);
	}

	private void walkDirectoryTree(String filePrefix, int rootPathLength, File dir, ZipOutputStream out)
			throws IOException {
		File[] files = dir.listFiles();
		for (File f : files) {
			// Symbolic links to directories are not descended into, so a link pointing back up the
			// tree cannot recurse without end; they go to the else branch instead.
			if (f.isDirectory() && !FileUtils.isSymLink(f))
				walkDirectoryTree(filePrefix, rootPathLength, f, out);
			else {
				String filePath = f.getAbsolutePath();
				String fileAbsPath = filePath.substring(rootPathLength);
				writeFile(out, filePrefix + fileAbsPath, filePath, false);
			}
		}
	}

	private void writeInfoData(ZipOutputStream out) throws IOException {
		addNewEntry(out, "app_info.txt");
		StringBuilder buf = new StringBuilder();
		buf.append("Application: ").append(appName_).append('\n').append("Version: ").append(appVersion_).append('\n')
				.append("Date: ").append(appDate_).append('\n').append("User: ").append(user_).append('\n');
		byte[] bytes = buf.toString().getBytes(UTF8);
		out.write(bytes);
		out.closeEntry();
	}

	private void writeSystemProperties(ZipOutputStream out) throws IOException {
		addNewEntry(out, "java_properties.txt");
		Properties prop = System.getProperties();
		// Properties.store writes a comment header and a timestamp line, escapes non-Latin-1
		// characters, and flushes without closing, so the zip stays open for the next entry.
		prop.store(out, "System properties");
		out.closeEntry();
	}

	private void writeEnvironment(ZipOutputStream out) throws IOException {
		addNewEntry(out, "environment.txt");
		Map<String, String> env = System.getenv();
		Set<Map.Entry<String, String>> set = env.entrySet();
		for (Map.Entry<String, String> envEntry : set) {
			// One KEY=value line per variable, in the map's iteration order.
			String line = envEntry.getKey() + '=' + envEntry.getValue() + '\n';
			byte[] bytes = line.getBytes(UTF8);
			out.write(bytes);
		}
		out.closeEntry();
	}

	private void writeLinuxCommandOutput(ZipOutputStream out, String fileName, String[] command) throws IOException {
		addNewEntry(out, fileName);

		OutputListConsole list = new OutputListConsole();
		ProcessExec exec = new ProcessExec(list);
		// run the command and collect its standard output
		exec.executeCommand(command, null, true);
		// Each collected standard-output line is written followed by a newline.
		List<String> fdList = list.getStandardOutput();
		for (String fd : fdList) {
			fd = fd + '\n';
			out.write(fd.getBytes(UTF8));
		}

		out.closeEntry();
	}

	/**
	 * When replace0 is true, NUL bytes become newlines; every caller here passes false, so bytes
	 * are copied unchanged.
	 */
	private void writeFile(ZipOutputStream out, String fileName, String filePath, boolean replace0)
			throws IOException {
		addNewEntry(out, fileName);
		try {
			FileInputStream fis = new FileInputStream(filePath);
			@SuppressWarnings("resource")
			BufferedInputStream in = new BufferedInputStream(fis);
			int b;
			while ((b = in.read()) != -1)
				out.write(replace0 && b == 0 ? '\n' : b);
			in.close();
		} catch (IOException e) {
			// The entry is already open, so a missing or unreadable file leaves "Error: " plus the
			// exception message in it, and closeEntry below still runs.
			out.write(("Error: " + e.getMessage()).getBytes(UTF8));
		}
		out.closeEntry();
	}

	private void writeCrashCause(ZipOutputStream out) throws IOException {
		addNewEntry(out, "stack_trace.txt");
		StringBuilder buf = new StringBuilder();
		Throwable e = crashCause_;
		// Walks the cause chain, writing each throwable's class name and then one "   at
		// class#method (file:line)" line per frame, with "Caused by:" between links.
		while (e != null) {
			StackTraceElement[] stack = e.getStackTrace();
			buf.append(e.getClass().getName()).append('\n');
			for (StackTraceElement se : stack)
				buf.append("   at ").append(se.getClassName()).append('#').append(se.getMethodName()).append(" (")
						.append(se.getFileName()).append(':').append(se.getLineNumber()).append(")\n");

			// Follow the causal path
			Throwable cause = e.getCause();
			// A throwable that reports itself as its own cause would otherwise keep this loop
			// running, so the walk stops there.
			if (cause == e)
				e = null; // Self-referencing cause, stop
			else {
				if (cause != null)
					buf.append("Caused by:\n");
				e = cause;
			}
		}
		out.write(buf.toString().getBytes(UTF8));
		out.closeEntry();
	}

}
