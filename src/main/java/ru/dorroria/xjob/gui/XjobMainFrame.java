/*
 * Builds and manages the application's main window: it places the main panel, restores the
 * window's size and position, assembles the menu bar from controller actions, and changes the
 * window's bounds when the job's auto-parse mode changes. The constructor reads the auto-parse and
 * maximized settings from the model, sizes the frame, registers it as a model listener and stores
 * it in the context. `setXjobController` must be called before the menus exist, because
 * `createMainMenu` runs only from there and needs the controller's actions. Model events drive the
 * bounds changes: `Before_Quit` saves the bounds through `saveBounds`, and `Job_Rebuilded` swaps
 * between the saved bounds and the fixed no-parse bounds.
 */
package ru.dorroria.xjob.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.util.XjobPropertyRectangle;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.main.XJobContext;
import ru.dorroria.xjob.main.XjobModel;
import ru.dorroria.xjob.main.XjobModelEvent;
import ru.dorroria.xjob.main.XjobModelListener;
import ru.dorroria.xjob.main.XjobPlugin;
import ru.dorroria.xjob.main.XjobPropertyType;
import ru.dorroria.xjob.main.XjobStatusBar;
import ru.telbeza.core.foundation.command.ContextI;
import ru.telbeza.utils.Translator;

/**
 * Основное окно приложения.
 */
public class XjobMainFrame extends JFrame implements XjobMainView, XjobModelListener {

    /**
     * Модель окна XJob
     */
    private XjobModel xjobModel;

    /**
     * Получить сущность модель
     *
     * @return Сущность модель
     */
    public XjobModel getXjobModel() {
        return xjobModel;
    }

    /**
     * Задать модель
     *
     * @param model
     */
    public void setXjobModel(XjobModel model) {
        this.xjobModel = model;
    }

    /**
     * Меню просмотр
     */
    private final JMenu mnView = new JMenu(Translator.translateJobEditor("VIEW"));

    /**
     * Главная панель
     */
    private final XjobMainPanel mainPanel;

    /**
     * Контекст
     */
    private final ContextI xjobContext_;

    /**
     * Границы окна, когда автопарсинг выключен
     */
    private final Rectangle noParseFrameBounds = new Rectangle(469, 30, 737, 1365);

    /**
     * Needs a model whose `AutoParseGSL` and `FrameMaximized` properties are non-null Booleans,
     * because unboxing them would throw otherwise. It also needs a context that is an
     * `XJobContext`, because of the cast further down.
     */
    public XjobMainFrame(XjobModel model, ContextI xjobContext) {

        // set model
        this.xjobModel = model;
        // add main instruction panel
        boolean autoparse = (Boolean) xjobModel.getProperty(XjobPropertyType.AutoParseGSL);

        // The View menu is created as a field before this panel exists, so the panel can fill it.
        // The same menu is later put on the menu bar in `createMainMenu`.
        mainPanel = new XjobMainPanel(model, mnView, autoparse);
        xjobContext_ = xjobContext;
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // The title comes from the current job's file name. `setViewTitle` falls back to the bare
        // application title when that name is null.
        setViewTitle(xjobModel.getJobFileName(xjobModel.getCurrentJob()));
        // set main icon
        setIconImage(JobEditorResourceManager.PVR_LOGO_ICON.getImage());
        // enable window events
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);

        // locate main frame
        boolean maximized = (Boolean) model.getProperty(XjobPropertyType.FrameMaximized);
        // With auto-parse on, the frame uses the bounds saved in the model. With it off, it uses
        // the fixed `noParseFrameBounds` instead.
        final Rectangle bounds;
        if (autoparse) {
            bounds = (Rectangle) model.getProperty(XjobPropertyType.FrameBounds);
        } else {
            bounds = noParseFrameBounds;
        }

        // Changes the chosen rectangle in place before it is applied. When `noParseFrameBounds` is
        // chosen, the field itself holds the clamped values from then on.
        normalizeBounds(bounds);
        setBounds(bounds);
        if (maximized) {
            setExtendedState(Frame.MAXIMIZED_BOTH);
            // Once maximized, the first resize event sets the maximized state again and
            // revalidates. The listener then removes itself, so later resizes by the user are left
            // alone.
            addComponentListener(new ComponentAdapter() {
                public void componentResized(ComponentEvent e) {
                    setExtendedState(Frame.MAXIMIZED_BOTH);
                    validate();
                    repaint();
                    removeComponentListener(this);
                }
            });
        }
        // From here on the frame receives model events through `xjobModelActionPerformed`.
        model.addListener(this);
        // set current MainFrame to the context
        ((XJobContext) xjobContext_).setMainFrame(this);

