package ru.dorroria.xjob.flowVisual;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import ru.dorroria.dict.DtChapter;
import ru.dorroria.dict.DtDictionary;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtModuleGist;
import ru.dorroria.dict.DtOption;
import ru.dorroria.xjob.job.JobUtilities;

/**
 * Класс, который создает меню с возможностью выбора модуля и его опции. Объект данного класс имеет тип
 * <b>JMenu</b>. Пункты меню являются объектами класса {@link DModuleGistMenu}.<br><br>
 * По событию <b>ActionEvent</b> в родительском меню можно получить экземпляры класса {@link DtModule} и
 * {@link DtOption}
 * @see DModuleGistMenu
 * @see javax.swing.JMenu
 */
class ModuleChooseMenu extends JMenu
{
    public static final int ALL_MODULES_MENU = 0;
    public static final int IFTHN_MODULES_MENU = 1;
    public static final int OUTLOOP_MODULES_MENU = 2;


    private static ModuleChooseMenu allModulesMenu = null;
    private static ModuleChooseMenu ifthnModulesMenu = null;
    private static ModuleChooseMenu outloopModulesMenu = null;
    /** Ссылка на словарь DtDictionary. */
    private final DtDictionary dict;
    /** Выбранный модуль. */
    private String selectedModuleName = null;
    /** Экземпляр выбранного модуля. */
    private DtModule chosenModule = null;
    /** Экземпляр выбранной опции. */
    private DtOption chosenOption = null;

    /**
     * По событию получает экземпляр класса {@link DtOption} и добавляет к соответсвующему экземпляру {@link DModuleGistMenu}
     * . Добавляет в DModuleGistMenu экземпляр класса {@link JMenuItem} с названием опции.
     */
    MenuListener moduleMenuListener = new MenuListener()
    {
        @Override
        public void menuSelected(MenuEvent e)
        {
            DModuleGistMenu mnModule = (DModuleGistMenu) e.getSource();
            selectedModuleName = mnModule.getModuleGist().getModuleID();
            if (mnModule.getItemCount() == 0)
            {
                DtModule module = dict.getModule(selectedModuleName);
                if(module==null) return;
                for (DtOption option : module.getOptions())
                {
                    JMenuItem miOption = new JMenuItem(option.getName());
                    miOption.addActionListener(chooseModuleListener);
                    mnModule.add(miOption);
                }
            }
        }

        @Override
        public void menuDeselected(MenuEvent e)
        {
        }

        @Override
        public void menuCanceled(MenuEvent e)
        {
        }
    };

    /**
     * Производит инициализацию экземпляра класса {@link ModuleChooseMenu}. Добавляет в меню для каждой главы экземпляр
     * класса <b>JMenu</b>, в которую включены пункты меню с экземплярах класса класса {@link DModuleGistMenu}.
     * @param dict словарь модулей
     */
    private ModuleChooseMenu(DtDictionary dict, int type)
    {
        this.dict = dict;
        if (type == ALL_MODULES_MENU)
        {
            DtChapter[] chapters = new DtChapter[dict.getChapters().size()];
            dict.getChapters().toArray(chapters);
            Arrays.sort(chapters, new Comparator<DtChapter>()
            {
                public boolean equals(Object o)
                {
                    return false;
                }

                public int compare(DtChapter o1, DtChapter o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });
            for (DtChapter chapter : chapters)
            {
                if (chapter != dict.getLibrariesChapter())
                {
                    JMenu chapterMenu = new JMenu(chapter.getName());
                    add(chapterMenu);
                    for (DtModuleGist moduleGist : chapter.getModules())
                    {
                        DModuleGistMenu moduleMenu = new DModuleGistMenu(moduleGist);
                        moduleMenu.addMenuListener(moduleMenuListener);
                        chapterMenu.add(moduleMenu);
                    }
                }
            }
        }
        else if (type == IFTHN_MODULES_MENU)
        {
            for (DtChapter chapter : dict.getChapters())
                for (DtModuleGist moduleGist : chapter.getModules())
                    if (JobUtilities.isIFTHN(moduleGist.getModuleID()))
                    {
                        DModuleGistMenu moduleMenu = new DModuleGistMenu(moduleGist);
                        moduleMenu.addMenuListener(moduleMenuListener);
                        add(moduleMenu);
                    }
        }
        else if (type == OUTLOOP_MODULES_MENU)
        {
            for (DtChapter chapter : dict.getChapters())
            {
                if (chapter == dict.getLibrariesChapter())
                    continue;
                JMenu chapterMenu = new JMenu(chapter.getName());
                for (DtModuleGist moduleGist : chapter.getModules())
                    if (moduleGist.canOutOfLoop())
                    {
                        DModuleGistMenu moduleMenu = new DModuleGistMenu(moduleGist);
                        moduleMenu.addMenuListener(moduleMenuListener);
                        chapterMenu.add(moduleMenu);
                    }
                if (chapterMenu.getItemCount() > 0)
                {
                    add(chapterMenu);
                }
            }
        }
    }

    /**
     * По событию нажатия на пункт меню модуля {@link DModuleGistMenu} получает объект, который
     * вызвал событие и преобразует его к типу {@link JMenuItem}. При этом получает имя элемента
     * вызвавшего событие и вызывает все <b>ActionListener</b> родительского меню.
     */
    ActionListener chooseModuleListener = e -> {
        JMenuItem miOption = (JMenuItem) e.getSource();
        chosenModule = getChosenModule();
        for (DtOption option : chosenModule.getOptions())
        {
            if(option.getName().equals(miOption.getText()))
            {
                chosenOption = option;
                break;
            }
        }
        ActionEvent event = new ActionEvent(this, e.getID(), "");
        for (ActionListener al : getActionListeners())
            al.actionPerformed(event);
    };

    static ModuleChooseMenu getInstance(DtDictionary dict, int type)
    {
        if (type == ALL_MODULES_MENU)
        {
            if(allModulesMenu == null || allModulesMenu.dict != dict)
                allModulesMenu = new ModuleChooseMenu(dict, ALL_MODULES_MENU);
            return allModulesMenu;
        }
        else if (type == IFTHN_MODULES_MENU)
        {
            if(ifthnModulesMenu == null || ifthnModulesMenu.dict != dict)
                ifthnModulesMenu = new ModuleChooseMenu(dict, IFTHN_MODULES_MENU);
            return ifthnModulesMenu;
        }
        else if (type == OUTLOOP_MODULES_MENU)
        {
            if(outloopModulesMenu == null || outloopModulesMenu.dict != dict)
                outloopModulesMenu = new ModuleChooseMenu(dict, OUTLOOP_MODULES_MENU);
            return outloopModulesMenu;
        }
        else
            return null;
    }

    /**
     * @return {@link #chosenModule}.
     */
    DtModule getChosenModule()
    {
        // если первый раз или текущий выбранный не равен ранее найденному
        if (chosenModule == null || !selectedModuleName.equals(chosenModule.getName()))
            chosenModule = dict.getModule(selectedModuleName);
        return chosenModule;
    }

    /**
     * @return {@link #chosenOption}.
     */
    DtOption getChosenOption()
    {
        return chosenOption;
    }
}
