package ru.dorroria.xjob.job.adapters;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.xjob.job.JobReader;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;

/**
  * used in reading/writing .xjob files
  */

public class AdapterForDictionary extends XmlAdapter<String,DtDictionary> {
    @Override
    public DtDictionary unmarshal(String value) {

		// Set current dictionary needed for unmarshalling
		JobReader.currentDict = DictionariesManager.getInstance().getDictionary(value); // possible that instance is NULL here (because of incorrect dictionary/level name in this .xJob)

		if (JobReader.currentDict == null) {
			// Fall back to the level of the currently running Altair MSPS
			String level;

			// Try to load .gvtproject and read *Level value
			try {
				GVTProject gvtProject = new GVTProject("AltairMSPS");
				level = gvtProject.getRessourceString("Level");
				if (level == null) {
					level = System.getProperty("cluster.level", "");
					System.out.println("The .gvtProject found in " + gvtProject.getGVTProjectFilePath() + " does not contain a \"*Level\" field .\n" +
							"The level used will be the value of the \"LEVEL\" environment variable  (" + level + ").");
				} else {
					System.out.println("The level " + level + " is extracted from .gvtProject found in " + gvtProject.getGVTProjectFilePath() + ".");
				}
			} catch (GVTProjectException e) {
				level = System.getProperty("cluster.level", "");
			}
			if (level == null) {
				level = System.getProperty("cluster.level", "");
				System.out.println("The level used will be the value of the \"LEVEL\" environment variable  (" + level + ").");
			}
			if (level == null) {
				level = "2023";
			}
			if (!level.equals("")) {
				JobReader.currentDict = DictionariesManager.getInstance().getDictionary(level);
			}
		}
		return JobReader.currentDict;
    }

    @Override
    public String marshal(DtDictionary value) {
		
        return value.getLevel();
    }
}
