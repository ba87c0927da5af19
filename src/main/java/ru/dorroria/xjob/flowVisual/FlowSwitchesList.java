/*
 * Shows the 32 possible switch numbers as a single-selection list, each row drawn with its number
 * and a colour square that is filled only when some switch in the job currently uses that number.
 * The list registers itself as a visualizer on the job, its loops, modules and switches. On each
 * structural or switch event it re-registers on the affected items and rebuilds a cached presence
 * array by scanning the whole job. Events are ignored while the list is not showing; when it
 * becomes visible again the hierarchy listener re-registers on the whole job and refreshes the
 * cache, so changes made while hidden are caught up then. Colours come from a static palette
 * shared by all instances and are handed out in the order numbers are first drawn.
 */
package ru.dorroria.xjob.flowVisual;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;

import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobSwitch;
import ru.dorroria.xjob.job.JobVisualizer;

public class FlowSwitchesList extends JList implements JobVisualizer {

    private static final long serialVersionUID = 3394956227647840897L;

    // цвета выключателей
    private static final Color[] SWITCHES_COLORS = {
            new Color(0, 255, 255), new Color(255, 0, 255), new Color(255, 255, 0),
            new Color(48, 48, 255), new Color(48, 255, 48), new Color(255, 48, 48),
            new Color(80, 160, 255), new Color(80, 255, 160), new Color(255, 80, 160),
            new Color(160, 64, 255), new Color(160, 255, 64), new Color(255, 160, 64),
            new Color(96, 255, 255), new Color(255, 96, 255), new Color(255, 255, 96),
            new Color(0, 176, 255), new Color(0, 255, 176), new Color(255, 0, 176),
            new Color(192, 192, 0), new Color(192, 0, 255), new Color(192, 255, 0),
            new Color(255, 192, 0), new Color(112, 0, 255), new Color(112, 255, 0),
            new Color(255, 112, 0), new Color(16, 112, 255), new Color(16, 255, 112),
            new Color(255, 16, 112), new Color(0, 176, 176), new Color(176, 0, 176),
            new Color(48, 224, 255), new Color(224, 48, 255)
                        };
    /**
     * Read from the current look and feel once, when the class loads; a later look-and-feel change
     * is not picked up.
     */
    private static final Color SELECTED_SWITCH_BACKGROUND = UIManager.getColor("List.selectionBackground");
    /**
     * Selected rows get a one-pixel focus-coloured line around the same 2/4/2/0 padding that
     * EMPTY_SWITCH_BORDER uses, so the two borders differ only by that line.
     */
    private static final Border SELECTED_SWITCH_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UIManager.getColor("Button.focus"), 1),
                    BorderFactory.createEmptyBorder(2, 4, 2, 0));
    private static final Border EMPTY_SWITCH_BORDER = BorderFactory.createEmptyBorder(2, 4, 2, 0);
    /**
     * Colour assigned to each switch number (index = number - 1), filled lazily by getSwitchColor;
     * being static, all lists share one number-to-colour mapping for the life of the class.
     */
    private static final Color[] switchesColors = new Color[32];
    /**
     * Index of the next unused palette entry; it grows by one each time a number gets its colour,
     * and each of the 32 slots is coloured at most once.
     */
    private static int colorCount = 0;

    // кэшированные данные о присутствии выключателей
    private final boolean[] switchBeings = new boolean[32];
    // данные
    private final Job job;

    // конструирует и настраивает
    FlowSwitchesList(Job job) {
        this.job = job;
        // The model always reports 32 rows with null values; the renderer works only from the row
        // index, never from the value.
        setModel(new SwitchesListModel());
        setCellRenderer(new SwitchesListRenderer());
        setBackground(FlowLayoutView.FLOW_BACKGROUND);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Row 0 (switch 1) is selected at first; the hierarchy listener may move the selection to
        // the highest present switch once the list is shown.
        setSelectedIndex(0);
        addHierarchyListener(new SwitchesListHierarchyListener());
        // визуализация
        updateSwitchBeings();
        // Registration happens here and again on each showing, so the list is attached to items
        // present at construction, though update() drops their events until the list is displayed.
        resetAsVisualizer();
    }

    // реализация интерфейса JobVisualizer
    public void update(JobEvent event) {
        // откликаемся только на отображаемом списке
        if(!isShowing())
            return;
        // Add events carry the new item's index with its container as source, so the new item is
        // looked up by index; remove events carry the removed item itself; a replace carries the
        // index and the old module in an array. Switch_Changed only rescans, since no
        // registrations change.
        switch(event.getType()) {
        case Loop_Added: addLoop((Integer)event.getData(), (Job)event.getJobSource()); break;
        case Loop_Removed: removeLoop((JobLoop)event.getData()); break;

        case Module_Added: addModule((Integer)event.getData(), (JobLoop)event.getJobSource()); break;
        case Module_Removed: removeModule((JobModule)event.getData()); break;
        case Module_Replaced:
            Object[] data = (Object[])event.getData();
            replaceModule((Integer)data[0], (JobLoop)event.getJobSource(), (JobModule)data[1]); break;

        case Switch_Added: addSwitch((Integer)event.getData(), (JobModule)event.getJobSource()); break;
        case Switch_Removed: removeSwitch((JobSwitch)event.getData()); break;
        case Switch_Changed: updateSwitchBeings();
        }
    }

    // возвращает номер выбранного выключателя
    int getSelectedSwitchNumber() {
        // Any out-of-range selection, including -1 when nothing is selected, is reset to row 0, so
        // the result is always 1 to 32; for example row 4 selected gives switch 5.
        int index = getSelectedIndex();
        if(index < 0 || index >= getModel().getSize())
            setSelectedIndex(index = 0);
        return index + 1;
    }

    // контроллер
    void setController(FlowViewController controller) {
        // The controller hears selection changes directly and can read the chosen number through
        // getSelectedSwitchNumber.
        addListSelectionListener(controller);
    }
    
    // регистрирует себя как визуализатор во всех внедрённых контейнерах
    private void resetAsVisualizer() {
        // Covers the job, each loop and, through addVisualizer(JobModule), each module and its
        // switches, so events from every level reach update().
        job.addVisualizer(this);
        for(JobLoop l: job.getLoops()) {
            l.addVisualizer(this);
            for(JobModule m: l.getModules())
                addVisualizer(m);
        }
    }
    // обновляет данные о выключателях
    private void updateSwitchBeings() {
        // The whole cache is cleared and rebuilt on each call, so a removed or renumbered switch
        // is reflected without tracking which switch held which number.
        for(int i = 0; i < switchBeings.length; i++)
            switchBeings[i] = false;
        // Only values 1 to 32 count; a switch with value 3 marks slot 2, while 0, negatives and
        // values over 32 are ignored.
        for(JobLoop l: job.getLoops())
            for(JobModule m: l.getModules())
                for(JobSwitch s: m.getSwitches())
                    if(s.getValue() > 0 && s.getValue() <= 32)
                        switchBeings[s.getValue() - 1] = true;
        // Rows are redrawn so their icons match the new presence data.
        repaint();
    }

    //======= добавление и удаление визуализаторов ================ 
    private void addLoop(int index, Job job) {
        // The new loop is read by index from the source job; if the lookup or a registration
        // throws, the exception is dropped and the cache is not refreshed.
        try {
            JobLoop l = job.getLoops().get(index);
            l.addVisualizer(this);
            for(JobModule m: l.getModules())
                addVisualizer(m);
            updateSwitchBeings();
        } catch(Exception ex) {}
    }
    private void removeLoop(JobLoop loop) {
        try {
            // Unregisters from the removed loop and from all its modules and switches so their
            // later events no longer arrive.
            loop.removeVisualizer(this);
            for(JobModule m: loop.getModules())
                removeVisualizer(m);
            updateSwitchBeings();
        } catch(Exception ex) {}
    }
    
    private void addModule(int index, JobLoop loop) {
        try {
            addVisualizer(loop.getModules().get(index));
            updateSwitchBeings();
        } catch(Exception ex) {}
    }
    private void removeModule(JobModule module) {
        removeVisualizer(module);
        updateSwitchBeings();
    }
    private void replaceModule(int index, JobLoop loop, JobModule oldModule) {
        try {
            // The old module's registrations are dropped before registering on the module now at
            // that index.
            removeVisualizer(oldModule);
            addVisualizer(loop.getModules().get(index));
            updateSwitchBeings();
        } catch(Exception ex) {}
    }
    
    private void addSwitch(int index, JobModule module) {
        try {
            // The new switch is looked up by its index in the source module and registered so its
            // later events reach update().
            module.getSwitches().get(index).addVisualizer(this);
            updateSwitchBeings();
        } catch(Exception ex) {}
    }
    private void removeSwitch(JobSwitch sw) {
        // A null switch is ignored without rescanning.
        if(sw == null)
            return;
        sw.removeVisualizer(this);
        updateSwitchBeings();
    }
    
    // регистрирует себя (если задан блок и его надо зарегистрировать)
    private void addVisualizer(JobModule m) {
        if(m == null)
            return;
        m.addVisualizer(this);
        // Each switch is registered individually as well as its module.
        for(JobSwitch s : m.getSwitches())
            s.addVisualizer(this);
    }
    // удаляет из списка визуализаторов данное
    private void removeVisualizer(JobModule m) {
        if(m == null)
            return;
        m.removeVisualizer(this);
        for(JobSwitch s : m.getSwitches())
            s.removeVisualizer(this);
    }
    
    // возвращает цвет выключателя, если он задан (пока), или null
    // если выключатель ещё не задан, присваивает ему следующий цвет из списка
    public static Color getSwitchColor(int number) {
        // Switch numbers are 1-based; anything outside 1 to 32 has no colour and gives null.
        int index = number - 1;
        if(index < 0 || index >= 32)
            return null;
        // The first request for a number takes the next palette entry, so colours follow request
        // order rather than number: if switch 5 is drawn first it gets the first entry (0,255,255)
        // and keeps it from then on.
        if(switchesColors[index] == null)
            switchesColors[index] = SWITCHES_COLORS[colorCount++];
        return switchesColors[index];
    }
    
    // модель списка выключателей
    private static class SwitchesListModel extends AbstractListModel {

        private static final long serialVersionUID = -3705831733236519919L;
        
        @Override
        public int getSize() {
            // Fixed at 32, matching switchBeings and the colour arrays.
            return 32;
        }
        @Override
        public Object getElementAt(int index) {
            return null;
        }
        
    }
    
    // отрисовщик элемента списка
    private class SwitchesListRenderer extends JLabel implements ListCellRenderer {

        private static final long serialVersionUID = 3849742609372009337L;
        
        private final SwitchColorIcon switchIcon = new SwitchColorIcon();
        
        /**
         * Opaque so the background set per row is actually painted; the one icon instance is
         * recoloured for every row it draws.
         */
        SwitchesListRenderer() {
            setOpaque(true);
            setIcon(switchIcon);
            setIconTextGap(5);
        }
        
        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index,
                                    boolean isSelected, boolean cellHasFocus) {
            if(isSelected) {
                setBackground(SELECTED_SWITCH_BACKGROUND);
                setBorder(SELECTED_SWITCH_BORDER);
            } else {
                setBackground(list.getBackground());
                setBorder(EMPTY_SWITCH_BORDER);
            }
            // A present switch shows its palette colour; an absent one gets the list background,
            // so its square fills invisibly and only the darker outline shows.
            if(switchBeings[index])
                switchIcon.setColor(getSwitchColor(index + 1));
            else
                switchIcon.setColor(list.getBackground());
            // Row index 0 is labelled 1.
            setText(String.valueOf(index + 1));

            return this;
        }
        
    }
    
    // значок для выключателя
    static class SwitchColorIcon implements Icon {
        
        Color color = null;
        
        public void setColor(Color color) {
            this.color = color;
        }
        @Override
        public int getIconWidth() {
            return 12;
        }
        @Override
        public int getIconHeight() {
            return 12;
        }
        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // drawRect covers width+1 by height+1 pixels, so the outline reaches one pixel past
            // the filled area on the right and bottom.
            if(color != null) {
                g.setColor(color);
                g.fillRect(x, y, getIconWidth(), getIconHeight());
                g.setColor(color.darker());
                g.drawRect(x, y, getIconWidth(), getIconHeight());
            } else {
                // With no colour set, only a grey outline is drawn.
                g.setColor(Color.GRAY);
                g.drawRect(x, y, getIconWidth(), getIconHeight());
            }
        }
        
    }
    
    // перехват события отображения-неотображения
    class SwitchesListHierarchyListener implements HierarchyListener {

        /**
         * Reacts only when the showing state flips to true; hiding and other hierarchy changes are
         * ignored.
         */
        public void hierarchyChanged(HierarchyEvent e) {
            // если изменилось значение отображения
            if((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
                return;
            if(!isShowing())
                return;
            // Registration and rescan catch up on everything that changed while update() was
            // ignoring events.
            resetAsVisualizer();
            // The loop below keeps overwriting the selection, so the highest-numbered present
            // switch ends up selected; with switches 2 and 7 present, row 6 (switch 7) is chosen.
            // With none present the selection stays as it was.
            updateSwitchBeings();
            // выбираем последний из присутствующих выключателей
            for(int i = 0; i < switchBeings.length; i++)
                if(switchBeings[i])
                    setSelectedIndex(i);
        }
    }

}
