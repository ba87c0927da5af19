/*
 * Turns data-store type strings and job parameters into data-base configs, queries and loaded
 * data. getAssociatedDataStore reads the project name from a project resource and builds an Sds,
 * Xps, Wz or file config from it. getContent uses that config for an XPS version parameter, lists
 * the matching contents and loads the first one as a survey grid. getObjects and getFilters list
 * site names, the project, idents or versions for a type filtered by a linked parameter, and main
 * exposes that listing on the command line.
 */
package ru.dorroria.util;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParDataBase.DataBaseIdentifiers;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.telbeza.core.business.common.BusinessTypes;
import ru.telbeza.core.business.io.DataDescription;
import ru.telbeza.core.business.io.ParameterSetReader;
import ru.telbeza.core.business.io.gctloggers.GctSitesManager;
import ru.telbeza.core.business.io.protocols.file.FileDBConfig;
import ru.telbeza.core.business.io.protocols.sds.SdsDBConfig;
import ru.telbeza.core.business.io.protocols.wz.WzDBConfig;
import ru.telbeza.core.business.io.protocols.xps.XpsDBConfig;
import ru.telbeza.core.business.model.GeoData;
import ru.telbeza.core.business.model.ParameterSetData;
import ru.telbeza.core.business.model.surveygrid.SurveyGridData;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.core.foundation.common.io.ReaderI;
import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.DBRequest;
import ru.telbeza.core.foundation.io.DataBase;
import ru.telbeza.core.foundation.io.DataBaseManager;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;
import ru.telbeza.utils.Translator;

public class DataBaseUtil {

	/**
	 * create de proper data store config for the giving type
	 */
	public static DBConfig getAssociatedDataStore(String type) {
		// If neither project lookup succeeds, a plain FileDBConfig is returned before the type is
		// looked at.
		String project;
		// get the project name
		try {
			GVTProject gvt = new GVTProject("AltairMSPS");
			project = gvt.getRessourceString("Project");
		} catch (GVTProjectException e1) {
			try {
				// Second attempt reads the same resource with the user's home directory as base,
				// so a missing default project still has a fallback.
				GVTProject gvt = new GVTProject(System.getProperty("user.home"), "AltairMSPS", 3, 1);
				project = gvt.getRessourceString("Project");
			} catch (GVTProjectException e2) {
				return new FileDBConfig();
			}
		}
		// create data base config
		if (type.contains("Sds")) {
			SdsDBConfig sds = new SdsDBConfig(project);
			// Sds and Wz configs start on the "default" site; getFilters may later switch the
			// site.
			sds.setSite("default");
			return sds;
		}
		if (type.contains("Xps")) {
			XpsDBConfig xps = new XpsDBConfig();
			xps.setLocation(project);
			return xps;
		}
		if (type.contains("Wz")) {
			WzDBConfig wz = new WzDBConfig(project);
			wz.setSite("default");
			return wz;
		}
		return new FileDBConfig();
	}

	/**
	 * create de proper data store config for the giving type
	 */
	public static DBConfig getAssociatedDataStore(DataBaseIdentifiers type) {
		return getAssociatedDataStore(type.value());
	}

