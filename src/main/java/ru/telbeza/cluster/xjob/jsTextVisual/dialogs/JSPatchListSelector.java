/*
 * Lets the user pick one file through a single static file chooser. The chooser is built on the
 * first call and reused afterwards, so its directory and state carry over between calls. The
 * method returns the chosen file, or null when the dialog is not approved.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.dialogs;

import java.io.File;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import ru.dorroria.xjob.flowVisual.AllFileFilter;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

public class JSPatchListSelector {
	
	private static JFileChooser chooser = null;
	
	public static File select(JComponent comp){
		
		// The chooser is set up only once, so the title and filters below are applied on the first
		// call alone.
		if(chooser == null){
			
			chooser = PVRFileChooser.createPVRFileChooser();
			
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setCurrentDirectory(new File("."));
	        
	        // Removes every default filter so that the all-files filter added next is the only one
	        // offered.
	        FileFilter ff[] = chooser.getChoosableFileFilters();
	        
	        for (FileFilter aFf : ff){	        	
	            chooser.removeChoosableFileFilter(aFf);
	        }

	        chooser.addChoosableFileFilter(new AllFileFilter());
			
			chooser.setDialogTitle(Translator.translateJobEditor("SELECT_LINKED_FILE"));
		}
		
		int answer = chooser.showDialog(comp, Translator.translateJobEditor("SELECT"));
		
		// 0 is JFileChooser.APPROVE_OPTION. Cancel or an error gives null.
		return answer == 0 ? chooser.getSelectedFile() : null;
	}

}