        mainPanel.setXjobContext_(xjobContext_);
    }


    public ContextI getXjobContext_() {
        return xjobContext_;
    }

    public JobViewsPanel getPluginsView(Job job) {
        return mainPanel.getPluginsView(job);
    }

    /**
     * Show Xjob
     */
    public void showXjob(boolean updateLayout) {
        // Unboxing requires `AutoParseGSL` to be set. When `updateLayout` is true,
        // `getCurrentJob()` is also called without a null check.
        final boolean autoparse = (Boolean) xjobModel.getProperty(XjobPropertyType.AutoParseGSL);
        Rectangle bounds;
        // Without a layout update the frame keeps its current bounds and only clamps them to the
        // screen. With an update, the saved bounds are used if either the global setting or the
        // current job is in auto-parse mode, and the fixed no-parse bounds otherwise.
        if (!updateLayout)
            bounds = this.getBounds();
        else {
            if (autoparse || xjobModel.getCurrentJob().isAutoParseMode())
                bounds = (Rectangle) xjobModel.getProperty(XjobPropertyType.FrameBounds);
            else
                bounds = noParseFrameBounds;
        }
        normalizeBounds(bounds);
        setBounds(bounds);
        // Bounds are applied before the panel lays itself out, so its layout works on the final
        // frame size.
        if (updateLayout) {
            mainPanel.updateLayout();
        }
        setVisible(true);
    }

    /**
     * Hide Xjob
     */
    public void hideXjob() {
        setVisible(false);
    }

    /**
     * Get StatusBar
     *
     * @return Status bar
     */
    public XjobStatusBar getStatusBar() {
        return mainPanel.getStatusBar();
    }

    /**
     * Get focus plugin view
     *
     * @return Plugin view
     */
    public XjobPlugin getPluginFocusView() {
        return mainPanel.getPluginFocusView();
    }

    /**
     * Get focus view.
     *
     * @return Focus view
     */
    public Component getFocusView() {
        return mainPanel.getFocusView();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void xjobModelActionPerformed(XjobModelEvent e) {
        // Event types other than the two handled here are ignored.
        switch (e.getType()) {
            case Before_Quit:
                saveBounds();
                break;
            case Job_Rebuilded:
                // For `Job_Rebuilded`, the event data must be a `Job` array whose element 0 is the
                // old job and element 1 is the new job.
                Job[] jobs = (Job[]) e.getData();
                Job old_job = jobs[0];
                Job new_job = jobs[1];
                // автопарсинг включен
                if (!old_job.isAutoParseMode() && new_job.isAutoParseMode()) {
                    final Rectangle bounds = (Rectangle) getXjobModel().getProperty(XjobPropertyType.FrameBounds);
                    normalizeBounds(bounds);
                    setBounds(bounds);
                    this.validate();
                }
                // автопарсинг выключен
                if (old_job.isAutoParseMode() && !new_job.isAutoParseMode()) {
                    final Rectangle bounds = noParseFrameBounds;
                    normalizeBounds(bounds);
                    setBounds(bounds);
                    this.validate();
                }
                break;
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void processWindowEvent(WindowEvent e) {
        // This method receives window events because the constructor enabled `WINDOW_EVENT_MASK`.
        // On close, the controller decides whether to hide the frame. The frame is never disposed
        // here, and the closing event is not passed to the superclass, so the frame's default
        // close operation does not run for it.
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            boolean hide = mainPanel.getXjobController().hideXjob(mainPanel);
            mainPanel.validate();
			/*
             * hide main frame
			 */
            if (hide) hideXjob();
        } else {
            // Every other window event goes through normal processing, so registered window
            // listeners still fire for it.
            super.processWindowEvent(e);
        }
    }

    /**
     * Set Xjob controller.
     *
     * @param controller Xjob controller
     */
    public void setXjobController(XjobActionsController controller) {
        // The menus are built before the panel gets the controller. Calling this method again
        // builds a new menu bar and replaces the old one.
        createMainMenu(controller);
        mainPanel.setXjobController(controller);
    }

    /**
     * Getr Xjob controller.
     *
     * @return Xjob controller
     */
    public XjobActionsController getXjobController() {
        return mainPanel.getXjobController();
    }

    /**
     * Clamps the rectangle in place in three passes. For example, with a 1280x1024 screen and
     * bounds (469, 30, 737, 1365), step 1 changes nothing. In step 2, x+width = 1206 fits, but
     * y+height = 1395 does not, so y = max(0, 1024-1365) = 0. In step 3, y+height = 1365 still
     * overflows, so height becomes 1024. The result is (469, 0, 737, 1024).
     */
    private void normalizeBounds(Rectangle bounds) {
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // 1. левый верхний угол должен быть видимым
        if (bounds.x < 0)
            bounds.x = 0;
        // Pass 1 makes the top-left corner non-negative.
        if (bounds.y < 0)
            bounds.y = 0;

        // 2. правый нижний угол должен быть видимым
        if (bounds.x + bounds.width > screenSize.width)
            bounds.x = Math.max(0, screenSize.width - bounds.width);
        // Pass 2 shifts the window back so its far edge fits. The shift stops at 0 when the window
        // is larger than the screen.
        if (bounds.y + bounds.height > screenSize.height)
            bounds.y = Math.max(0, screenSize.height - bounds.height);

        // 3. окно не может выходить за границы экрана
        if (bounds.x + bounds.width > screenSize.width)
            bounds.width = screenSize.width;
        // Pass 3 runs only if the window is still too large after the shift. In that case x or y
        // is already 0, so setting the size to the screen size makes it fit exactly.
        if (bounds.y + bounds.height > screenSize.height)
            bounds.height = screenSize.height;        	
    }

    /**
     * Called on `Before_Quit`. The maximized flag is always saved.
     */
    private void saveBounds() {
        // Only the exact `MAXIMIZED_BOTH` state counts as maximized. A window maximized in one
        // direction only is stored as not maximized.
        if (getExtendedState() == Frame.MAXIMIZED_BOTH) {
            xjobModel.setProperty(XjobPropertyType.FrameMaximized, Boolean.TRUE);
        } else {
            xjobModel.setProperty(XjobPropertyType.FrameMaximized, Boolean.FALSE);
            // Bounds are stored only for a non-null current job in auto-parse mode. This keeps the
            // fixed no-parse bounds from overwriting the saved auto-parse bounds.
            if (!(xjobModel.getCurrentJob() == null) && xjobModel.getCurrentJob().isAutoParseMode())
                xjobModel.setProperty(XjobPropertyType.FrameBounds, new XjobPropertyRectangle(getBounds()));
        }
    }

    /**
     * Create MainFrame menu.
     */
    private void createMainMenu(final XjobActionsController controller) {
        // File menu
        JMenu mnFile = new JMenu(Translator.translateJobEditor("FILE"));
        // Each menu entry is built from a shared controller action, so its label, enabled state
        // and handler follow that action.
        mnFile.add(controller.getAction(XjobActionsController.ActionType.NewJob));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.OpenJob));
        mnFile.addSeparator();
        mnFile.add(controller.getAction(XjobActionsController.ActionType.CloseCurrentJob));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.CloseAllJobs));
        mnFile.addSeparator();
        mnFile.add(controller.getAction(XjobActionsController.ActionType.SaveCurrentJob));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.SaveAsCurrentJob));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.SaveAllJobs));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.SelectNextJob));
        mnFile.addSeparator();
        mnFile.add(controller.getAction(XjobActionsController.ActionType.ShowPropertiesDialog));
        mnFile.addSeparator();
        mnFile.add(controller.getAction(XjobActionsController.ActionType.SaveAndExit));
        mnFile.add(controller.getAction(XjobActionsController.ActionType.Exit));
        // Edit menu
        JMenu mnEdit = new JMenu(Translator.translateJobEditor("EDIT"));
        mnEdit.add(controller.getAction(XjobActionsController.ActionType.Undo));
        mnEdit.add(controller.getAction(XjobActionsController.ActionType.Redo));
        mnEdit.addSeparator();
        mnEdit.add(controller.getAction(XjobActionsController.ActionType.Find));
        mnEdit.add(controller.getAction(XjobActionsController.ActionType.Replace));
        // Tools menu
        JMenu mnTools = new JMenu(Translator.translateJobEditor("TOOLS"));
        mnTools.add(controller.getAction(XjobActionsController.ActionType.ShowAttributeHelperDialog));
        mnTools.addSeparator();
        mnTools.add(controller.getAction(XjobActionsController.ActionType.ShowCompareDialog));
        mnTools.addSeparator();
        Action commandHistory = controller.getAction(XjobActionsController.ActionType.ShowCommandHistory);
        // Disables the shared Action object itself, so anything else that uses this action is
        // disabled as well.
        commandHistory.setEnabled(false);
        mnTools.add(commandHistory);
        // Submission menu
        final JMenu mnLSub = new JMenu(Translator.translateJobEditor("SUBMISSION"));
        // The Submission menu is rebuilt each time it is opened, so its contents reflect the
        // current context.
        mnLSub.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                // Clearing the menu first prevents entries from piling up on repeated opens.
                mnLSub.removeAll();
                controller.getMenuBuilder().buildMenu(xjobContext_, mnLSub);
                // Only items one level down, inside submenus, get the save prompt. Plain items
                // added directly under Submission do not.
                for (int i = 0; i < mnLSub.getMenuComponentCount(); i++) {
                    final Component c = mnLSub.getMenuComponent(i);
                    if (c instanceof JMenu) {
                        final JMenu m = (JMenu) c;
                        for (int j = 0; j < m.getItemCount(); j++) {
                            final JMenuItem mItem = m.getItem(j);
                            // This listener is added on top of any listeners the menu builder
                            // already attached to the item.
                            mItem.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                    // Asks about saving only when the current job has unsaved
                                    // changes.
                                    if (xjobModel.isModified(xjobModel.getCurrentJob())) {
                                        final String jobName = xjobModel.getJobName(xjobModel.getCurrentJob());
                                        final String message = Translator.translateJobEditor("YOUR_JOB_HAS_BEEN_MODIFIED") + "\n" + String.format(Translator.translateJobEditor("SAVE_BEFORE_SUBMITTING"), jobName);
                                        final int savingReq = JOptionPane.showConfirmDialog(mainPanel, message, Translator.translateJobEditor("SAVING_REQUEST"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                        // Choosing Yes saves the current job through the
                                        // controller. Any other answer leaves the job unsaved.
                                        if (savingReq == JOptionPane.YES_OPTION) {
                                            controller.saveJob(xjobModel.getCurrentJob());
                                        } else if (savingReq == JOptionPane.CANCEL_OPTION) {
                                            return;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
                // The fixed submit actions are added after the built entries, below a separator,
                // on every rebuild.
                mnLSub.addSeparator();
                mnLSub.add(controller.getAction(XjobActionsController.ActionType.SubmitCurrentJob));
                mnLSub.add(controller.getAction(XjobActionsController.ActionType.SubmitCurrentJobWith));
            }

            // Nothing to do when the menu closes, because the next open rebuilds it.
            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
        // Help menu
        JMenu mnHelp = new JMenu(Translator.translateJobEditor("HELP"));
        mnHelp.add(controller.getAction(XjobActionsController.ActionType.ShowAboutDialog));
        //------------------------------------------------------------------------------------------------------------
        // Replace the default MenuBar with a textured one
        //------------------------------------------------------------------------------------------------------------
        final TexturePaint texture = new TexturePaint(JobEditorResourceManager.TEXTURE, new Rectangle(85, 20));
        // The menu bar's own background is painted first, then covered completely by the texture.
        JMenuBar jMenuBar = new JMenuBar() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setPaint(texture);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        // add all top-level menus
        jMenuBar.add(mnFile);
        jMenuBar.add(mnEdit);
        jMenuBar.add(mnLSub);
        jMenuBar.add(mnView);
        jMenuBar.add(mnTools);
        jMenuBar.add(mnHelp);
        // add some glue to the right side of the menu
        jMenuBar.add(Box.createHorizontalGlue());
        jMenuBar.add(Box.createHorizontalStrut(5));
        setJMenuBar(jMenuBar);
        // Revalidates so the new menu bar is laid out at once.
        validate();
    }

    /**
     * Set view title.
     *
     * @param title Main view title
     */
    public void setViewTitle(String title) {
        // A null title gives only the translated application name. Otherwise the result has the
        // form "name - title".
        if (title == null) {
            setTitle(Translator.translateJobEditor("PVR"));
        } else {
            setTitle(Translator.translateJobEditor("PVR") + " - " + title);
        }
    }

    @Override
    public void updateJobView(Job job) {
        mainPanel.updateJobView(job);
    }

    /**
     * Update dictionary view panel
     *
     * @param model Model
     */
    public void updateDictionaryView(XjobModel model) {
        // The modules catalog is created before the dictionary views, which are then added to the
        // View menu and the panel's view toolbar.
        mainPanel.createModulesCatalog(model);
        mainPanel.createDictionaryViews(mnView, mainPanel.getViewToolBar());
    }

    @Override
    public void setBusyCursor() {
        // Sets the cursor on this component's root container, which is skipped when no root is
        // found.
        Component root = SwingUtilities.getRoot(this);
        if (root != null)
            root.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    @Override
    public void setDefaultCursor() {
        // Restores the default cursor on the same root container that `setBusyCursor` changed.
        Component root = SwingUtilities.getRoot(this);
        if (root != null)
            root.setCursor(Cursor.getDefaultCursor());
    }

}
