/*
 * Binds a text field to a JobParameter in both directions. From model to view, setJobValue and
 * update call updateJobValue, which writes the value and applies the border, enabled state and
 * background for the parameter's state. From view to model, TextChangeListener writes the text
 * back on each insert or removal, commits an undo step and asks the module to revalidate. The
 * shared lock flag breaks the loop between the two: setText inside updateJobValue fires document
 * events that the listener skips, and events raised by setValue find update locked.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.gui.OverwritableTextField;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Класс для визуализации параметров в текстовом поле ввода
 * TODO: check threads
 * TODO: maybe common class for both VCValue and VCText
 */
class VCTextField extends OverwritableTextField implements VisualizerComponent {

    // Цвета элемента по умолчанию для включенного состояния
    static final Color USUAL_COLOR = Color.WHITE;

    // Рамки для различных состояний параметра
    static final Border ENABLED_BORDER  = BorderFactory.createBevelBorder( BevelBorder.LOWERED,
                                                                           Color.WHITE, Color.LIGHT_GRAY,
                                                                           Color.GRAY, new Color( 160, 160, 160));

    /**
     * Used instead of the bevel border when the parameter is disabled.
     */
    static final Border DISABLED_BORDER = BorderFactory.createLineBorder( Color.GRAY );

    // Parameter's name label
    private final JLabel lParamName;

    LocatedIconList iconList = new LocatedIconList();

    /**
     * Package-visible so that subclasses share the same guard; true while either direction of the
     * binding is running.
     */
    boolean lock;

    /**
     * Package-visible because VCText reads its definition and job.
     */
    JobParameter jobParam;

    private VCModule vcModule;

    VCTextField (DtParameter dtParam, boolean labelAvailable) {
        // The parameter's name label
        if (labelAvailable) {
            this.lParamName = new JLabel();
            this.lParamName.setText( dtParam.getName() );
        }
        else {
            this.lParamName = null;
        }

        lock = false;

        // Clears the text; no module is set yet, so no validation runs.
        setJobValue( null );

        // Touch listener
        Document doc = getDocument();
        doc.addDocumentListener( new TextChangeListener() );
    }


    @Override
    public void paint(Graphics g) {
        super.paint(g);
        iconList.paint( this, g );
    }

    @Override
    public void update(JobValueEvent e) {
        // Events about other values are only passed on to the module and do not touch this field.
        if (e.getJobValue() != jobParam) {
            if (vcModule != null) {
                if (e.getType() == JobValueEvent.Type.Content_changed) {
                    vcModule.viewChanging( e.getJobValue(), false );
                } else if (e.getType() == JobValueEvent.Type.Value_Focused) {
                    vcModule.viewChanging( e.getJobValue(), true );
                }
            }
        }
        else {
            if (lock) return;

            if (vcModule != null) {
                if (e.getType() == JobValueEvent.Type.Content_changed) {
                    vcModule.viewChanging( jobParam, false );
                } else if (e.getType() == JobValueEvent.Type.Value_Focused) {
                    vcModule.viewChanging( jobParam, true );
                } else if (e.getType() == JobValueEvent.Type.Correct_Changed) {
                    // A Correct_Changed event for our own parameter makes the module revalidate
                    // its parameters.
                    vcModule.checkParamsValidation( false );
                }
            }

            // A focus event leaves the text alone; every other event type for our own parameter
            // rewrites both the text and the styling.
            if ( e.getType() != JobValueEvent.Type.Value_Focused )  {
                updateJobValue( false );
            }
        }
    }

    @Override
    public JobValue getJobValue() {
        return jobParam;
    }

    @Override
    public void setJobValue(JobValue jobValue) {
        // During a refresh or a write-back, rebinding is ignored.
        if (lock) return;

        jobParam = (JobParameter) jobValue;
        updateJobValue( false );
    }

    @Override
    public JLabel getVisualizerLabel() {
        return lParamName;
    }

    @Override
    public void setVCModule(VCModule vcModule) {
        this.vcModule = vcModule;
        addFocusListener( vcModule.getHelpFocusListener() );
    }

    @Override
    public void removeIcon(Icon icon) {
        iconList.removeIcon( icon );
    }

    @Override
    public void addIcon(Icon icon, int x, int y) {
        iconList.addIcon( icon, x, y );
    }

    // TODO: to support Undo
    @Override
    public void focusGained() {}

    @Override
    public void focusLost() {}


    /**
     * Requires jobParam to be non-null; both callers check this first.
     */
    private void updateJobValueState() {
        boolean jobEnabled = jobParam.getState() != JobValueState.DISABLED;
        setBorder( jobEnabled ? ENABLED_BORDER : DISABLED_BORDER );
        setEnabled( jobEnabled );

        // Визуально выделить недоступные компоненты
        if (lParamName != null) {
            lParamName.setEnabled( jobEnabled );
        }
        // Визуально выделить обязательные компоненты
        if (jobParam.getState() == JobValueState.MANDATORY) {
            setBackground( MANDATORY_COLOR );
        }
        else {
            setBackground( USUAL_COLOR );
        }
    }

    private void updateJobValue( boolean onlyStateUpdate) {
        // Re-entrant calls return at once, for example one caused by setText below.
        if (lock) return;
        lock = true;

        if (jobParam == null) {
            setText( "" );
        }
        else {
            if (!onlyStateUpdate) {
                // A disabled parameter shows an empty field, whatever its stored value.
                setText(( jobParam.getState() != JobValueState.DISABLED )  ?  jobParam.getValue()  :  "" );
            }
            updateJobValueState();
        }

        lock = false;
    }

    private class TextChangeListener implements DocumentListener {
        @Override
        public void insertUpdate(DocumentEvent e) {
            updateJobParam();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateJobParam();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {}

        public void updateJobParam() {
            // Skips edits made by updateJobValue and edits made while no parameter is bound.
            if (lock || jobParam == null) return;
            // The state is captured before setValue so that a state change caused by the new text
            // can be detected afterwards.
            JobValueState oldState = jobParam.getState();
            lock = true;
            jobParam.setValue( getText() );
            // Every single insert or removal becomes its own undo commit for the job.
            JobUndoManager.getInstance().commit( jobParam.getJob(), ParameterizationJobViewFactory.class, jobParam );
            // Only the styling is refreshed; the text is not rewritten, because the user has just
            // typed it.
            if ( oldState != jobParam.getState() ) updateJobValueState();
            if (vcModule != null) vcModule.checkParamsValidation( false );
            lock = false;
        }
    }
}