	/**
	 * get the data content from the giving DS parameter and return the geodata
	 */
	public static GeoData getContent(DataBaseIdentifiers type, JobValue value) {
		// The cast runs before the instanceof test, so a value whose object is not a DtParameter
		// throws ClassCastException rather than returning null.
		DtParameter dtpar = (DtParameter) value.getDtObject();
		if (dtpar instanceof DtParDataBase) {
			DtParDataBase dsdt = (DtParDataBase) dtpar;
			if (dsdt.getDataStoreType() == DataBaseIdentifiers.XPS_V) {
				// For an XPS version parameter the job parameter's own value is the version string
				// used in the request.
				String version = ((JobParameter) value).getValue();

				String project = Util.getProjectName();
				DBRequest request = DBRequest.fromTypeAndVersion(
						BusinessTypes.findIDbyLabel(dsdt.getBusinessType()), version);

				// get the associated data store config
				DBConfig config = DataBaseUtil.getAssociatedDataStore(dsdt.getDataStoreType());
				// The project from Util overrides the location set inside getAssociatedDataStore.
				config.setLocation(project);
				// get the data base
				DataBase db = DataBaseManager.instance().getAndCreateDataBase(config);
				// get all uri for the dt and version
				List<DataDescription> desc = db.getCompleteContents(request, Status.fromSuccess());
				List<URI> uris = new ArrayList<URI>();
				for (DataDescription d : desc)
					uris.add(d.getURI());
				URI[] selectedURI_ = uris.toArray(new URI[0]);
				// Returns on the first URI when the business type is the grid type, so later
				// matches are ignored; for any other business type the loop does nothing and null
				// is returned.
				for (URI uri : selectedURI_) {				
					if (dsdt.getBusinessType().equals(BusinessTypes.TYPE_GRIDS_L)) {
						try {
							return loadData(uri);
						} catch (IOException e) {
							return null;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when no reader exists for the URI or the reader is not a parameter-set reader;
	 * only the second case shows an error dialog.
	 */
	private static ParameterSetData loadData(URI uri) throws IOException {
		ReaderI reader_;
		try {
			reader_ = IOBuilder.instance().getReader(uri);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if (reader_ instanceof ParameterSetReader) {
			SurveyGridData d = null;
			d = new SurveyGridData(uri);
			// The grid is loaded here, so callers of getContent receive already-loaded data.
			d.loadData();
			return d;
		} else {
			String title = Translator.translateJobEditor("ERROR");
			String message_1 = Translator.translateJobEditor("CANNOT_DISPLAY_DATA_VIEW");
			JOptionPane.showMessageDialog(null, message_1, title, JOptionPane.ERROR_MESSAGE);
			return null;
		}

	}

	/**
	 * get the list of objects from the give project and the linkedtype
	 * 
	 * @param type
	 *            : the DB type
	 * @param businessType
	 *            : required businessType
	 * @param linkedtype
	 *            : the linked DT type
	 * @param value
	 *            : the value of the linked parameter
	 * @return the list of found identifiers
	 */
	private static Vector<Object> getObjects(DataBaseIdentifiers type, String businessType, DataBaseIdentifiers linkedtype,
			String value) {

		// get DB config
		DBConfig config = DataBaseUtil.getAssociatedDataStore(type);
		// get the data base
		DataBase db = DataBaseManager.instance().getAndCreateDataBase(config);
		// get site store object
		GctSitesManager gctSitesManager = GctSitesManager.getUserInstance();
		// get the relative filters for the giving type and value
		try {
			// getFilters may change the site or location held in config, which is why the data
			// base is fetched again right after it from the updated config.
			DBRequest request = getFilters(config, db, businessType, linkedtype, value);
			db = DataBaseManager.instance().getAndCreateDataBase(config);
			Status status = Status.fromSuccess();
			List<DataDescription> desc = new ArrayList<DataDescription>();
			Vector<Object> objects = new Vector<Object>();
			String dtversion = null;
			// SDS
			if (type == DataBaseIdentifiers.SDS_SITE && config instanceof SdsDBConfig) {
				// Site types ignore the request and list every site name known to the user's site
				// manager after reloading it.
				gctSitesManager.load();
				objects.addAll(gctSitesManager.getGctSiteNameList());
				// WZ
			} else if (type == DataBaseIdentifiers.WZ_SITE && config instanceof WzDBConfig) {
				gctSitesManager.load();
				objects.addAll(gctSitesManager.getGctSiteNameList());
				// PROJECT
			} else if (type == DataBaseIdentifiers.XPS_P || type == DataBaseIdentifiers.SDS_P
					|| type == DataBaseIdentifiers.WZ_P) {
				// Project types report only the config's current location, which getFilters may
				// have replaced with the linked value.
				dtversion = config.getLocation();
				if (!objects.contains(dtversion))
					objects.add(dtversion);
			} else {
				// For ident or version types each described item contributes its ident or version;
				// duplicates are dropped while first-seen order is kept, so versions "1", "2", "1"
				// give [1, 2].
				if (db != null)
					desc = db.getCompleteContents(request, status);
				for (DataDescription d : desc) {
					if (type == DataBaseIdentifiers.XPS_I || type == DataBaseIdentifiers.SDS_I
							|| type == DataBaseIdentifiers.WZ_I) {
						dtversion = d.getIdent();
					} else if (type == DataBaseIdentifiers.XPS_V || type == DataBaseIdentifiers.SDS_V
							|| type == DataBaseIdentifiers.WZ_V) {
						dtversion = d.getVersion();
					}

					if (!objects.contains(dtversion))
						objects.add(dtversion);
				}

			}
			return objects;
		} catch (IOException e) {
			// An IOException from getFilters or the query is printed and an empty vector is
			// returned instead.
			e.printStackTrace();
		}
		return new Vector<Object>();
	}

	private static DBRequest getFilters(DBConfig config, DataBase db, String businessType,
			DataBaseIdentifiers linkedtype, String value) throws IOException {

		// Linked types that match none of the checks below leave this empty request unfiltered.
		DBRequest request = new DBRequest();
		// check if the param is a version
		if (linkedtype == DataBaseIdentifiers.XPS_V || linkedtype == DataBaseIdentifiers.SDS_V
				|| linkedtype == DataBaseIdentifiers.WZ_V) {
			// A version link replaces the request with one built from type and version, so the
			// version filter carries the business type itself.
			request = DBRequest.fromTypeAndVersion(businessType, value);
		}
		// check if the param is an ident
		if (linkedtype == DataBaseIdentifiers.XPS_I || linkedtype == DataBaseIdentifiers.SDS_I
				|| linkedtype == DataBaseIdentifiers.WZ_I) {
			request.setEqualityCriterion("Data Type", businessType);
			request.setEqualityCriterion("Ident", value);
		}

		// check if the param is SDS
		if (linkedtype == DataBaseIdentifiers.SDS_SITE && config instanceof SdsDBConfig) {
			request.setEqualityCriterion("Data Type", businessType);
			String site = ((SdsDBConfig) config).getGctSite();
			// The site is switched only when the value differs ignoring case, so "Default" against
			// "default" keeps the current site and config.
			if (!site.equalsIgnoreCase(value)) {
				((SdsDBConfig) config).setSite(value);
				db = DataBaseManager.instance().getAndCreateDataBase(config);
			}

		}
		// check if the param is WZ
		if (linkedtype == DataBaseIdentifiers.WZ_SITE && config instanceof WzDBConfig) {
			request.setEqualityCriterion("Data Type", businessType);
			String site = ((WzDBConfig) config).getGctSite();
			if (!site.equalsIgnoreCase(value)) {
				((WzDBConfig) config).setSite(value);
				db = DataBaseManager.instance().getAndCreateDataBase(config);
			}

		}
		// get project from parameters
		if (linkedtype == DataBaseIdentifiers.XPS_P || linkedtype == DataBaseIdentifiers.SDS_P
				|| linkedtype == DataBaseIdentifiers.WZ_P) {
			request.setEqualityCriterion("Data Type", businessType);
			String project = config.getLocation();
			// Changing the location here changes the config shared with getObjects, so the later
			// lookup there targets the linked project.
			if (!project.equalsIgnoreCase(value)) {
				config.setLocation(value);
				db = DataBaseManager.instance().getAndCreateDataBase(config);
			}
		}

		return request;

	}

	/**
	 * Used by gct parameter to list object by giving "type" and the expected object "linkedType"
	 */
	public static void main(String[] args) {

		// Expects four arguments in order: listed type, business type, linked type and linked
		// value; fewer than four throws ArrayIndexOutOfBoundsException, and the result prints as
		// the vector's text form.
		System.out.println(DataBaseUtil.getObjects(DataBaseIdentifiers.fromValue(args[0]), args[1],
				DataBaseIdentifiers.fromValue(args[2]), args[3]));
	}
}
