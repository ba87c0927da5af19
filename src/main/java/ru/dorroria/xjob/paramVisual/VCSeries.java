/*
 * A button that shows a job parameter's value as its text and opens a series-editing dialog when
 * pressed. A JobParameter is bound through setJobValue, and updateJobValue then sets the button
 * text, the enabled state and the background from the parameter's state. update() passes
 * Content_changed and Value_Focused events to the VCModule through viewChanging, and refreshes the
 * button only when the event is for its own parameter. The lock flag is held while a refresh runs,
 * so calls to setJobValue, to update for its own parameter and clicks are ignored until it is
 * cleared. Icons added with addIcon are drawn over the normal button painting.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

import ru.dorroria.dict.DtParameter;
import ru.dorroria.gui.JXUtilities;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;

/**
 * Класс для визуализации параметров с типом "Серия"
 * TODO: check threads
 */
class VCSeries extends JButton implements VisualizerComponent {

    private static final long serialVersionUID = -7674075477987806748L;

    // Color for this enabled component
    private static final Color USUAL_COLOR = UIManager.getColor("Button.background");

    // Parameter's name label
    private final JLabel lParamName;

    // Modal dialog for series contents editing
    private static SeriesDialog seriesDialog = null;

    // Icon list
    private final LocatedIconList iconList = new LocatedIconList();

    /**
     * True only while updateJobValue is running.
     */
    private boolean lock;

    private JobParameter jobParam;

    private VCModule vcModule;

    /**
     * With labelAvailable false there is no name label, and getVisualizerLabel returns null.
     */
    VCSeries (DtParameter dtParam, boolean labelAvailable) {
        // The parameter's name label
        if (labelAvailable) {
            lParamName = new JLabel();
            lParamName.setText( dtParam.getName() );
        }
        else {
            lParamName = null;
        }
        lock = false;

        // Starts with an empty text; vcModule is still null here, so no validation check runs.
        setJobValue( null );

        // Touch listener
        addActionListener (e -> buttonActionPerformed());
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        // The icons are painted after the button so they are drawn on top of it.
        iconList.paint( this, g );
    }

    @Override
    public void update(JobValueEvent e) {
        // Events for other values are only passed on to the module, even while locked, and never
        // repaint this button.
        if (e.getJobValue() != jobParam) {
            if (vcModule != null) {
                if (e.getType() == JobValueEvent.Type.Content_changed) {
                    vcModule.viewChanging( e.getJobValue(), false );
                } else if (e.getType() == JobValueEvent.Type.Value_Focused) {
                    vcModule.viewChanging( e.getJobValue(), true );
                }
            }
            return;
        }
        else {
            // An event for our own parameter that arrives during our own refresh is dropped to
            // avoid re-entering updateJobValue.
            if (lock) return;

            if (vcModule != null) {
                if (e.getType() == JobValueEvent.Type.Content_changed) {
                    vcModule.viewChanging( jobParam, false );
                } else if (e.getType() == JobValueEvent.Type.Value_Focused) {
                    vcModule.viewChanging( jobParam, true );
                }
            }

            updateJobValue();
        }
    }

    @Override
    public JobValue getJobValue() {
        return jobParam;
    }

    @Override
    public void setJobValue(JobValue jobValue) {
        // A call made during a refresh is ignored, and the previous parameter stays bound.
        if (lock) return;

        jobParam = (JobParameter) jobValue;
        updateJobValue();
    }

    @Override
    public JLabel getVisualizerLabel() {
        return lParamName;
    }

    @Override
    public void setVCModule(VCModule vcModule) {
        this.vcModule = vcModule;
        // Each call adds the module's help focus listener again, so it is meant to be called once.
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

    @Override
    public void focusGained() {}

    @Override
    public void focusLost() {}

    private void updateJobValue () {
        // Unlike the text field, this method does not check lock on entry; it sets and clears the
        // lock itself.
        lock = true;

        if (jobParam == null) {
            setText( "" );
        }
        else {
            JobValueState jobState = jobParam.getState();

            // A disabled parameter shows no text, whatever its value.
            if (jobState == JobValueState.DISABLED) {
                setText( "" );
            }
            else {
                setText( jobParam.getValue() );
            }
            // Визуально выделить недоступные компоненты
            if (lParamName != null) {
                lParamName.setEnabled( jobState != JobValueState.DISABLED );
            }
            // Визуально выделить обязательные компоненты
            if (jobState == JobValueState.MANDATORY) {
                setBackground( MANDATORY_COLOR );
            }
            else {
                setBackground( USUAL_COLOR );
            }
            setEnabled( jobState != JobValueState.DISABLED );
        }

        // Runs for a null parameter too, so the module revalidates after the button is cleared.
        if (vcModule != null) vcModule.checkParamsValidation( false );
        lock = false;
    }


    private void buttonActionPerformed () {
        // Clicks are ignored during a refresh or when no parameter is bound.
        if (lock || jobParam == null) return;

        // Диалог создаётся один раз
        if (seriesDialog == null) {
            Component parent;
            // Walks up the container chain to the nearest Frame; if none is found, parent ends as
            // null and the dialog gets no owner.
            for (parent = this.getParent(); ; parent = parent.getParent())
                if (parent == null || parent instanceof Frame) break;

            // Создание диалога, причём создаётся один на всех.
            seriesDialog = new SeriesDialog( (Frame) parent);
            JXUtilities.centreWindow( seriesDialog );
        }

        // Задание локатора серии
        seriesDialog.setSeries( jobParam );

        // Показать диалог
        seriesDialog.setVisible(true);

        // Для визуализации изменений
        updateJobValue();
    }
}
