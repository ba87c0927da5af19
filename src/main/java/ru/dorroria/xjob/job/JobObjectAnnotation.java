package ru.dorroria.xjob.job;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
Для отметки классов, обладающих методом doAfterLoad,  
Реализуйте метод doAfterLoad в соответствии с иерархией вложенности  
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface JobObjectAnnotation {
	String[] listsOfChildren() default {}; // методы, возвращающие списки детей
	String[] singleChildren() default {}; // методы, возвращающие одиночных детей
}
