package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobEvent;
import ru.dorroria.xjob.job.JobInstruction;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.JobVisualizer;
import ru.telbeza.utils.Translator;

/**
 * Вью параметризации модулей задания: показывает вьювер выбранного модуля
 * или метку, если модуль не выбран.
 */
class ParameterizationJobView extends JPanel implements JobVisualizer
{

	private final Job job;
	
	// Вьювер активного модуля. 
	private VCModule currentModuleView;
	// Метка, в которой написана фраза, информирующая о том, что не выбран модуль.
	private final JLabel lEmptyView = new JLabel(
			Translator.translateJobEditor("SELECT_PARAMETERIZATION_MODULE"));

	/** 
	 * Конструктор.
     * @param job - задание, по которому будет строиться вью для модулей.
     */
	public ParameterizationJobView(Job job)
	{
		this.job = job;
		
		// Создаем раскладку и заполняем ее.
		setLayout(new BorderLayout());
		lEmptyView.setHorizontalAlignment(SwingConstants.CENTER);
		lEmptyView.setForeground(new Color(10, 54, 92));
		JButton bValidate = new JButton(Translator.translateJobEditor("CHECK_VALIDATION"));
		bValidate.setIcon(JobEditorResourceManager.OK_ICON_16);    
		add(lEmptyView, BorderLayout.CENTER);
		
		// Подписаться на события модели и вьюера.
		job.addVisualizer(this);
		addHierarchyListener(new ShowViewListener());
		bValidate.addActionListener(new ValidateActionListener());
		
		// Установка действий и событий, возникающих по нажатию 
		// клавиши Home (в начало) или End (в конец).    
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
               KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0),"topScroll");
		getActionMap().put("topScroll", new AbstractAction() {   
			public void actionPerformed(ActionEvent e) {
				if (currentModuleView != null)
					currentModuleView.scrollToTheTop();
            }
		});
	   
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_END, 0),"bottomScroll");
		getActionMap().put("bottomScroll", new AbstractAction() {        
			public void actionPerformed(ActionEvent e) {
				if (currentModuleView != null)
					currentModuleView.scrollToTheBottom();
            }
		});
	}


	public void update(JobEvent event)
	{
		switch (event.getType())
		{
			case Modules_Selected:
				if (isShowing())
				{
					updateModuleView((Collection<JobInstruction>) event.getData());
					if (currentModuleView != null)
						currentModuleView.checkParamsValidation(false);
				}
				break;
				
			case Loop_Removed:
				if (currentModuleView == null) return;
				JobLoop loop = (JobLoop) event.getData();

				List<JobModule> modules = loop.getModules();
				for (JobModule module : modules)
				{
					if (module == currentModuleView.getJobModule())
					{
						// Удалить отображаемый модуль из вью.
						EventQueue.invokeLater(new Runnable()
							{
								public void run()
								{
									if (currentModuleView != null &&
										currentModuleView.getJobModule().getJob() == null)
										clearView();
								}
							});
						break;
					}
				}
				break;
				
			case Module_Removed:
				if (currentModuleView == null) return;

				processModuleRemoved((JobModule) event.getData());				
				break;

			case Module_Replaced:
				if (currentModuleView == null) return;

				Object[] eventData = (Object[]) event.getData();
				JobModule removedModule = (JobModule) eventData[1];
				processModuleRemoved(removedModule);            
				break;
			default:
				// Ничего не делаем
		}
	}
	

    /**
     * Возвращает панель к начальному состоянию.
     */
	private void clearView()
	{
		removeAll();
		currentModuleView = null;
		add(lEmptyView, BorderLayout.CENTER);
		validate();
		repaint();
	}
	
    /**
     * Очищает вью, если удалён отображаемый модуль.
     *
     * @param removedModule - удаляемый модуль.
     */
	private void processModuleRemoved(JobModule removedModule)
	{
		if (removedModule != currentModuleView.getJobModule())
			return;
		
		// Удалить отображаемый модуль из вью.
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				if (currentModuleView != null &&
                    currentModuleView.getJobModule().getJob() == null)
					clearView();
			}
		});
	}
	
    /**
     * Строит или перестраивает представление вьювера для данного модуля. Модель -
     * это множество выбранных модулей.
     *
     * @param jobInstructions - Множество выбранных модулей.
     */
	private void updateModuleView(Collection<JobInstruction> jobInstructions)
	{
		JobModule module = JobUtilities.chooseModule(jobInstructions);
		if(module == null)
		{
			// Модуль не выбран: оставляем текущий вьюер, если его модуль ещё есть в задании.
			if (currentModuleView == null) return;
			
			for (JobLoop jl : job.getLoops())
			{
				for (JobModule jm : jl.getModules())
					if (jm == currentModuleView.getJobModule()) return;
			}
			
			for (JobInstruction instr : job.getInstructions())
			{
				if (instr == currentModuleView.getJobModule()) return;
			}

			clearView();                
			return;
		}
		
		// Проверяем параметры:
		// если выбранный для вьюера модуль был удален или изменён, то нужно пересоздать вьюер.
		// если выбранный для вьюера модуль не был удален и переоткрыт - все ОК.
		// если для вьюера выбран другой модуль, то надо создать его вьюер.
		List<JobVisualizer> visualizers = module.getVisualizers();
		int idx = visualizers.indexOf(currentModuleView);
		if (idx <= 0)
		{
			if (currentModuleView != null)
				currentModuleView.focusLost();
			
			// Ищем новый вьюер.
			currentModuleView = null;
			for (JobVisualizer jv : visualizers)
			{
				if (jv instanceof VCModule)
				{
					currentModuleView = (VCModule) jv;
					break;
				}
			}
		}
		else
		{
			if ((currentModuleView.getParent() != this) == false)
				return;
		}
		
		// Создаём новый вьюер, если подходящий не найден.
		if (currentModuleView == null)
		{
			currentModuleView = new VCModule(module);
			if (module.getParent() != null && module.getParent() instanceof JobLoop)
				((JobLoop)module.getParent()).addVisualizer(this);
		}
		
		// Строим вью с этим адаптером.
		removeAll();
		add(currentModuleView, BorderLayout.CENTER);
	    
		validate();
		repaint();
	}    


	/**
	 * Слушатель, ожидающий момента перехода работающего вьюера из невидимого состояния в видимое.
	 */
	class ShowViewListener implements HierarchyListener {

		public void hierarchyChanged(HierarchyEvent e) {       
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
			{
				if (isShowing())
					updateModuleView(JobUtilities.getSelectedInstructions(job));
			}
			if (currentModuleView!=null) currentModuleView.checkParamsValidation(false);			
		}
	}

	/**
	 * Слушатель кнопки проверки параметров на корректность.
	 */
	class ValidateActionListener implements ActionListener {

		public void actionPerformed(ActionEvent event) {
			if (currentModuleView != null) {
				currentModuleView.checkParamsValidation(true);
			}
		}
	}

}
