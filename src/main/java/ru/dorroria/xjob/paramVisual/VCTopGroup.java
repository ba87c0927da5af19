/*
 * Builds the collapsible header of a parameter group: a title row with a mismatch icon, a fold
 * checkbox and an optional help button, stacked in a wrapper panel above the group's own content
 * and its occurrence panel. Folding adds or removes this panel and the occurrence panel from the
 * wrapper, then writes the fold flag to the job group outside undo. Job events arriving through
 * update() keep the checkbox and a cached mandatory child in step. That cache decides whether the
 * fold arrow is painted in the mandatory colour, so updateState() must run whenever the cache
 * flips between null and non-null.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;

import ru.dorroria.dict.DtGroup;
import ru.dorroria.gui.ArrowIcon;
import ru.dorroria.gui.CustomIconCheckBox;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;

/**
 * Класс для визуализации заголовка раскрывающейся группы параметров
 * TODO: check threads
 */
class VCTopGroup extends VCGroup {

    /**
     * Client property key, set to Boolean.TRUE or Boolean.FALSE on this panel each time the fold
     * checkbox changes, so the fold state can be read from the component without the job model.
     */
    static final String UNFOLDED_PROPERTY_NAME = "unfolded";

    /**
     * Fixed height of the title row, also used for the fold checkbox and the occurrence panel,
     * whose widths stretch while their heights stay at 35.
     */
    static final int TITLE_PANEL_HEIGHT = 35;
    static final int OCCURRENCE_SCROLL_PANEL_HEIGHT = 35;

    static final Dimension HELP_BUTTON_SIZE = new Dimension( 24, 24 );
    static final Insets HELP_BUTTON_MARGIN = new Insets( 0, 0, 0, 0 );

    // Панель заголовка с текстом, checkbox'ом сворачивания и прочее
    private final JPanel pGroupTitle = new JPanel();

    // Панель, включающая панель заголовка и панель компонент группы,
    // если группа развернута
    private final JPanel pWrapper = new JPanel();

    // Метка - признак требования заполнить параметр в группе
    private final JLabel mismatchSign = new JLabel();

    // CheckBox для сворачивания/разворачивания группы
    private final CustomIconCheckBox chBoxGroupTitle = new CustomIconCheckBox(
            new ArrowIcon( 20, 20, 8, 5, Color.BLACK, true ),
            new ArrowIcon( 20, 20, 8, 3, Color.BLACK, true )
    );

    /**
     * One child value seen in MANDATORY state, or null when none is known; it is a cache refreshed
     * by update(), and only whether it is null affects the display.
     */
    private JobValue mandatoryChild;

