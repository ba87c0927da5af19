package ru.dorroria.xjob.job;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.JOptionPane;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtPatch;
import ru.dorroria.dict.DtPatchedDictionary;
import ru.dorroria.util.DictionariesManager;
import ru.dorroria.util.Util;
import ru.dorroria.xjob.main.XjobModel;
import ru.telbeza.core.foundation.application.console.ExtCommand;
import ru.telbeza.utils.Translator;

/**
 * DT Curator automatic tuning on mod level
 * 
 * this mechanism will ensure that the mod source is scanned, and all the patches
 * that have been identified as belonging to the mod structure on the PVR will be available for loading into the mod job
 * This list of patches will only be valid for the original associated mod directory! If the mod is copied to another production branch
 * and then a job run against it, the PVR patch list will not be available
 * 
 */	
public class PVRMod {

	
	private final static Map<String, SortedSet<JobPatch>> patch4NearGeo = new HashMap<String, SortedSet<JobPatch>>(); 

	/**
	 * Patch associated with each module name
	 */
	private static Map<String, JobPatch> patch4Mod;
	/**
	 * Origin of each patch, for each near geomod; patch lines look like this: mainname1@origin.list
	 */
	private final static Map<String, Map<String, String>> originOfPatch4NearGeo = new HashMap<String, Map<String, String>>();
	
	/**
	 * Job files for which the patch list has already been initialized; the value tells whether it came from the patch list script
	 */
	private final static Map<File, Boolean> jobAlreadyInit = new HashMap<File, Boolean>();
	/**
	 * This map will associate the project path with each loaded job<br>
	 * useful to avoid double call to <code>getNearGeomodInProject()</code> in <code>reset()</code>
	 */
	private final static Map<Job, String> projectPath4Job = new HashMap<Job, String>();
	/**
	 * Near geomod path for each job directory and level
	 */
	private final static Map<JobLevelPath, String> nearGeoMod4Job = new HashMap<JobLevelPath, String>();
	
