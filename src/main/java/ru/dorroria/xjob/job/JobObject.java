package ru.dorroria.xjob.job;

import ru.dorroria.xjob.parser.tree.Node;

/**
 * Интерфейс объектов задания
 */
public interface JobObject {
	/**
	 * @return родительский контейнер-объект.
	 */
	public JobObject getParent();
	/**
	 * Если null - у объекта нет предка
	 */
	public void setParent(JobObject parent);
	/**
	 * @return задание, содержащее объект
	 */
	public Job getJob(); 
	/**
	 * @return копию объекта
	 */
	public JobObject getCopy();
	
	public void setNode(Node node);
	public Node getNode();
	public String getDtLevel();
	
	/**
	 * Вызывается после загрузки всей формы.
	 */
	public void doAfterLoad(Object data);
	/**
	 * Вызывается перед записью формы.
	 */
	public void doBeforeSave();
	
	public boolean isCorrect();
}