    VCTopGroup(JobValue jobValue) {
        // Создание базового класса, отображающего дочерние элементы
        super( jobValue, false);

        // Инициализация всех визуальных компонент

        DtGroup dtGroup = jobGroup.getDtGroup();

        // Searched once up front so a group that already holds a required field is highlighted on
        // first display.
        mandatoryChild = JobGroup.findMandatoryChild( jobGroup );

        // Текст заголовка группы с раскрывающим checkbox'ом...
        chBoxGroupTitle.setOpaque( true );
        chBoxGroupTitle.setFocusable( false );
        chBoxGroupTitle.setMargin( new Insets( 0, 0, 0, 0 ) );
        chBoxGroupTitle.setFont( new Font( chBoxGroupTitle.getFont().getName(), Font.BOLD | Font.ITALIC, chBoxGroupTitle.getFont().getSize() ) );
        chBoxGroupTitle.setText( dtGroup.getName() );
        chBoxGroupTitle.setPreferredSize( new Dimension( dtGroup.getRectangle().width, TITLE_PANEL_HEIGHT ) );
        // Maximum width is unbounded and height is pinned, so BoxLayout stretches the title across
        // the row but never makes it taller than 35.
        chBoxGroupTitle.setMaximumSize( new Dimension( Integer.MAX_VALUE, TITLE_PANEL_HEIGHT ) );
        chBoxGroupTitle.addItemListener( new FoldItemListener() );
        // The listener is already attached, so for an unfolded group this call runs it once,
        // putting the content into pWrapper and setting the client property; the model already
        // agrees, so nothing is written back, and the adds below move the same components behind
        // the title because Swing's add first removes a child that is already present.
        chBoxGroupTitle.setSelected( jobGroup.isUnfolded() );


        // Кнопка [?] в заголовке
        if (bHelp != null ){
            // Preferred and maximum sizes are both 24x24 so BoxLayout never stretches the help
            // button.
            bHelp.setPreferredSize( HELP_BUTTON_SIZE );
            bHelp.setMaximumSize( HELP_BUTTON_SIZE );
            bHelp.setMargin( HELP_BUTTON_MARGIN );
            bHelp.setOpaque( false );
        }

        // Панель заголовка
        pGroupTitle.setLayout( new BoxLayout( pGroupTitle, BoxLayout.X_AXIS )) ;
        pGroupTitle.setPreferredSize( new Dimension( dtGroup.getRectangle().width, TITLE_PANEL_HEIGHT ) );
        pGroupTitle.setMaximumSize( new Dimension( Integer.MAX_VALUE, TITLE_PANEL_HEIGHT ) );

        // Icon для несовпадения
        mismatchSign.setSize( 28, 20 );
        // A fixed preferred size keeps the icon's slot in the row even when no icon is set, so the
        // title text does not shift when a mismatch appears or clears.
        mismatchSign.setPreferredSize(new Dimension( 28, 20 ) );
        mismatchSign.setOpaque( false );

        // Сборка всей панельки с заголовком...
        pGroupTitle.add( Box.createHorizontalStrut( 10 ) );
        pGroupTitle.add( mismatchSign );
        pGroupTitle.add( chBoxGroupTitle );
        pGroupTitle.add( Box.createHorizontalStrut( 10 ) );
        if (bHelp != null) {
            pGroupTitle.add( bHelp );
        }
        pGroupTitle.add( Box.createHorizontalStrut( 10 ) );

        // Панель группы
        // Границы элементов группы...
        setBorder( BorderFactory.createBevelBorder( BevelBorder.LOWERED ) );

        // Размер группы по умолчанию из DT
        setPreferredSize( dtGroup.getRectangle().getSize() );
        // Height comes from the DT rectangle while width may range from 10 to unlimited, so the
        // group fills the row width.
        setMaximumSize( new Dimension( Integer.MAX_VALUE, dtGroup.getRectangle().height ) );
        // Минимальный размер группы
        setMinimumSize( new Dimension( 10, dtGroup.getRectangle().height ) );

        // Панель-обёртка: заголовок группы и, если группа раскрыта,
        // её содержимое
        pWrapper.setLayout( new BoxLayout( pWrapper, BoxLayout.Y_AXIS ) );
        pWrapper.setBorder( BorderFactory.createRaisedBevelBorder() );
        pWrapper.add( pGroupTitle );
        // Content and then occurrences go below the title only when unfolded; the fold listener
        // later adds or removes the same two components in the same order.
        if (jobGroup.isUnfolded()) {
            pWrapper.add( this );
        }

        // Панель повторений группы
        if (occurenceScrollPanel != null) {
            occurenceScrollPanel.setBorder( BorderFactory.createEmptyBorder( 0, 10, 0, 0 ));
            occurenceScrollPanel.setPreferredSize( new Dimension( dtGroup.getRectangle().width, TITLE_PANEL_HEIGHT ) );
            occurenceScrollPanel.setMaximumSize( new Dimension( Integer.MAX_VALUE, TITLE_PANEL_HEIGHT ) );
            if (jobGroup.isUnfolded()) {
                pWrapper.add( occurenceScrollPanel );
            }
        }

        setFocusable( true );

        // Визуализация
        updateState();

        putUnderObservation( jobGroup.getOccurences() );
    }