	/**
	 * Executes the command returning the near geomod for the current job (file & level are sent as parameters)
	 * @param file: location/name of joblet file in project
	 * @param level : level of geomod paths we are searching for like 27
	 * @return : near geomod path for that joblet file
	 */
	public static String getNearGeomodInProject(File file, String level){
		String command = System.getProperty("cluster.dir", "") + File.separator + "scripts" + File.separator
		+ "getNearGeomod";
		String jobPathStr;
		if ( file == null ){
			jobPathStr = System.getProperty("user.dir");
		}else{		
			jobPathStr = file.getParentFile().getAbsolutePath();
		}
		JobLevelPath jobLevel = new JobLevelPath(jobPathStr, level);
		if (!nearGeoMod4Job.containsKey(jobLevel)){
			try{
				ExtCommand.ProcessResult result = ExtCommand.execute(new String[] { command,jobPathStr ,level});		
				List<String> paths = result.output.getStandardOutput(); 
				if (paths != null && !paths.isEmpty()) {
					nearGeoMod4Job.put(jobLevel, paths.get(0));
				}else {
					nearGeoMod4Job.put(jobLevel, null);
				}
			}catch (IOException ioe) {				
			}
		}
		return nearGeoMod4Job.get(jobLevel);
	
    }
		
	
	/**
	 * 
	 * @param job we need
	 * @return patch list for the job's near geomod
	 */
	public static SortedSet<JobPatch> getPVRModPatches(Job job){
		String nearGeo = getNearGeomodInProject(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job),job.getDtLevel());
		if (nearGeo == null) {
			return new TreeSet<JobPatch>(JobPatch.getComparator());
		}
		projectPath4Job.put(job, nearGeo);
		if (patch4NearGeo.get(nearGeo) == null || patch4NearGeo.get(nearGeo).isEmpty()) {
			init(job);
		}
		return patch4NearGeo.get(nearGeo);
	}
	
	/**
	 * 
	 * @param path project path of a loaded job
	 * @return patch names for the job associated with that path, or null if none
	 */
	public static List<String> getPVRModPatchesStr(String path){
		
		
		for (Job job : projectPath4Job.keySet()) {
			if (projectPath4Job.get(job).equals(path)){
				return getPVRModPatchesStr(job);
			}
		}
		return null;
	}
	/**
	 * 
	 * @param geomod we need for that
	 * @return patches for that geomod
	 */
	public static SortedSet<JobPatch> getPVRModPatches(JobGeoMod geomod){
	
		return getPVRModPatches(geomod.getJob(),geomod.getPath(),geomod.getHost());
	}
	
	/**
	 * 
	 * @param job we need
	 * @param path of the geomod
	 * @param host of this geomod
	 * @return patches for that geomod
	 */
	public static SortedSet<JobPatch> getPVRModPatches(Job job, String path ,String host){
		
		projectPath4Job.put(job, path);
		PVRMod.init(job,new File(path),host);
		return patch4NearGeo.get(path);
	}
	/**
	 * 
	 * @param job we need
	 * @return list of patch names for use currently
	 */
	public static List<String> getPVRModPatchesStr(Job job){
		
		List<String> all = new ArrayList<String>();
		String nearGeo = null;
		JobGeoMod geomod = job.getGeoMod();		
		if ( geomod != null ){
			nearGeo = geomod.getPath();
		}else{
			nearGeo = getNearGeomodInProject(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job),job.getDtLevel());			
		}				
		if (nearGeo == null) {
			return Collections.emptyList();
		}
		if (patch4NearGeo.get(nearGeo) == null) {
			init(job);
		}
		SortedSet<JobPatch> jobPatches = patch4NearGeo.get(nearGeo);		
		if ( jobPatches != null ) for (JobPatch jp:jobPatches) all.add(jp.getName());
		
		return all;
	}
		
	private final static String command = System.getProperty("cluster.dir", "") + File.separator + "scripts" + File.separator
	+ "gvtpatlist_mod";
	

	/**
	 * Retrieves the patches listed for the near geomod of the job file and adds them to the given dictionary.
	 */
	public static void init(File file, DtDictionary dictionary) {
		SortedSet<JobPatch> patches = new TreeSet<JobPatch>(JobPatch.getComparator());
		patch4Mod = new HashMap<String, JobPatch>();
		String nearGeo = getNearGeomodInProject(file,dictionary.getLevel());		
		if (nearGeo == null) {			
			return;
		}	
		String jobPath;
		if (file == null) {
			jobPath= System.getProperty("user.dir");
		} else {		
			jobPath= file.getParentFile().getAbsolutePath();				
		}
		DtDictionary dt = dictionary;
		if (!(dt instanceof DtPatchedDictionary)){			
			return;
		}
		DtPatchedDictionary pvd = (DtPatchedDictionary) dt;
		if (patch4NearGeo.get(nearGeo) != null) { 
			patches = patch4NearGeo.get(nearGeo);
			for (JobPatch jPatch : patches) {
				for (String mod : jPatch.getDtPatch().getAllModuleNames()) {
					patch4Mod.put(mod, jPatch);
				}
				pvd.addPatch(jPatch.getDtPatch(), true);
			}			
			jobAlreadyInit.put(file, true);
			return; 			
		}
		try {			
			System.out.println("Retrieving patches from  PVR"+pvd.getLevel()+"_mod file with command ");
			String proj_name = Util.getProjectName();
			String proj_dir_path = null;
			if (proj_name != null) {
				proj_dir_path = Util.getProjectPath();	
			}
			ExtCommand.ProcessResult result;
			if (proj_dir_path == null) {
			  result = ExtCommand.execute(new String[] {command, jobPath, pvd.getLevel(), DictionariesManager.getGvrRoot().getAbsolutePath()});
			  System.out.println(command+" "+jobPath +" "+pvd.getLevel()+ " "+ DictionariesManager.getGvrRoot().getAbsolutePath());
			} else {
				 result = ExtCommand.execute(new String[] { command, jobPath,
				        pvd.getLevel(), DictionariesManager.getGvrRoot().getAbsolutePath(), proj_dir_path });
				 System.out.println(command+" "+jobPath +" "+pvd.getLevel()+ " "+ DictionariesManager.getGvrRoot().getAbsolutePath()+" "+ proj_dir_path);
			}
			List<String> patch_names = result.output.getStandardOutput(); 
			int patch_count = 0;
			
			if ( result.status != 0){
				StringBuilder message = new StringBuilder();
				for (String line:patch_names){
					message.append("\n").append(line);
				}
				message.append("\n").append(Translator.translateJobEditor("PATCH_LIST_CANNOT_USE")).append("\n").append(Translator.translateJobEditor("REFER_TO_SUPPORT"));
				if (!patch_names.isEmpty()) JOptionPane.showMessageDialog(null, message.toString());
				return;
			}		
			Map<String,String> originOfPatch = new HashMap<String, String>();			
			for (String text : patch_names) {
				String name;
				if ( text.contains("@")){
					String [] infos = text.split("@");
					originOfPatch.put(infos[0], infos[1]);
					name = infos[0];
				}else{
					name = text;
				}				
				boolean patched = true;				
				String directory = System.getProperty("cluster.alt_root","") + File.separator+"lv"+pvd.getLevel()+File.separator+"patch"+File.separator+name;
				if( !new File(directory).exists() ) continue;
				if ( text.equals("") ) continue;
				DtPatch patch = pvd.getPossiblePatch(name);
				if ( patch == null){			
					patch = new DtPatch(new File(directory),pvd.getLevel());					
				}						
				JobPatch jPatch = new JobPatch(pvd, patch, patched);				
				patches.add(jPatch);
				pvd.addPatch(patch, true);
				
				patch_count++;
				for (String mod : patch.getAllModuleNames()) { 
					patch4Mod.put(mod, jPatch);
				}
			}
			patch4NearGeo.put(nearGeo, patches);
			originOfPatch4NearGeo.put(nearGeo, originOfPatch);			
			System.out.println(patch_count+" patches retrieved and added to the current dictionary.");	
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		jobAlreadyInit.put(file, true);
	}
	
	public static void init(Job job) {
		String nearGeo = getNearGeomodInProject(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job),job.getDtLevel());		
		if (nearGeo == null) {
			return;
		}		
		if (isInit(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), nearGeo, true)) {
			return;
		}	
		SortedSet<JobPatch> patches = new TreeSet<JobPatch>(JobPatch.getComparator());
		patch4Mod = new HashMap<String, JobPatch>();
		if (!(job.getDict() instanceof DtPatchedDictionary)) return;
		DtPatchedDictionary pvd = (DtPatchedDictionary)job.getDict();		
		String jobPath;
		if (job.getModel().getFile(job) == null) {
			jobPath = System.getProperty("user.dir");
		} else {
			jobPath = job.getModel().getFile(job).getParentFile().getAbsolutePath();			
		}	
		
		ExtCommand.ProcessResult result;
		String proj_name = Util.getProjectName();
		String proj_dir_path = null;
		if (proj_name != null) {
			proj_dir_path = Util.getProjectPath();		
		}		
		try {
			if (proj_dir_path == null) {
				result = ExtCommand.execute(new String[] { command, jobPath,
				        pvd.getLevel(), DictionariesManager.getGvrRoot().getAbsolutePath() });
			} else {
				result = ExtCommand.execute(new String[] { command, jobPath,
				        pvd.getLevel(), DictionariesManager.getGvrRoot().getAbsolutePath(), proj_dir_path });
			}		
		} catch (IOException ioe) {
			return;
		}

		List<String> patch_names = result.output.getStandardOutput(); 
		int patch_count = 0;
		
		if ( result.status != 0){
			StringBuilder message = new StringBuilder();
			for (String line:patch_names){
				message.append("\n").append(line);
			}
			message.append("\n").append(Translator.translateJobEditor("PATCH_LIST_CANNOT_USE")).append("\n").append(Translator.translateJobEditor("REFER_TO_SUPPORT"));
			if (!patch_names.isEmpty()) JOptionPane.showMessageDialog(null, message.toString());
			jobAlreadyInit.put(job.getModel().getFile(job), true);			
			return;
		}		
		Map<String,String> originOfPatch = new HashMap<String, String>();			
		for (String text : patch_names) {
			String name;
			if ( text.contains("@")){
				String [] infos = text.split("@");
				originOfPatch.put(infos[0], infos[1]);
				name = infos[0];
			}else{
				name = text;
			}
			boolean patched = true;				
			String directory = System.getProperty("cluster.alt_root","") + File.separator+"lv"+pvd.getLevel()+File.separator+"patch"+File.separator+name;
			if( !new File(directory).exists() ) continue;
			if ( text.equals("") ) continue;
			DtPatch patch = pvd.getPossiblePatch(name);
			if ( patch == null){			
				patch = new DtPatch(new File(directory),pvd.getLevel());					
			}						
			JobPatch jPatch = new JobPatch(pvd, patch, patched);				
			patches.add(jPatch);			
			
			patch_count++;
			for (String mod : patch.getAllModuleNames()) { 
				patch4Mod.put(mod, jPatch);
			}
		}		
		patch4NearGeo.put(nearGeo, patches);
		originOfPatch4NearGeo.put(nearGeo, originOfPatch);
		
		System.out.println(patch_count+" patches retrieved and added to the current job.");				
		
		jobAlreadyInit.put(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), true);
	}

	public static void init(Job job,File pvrModFile, String host_name) {
		if ( !pvrModFile.exists() ) {			
			return;
		}
		if (isInit(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), pvrModFile.getAbsolutePath(), false)) {			
			return;
		}	
		SortedSet<JobPatch> patches = new TreeSet<JobPatch>(JobPatch.getComparator());
		patch4Mod = new HashMap<String, JobPatch>();
		if (!(job.getDict() instanceof DtPatchedDictionary)) {				
			return;
		}
		DtPatchedDictionary pvd = (DtPatchedDictionary)job.getDict();		
		ExtCommand.ProcessResult result;
		 
		Map<String,String> originOfPatch = new HashMap<String, String>();
		try {			
			System.out.println("Retrieving patches from  GEOMOD instruction with command ");
			
			if ( (host_name != null) && !host_name.equals("localhost")) {				
				result = ExtCommand.execute(new String[] {"rcat", host_name+":"+pvrModFile.getAbsolutePath()});
				System.out.println("rcat " +host_name+":"+ pvrModFile.getAbsolutePath());
			} else {				
				result = ExtCommand.execute(new String[] {"cat",pvrModFile.getAbsolutePath()});
				System.out.println("rcat "+ pvrModFile.getAbsolutePath());				
			}			
			List<String> patch_names = result.output.getStandardOutput(); 			
			if ( result.status != 0){
				StringBuilder message = new StringBuilder();
				for (String line:patch_names){
					message.append("\n").append(line);					
				}
				message.append("\n").append(Translator.translateJobEditor("PATCH_LIST_CANNOT_USE")).append("\n").append(Translator.translateJobEditor("REFER_TO_SUPPORT"));
				if (!patch_names.isEmpty()) JOptionPane.showMessageDialog(null, message.toString());	
				jobAlreadyInit.put(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), false);				
				return;
			}							
			for (String text : patch_names) {				
				text = text.trim();
				text = text.replace("** PATCH", "").trim();								
				if ( text.equals("") || text.contains("***") || text.contains("#") || text.contains("GVRPATLIST:") ||
						text.contains("UNPATCH") || text.contains("not") || text.contains("NOT")) continue;
				originOfPatch.put(text, pvrModFile.getAbsolutePath()); 
				String [] infos = text.split(" ");
				String path;
				String name; 
				if ( infos.length == 2) {					
					path = infos[1];
					name = infos[0];
				} else  {
					name = text;
					path = DictionariesManager.getInstance().getPatchesDirectories(pvd.getLevel())[0].getAbsolutePath();					
				}	
				boolean patched = true;
				if( !new File( path+File.separator+name).exists() ) continue;
				DtPatch patch = pvd.getPossiblePatch(name);
				if ( patch == null){			
					patch = new DtPatch(new File(path+File.separator+name),pvd.getLevel());					
				}						
				JobPatch jPatch = new JobPatch(pvd, patch , patched);				
				patches.add(jPatch);				
				for (String mod : patch.getAllModuleNames()) { 
					patch4Mod.put(mod, jPatch);
				}
			}
			patch4NearGeo.put(pvrModFile.getAbsolutePath(), patches);
			originOfPatch4NearGeo.put(pvrModFile.getAbsolutePath(), originOfPatch);
			
		} catch (IOException ioe) {			
			ioe.printStackTrace();		
		}
		jobAlreadyInit.put(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), false);		
	}
	
	
	public static void addPVRModPatches(Job job, boolean send) {
		String jobPath = getNearGeomodInProject(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job), job.getDtLevel());		
		if (jobPath == null) {
			return;
		}
		SortedSet<JobPatch> patches = patch4NearGeo.get(jobPath);
		if (patches != null) {
			
			if (send) {
				job.getManager().addPatches(patches, true);
			} else {	
				for (JobPatch p : patches) {
					job.getDict().addPatch(p.getDtPatch(), true);
				}
			}
		}
	}
	public static void addPVRModPatches(Job job, File dir, String host,boolean send) {		
		
		SortedSet<JobPatch> patches = patch4NearGeo.get(dir.getAbsolutePath());
		if (patches != null) {
			
			if (send) {
				job.getManager().addPatches(patches, true);
			} else {
				for (JobPatch p : patches) {	
					job.getDict().addPatch(p.getDtPatch(), true);
				}
			}
		}
	}
	
	
	public static void reset(Job job) {
		reset(job, false);
	}

	/**
	 * Remove also patches from the job. If send is true, patches are removed through the job manager
	 */
	public static void reset(Job job, boolean send) {
		if ( jobAlreadyInit.isEmpty() ) return;
		if ( !jobAlreadyInit.containsKey(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job)) ) return;		
		String nearGeo = projectPath4Job.get(job);
		if (nearGeo == null) {
			nearGeo = getNearGeomodInProject(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job),job.getDtLevel());			
		}
		jobAlreadyInit.remove(XjobModel.getCreatedInstance().getCurrentJobFileLoaded(job));
		projectPath4Job.remove(job);
		SortedSet<JobPatch> patches = patch4NearGeo.get(nearGeo);
		if (patches == null) {			
			return;
		}
		if (send) {
			job.getManager().removePatches(patches, true);
		} else {
			for (JobPatch jp : patches) {
				if (jp.getDtPatch() != null) {		
					job.getDict().removePatch(jp.getDtPatch(), true);
				}				
			}
		}
	}

	/**
	 * @return the origin recorded for the patch in the patch list of the job's near geomod, or null
	 */
	public static String getOrigin(Job job, DtPatch patch) {
		String nearGeo = projectPath4Job.get(job);
		if (nearGeo != null && originOfPatch4NearGeo.get(nearGeo) != null){
			return originOfPatch4NearGeo.get(nearGeo).get(patch.getName());
		}
		return null;
		
	}
	
	/**
	 * @return true if job patches have already been initialized for this near geomod, with the same
	 * <code>fromGvrPatList</code> mode.
	 * @param jobPath file of job owner
	 * @param nearGeo path of geomod
	 * @param fromGvrPatList indicate if patches come from the patch list script
	 */
	public static boolean isInit(File jobPath, String nearGeo, boolean fromGvrPatList) {
		if ( jobPath == null &&fromGvrPatList) {
			return patch4NearGeo.get(nearGeo) != null ;
		}
		if ( jobAlreadyInit.get(jobPath) == null ) {			
			return false;
		}
		if ( nearGeo == null ) {
			return true;
		}
		return (patch4NearGeo.get(nearGeo) != null && jobAlreadyInit.get(jobPath) == fromGvrPatList);
	}

	/**
	 * @param job won't be null<br>
	 * @param patch won't be null
	 */
	public static boolean isPVRPatch(Job job, JobPatch patch) {
		SortedSet<JobPatch> patches = PVRMod.getPVRModPatches(job);
		return patches == null ? false : getPVRModPatches(job).contains(patch);
	}
	
	/**
	 * @return JobPatch associated with the module
	 */
	public static JobPatch getPVRPatchForMod(String module_name) {
		return patch4Mod.get(module_name);
	}
	
}
