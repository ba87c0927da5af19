package ru.dorroria.xjob.flowVisual;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import ru.telbeza.utils.Translator;

public class AllFileFilter extends FileFilter {
	private static final String DESCRIPTION = Translator.translateJobEditor("ALL_FILES");

	/**
	 * Whether the given file is accepted by this filter.
	 * 
	 * @param f
	 *            File for test.
	 * @return True if <code>f</code> passed through filter.
	 */
	public boolean accept(File f) {
		return true;
	}

	/**
	 * The description of this filter.
	 * 
	 * @see javax.swing.filechooser.FileView#getName
	 */
	public String getDescription() {
		return DESCRIPTION;
	}

}