    /**
     * Events are handled in stages: a fold change only syncs the checkbox, focus events are
     * ignored, everything else goes to the base class first, and after that content edits stop
     * while state and occurrence changes may refresh the mandatory cache.
     */
    @Override
    public void update(JobValueEvent e)  {
        if (e.getType() == JobValueEvent.Type.Group_Unfolded_Changed) {
            // The checkbox is set only when it differs, so the fold listener does not fire again
            // for a change it just made itself.
            if (chBoxGroupTitle.isSelected() != jobGroup.isUnfolded()) {
                chBoxGroupTitle.setSelected( jobGroup.isUnfolded() );
            }
            return;
        }

        if (e.getType() == JobValueEvent.Type.Value_Focused) return;

        super.update( e );

        if (e.getType() == JobValueEvent.Type.Content_changed) return;

        // Изменение состояния дочернего параметра
        if (e.getJobValue() != jobGroup &&
                e.getType() == JobValueEvent.Type.State_changed )
        {
            // A newly mandatory child is adopted only when none is cached and it lies in an
            // enabled occurrence; for example, a field in a disabled occurrence turning MANDATORY
            // leaves the arrow unchanged.
            if (mandatoryChild == null
                    &&  e.getJobValue().getParent() instanceof JobOccurence) {
                JobOccurence occur = ((JobOccurence)e.getJobValue().getParent());
                if (occur.isEnable() &&
                        e.getJobValue().getState() == JobValueState.MANDATORY ) {
                    // Появился обязательный параметр
                    mandatoryChild = e.getJobValue();
                    updateState();
                }
            }
            else if (e.getJobValue().getState() != JobValueState.MANDATORY
                    && mandatoryChild == e.getJobValue() )
            {
                // Текущий обязательный параметр становится необязательным
                mandatoryChild = JobGroup.findMandatoryChild( jobGroup );
                // If the search found another mandatory child the highlight stays as it was, so
                // only the switch to none needs a redraw.
                if (mandatoryChild == null) {
                    updateState();
                }
            }
        }

        // Изменения повторений групп
        if (e.getType() != JobValueEvent.Type.State_changed &&
            e.getJobValue() instanceof JobGroup)
        {
            // Here the group's occurrences changed; each branch returns early when the change
            // cannot flip between having and lacking a mandatory child.
            JobGroup group = (JobGroup)e.getJobValue();

            // Изменение доступности occurence, но не самой группы
            if (e.getType() == JobValueEvent.Type.Occur_Enable_changed) {
                // The event data is the occurrence index. Returning when the enabled flag equals
                // having a cached child skips two no-op cases: enabling while one is already
                // cached, and disabling while none is cached.
                JobOccurence occur = group.getOccurences().get( (Integer) e.getData() );
                if (occur.isEnable() == (mandatoryChild != null)) return;
            } else if(
                e.getType() == JobValueEvent.Type.Occur_Added )
            {
                JobOccurence occur = group.getOccurences().get( (Integer) e.getData() );
                // A disabled new occurrence, or one added while a mandatory child is already
                // cached, cannot turn the highlight on or off.
                if (!occur.isEnable() || mandatoryChild != null) return;
            } else if(
                e.getType() == JobValueEvent.Type.Occur_Removed )
            {
                // Removing an occurrence can only lose a mandatory child, never gain one.
                if (mandatoryChild == null) return;
            }

            // Other group event types reaching here always rescan, and the redraw happens only
            // when the result changes between null and non-null.
            JobValue oldMandatoryChild = mandatoryChild;
            mandatoryChild = JobGroup.findMandatoryChild(
                    jobGroup
            );
            // Сравнение изменения состояния
            if ((oldMandatoryChild == null) != (mandatoryChild == null)) {
                updateState();
            }
        }
    }

    @Override
    public void setVCModule(VCModule newVCModule) {
        super.setVCModule( newVCModule );
    }

