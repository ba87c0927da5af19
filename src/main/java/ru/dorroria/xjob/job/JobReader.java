/*
 * Converts dictionary objects to and from the text links used in a job, and resolves those links
 * against the shared static currentDict and currentMod. currentDict must be set by the caller, and
 * parseLinkToDtModule or parseLinkToDtOption must run first to set currentMod, because every
 * object lookup searches it.
 */
package ru.dorroria.xjob.job;

import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtMatrixFlowControl;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtOption;
import ru.dorroria.dict.DtParameter;

public class JobReader{
	
        public static DtDictionary currentDict = null;
	private static DtModule currentMod = null;
        
	/**
	 * Draw objects are written as "moduleId:objectId" so the parser can tell which module owns
	 * them; any other object is written by its id alone.
	 */
	public static String printLinkToDtObject(DtObject o){
		if (o == null) {
			return null;
		}
		if(o instanceof DtDrawObject){
			return o.getModule().getId() + ":" + o.getId();
		}
		else{
			return o.getId();
		}
	}

	public static DtObject parseLinkToDtObject(String dtObjID) {
		if(currentMod==null){
			System.err.println("JobReader(): Current dictionary isn't set for loading job. (ID " + dtObjID + ")");
			return null;
		}
		//разбиение строки на имя модуля и идентификатор объекта
		String[] ids = dtObjID.split(":", 2);
		// Only the first ":" splits, so "mx:a:b" gives prefix "mx" and id "a:b"; a prefix other
		// than the matrix module's id is ignored and the id is searched in currentMod.
		if (ids.length > 1) {
			DtModule mxMod = DtMatrixFlowControl.getModule(currentDict);
			if (ids[0].equals(mxMod.getId())){
				return mxMod.getChild(ids[1]);
			}
			else {
				return currentMod.getChild(ids[1]);
			}
		} else {
			return currentMod.getChild(dtObjID);
		}
	}

	public static DtModule parseLinkToDtModule(String dtObjID) {
		try{                    
			// The module id is the text before the first ".", trimmed; "m1.opt" gives "m1", and
			// text without a dot is used whole.
			int i = dtObjID.indexOf(".");
			if (i < 0) {
				i = dtObjID.length();
			}
			currentMod = currentDict.getModule(dtObjID.substring(0, i).trim());
		} catch (Exception e) {

		} finally {
			if(currentMod==null){
				System.err.println("JobReader(): Current dictionary isn't set for loading job. (" + dtObjID + ")");
			}
		}
		return currentMod;
	}

	public static DtOption parseLinkToDtOption(String dtObjID) {
		try{                    
			int i = dtObjID.indexOf(".");
			if (i < 0) {
				i = dtObjID.length();
			}
			currentMod = currentDict.getModule(dtObjID.substring(0, i).trim());
		} catch(Exception e) { 
			if (currentMod == null){
				return null;
			}
			return (DtOption) parseLinkToDtObject(dtObjID);
		} finally {
			// A return here replaces any value from the try or catch, so a missing module yields
			// null.
			if(currentMod==null){
				return null;
			}
		}
		return (DtOption) parseLinkToDtObject(dtObjID);
	}
	
	public static DtGroup parseLinkToDtGroup(String dtObjID) {
		return (DtGroup) parseLinkToDtObject(dtObjID);
	}
	
	public static DtParameter parseLinkToDtParameter(String dtObjID) {
		return (DtParameter) parseLinkToDtObject(dtObjID);
	}

}
