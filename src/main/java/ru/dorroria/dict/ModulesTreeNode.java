package ru.dorroria.dict;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import ru.dorroria.util.Filter;

/**
 * Tree node whose order and display text come from its data shown in the current language, so
 * sorting and lookup change with the language.
 */
public class ModulesTreeNode implements Comparable {
  
   private Object data;
   private final List children;
   private final boolean leaf;
   private String language = "english";
    
   /**
    * Конструктор
    */
   public ModulesTreeNode(Object data, int childrenCount, boolean leaf) {

      this.data = data;
      
      // Leaves keep no child list, so add, insert, remove and sortChildren must only be called on
      // non-leaf nodes.
      if (leaf) {
         children = null;
      } else {
         children = new ArrayList<>(childrenCount + 1);
      }

      this.leaf = leaf;
   }
    
   /**
    * Копирующий конструктор с фильтрацией
    */
   public ModulesTreeNode(ModulesTreeNode copied, Filter filter) {
       
      this.data = copied.data;
      this.leaf = copied.leaf;
       
      if (copied.leaf) {
          this.children = null;
      
      } else {
          int size = copied.getChildCount();
          this.children = new ArrayList<>(size);
       
          for (int i = 0; i < size; i++) {
              ModulesTreeNode current = copied.getChildAt(i);
           
              // Branches are always copied; a leaf is kept only when there is no filter or the
              // filter accepts its data.
              if (!current.isLeaf() || filter == null || filter.filter(current.getData())) {
                  current = new ModulesTreeNode(current, filter);
           
                  // A copied branch left with no children is dropped, so a branch whose leaves all
                  // fail the filter disappears, and so may its parent.
                  if (current.isLeaf() || current.getChildCount() > 0) {
                      // The copy starts with the default "english" language, not the source's, and
                      // add hands it down to each copied child.
                      add(current);
                  }
              }
          }
      }
   }
    
   /**
    * Записывает данные в узел
    */    
   public void setData(Object data) {
      this.data = data;
   }
    
   /**
    * Возвращает данные узла
    */    
   public Object getData() {
      return data;
   }

   /**
    * Добавляет указнный узел в конец списка
    */
   public void add(ModulesTreeNode child) {
      child.setLanguage(language);
      children.add(child);
   }
    
   /**
    * Удаляет указанный узел
    */
   public void remove(ModulesTreeNode child) {
      children.remove(child);
   }

   /**
    * Вставляет указанный узел так, чтобы сохранить сортировку
    */
   public void insert(ModulesTreeNode child) {

      // Set before comparing, because the comparison uses the child's name in this language.
      child.setLanguage(language);

      // The child goes before the first greater sibling and after equal ones; order holds only if
      // siblings are already sorted this way.
      for (int i = 0; i < getChildCount(); i++) {
         if (child.compareTo(getChildAt(i)) < 0) {
            children.add(i, child);
            return;
         }
      }
        
      children.add(child);
   }
    
   /**
    * Находит позицию узла. Если не найдено, то возвращает -1
    */
   public int getIndex(Object child) {

      // После смены языка порядок узлов может не соответствовать
      // правилу сравнения сортировки, поэтому ищем перебором
      //
      for (int i = 0; i < getChildCount(); i++) {
         // Matches by display text, so child may be any object, such as a String; the first match
         // wins.
         if (getChildAt(i).compareTo(child) == 0) {
            return i;
         }
      }

      return -1;
   }
    
   /**
    * Возвращает узел с указанным номером
    */
   public ModulesTreeNode getChildAt(int index) {
      return (ModulesTreeNode)children.get(index);
   }
   
   /**
    * Возвращает кол-во потомков в данном узле
    */
   public int getChildCount() {

      if (children == null) {
         return 0;
      } else {
         return children.size();
      }
   }
    
   /**
    * Возвращает является ли данный узел листом
    */
   public boolean isLeaf() {
      return leaf;
   }
    
   /**
    * Сортирует потомков по сдедующимя правилам
    * Если NodeData > NodeData, то сравним id
    * Если левый String > правый String, то сравним строками
    * Если DtModuleGist > DtModuleGist, то сравним строками
    * Если DtModule > DtModule, то сравним строками
    * Если DtChapter > DtChapter, то сравним строками
    * По умолчанию преобравуем оба объекта в строки
    */
   public void sortChildren() {

      children.sort(new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
                    
            if (o1 instanceof NodeData && o2 instanceof NodeData) {
               return ((NodeData)o1).getId().compareTo(((NodeData)o2).getId());
            }
                    
            if (o1 instanceof String && o2 instanceof String) {
               return ((String)o1).compareTo(((String)o2));
            }
                    
            if (o1 instanceof DtModuleGist && o2 instanceof DtModuleGist) {
               return o1.toString().compareTo(o2.toString());
            }
                    
            if (o1 instanceof DtModule && o2 instanceof DtModule) {
               return o1.toString().compareTo(o2.toString());                    
            }
                    
            if (o1 instanceof DtChapter && o2 instanceof DtChapter) {
               return o1.toString().compareTo(o2.toString());                    
            }
                    
            return o1.toString().compareTo(o2.toString());                    
         }
      });
   }

   @Override
   public String toString() {
        
      if (data instanceof DtModule) {
         return ((DtModule)data).getName(language);
      }
        
      if (data instanceof DtChapter) {
         return ((DtChapter)data).getName(language);
      }
        
      return data.toString();
   }
    
   @Override
   public int compareTo(Object obj) {
      // Compares display text, so the result depends on the language.
      return this.toString().compareTo(obj.toString());
   }
    
   /**
    * Записывает текущий язык
    */    
   public void setLanguage(String language) {

      this.language = language;
      
      if (children == null) {
         return;
      }
        
      for (Object node : children) {
         ((ModulesTreeNode)node).setLanguage(language);
      }
   }
    
   /**
    * Возвращает текущий язык
    */    
   public String getLanguage() {
      return language;
   }
}
