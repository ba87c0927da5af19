/*
 * Shows a database-backed parameter as an editable, auto-completing combo box whose entries are
 * loaded on demand from a data store chosen by the parameter's store type. The constructor
 * resolves a DBConfig from the project resources and opens a DataBase from it. Each key press or
 * popup opening reloads the list through Model.updateCurrent, getObjects and getFilters.
 * getFilters follows the chain of linked database parameters to build the query, and it may
 * re-point config and reopen db. Edits go through setValue or Model.setSelectedItem, which write
 * the JobParameter, commit an undo step, refresh the editor and revalidate the module; the shared
 * lock flag stops those writes while the UI is being refreshed.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxEditor;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;

import org.apache.log4j.Logger;

import ru.dorroria.dict.DictionaryUtils;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtParDataBase;
import ru.dorroria.dict.DtParDataBase.DataBaseIdentifiers;
import ru.dorroria.util.PopupMenuAdapter;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.core.business.common.BusinessTypes;
import ru.telbeza.core.business.io.DataDescription;
import ru.telbeza.core.business.io.gctloggers.GctSitesManager;
import ru.telbeza.core.business.io.protocols.file.FileDBConfig;
import ru.telbeza.core.business.io.protocols.sds.SdsDBConfig;
import ru.telbeza.core.business.io.protocols.wz.WzDBConfig;
import ru.telbeza.core.business.io.protocols.xps.XpsDBConfig;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.DBRequest;
import ru.telbeza.core.foundation.io.DataBase;
import ru.telbeza.core.foundation.io.DataBaseManager;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;

class VCDataBase extends VCAutoCompleteComboBox implements ActionListener {

	private static final long serialVersionUID = -7158378146548600088L;
	/**
	 * Store type of this parameter; it decides whether entries are sites, projects, identifiers or
	 * versions, and which linked values re-point the configuration.
	 */
	private final DtParDataBase.DataBaseIdentifiers type;
	private static final Logger LOGGER = Logger.getLogger(VCDataBase.class);
	/**
	 * Mutable configuration shared by all lookups; its location or site is changed in place by the
	 * editor action and by getFilters, and db is rebuilt from it each time.
	 */
	private final DBConfig config;
	private DataBase db;
	/**
	 * Business type ID resolved from the dictionary label; every query built by getFilters filters
	 * on it as "Data Type".
	 */
	private final String businessType;
	private final GctSitesManager sitesManager;

	/**
	 * Constructeur
	 */
	VCDataBase(DtParDataBase dtDatabase, boolean labelAvailable) throws IOException {
		super(dtDatabase, labelAvailable, true);
		this.type  = dtDatabase.getDataStoreType();
		// type must be assigned before this call, and config before db is opened from it on the
		// next line.
		this.config    = getAssociatedDataStore(type);
		this.db        = DataBaseManager.instance().getAndCreateDataBase(config);
		this.sitesManager = GctSitesManager.getUserInstance();
		this.businessType = BusinessTypes.findIDbyLabel(dtDatabase.getBusinessType());

		// Rebuilds the entry list just before the popup shows, so the choices reflect the current
		// values of the linked parameters.
		this.addPopupMenuListener(new PopupMenuAdapter() {
			private boolean willBecomeVisible = false;
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
				// setPopupVisible below fires this same event again; the flag makes that nested
				// call return at once instead of reloading and reopening in a loop.
				if (!this.willBecomeVisible) {
					JComboBox jcb = (JComboBox)event.getSource();
					Model mod = (Model) VCDataBase.this.getModel();
					mod.updateCurrent();
					this.willBecomeVisible = true;
					try {
						jcb.getUI().setPopupVisible(jcb, true);
					}
					finally {
						this.willBecomeVisible = false;
					}
				}
			}
		});
	}

	@Override
	ComboBoxModel createModel() {
		return new Model();
	}

	@Override
	ListCellRenderer createRenderer() {
		return new CellRenderer();
	}

	@Override
	ComboBoxEditor createEditor() {
		// Reuses the combo's existing editor and attaches the commit and auto-complete listeners
		// to it rather than creating a new one.
		final ComboBoxEditor editor = this.getEditor();
		final JTextField editorComponent = (JTextField) editor.getEditorComponent();

		editor.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Runs when the user confirms the text, for example by pressing Enter. For project
				// and site types the typed text also re-targets the data store, and in every case
				// it is stored as the parameter value.
				String text = editorComponent.getText();
				if (type == DataBaseIdentifiers.XPS_P || type == DataBaseIdentifiers.SDS_P) {
					String previous_project_name = config.getLocation();
					// The store is reopened only when the name really changes, ignoring case, so
					// "Default" after "default" keeps the same DataBase.
					if (!previous_project_name.equalsIgnoreCase(text)) {
						config.setLocation(text);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
					}	if (type == DataBaseIdentifiers.SDS_SITE&&(config instanceof SdsDBConfig)) {
					String previous_site_name = ((SdsDBConfig)config).getGctSite();
					if (!previous_site_name.equalsIgnoreCase(text)) {
						((SdsDBConfig)config).setSite(text);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
					}
					if (type == DataBaseIdentifiers.WZ_SITE&&(config instanceof WzDBConfig)) {
					String previous_site_name = ((WzDBConfig)config).getGctSite();
					if (!previous_site_name.equalsIgnoreCase(text)) {
						((WzDBConfig)config).setSite(text);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
					}setValue(text);
				}
		});

		editor.getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent event) {
				// Backspace stores the shortened text without completing it, otherwise the removed
				// characters would be filled back in at once.
				if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
					VCDataBase.this.setValue(editorComponent.getText());
					return;
				}
				else if (event.getKeyChar() == KeyEvent.CHAR_UNDEFINED)
					return;

				Model combomodel = (Model) VCDataBase.this.getModel();
				int nbItem = combomodel.getSize();
				String enteredText = editorComponent.getText();
				int caretPosition = editorComponent.getCaretPosition();
				boolean found = false;

				// Picks the first entry whose text starts with what was typed; the prefix match is
				// case-sensitive. Typing "ab" with entries "xy" and "abc" selects "abc", and the
				// caret goes back to 2, so the completed "c" stays selected and the next typed
				// character replaces it.
				for(int i=0; i<nbItem; i++) {
					String item = (String) combomodel.getElementAt(i);
					if(item==null) continue;

					if(item.startsWith(enteredText)) {
						VCDataBase.this.setSelectedItem(null);
						VCDataBase.this.setSelectedItem(item);
						editorComponent.moveCaretPosition(caretPosition);
						found = true;
						break;
					}
				}
				// Storing the value refreshes the editor through updateJobValue, which may move
				// the caret, so the caret is restored again, but only when it still falls inside
				// the text.
				VCDataBase.this.setValue(editorComponent.getText());
				if(found && (caretPosition >= 0)
						&& (caretPosition <= editorComponent.getText().length())) {
					editorComponent.moveCaretPosition(caretPosition);
				}
			}

			@Override
			public void keyPressed(KeyEvent event) {
				// Every key press refreshes the list and opens the popup through the listener
				// registered in the constructor.
				VCDataBase.this.firePopupMenuWillBecomeVisible();
			}
		});
		editorComponent.setEditable(true);
		return editor;
	}

	@Override
	void updateJobValue() {
		// lock makes setValue and Model.setSelectedItem return at once, so putting the stored
		// value into the editor does not write it back or commit another undo step.
		lock = true;

		if (jobValue == null) {
			setSelectedItem(null);
		}
		else {
			JobValueState state = jobValue.getState();
			// A disabled parameter shows an empty editor whatever value it holds.
			getEditor().setItem(state != JobValueState.DISABLED ? ((JobParameter) jobValue).getValue() : "");

			updateJobState();
		}
		lock = false;
	}

	/**
	 * Mirrors the value state onto the widgets: a disabled state disables the label and the combo,
	 * and a mandatory state colours the editor background.
	 */
	private void updateJobState()	{
		if (jobValue == null) return;

		JobValueState state = jobValue.getState();

		if (lParamName != null) lParamName.setEnabled(state != JobValueState.DISABLED);

		this.setEnabled(state != JobValueState.DISABLED);

		if (state == JobValueState.MANDATORY)
			getEditor().getEditorComponent().setBackground(MANDATORY_COLOR);
		else
			getEditor().getEditorComponent().setBackground(USUAL_COLOR);

		this.repaint();
	}

	/**
	 * Writes the typed text into the parameter, records it with the undo manager, refreshes the
	 * editor and lets the module revalidate its parameters. It does nothing while the UI is being
	 * refreshed or when no value is bound.
	 */
	private void setValue(String value) {
		if (lock || jobValue == null) return;
		((JobParameter) jobValue).setValue(value);

		JobUndoManager.getInstance().commit(jobValue.getJob(),
				ParameterizationJobViewFactory.class,
				jobValue);
		// Update UI
		updateJobValue();
		// Check params validation
		if (vcModule != null) vcModule.checkParamsValidation(false);
	}


	/**
	 * Builds the store configuration from the project name kept in the project resources. The
	 * default project location is tried first and then the user's home directory; if both fail, a
	 * FileDBConfig is returned. The first match by substring of the identifier's value decides the
	 * kind, in the order Sds, Xps, Wz, and any other identifier gets a FileDBConfig. Site-based
	 * stores start on the site "default".
	 */
	private DBConfig getAssociatedDataStore(DataBaseIdentifiers gctProjectResource){

		String projectName;

		try {
		    GVTProject project = new GVTProject("AltairMSPS");
		    projectName = project.getRessourceString("Project");
		} catch (GVTProjectException exception1) {
			try {
			    GVTProject project = new GVTProject(System.getProperty("user.home"), "AltairMSPS", 3, 1);
			    projectName = project.getRessourceString("Project");
			} catch (GVTProjectException exception2) {
				return new FileDBConfig();
			}
		                       }

		if (gctProjectResource.value().contains("Sds")) {
			SdsDBConfig config = new SdsDBConfig(projectName);
			config.setSite("default");
			return config;
		                                              }

		if (gctProjectResource.value().contains("Xps")) {
			XpsDBConfig config = new XpsDBConfig();
			config.setLocation(projectName);
			return config;
		                                              }

		if (gctProjectResource.value().contains("Wz")) {
			WzDBConfig config = new WzDBConfig(projectName);
			config.setSite("default");
			return config;
		}

		return new FileDBConfig();
	}

	@SuppressWarnings("unchecked")
	private List<Object> getObjects() {
        if (jobValue == null) return new Vector<>();

        try {
        	// getFilters is called before the type is tested because, besides building the query,
        	// it may re-point config and reopen db for linked site and project values.
        	DBRequest filters = getFilters();
	        Status status =Status.fromSuccess();
	        List<DataDescription> descriptions = new ArrayList<>();
	        List<Object> identifiers = new ArrayList<>();

	        String identifier = null;

	        //On permet la modification des SITE en phase d'edition
	        if (type == DataBaseIdentifiers.SDS_SITE&&(config instanceof SdsDBConfig)) {
	        	// The site list is reloaded on each call, so sites added while editing show up.
	        	sitesManager.load();
		        identifiers.addAll(sitesManager.getGctSiteNameList());
		        }
	        else
	        //On permet la modification des SITE en phase d'edition
	        if (type == DataBaseIdentifiers.WZ_SITE&&(config instanceof WzDBConfig)) {
	        	sitesManager.load();
		        identifiers.addAll(sitesManager.getGctSiteNameList());
		                                              				}
	        else
	        //Si Project, recuperer depuis la configuration
	    	if (type == DataBaseIdentifiers.XPS_P || type == DataBaseIdentifiers.SDS_P|| type == DataBaseIdentifiers.WZ_P) {
		        identifier = config.getLocation();
		        identifiers.add(identifier);
	        }
	        else {
	        	if (db != null)
	        	descriptions = db.getCompleteContents(filters, status);

	        	for (DataDescription desc : descriptions) {

	        		if (type == DataBaseIdentifiers.XPS_I||type == DataBaseIdentifiers.SDS_I||type == DataBaseIdentifiers.WZ_I) {
	        			identifier = desc.getIdent();
	        		}
					else if (type == DataBaseIdentifiers.XPS_V||type == DataBaseIdentifiers.SDS_V||type == DataBaseIdentifiers.WZ_V) {
		                identifier = desc.getVersion();
	                                              	}

	                // Keeps one entry per distinct identifier or version, because many
	                // descriptions can share the same ident or version.
	                if (!identifiers.contains(identifier))
	                	identifiers.add(identifier);
	                }
                  }
        // Sorting compares lower-case text, so "b", "A", "c" are listed as "A", "b", "c".
        return identifiers.stream()
                          .sorted(new Comparator<Object>() {
							  	@Override
							  	public int compare(Object o1, Object o2) {
						  			return o1.toString().toLowerCase().compareTo(o2.toString().toLowerCase());
							  	}
						  })
                          .collect(Collectors.toList());
        } catch (IOException exception) {
        	exception.printStackTrace();
				return new Vector<>();
        }

	}

	/**
	 * Builds the query for the store contents. It starts with the business type and then follows
	 * the chain of linked database parameters. The loop stops at the end of the chain or when the
	 * chain comes back to this parameter.
	 */
	private DBRequest getFilters() throws IOException {
		DBRequest result = new DBRequest();
		result.setEqualityCriterion("Data Type", businessType);

		if (jobValue == null)
			return result;

		DtParDataBase tmpDataBase = getDtDataBase().getLinkedDtParDataBase();
        // On cherche la valeur liee d'abord dans la meme occurrence,
        // puis dans tout le module
        while (tmpDataBase!=null && tmpDataBase != dtParameter)
        {
        	// An empty string means no value was found for the linked parameter; it is first
        	// looked up in the same occurrence and then in the whole module.
        	String linkedJobValue = "";
        	JobOccurence occur = (JobOccurence)jobValue.getParent();

            for (JobValue jobValue : occur.getChildren())
            {
                if (jobValue.getDtObject() == tmpDataBase)
                {
                    JobParameter linkedParam = (JobParameter) jobValue;
                    linkedJobValue = linkedParam.getValue();
                    break;
                }
            }
            if (Objects.equals(linkedJobValue, "")) {
            	JobModule mod = jobValue.getOwner();
            	// Unlike the occurrence search, this scan does not stop early, so when several
            	// occurrences hold the linked parameter the last one found wins.
            	for (JobGroup grp : mod.getGroups())
                    for (JobOccurence occ : grp.getOccurences())
                        for (JobValue jobValue : occ.getChildren())
                        {
                            if (jobValue.getDtObject() == tmpDataBase)
                            {
                                JobParameter linkedParam = (JobParameter) jobValue;
                                linkedJobValue = linkedParam.getValue();
                            }
                        }
            }
            if (!Objects.equals(linkedJobValue, "")) {
                DataBaseIdentifiers linkedType = tmpDataBase.getDataStoreType();
                // A linked version replaces the whole query with one built from the type and that
                // version, dropping any criteria added for earlier links in the chain.
                if (linkedType == DataBaseIdentifiers.XPS_V||linkedType == DataBaseIdentifiers.SDS_V||linkedType == DataBaseIdentifiers.WZ_V)
                    result = DBRequest.fromTypeAndVersion(businessType, linkedJobValue);

                // A linked identifier narrows the query to that ident. The type criterion is set
                // again because a version link may have rebuilt the query.
                if (linkedType == DataBaseIdentifiers.XPS_I||linkedType == DataBaseIdentifiers.SDS_I||linkedType == DataBaseIdentifiers.WZ_I) {
                    result.setEqualityCriterion("Data Type", businessType);
                    result.setEqualityCriterion("Ident", linkedJobValue);
                                                  											}
                // A linked site or project does not filter the query; it re-points this
                // parameter's store at that site or project, reopening db only when the name
                // changes.
                if (linkedType == DataBaseIdentifiers.SDS_SITE&&(config instanceof SdsDBConfig)) {
                	result.setEqualityCriterion("Data Type", businessType);
                	String previous_site_name = ((SdsDBConfig)config).getGctSite();
					if (!previous_site_name.equalsIgnoreCase(linkedJobValue)) {
						((SdsDBConfig)config).setSite(linkedJobValue);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
                                                	}
                if (linkedType == DataBaseIdentifiers.WZ_SITE&&(config instanceof WzDBConfig)) {
                	result.setEqualityCriterion("Data Type", businessType);
                	String previous_site_name = ((WzDBConfig)config).getGctSite();
					if (!previous_site_name.equalsIgnoreCase(linkedJobValue)) {
						((WzDBConfig)config).setSite(linkedJobValue);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
                                                }
                if (linkedType == DataBaseIdentifiers.XPS_P||linkedType == DataBaseIdentifiers.SDS_P||linkedType == DataBaseIdentifiers.WZ_P) {
                	String previous_project_name = config.getLocation();
					if (!previous_project_name.equalsIgnoreCase(linkedJobValue)) {
						config.setLocation(linkedJobValue);
						db = DataBaseManager.instance().getAndCreateDataBase(config);
					}
                                                    					}
      			  }
            tmpDataBase = tmpDataBase.getLinkedDtParDataBase();
      }
        // Cas de la biblio d'XPS ne dependant pas d'autres variables DataBase
        if ( (getDtDataBase().getLinkedDtParDataBase()==null)
        	 &&(type == DataBaseIdentifiers.XPS_V)&&(config instanceof XpsDBConfig) ) {
                Job job = jobValue.getJob();
                JobModule xpsidMod = job.getNearestXPSID(jobValue.getOwner());
                if(xpsidMod != null)
                {
                    String project = "";
                    for (JobGroup grp : xpsidMod.getGroups())
                        for (JobOccurence occ : grp.getOccurences())
                            for (JobValue jobValue : occ.getChildren())
                            {
                                if (jobValue.getDtObject() instanceof DtParDataBase)
                                    if (((DtParDataBase)jobValue.getDtObject()).getDataStoreType()==DataBaseIdentifiers.XPS_P)
                                        project = ((JobParameter)jobValue).getValue();
                            }
                    System.out.println("XPS PROJECT used = "+project);
                    if (!Objects.equals(project, "")) {
                    	String previous_project_name = config.getLocation();
    					if (!previous_project_name.equalsIgnoreCase(project)) {
    						config.setLocation(project);
    						db = DataBaseManager.instance().getAndCreateDataBase(config);
    					}}
                	}
            	}

		return result;
           }



	private DtParDataBase getDtDataBase() {
		return (DtParDataBase)dtParameter;
	}

	/**
	 * List model backed by the identifiers loaded by getObjects. The selected item is read
	 * straight from the parameter, so the editor can show a value that is not in the list.
	 */
	private class Model extends AbstractListModel implements ComboBoxModel {

		private static final long serialVersionUID = -5019923706910291951L;
		private List<Object> identifiers = new ArrayList<>();

		Model() {
			update();
		}

		/**
		 * Only empties the list and notifies the combo; entries are loaded later by updateCurrent
		 * when the popup opens.
		 */
		void update() {
			if (jobValue == null)
				return;

			Job job = jobValue.getJob();
			if (job == null) return;

			int size = identifiers.size();
			if (size > 0) {
				identifiers.clear();
				fireIntervalRemoved(this, 0, size-1);
			}
		}
		
		/**
		 * Old entries are removed and announced before new ones are added, so the list UI never
		 * indexes past the end of the replaced list.
		 */
		void updateCurrent() {
			if (jobValue == null)
				return;
			
			int size = identifiers.size();

			if (size > 0) {
				identifiers.clear();
				fireIntervalRemoved(this, 0, size-1);
			}

			identifiers = getObjects();
			if(identifiers.size() != 0)
				fireIntervalAdded(this, 0, identifiers.size()-1);
		}

		@SuppressWarnings("null")
		void updateLinked() {
			if (jobValue == null)
				return;

	        DtGroup group        = DictionaryUtils.getTopGroupOf(dtParameter);
	        List<DtParDataBase> dataBases = group.getAllDrawObjects(DtParDataBase.class);

			dataBases.remove(dtParameter);
			DtParDataBase databaseLink = null;
			for (DtParDataBase dataBase : dataBases) {
				if (dataBase.getLinkedDtParDataBase() == dtParameter) {
					databaseLink = dataBase;
					break;
				}
			}
			if (databaseLink != null) {
				 JobOccurence occur = (JobOccurence)jobValue.getParent();
				 for (JobValue value: occur.getChildren()) {
					 if (value.getDtObject() == databaseLink) {
			                    JobParameter linkedParam = (JobParameter) value;
			                    linkedParam.setDefaultValue();

	                }
	            }
            }
        }

		@Override
		public Object getElementAt(int index) {
			if (jobValue == null) return null;
			return identifiers.get(index);
		}

		@Override
		public int getSize() {
			if (jobValue == null) return 0;
			return identifiers.size();
		}

		// ************ ComboBox implementation

		@Override
		public Object getSelectedItem() {
			// Disabled parameters report no selection, matching the empty editor set by
			// updateJobValue.
			if (jobValue == null
					|| jobValue.getState() == JobValueState.DISABLED)
				return null;
			return ((JobParameter)jobValue).getValue();
		}

		@Override
		public void setSelectedItem(Object object) {
			// null selections are ignored, so clearing the combo never erases the stored value;
			// the same lock and undo rules as setValue apply.
			if (lock || jobValue == null || object==null) return;

			((JobParameter)jobValue).setValue(object.toString());

			JobUndoManager.getInstance().commit(jobValue.getJob(),
					ParameterizationJobViewFactory.class,
					jobValue);
			// Update UI
			updateJobValue();
			// Check params validation
			if (vcModule != null) vcModule.checkParamsValidation(false);
		}
	}


	/**
	 * Renderer that draws every entry at a fixed width, with colours taken only from USUAL_COLOR
	 * and SELECTION_COLOR.
	 */
	private class CellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 3337105208630263656L;
		/**
		 * While true, setBackground calls are ignored; it is lifted only inside
		 * getListCellRendererComponent, so colours set from anywhere else never stick.
		 */
		private boolean backgroundLock = true;
		/**
		 * The width stays 500 while the height is replaced by the font height plus 2; for example
		 * a 15-pixel font gives 17-pixel rows.
		 */
		private final Dimension rect = new Dimension(500, 25);

		public CellRenderer() {
			setOpaque(true);
			rect.height = getFontMetrics(getFont()).getHeight()+2;
		}

		@Override
		public void setBackground( Color color) {
			if (!backgroundLock)
				super.setBackground(color);
		}

		@Override
		public Component getListCellRendererComponent(JList list, Object value,
				int index, boolean isSelected, boolean cellHasFocus) {

			backgroundLock = false;

			// A null entry or an unbound parameter is drawn blank in the usual colour.
			if (value == null || jobValue == null) {
				setText("");
				setBackground(USUAL_COLOR);
			}
			else {
				if (isSelected)
					setBackground( SELECTION_COLOR);
				else
					setBackground( USUAL_COLOR);

				// A new Dimension is passed on each call so the renderer never shares the rect
				// instance it sizes from.
				setPreferredSize(new Dimension(rect));
				setText(value.toString());
			}

			backgroundLock = true;
			return this;
		}
   }
}
