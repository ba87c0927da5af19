/*
 * Menu item labelled once, at construction, with the module gist's name; it keeps the gist so a
 * handler can read it back.
 */
package ru.dorroria.xjob.flowVisual;

import javax.swing.JMenuItem;

import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class DModuleGistMenuItem extends JMenuItem {
	private DtModuleGist moduleGist;

	public DModuleGistMenuItem(DtModuleGist moduleGist) {
		super(ModuleNaming.getName(moduleGist));
		this.moduleGist = moduleGist;
	}

	public DtModuleGist getModuleGist() {
		return moduleGist;
	}
}
