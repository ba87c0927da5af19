/*
 * A Swing panel edits one file-valued job parameter through a text field and a "..." button. The
 * constructor derives a data store from the parameter's resource type and registers it in the
 * project. It then builds either a DataSelector (Sds/Xps resources) or a JFileChooser. Typing
 * flows through TextChangeListener.updateJobParam into the model with an undo commit; a button or
 * selector choice sets the value directly and then refreshes the field. Model events come back
 * through update into updateJobValue. The shared lock flag stops each direction from echoing into
 * the other.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ru.dorroria.dict.DtParFile;
import ru.dorroria.dict.DtParFile.DataStoreType;
import ru.dorroria.dict.DtParText;
import ru.dorroria.gui.OverwritableTextField;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.main.Xjob;
import ru.dorroria.xjob.main.XjobProjectManager;
import ru.telbeza.core.business.io.protocols.file.FileDBConfig;
import ru.telbeza.core.business.io.protocols.file.FileURIConfig;
import ru.telbeza.core.business.io.protocols.sds.SdsDBConfig;
import ru.telbeza.core.business.io.protocols.sds.SdsURIConfig;
import ru.telbeza.core.business.io.protocols.xps.XpsDBConfig;
import ru.telbeza.core.business.io.protocols.xps.XpsURIConfig;
import ru.telbeza.core.component.dataselector.DataSelector;
import ru.telbeza.core.component.dataselector.DataSelectorConfig;
import ru.telbeza.core.component.dataselector.DataSelectorCreationConfig;
import ru.telbeza.core.component.dataselector.DataSelectorSelectionConfig;
import ru.telbeza.core.foundation.common.Status;
import ru.telbeza.core.foundation.common.io.URIEncoderI;
import ru.telbeza.core.foundation.io.DBConfig;
import ru.telbeza.core.foundation.io.IOBuilder;
import ru.telbeza.core.foundation.io.IOProtocol;
import ru.telbeza.core.foundation.io.URIConfig;
import ru.telbeza.core.foundation.model.event.PropertiesSelectionSignalEvent;
import ru.telbeza.core.foundation.model.event.PropertiesSelectionSignalListener;
import ru.telbeza.core.foundation.model.event.SignalEvent;
import ru.telbeza.toolkit.gct.gvtproject.GVTProject;
import ru.telbeza.toolkit.gct.gvtproject.GVTProjectException;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
The visual component to choose a file or directory name. The user can enter the file's name manually or select it via a file browser
(or a data selector for Sds and Xps resources).
If <B>onlyName</B> is set then only the name of the chosen file is kept, otherwise its absolute path.<BR>

The visual component consists of
<LI><B>Parameter name</B> (Label)</LI>
<LI><B>File name presentation</B> (TextField)</LI>
<LI><B>Choose button</B> (Button)</LI>
<BR><BR>
*/
class VCFile extends JPanel implements VisualizerComponent
{
    /**
     * Only one of dataSelector and jFileChooser is created, chosen by the same Sds/Xps test that
     * actionPerformed repeats, so the one it uses is the one that exists.
     */
    private DataSelector dataSelector;
	private JFileChooser jFileChooser;
    private static final int BUTTON_SIZE = 18;
    private static final Color USUAL_COLOR = Color.WHITE ;
    private static final Border ENABLED_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.WHITE, Color.LIGHT_GRAY, Color.GRAY, new Color(160, 160, 160));
	private static final Border DISABLED_BORDER = BorderFactory.createLineBorder(Color.GRAY);

	private final JTextField eFileName = new VCFileTextField();
	private final JButton bChooseFile =new JButton("...");
	private final JLabel lParamName;
	/**
	 * True while this component is itself writing the field or the model; document events and
	 * model events that arrive then are ignored, which prevents a write from bouncing back.
	 */
	private boolean lock;
	private JobParameter jobParam;
    private final LocatedIconList iconList = new LocatedIconList();
    private VCModule vcModule;
	
	/**
	 * Never null after construction, because a missing resource type is replaced by NONE before
	 * any value() call.
	 */
	private DataStoreType gctProjectResource;
	// Data store associated with the resource type
	private final DBConfig db_config;
    private final boolean onlyName;
    
    /**
	 Constructor.
	 @param dtFile The file parameter description (resource type, name-only and directory selection flags, name).
	 @param labelAvailable		If true then a label with the parameter name is created and showed, if false then no.
	*/
    VCFile(DtParFile dtFile, boolean labelAvailable){
    	
		// Exactly one protocol is added. Sds is tested before Xps, and anything else falls back to
		// File.
		List<IOProtocol> authorizedProtocols=new ArrayList<IOProtocol>();
        
        gctProjectResource=dtFile.getGctProjectResource();
        onlyName = dtFile.isCodedOnlyName();
        boolean directorySel=dtFile.isSelectionDir();
        
        // The substring tests below call value() on this, so null would throw.
        if (gctProjectResource==null)
    		gctProjectResource=DataStoreType.NONE; 
        

        db_config =getAssociatedDataStore(gctProjectResource);
        // The store is looked up by name, so a second component with the same resource does not
        // register a duplicate.
        if (!Xjob.getProject().containsDatastore(db_config.getName()))
        	Xjob.getProject().addDatastore(db_config);
        
        
        
        if(gctProjectResource.value().contains("Sds"))
        		authorizedProtocols.add(IOBuilder.instance().getProtocol("Sds"));
        else if(gctProjectResource.value().contains("Xps"))
				authorizedProtocols.add(IOBuilder.instance().getProtocol("Xps"));
        else
				authorizedProtocols.add(IOBuilder.instance().getProtocol("File"));	
        
        
			
        if (gctProjectResource.value().contains("Sds") ||
        	gctProjectResource.value().contains("Xps")) 
    	{
			DataSelectorConfig dataSelectorConfig;
    		// Resource types whose value contains "input" pick existing data through a selection
    		// config. Other types create new data through a creation config with a creation
    		// listener.
    		if (gctProjectResource.value().contains("input")){
    			dataSelectorConfig=new DataSelectorSelectionConfig("TYPE_ALL", authorizedProtocols, true, 1);
    			dataSelector = new DataSelector(getTopLevelAncestor(), dataSelectorConfig, null);
    			dataSelector.connectSelectionListener(new TextChangeListener());	
    		}
    		else {
    			dataSelectorConfig=new DataSelectorCreationConfig("TYPE_ALL", authorizedProtocols, true, null);
    			dataSelector = new DataSelector(getTopLevelAncestor(), dataSelectorConfig, null);
    			dataSelector.connectCreationListener(new TextChangeListener());
    		}
			
			dataSelectorConfig.setProject(Xjob.getProject());
			dataSelector.connectSelectionListener(new TextChangeListener());
        }
        else {
		    // The chooser opens at the data store's location, which is unset when
		    // getAssociatedDataStore fell back to a bare FileDBConfig.
		    jFileChooser=PVRFileChooser.createPVRFileChooser(db_config.getLocation());
			jFileChooser.setDialogTitle(Translator.translateJobEditor("OPEN"));
		    jFileChooser.setMultiSelectionEnabled(false);
		    if(gctProjectResource.value().contains("input"))
		    jFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		    else
		    jFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		    // Both modes are set in order, so when onlyName and directorySel are both true,
		    // DIRECTORIES_ONLY wins.
		    if(onlyName)
		    	jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		    if (directorySel)
				jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
          
        // Clicking the button leaves keyboard focus where it was, so the text field's focus
        // listeners are not triggered by the click.
        bChooseFile.setFocusable(false);
        
        bChooseFile.setMargin(new Insets(0,0,0,0));
        bChooseFile.setHorizontalAlignment(SwingConstants.CENTER);
        bChooseFile.setVerticalAlignment(SwingConstants.CENTER);
    	bChooseFile.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        bChooseFile.setSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
        
        setLayout(new BorderLayout());
        
        add(eFileName, BorderLayout.CENTER);
        add(bChooseFile, BorderLayout.EAST);
        
        // The label is never added to this panel; the container places it using
        // getVisualizerLabel.
        if(labelAvailable)
        {
	        lParamName=new JLabel();
	        lParamName.setText(dtFile.getName());
        }
        else
        {
	        lParamName=null;
        }
        
        // lock must be false here, or setJobValue would return early. The field is cleared before
        // the document listener is attached, so this initial text causes no model write.
        lock=false;
        setJobValue(null);
        eFileName.getDocument().addDocumentListener(new TextChangeListener());
        bChooseFile.addActionListener(new TextChangeListener());
        
    }
    
    
    /**
     * Reads the project's Home, Libris, Data and Save resources, defaulting a missing one to the
     * analysed Home plus LIBRIS, DATA or SAVE. For example, if analysePath yields /proj and Data
     * is unset, data becomes /proj/DATA on a '/' system. Sds types get an SdsDBConfig on the
     * project name with site "default". INPUT_XPS_I, OUTPUT_XPS and INPUT_XPS_V get an XpsDBConfig
     * located at the project name. Seismic data, text libraries and output files get a
     * FileDBConfig at data, libri or save. Any other type, including INPUT_XPS_P, or a
     * GVTProjectException, yields a FileDBConfig with no location.
     */
    private DBConfig getAssociatedDataStore(DataStoreType gctProjectResource)
    {
		FileDBConfig file_db_config=new FileDBConfig();
		try {
			GVTProject gvtProject = new GVTProject("AltairMSPS");
			String projectName=gvtProject.getRessourceString("Project");
			String home=gvtProject.getRessourceString("Home");
			
			String libri=gvtProject.getRessourceString("Libris");
			if(libri==null){
				home=GVTProject.analysePath(home);
				libri=home+System.getProperty("file.separator")+"LIBRIS";
			}
				
			String data=gvtProject.getRessourceString("Data");
			if(data==null){
				home=GVTProject.analysePath(home);
				data=home+System.getProperty("file.separator")+"DATA";
			}
				
			String save=gvtProject.getRessourceString("Save");
			if(save==null){
				home=GVTProject.analysePath(home);
				save=home+System.getProperty("file.separator")+"SAVE";
			}

			if(gctProjectResource==DataStoreType.INPUT_SDS || gctProjectResource==DataStoreType.OUTPUT_SDS){
				SdsDBConfig sds_db_config=new SdsDBConfig(projectName);
				sds_db_config.setSite("default");
				return sds_db_config;
			}else if(gctProjectResource==DataStoreType.INPUT_XPS_I ||
					 gctProjectResource==DataStoreType.OUTPUT_XPS  || 
					 gctProjectResource==DataStoreType.INPUT_XPS_V ){
				XpsDBConfig xps_db_Config=new XpsDBConfig();
				xps_db_Config.setLocation(projectName);
				return xps_db_Config;
			}else if(gctProjectResource==DataStoreType.INPUT_SEISMIC_DATAS){
				file_db_config.setLocation(data);
			}else if(gctProjectResource==DataStoreType.INPUT_TEXT_LIBRARIES){
				file_db_config.setLocation(libri);
			}else if(gctProjectResource==DataStoreType.OUTPUT_FILE){
				file_db_config.setLocation(save);
			}	
		} catch (GVTProjectException e) {
			return file_db_config;
		}
		
		return file_db_config;
	}
 
    /**
     * Icons are painted after the children, so they overlay the text field and button.
     */
    @Override
    public void paint(Graphics g){
    	super.paint(g);
    	iconList.paint(this,g);
    }

	/**
	 * Events about other job values are only forwarded to the module as view changes: false for
	 * content, true for focus. Events about this parameter are dropped while lock is set.
	 * Otherwise they are forwarded, Correct_Changed triggers validation, and the field is reloaded
	 * from the model.
	 */
	public void update(JobValueEvent e) {
		if(e.getJobValue()!=jobParam)
		{
			if(vcModule!=null)
			{
				if (e.getType()==JobValueEvent.Type.Content_changed) 
	        	{
	        		vcModule.viewChanging(e.getJobValue(), false);
	        	}
				else if (e.getType()==JobValueEvent.Type.Value_Focused) 
	        	{
	        		vcModule.viewChanging(e.getJobValue(), true);
	        	}
			}
			return;
		}
		if(lock) return;
		if(vcModule!=null)
		{
        	if (e.getType()==JobValueEvent.Type.Content_changed) 
        	{
        		vcModule.viewChanging(jobParam, false);
        	}
        	else if (e.getType()==JobValueEvent.Type.Value_Focused) 
        	{
        		vcModule.viewChanging(jobParam, true);
        	}
        	else if(e.getType()==JobValueEvent.Type.Correct_Changed)
        	{
				vcModule.checkParamsValidation(false);
        	}
		}
		updateJobValue(false);
	}
	
	/**
	 * Returns the factory class which is associated with this component.
	 * It is used when committing undoable changes.
	*/	

    public Class<?> getJobViewFactoryClass()
    {
        return ParameterizationJobViewFactory.class;
    }
	
	/**
	 * Returns the JobParameter instance which is associated with this component.
	*/	
	
	public JobValue getJobValue() {
		return jobParam;
	}
    
	/**
	 * Ignored while lock is set. The value must be a JobParameter or the cast throws. Null clears
	 * the field.
	 */
	public void setJobValue(JobValue jobValue) {
		if(lock) return;
		jobParam = (JobParameter)jobValue;
		updateJobValue(false);
	}

	
	/**
	 * Returns the parameter name label, or null if no label was created.
	*/	
	public JLabel getVisualizerLabel() {
		return lParamName;
	}
	
	
    /**
     * vcModule must not be null, because its help focus listener is attached to the text field at
     * once.
     */
    public void setVCModule(VCModule vcModule) {
    	this.vcModule=vcModule;
		eFileName.addFocusListener(vcModule.getHelpFocusListener());
	}


	
	
	public void removeIcon (Icon icon){
        iconList.removeIcon(icon);
    }

    public void addIcon (Icon icon, int x, int y){
        iconList.addIcon(icon, x, y);
    }

	public void focusGained() {
	}

	public void focusLost() {
	}
	
	JTextField getFileNameTextField() {
		return eFileName;
	}	

	
	/**
	 * Requires a non-null jobParam. DISABLED gives a plain gray border and disables field, button
	 * and label. MANDATORY gives MANDATORY_COLOR; every other state gives white.
	 */
	private void updateJobValueState()
	{
		boolean jobEnabled = jobParam.getState()!=JobValueState.DISABLED;
		
		eFileName.setBorder((jobEnabled ? ENABLED_BORDER : DISABLED_BORDER));
		
		eFileName.setEnabled(jobEnabled);
		bChooseFile.setEnabled(jobEnabled);
		
		if (lParamName!=null)
			lParamName.setEnabled(jobEnabled);
		if(jobParam.getState() == JobValueState.MANDATORY)
			eFileName.setBackground(MANDATORY_COLOR);
		else
			eFileName.setBackground(USUAL_COLOR);
		
		return;
	}
	
	/**
	 * lock is held while setText runs, so the resulting document events return early in
	 * updateJobParam instead of committing the displayed value as an undoable edit. A DISABLED
	 * parameter shows empty text, but its stored value is left unchanged.
	 */
	private void updateJobValue(boolean onlyStateUpdate)
	{
		lock = true;
		
		if (jobParam==null)
		{
			eFileName.setText("");
		}
		else
		{
			
			if(!onlyStateUpdate)
			{
				// Passing true would skip this text reload and refresh only the state styling;
				// every call in this class passes false.
				eFileName.setText(jobParam.getState()!=JobValueState.DISABLED ? jobParam.getValue() : "");
			}
			
			updateJobValueState();
		}
		
		lock = false;
		return;
	}	


    /**
     * Rejects an insertion that would exceed the parameter's maximum length and beeps instead. The
     * current full text length is used, including any selected part about to be replaced. For
     * example, with max 10 and 8 characters present, pasting 3 gives 11 > 10, so nothing is
     * inserted.
     */
    class VCFileTextField extends OverwritableTextField
    {
        public void replaceSelection(String content)
        {    
            if(jobParam != null)
            {
                // Assumes the parameter's description object is a DtParText; another type would
                // throw ClassCastException.
                DtParText dtText = (DtParText)getJobValue().getDtObject();                
                if(eFileName.getText().length() + content.length() > dtText.getMaxLength())
                {
                    Toolkit.getDefaultToolkit().beep();
                    return;
                }
            }
            super.replaceSelection(content);
        }
    }
	
	
	
	/**
	 * One class serves as document listener, button listener and selector signal listener; each
	 * registration creates its own instance, but all share the outer component's state.
	 */
	class TextChangeListener implements DocumentListener, ActionListener,PropertiesSelectionSignalListener {
		
		/**
		 * Copies the field text into the model and commits it to the undo manager. State styling
		 * is refreshed only when setValue changed the state, and validation runs afterwards. lock
		 * is held so that update events raised by setValue do not rewrite the field mid-edit.
		 */
		public void updateJobParam() {
			if(lock || jobParam==null) return;
			JobValueState oldState=jobParam.getState();
			lock=true;
			jobParam.setValue(eFileName.getText());
			JobUndoManager.getInstance().commit(jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
			if(oldState!=jobParam.getState()) updateJobValueState();
			if(vcModule != null)
				vcModule.checkParamsValidation(false);
			lock = false;
			return;
		}

		public void insertUpdate(DocumentEvent e) {
			updateJobParam();
		}

		public void removeUpdate(DocumentEvent e) {
			updateJobParam();
		}

		/**
		 * Attribute-only changes do not alter the text, so they do not touch the model.
		 */
		public void changedUpdate(DocumentEvent e) {
		}

		public void actionPerformed(ActionEvent e) {
			// Only button clicks are handled, and nothing happens until a parameter is attached.
			if(jobParam==null || !(e.getSource() instanceof JButton)) return;
			if (gctProjectResource.value().contains("Sds") ||
		        gctProjectResource.value().contains("Xps"))
			{
					// The chosen data is not read here; it reaches the model through
					// propertiesSelected on the listeners connected in the constructor.
					dataSelector.setVisible(true);
					if (db_config != null)
						dataSelector.setCurrentDataStore(db_config);
					dataSelector.showDialog(getTopLevelAncestor()); 
					dataSelector.update();	
		    }
				else
				{
					// Cancel or close leaves the value untouched. With onlyName, choosing
					// /data/in/a.sgy stores "a.sgy"; otherwise it stores the absolute path. The
					// later updateJobValue runs under lock, so the field refresh does not commit a
					// second undo step.
					if (jFileChooser.showDialog(getTopLevelAncestor(), null) != JFileChooser.APPROVE_OPTION)
						return;
					if (jFileChooser.getSelectedFile()==null)
						jobParam.setValue("");
					else if (onlyName)
						jobParam.setValue(jFileChooser.getSelectedFile().getName());
					else
						jobParam.setValue(jFileChooser.getSelectedFile().getAbsolutePath());
					JobUndoManager.getInstance().commit(jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
					updateJobValue(false);
				}
		}
	
		/**
		 * Selection events carry URIs, while creation events carry strings that are parsed into a
		 * URI. Only the first list entry is used, an empty or missing list changes nothing, and a
		 * malformed string is printed and ignored. The projects are dumped before the value is
		 * set, and a failed dump only shows a warning.
		 */
		public void propertiesSelected(PropertiesSelectionSignalEvent e) {
			URI uri=null;
			if(e.getName().equals("URI_SELECTION_LIST")){
				Properties selection=e.getSelection();
				List<URI> pathList=(List<URI>) selection.get("URI_LIST");

				if (pathList== null || pathList.isEmpty())
					return;
				
				uri=pathList.get(0);
			}
			if(e.getName().equals("URI_CREATION_LIST")){
				Properties selection=e.getSelection();
				List<String> pathList=(List<String>) selection.get("URI_LIST");
			
				if (pathList== null || pathList.isEmpty())
					return;
				
				String uriString=pathList.get(0);
				if (uriString==null)
					return;
				try {
					uri = new URI(uriString);
				} catch (URISyntaxException se){
					se.printStackTrace();
					return;
				}
			}
			
	        Status status = XjobProjectManager.instance().dump();
	        if (status.hasFailed())	{
	        	 JOptionPane.showMessageDialog(null,Translator.translateJobEditor("UNABLE_DUMP_PROJECTS"),Translator.translateJobEditor("WARNING"),JOptionPane.WARNING_MESSAGE);
	        }
			String value=getAssociatedValue(uri);
			
			jobParam.setValue(value);
			JobUndoManager.getInstance().commit(jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam);
			updateJobValue(false);
		}

		
		/* Determine the value associated to the selected data
		 */
		private String getAssociatedValue(URI uri) {
			// Decodes the URI with the encoder registered for it. Xps ident types (INPUT_XPS_I,
			// OUTPUT_XPS) keep the ident, INPUT_XPS_V keeps the version, and INPUT_XPS_P keeps the
			// Xps project. Both Sds types join project, ident and version with '/', e.g.
			// "P1/lineA/2". Everything else must decode to a FileURIConfig and keeps its file
			// path.
			URIEncoderI encoder = IOBuilder.instance().getURIEncoder(uri);	
			URIConfig config = encoder.decode(uri);
			String value;
			if (gctProjectResource==DataStoreType.INPUT_XPS_I || gctProjectResource==DataStoreType.OUTPUT_XPS)
				value=config.getIdent();
			else if (gctProjectResource==DataStoreType.INPUT_XPS_V)
				value=config.getVersion();
			else if (gctProjectResource==DataStoreType.INPUT_XPS_P)
				value=((XpsURIConfig) config).getProject();
			else if (gctProjectResource==DataStoreType.INPUT_SDS)
				value=((SdsURIConfig) config).getProject()+'/'+
					  ((SdsURIConfig) config).getIdent()+'/'+
					  ((SdsURIConfig) config).getVersion();
			else if (gctProjectResource==DataStoreType.OUTPUT_SDS)
				value=((SdsURIConfig) config).getProject()+'/'+
					  ((SdsURIConfig) config).getIdent()+'/'+
					  ((SdsURIConfig) config).getVersion();
			else 
				value=((FileURIConfig) config).getFilePath();
			return value;
		}

		/**
		 * Signals other than property selections need no action here.
		 */
		public void signalPerformed(SignalEvent e) {
	
		}		
		
	}
	

}
