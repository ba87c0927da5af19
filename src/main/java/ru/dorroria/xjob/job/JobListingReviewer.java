package ru.dorroria.xjob.job;

/**
 * Минимальный интерфейс, который должен предоставлять
 * классы для отображения листинга документа
 */
public interface JobListingReviewer
{
	
	/**
	 * Интерфейс для слушателя обновления листинга.
	 */
	interface Listener
	{
		void listingChanged();
	}
	
	
    static enum Status { ERROR, WARNING, OK }
    public Status getModuleStatus(JobModule module);
    public void addListener(Listener listener);
    public void removeListener(Listener listener);
}
