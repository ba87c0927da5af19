package ru.dorroria.util;

import java.awt.Component;

import javax.swing.Icon;

import net.infonode.docking.DockingWindow;
import net.infonode.docking.FloatingWindow;
import net.infonode.docking.RootWindow;
import net.infonode.docking.View;
import net.infonode.docking.ViewSerializer;
import net.infonode.docking.drop.DropFilter;
import net.infonode.docking.drop.DropInfo;
import net.infonode.docking.properties.DockingWindowProperties;
import net.infonode.docking.properties.RootWindowProperties;

/**
 * Корневое окно InfoNode с возможностью "заморозить" раскладку окон
 * и с окнами {@link AloneView}, которые не объединяются в закладки с другими окнами.
 */
public class JXRootWindow extends RootWindow {

  /**
   * Не даёт объединять в закладки окно AloneView с другими окнами
   * (в пустое корневое или плавающее окно класть можно)
   */
  private static final DropFilter ALONE_DROP_FILTER = new DropFilter() {
    @Override
    public boolean acceptDrop(DropInfo dropInfo) {
      final DockingWindow target = dropInfo.getDropWindow();
      if (target instanceof RootWindow || target instanceof FloatingWindow) {
        return true;
      }
      return !(dropInfo.getWindow() instanceof AloneView) && !containsAloneView(target);
    }
  };

  /**
   * Конструктор
   * @param serializer запись и чтение окон при сохранении раскладки
   */
  public JXRootWindow(ViewSerializer serializer) {
    super(serializer);
    getRootWindowProperties().getDockingWindowProperties().getDropFilterProperties()
        .setInsertTabDropFilter(ALONE_DROP_FILTER)
        .setInteriorDropFilter(ALONE_DROP_FILTER);
  }

  /**
   * Заморозить (запретить перетаскивать, откреплять, сворачивать, разворачивать окна
   * и двигать разделители) или разморозить раскладку
   */
  public void freezeLayout(boolean freeze) {
    final RootWindowProperties properties = getRootWindowProperties();
    final DockingWindowProperties windowProperties = properties.getDockingWindowProperties();
    windowProperties.setDragEnabled(!freeze);
    windowProperties.setUndockEnabled(!freeze);
    windowProperties.setDockEnabled(!freeze);
    windowProperties.setMinimizeEnabled(!freeze);
    windowProperties.setMaximizeEnabled(!freeze);
    properties.getSplitWindowProperties().setDividerLocationDragEnabled(!freeze);
  }

  /**
   * Находится ли окно в этом корневом окне (в том числе в плавающем окне или свёрнутым)
   */
  public boolean isChild(View view) {
    return view != null && view.getRootWindow() == this;
  }

  /**
   * Находится ли окно в плавающем окне
   */
  public static boolean isAtFloatingWindow(View view) {
    for (DockingWindow w = view; w != null; w = w.getWindowParent()) {
      if (w instanceof FloatingWindow) {
        return true;
      }
    }
    return false;
  }

  private static boolean containsAloneView(DockingWindow window) {
    if (window == null) {
      return false;
    }
    if (window instanceof AloneView) {
      return true;
    }
    if (window instanceof View) {
      return false;
    }
    for (int i = 0; i < window.getChildWindowCount(); i++) {
      if (window.getChildWindow(i) instanceof AloneView) {
        return true;
      }
    }
    return false;
  }

  /**
   * Окно, которое показывается отдельно: в него нельзя добавить закладки других окон,
   * и само оно не становится закладкой среди других окон
   */
  public class AloneView extends View {

    public AloneView(String title, Icon icon, Component component) {
      super(title, icon, component);
    }
  }
}