    @Override
    void viewMismatchSign(JobValue value, VisualizerComponent visualizer, Icon mismatchIcon, String errMessage) {
        // Only a mismatch reported for this group itself goes to the title icon; mismatches of
        // children are handled by the base class.
        if (visualizer != this) {
            super.viewMismatchSign( value, visualizer, mismatchIcon, errMessage );
        }
        else {
            int w = mismatchIcon.getIconWidth();
            int h = mismatchIcon.getIconHeight();

            mismatchSign.setIcon( mismatchIcon );
        }
    }

    @Override
    void clearMismatchSign(VisualizerComponent visualizer, Icon icon) {
        // Mirrors viewMismatchSign: only this group's own sign lives in the title label.
        if (visualizer == this) {
            mismatchSign.setIcon( null );
        }
        else {
            super.clearMismatchSign( visualizer, icon );
        }
    }

    @Override
    void updateState() {
        // Only DISABLED greys out the title controls; the title background follows the group's own
        // MANDATORY state, while the arrow background also turns mandatory when an enabled group
        // holds a mandatory child, e.g. an optional group containing a required field.
        boolean enabled = jobGroup.getState() != JobValueState.DISABLED;
        Color backgr = jobGroup.getState() == JobValueState.MANDATORY ? MANDATORY_COLOR : USUAL_COLOR;

        // Fields of this class are still null while a superclass constructor runs, so these checks
        // keep the method from failing if it is reached that early.
        if (chBoxGroupTitle != null) {
            chBoxGroupTitle.setEnabled( enabled );
            chBoxGroupTitle.setBackground( backgr );
            if (enabled && mandatoryChild != null) {
                chBoxGroupTitle.setIconBackground( MANDATORY_COLOR );
            }
            else {
                chBoxGroupTitle.setIconBackground( backgr );
            }
        }

        if (pGroupTitle != null) {
            pGroupTitle.setBackground( backgr );
        }

        if (bHelp != null) {
            bHelp.setEnabled( enabled );
        }

        if (occurenceScrollPanel != null) {
            occurenceScrollPanel.setEnabled( enabled );
        }
    }

    @Override
    public void setToolTipText(String text) {
        // Hints go to the title panel and checkbox, because this panel is removed from the wrapper
        // when the group is folded.
        pGroupTitle.setToolTipText( text );
        chBoxGroupTitle.setToolTipText( text );
    }

    boolean isContainsMandatoryParams () {
        // Returns the cached result; no new search is made.
        return mandatoryChild != null;
    }

    JPanel getWrapper() {
        return pWrapper;
    }

    JCheckBox getFoldControl () {
        return chBoxGroupTitle;
    }

    class FoldItemListener implements ItemListener {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Folding moves this panel and the occurrence panel in and out of pWrapper rather than
            // hiding them.
            if (chBoxGroupTitle.isSelected() ) {
                pWrapper.add( VCTopGroup.this );
                if (occurenceScrollPanel != null) {
                    pWrapper.add( occurenceScrollPanel );
                }

                putClientProperty( UNFOLDED_PROPERTY_NAME, Boolean.TRUE );
            }
            else {
                pWrapper.remove( VCTopGroup.this );
                if (occurenceScrollPanel != null) {
                    pWrapper.remove( occurenceScrollPanel );
                }

                putClientProperty( UNFOLDED_PROPERTY_NAME, Boolean.FALSE );
            }

            // Обновление параметра в Job
            if ( jobGroup.isUnfolded() != chBoxGroupTitle.isSelected()) {
                // Не заносить изменения в Undo
                JobUndoManager.getInstance().lock( this );
                // The model is written only when it differs, with undo locked so folding is not
                // recorded as an undoable edit; together with the matching check in update() this
                // keeps view and model from bouncing changes between each other.
                jobGroup.setUnfolded( chBoxGroupTitle.isSelected() );
                JobUndoManager.getInstance().unlock( this );
            }
        } // void itemStateChanged
    }
}
