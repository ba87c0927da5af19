/*
 * Menu bound to a module gist whose label is taken from ModuleNaming each time it is read; it is
 * empty when there is no gist.
 */
package ru.dorroria.xjob.flowVisual;

import javax.swing.JMenu;

import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;

public class DModuleGistMenu extends JMenu {
	private DtModuleGist moduleGist;

	public DModuleGistMenu(DtModuleGist moduleGist) {
		this.moduleGist = moduleGist;
	}

	public DtModuleGist getModuleGist() {
		return moduleGist;
	}

	public String getText() {
		return moduleGist == null ? "" : ModuleNaming.getName(moduleGist);
	}
}
