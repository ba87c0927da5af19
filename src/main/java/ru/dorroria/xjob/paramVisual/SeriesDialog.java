/*
 * Shows a modal Swing dialog that edits a job parameter's series value string in one of four
 * forms: a stepped range (from, to, step, group), a single value, a list of values, or free GSL
 * text. setSeries wraps the parameter's current value in a SeriesDialogModel, which parses it into
 * fields and picks the starting view. updateSeriesView pushes model state into the components
 * while the lock flag is set, and document listeners push typed text back into the model. Pressing
 * OK validates the active view, writes the resulting string to the parameter, commits an undo step
 * and hides the dialog. setSeries must run before the dialog is shown, because the layout, the
 * listeners and getSeries all need jobSeries and the model.
 */
package ru.dorroria.xjob.paramVisual;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import ru.dorroria.dict.DtParSeries;
import ru.dorroria.gui.OverwritableTextArea;
import ru.dorroria.gui.OverwritableTextField;
import ru.dorroria.gui.resources.JobEditorResourceManager;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.toolkit.gui.palette.management.PVRFileChooser;
import ru.telbeza.utils.Translator;

/**
 * Диалог задания множественных значений параметра (задание серии)
 */
public class SeriesDialog extends JDialog {

	private static final long serialVersionUID = 8211813403313166260L;

	/**
	 * Тип представления изменяемого параметра в диалоге
	 */
	private enum ViewType {
		/** Серия с шагом */
		Ordered,
		/** Единичное значение */
		Single,
		/** Список значений */
		Random,
		/** Произвольная серия (GSL) */
		FreeGSL
	}
	
	/**
	 * Тип поля в диалоге
	 */
	private enum ValueType {
		/** поля серии с шагом */
		From,
		To,
		Step,
		/**
		 * Group is the count that performOrderedChanged appends after ",G" when it builds the
		 * series string.
		 */
		Group,
		/**
		 * единственное значение
		 */
		Single,
		/**
		 * Random is the list-of-values text; in the model it shares the randomValues string with
		 * Single.
		 */
		Random,
		/**
		 * произвольная серия
		 */
		GSL
	}

	/**
	 * Preferred size for the five single-line fields, set in initView; horizontal fill in the grid
	 * can still widen them.
	 */
	private static final Dimension FIELD_SIZE = new Dimension(80, 20);

	/** Высота сообщений о некорректном вводе */
	private static final int MISMATCH_PANEL_HEIGHT = 40;

	/** Шрифт поля произвольной серии GSL */
	private static final Font FREE_GSL_FONT = new Font("Monospaced", Font.PLAIN, 12);

	/**
	 * Формат для работы с серией
	 */
	private static final NumberFormat FORMAT_WITHOUT_POINT = NumberFormat.getInstance(Locale.ENGLISH);

	/**
	 * Sentinel that getIntValue returns for group text it cannot parse, and that getStrValue turns
	 * back into an empty string.
	 */
	private static final int UNDEFINED_VALUE = Integer.MAX_VALUE - 1;

	static {
		// The English locale gives a point as the decimal separator; with no minimum fraction
		// digits and no grouping, 1500.0 formats as "1500" rather than "1,500.0", and 2.5 as
		// "2.5".
		FORMAT_WITHOUT_POINT.setMinimumFractionDigits(0);
		FORMAT_WITHOUT_POINT.setGroupingUsed(false);
	}

	/** параметр для редактирования */
	private JobParameter jobSeries = null;

	/** модель значений диалога */
	private SeriesDialogModel model = null;


	/**
	 * Set while the dialog writes into components itself, so that document listeners do not copy
	 * those writes back into the model and the focus listener does not remove a mismatch message
	 * that was just shown.
	 */
	private boolean lock = false;

	/**
	 * Точка отображения значка ошибки
	 */
	private Point mismatchSignPoint = null;

	/**
	 * Created on the first import and reused by later imports.
	 */
	private JFileChooser fileChooser = null;


	/**
	 * Grid panel that holds every series editor; paint is overridden so the error icon can be
	 * drawn at mismatchSignPoint on top of the child components.
	 */
	JPanel pView = new JPanel(new GridBagLayout()) {

		private static final long serialVersionUID = -968839388073069520L;

		@Override
		public void paint(Graphics g) {
			// Children are painted first, so the icon drawn next lands over the fields; a null
			// point means no icon.
			super.paint(g);
			if ( mismatchSignPoint != null )
				JobEditorResourceManager.PARAM_EXCEPTION_ICON.paintIcon(this, g, mismatchSignPoint.x, mismatchSignPoint.y);
		}

	};
		/** Радиобатон выбора вида серии с шагом */
		private final JRadioButton rbOrderedValues = new JRadioButton(Translator.translateJobEditor("ORDERED_VALUES") + ":");
			/**
			 * Labels and fields of the stepped series; updateSeriesView shows or hides each one
			 * according to model.isEnabled for its ValueType.
			 */
			private final JLabel lFrom = new JLabel(Translator.translateJobEditor("FROM"));
			private final JTextField eFrom = new OverwritableTextField();
			private final JLabel lTo = new JLabel(Translator.translateJobEditor("TO"));
			private final JTextField eTo = new OverwritableTextField();
			private final JLabel lStep = new JLabel(Translator.translateJobEditor("STEP"));
			private final JTextField eStep = new OverwritableTextField();
			private final JLabel lGroup = new JLabel(Translator.translateJobEditor("GROUP"));
			private final JTextField eGroup = new OverwritableTextField();
		/** Радиобатон выбора единственного значения */
		private final JRadioButton rbSingleValue = new JRadioButton(Translator.translateJobEditor("SINGLE_VALUE") + ":");
		/**
		 * Single-value field; it has no document listener, so OKActionListener reads its text
		 * directly instead of taking it from the model.
		 */
		private final JTextField eSingleValue = new OverwritableTextField();
		/** Радиобатон выбора списка значений */
		private final JRadioButton rbRandomValue = new JRadioButton(Translator.translateJobEditor("RANDOM_VALUES") + ":");
			/**
			 * List-of-values editor; it also has no document listener, and OK and import work
			 * directly on its text.
			 */
			private final JTextArea textAreaRandomValues = new OverwritableTextArea();
			private final JScrollPane scPaneRandomValues = new JScrollPane(textAreaRandomValues, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		/** Радиобатон выбора произвольной серии GSL */
		private final JRadioButton rbFreeGSL = new JRadioButton(Translator.translateJobEditor("FREE_GSL_SELECTION") + ":");
			private final JTextArea textAreaFreeGSL = new OverwritableTextArea(",+-.#%{}GI0123456789TO");
			private final JScrollPane scPaneFreeGSL = new JScrollPane(textAreaFreeGSL, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

	/** панель сообщения о некорректном вводе в текстовое поле */
	private final JPanel pMismatch = new JPanel(new BorderLayout());
	/**
	 * Holds the HTML error text that viewMismatch builds.
	 */
	private final JLabel lMismatch = new JLabel();

	/**
	 * Панель управления
	 */
	private final JPanel pButtons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		private final JButton bOk = new JButton(Translator.translateJobEditor("OK"));
		/** Кнопка импорта списка значений из файла */
		private final JButton bImport = new JButton(Translator.translateJobEditor("IMPORT"));
		private final JButton bCancel = new JButton(Translator.translateJobEditor("CANCEL"));

	/**
	 * Builds the components through initView, then attaches document, action, focus and mouse
	 * listeners; the real grid rows are added later by setSeries.
	 */
	public SeriesDialog(Frame owner) {
		super(owner, Translator.translateJobEditor("SERIES"), true);

		// At this point jobSeries is still null, so the layoutView call inside initView returns
		// without adding rows.
		initView();


		// слушатели изменения значений
		eFrom.getDocument().addDocumentListener(new OrderedDocumentListener(ValueType.From, eFrom));
		eTo.getDocument().addDocumentListener(new OrderedDocumentListener(ValueType.To, eTo));
		eStep.getDocument().addDocumentListener(new OrderedDocumentListener(ValueType.Step, eStep));
		eGroup.getDocument().addDocumentListener(new OrderedDocumentListener(ValueType.Group, eGroup));
		// The GSL area reuses the same listener class, but setValue only stores GSL text and does
		// not rebuild it from the stepped fields.
		textAreaFreeGSL.getDocument().addDocumentListener(new OrderedDocumentListener(ValueType.GSL, textAreaFreeGSL));
		// слушатели выбора
		rbOrderedValues.addActionListener(new SeriesViewActionListener());
		rbSingleValue.addActionListener(new SeriesViewActionListener());
		rbRandomValue.addActionListener(new SeriesViewActionListener());
		rbFreeGSL.addActionListener(new SeriesViewActionListener());

		// слушатель фокуса
		SeriesFocusListener fl = new SeriesFocusListener();
		eFrom.addFocusListener(fl);
		eTo.addFocusListener(fl);
		eStep.addFocusListener(fl);
		eGroup.addFocusListener(fl);
		eSingleValue.addFocusListener(fl);
		textAreaRandomValues.addFocusListener(fl);
		textAreaFreeGSL.addFocusListener(fl);
		rbOrderedValues.addFocusListener(fl);
		rbSingleValue.addFocusListener(fl);
		rbRandomValue.addFocusListener(fl);
		rbFreeGSL.addFocusListener(fl);
		bImport.addFocusListener(fl);
		// слушатель переключения типа представления
		TextComponentMouseListener ml = new TextComponentMouseListener(ViewType.Ordered);
		eFrom.addMouseListener(ml);
		eTo.addMouseListener(ml);
		eStep.addMouseListener(ml);
		eGroup.addMouseListener(ml);
		eSingleValue.addMouseListener(new TextComponentMouseListener(ViewType.Single));
		textAreaRandomValues.addMouseListener(new TextComponentMouseListener(ViewType.Random));
		textAreaFreeGSL.addMouseListener(new TextComponentMouseListener(ViewType.FreeGSL));

		// кнопка "ok" - записать значение в параметр
		bOk.addActionListener(new OKActionListener());

		// кнопка "cancel" - закрыть диалог
		bCancel.addActionListener(new CancelActionListener());

		// кнопка "import" - импорт списка значений из файла
		bImport.addActionListener(new ImportActionListener());

	}

	/**
	 * Задать параметр серии для изменения
	 * @param series
	 */
	public void setSeries(JobParameter series) {
		// jobSeries must be assigned before the model is built, because the SeriesDialogModel
		// constructor reads the series through getSeries.
		jobSeries = series;
		this.model = new SeriesDialogModel(series.getValue());
		// A null argument refreshes the text of all four editor groups from the freshly parsed
		// model.
		updateSeriesView(null);
		// This time jobSeries is set, so layoutView actually fills pView.
		layoutView();

	}

	/**
	 * Проверка, является ли значение подстановкой вида #...# или {...}
	 */
	static boolean isAsproValue(String value) {
		// Returns true only for a value that starts with '#' or '{' and has the matching closer
		// later in the string; the search starts at index 1, so "#" alone gives false, while
		// "#a#b" gives true because only the first closer is checked.
		if (value == null || value.isEmpty()) {
			return false;
		}
		char startSymbol = value.charAt(0);
		if (startSymbol != '#' && startSymbol != '{') {
			return false;
		}
		// ищем окончание
		boolean matched = false;
		for (int i = 1; i < value.length(); i++) {
			if (startSymbol == '#' && value.charAt(i) == '#' ||
					startSymbol == '{' && value.charAt(i) == '}') {
				matched = true;
				break;
			}
		}
		return matched;
	}

	/**
	 * Casts the parameter's dictionary object; callers need jobSeries to be non-null.
	 */
	private DtParSeries getSeries() {
		return (DtParSeries) jobSeries.getDtObject();
	}

	/**
	 * Создать свойства отображения диалога
	 */
	private void initView() {

		// задание стилей компонентов
		eFrom.setPreferredSize(FIELD_SIZE);
		eTo.setPreferredSize(FIELD_SIZE);
		eStep.setPreferredSize(FIELD_SIZE);
		eGroup.setPreferredSize(FIELD_SIZE);
		eSingleValue.setPreferredSize(FIELD_SIZE);

		textAreaRandomValues.setBorder(null);
		textAreaRandomValues.setLineWrap(true);

		// Only an initial state: updateSeriesView later sets the selection from the model's view
		// type.
		rbFreeGSL.setSelected(true);
		rbFreeGSL.setVerticalAlignment(SwingConstants.CENTER);
		textAreaFreeGSL.setBorder(null);
		textAreaFreeGSL.setFont(FREE_GSL_FONT);

		// размещение компонентов
		pView.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

		// Returns at once, since no series has been set yet; setSeries repeats the call.
		layoutView();

		// сообщение о некорректном вводе
		lMismatch.setHorizontalAlignment(SwingConstants.CENTER);
		lMismatch.setOpaque(false);

		pMismatch.setAlignmentX(0.5f);
		pMismatch.setBackground(VCModule.WHEAT);
		pMismatch.setBorder(BorderFactory.createLoweredBevelBorder());
		// A maximal preferred and maximum width lets the vertical BoxLayout stretch the message
		// panel across the dialog, while its height stays fixed.
		pMismatch.setPreferredSize(new Dimension(Integer.MAX_VALUE, MISMATCH_PANEL_HEIGHT));
		pMismatch.setMaximumSize(new Dimension(Integer.MAX_VALUE, MISMATCH_PANEL_HEIGHT));
		pMismatch.setMinimumSize(new Dimension(10, MISMATCH_PANEL_HEIGHT));
		pMismatch.add(lMismatch, BorderLayout.CENTER);

		// кнопка импорта
		bImport.setIcon(JobEditorResourceManager.IMPORT_ICON_16);
		bImport.setToolTipText("Load random values from file");

		bOk.setFocusable(true);
		bImport.setFocusable(true);
		bCancel.setFocusable(true);

		// панель с кнопками
		pButtons.setBorder(BorderFactory.createEtchedBorder());
		pButtons.add(bOk, null);
		pButtons.add(bImport, null);
		pButtons.add(bCancel, null);


		// компоновка содержимого диалога
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		getContentPane().add(pView);
		getContentPane().add(pButtons);

		// размеры диалога
		setSize(new Dimension(451, 329));

		// группа радиокнопок
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(rbOrderedValues);
		buttonGroup.add(rbSingleValue);
		buttonGroup.add(rbRandomValue);
		buttonGroup.add(rbFreeGSL);
	}

	/**
	 * Rebuilds the grid from scratch: rows 0 to 2 hold the stepped series, row 3 holds either the
	 * list or the single-value radio, row 4 its editor, and rows 6 and 7 the GSL radio and area.
	 * It does nothing until setSeries has run.
	 */
	private void layoutView() {
		if (this.jobSeries == null) {
			return;
		}
		pView.removeAll();
		pView.add(rbOrderedValues, new GridBagConstraints(0, 0, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		pView.add(lFrom, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 4, 0), 0, 0));
		pView.add(eFrom, new GridBagConstraints(1, 1, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 4, 0), 0, 0));
		pView.add(lTo, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 18, 4, 0), 0, 0));
		pView.add(eTo, new GridBagConstraints(3, 1, 1, 1, 0.5, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 4, 0), 0, 0));
		pView.add(lStep, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 22, 12, 0), 0, 0));
		pView.add(eStep, new GridBagConstraints(1, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 0), 0, 0));
		pView.add(lGroup, new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 18, 12, 0), 0, 0));
		pView.add(eGroup, new GridBagConstraints(3, 2, 1, 1, 0.5, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 12, 12, 0), 0, 0));

		// The list radio is used when the series allows lists or is not unique; otherwise the
		// single-value radio is used. Example: isRandom false and isUnique true gives the
		// single-value row with eSingleValue below it.
		boolean randomVisible = getSeries().isRandom() || !getSeries().isUnique();

		if (randomVisible) {
			pView.add(rbRandomValue, new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		} else {
			pView.add(rbSingleValue, new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}
		if (!randomVisible) {
			// gridwidth 4 spans all label and field columns.
			pView.add(eSingleValue, new GridBagConstraints(0, 4, 4, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		} else if (model.getViewType() != ViewType.FreeGSL) {
			if (getSeries().isRandom()) {
				// gridwidth 0 is GridBagConstraints.REMAINDER, so the pane fills the rest of the
				// row, and weights of 1.0 let it take extra space; all three branches add it with
				// the same constraints.
				pView.add(scPaneRandomValues, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			} else {
				pView.add(scPaneRandomValues, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
		} else {
			pView.add(scPaneRandomValues, new GridBagConstraints(0, 4, 0, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
		pView.add(rbFreeGSL, new GridBagConstraints(0, 6, 3, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The GSL pane is indented by 22 pixels only when the series allows lists and the GSL view
		// is not active.
		if (getSeries().isRandom() && model.getViewType() != ViewType.FreeGSL) {
			pView.add(scPaneFreeGSL, new GridBagConstraints(0, 7, 0, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 22, 0, 0), 0, 0));
		} else {
			pView.add(scPaneFreeGSL, new GridBagConstraints(0, 7, 0, 1, 1.0, 1.0, GridBagConstraints.LINE_START, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		}
	}

	/**
	 * Clears the lock only after the events already queued have run, such as focus events caused
	 * by viewMismatch's validate and repaint, so the focus listener still sees the lock and keeps
	 * the new message on screen.
	 */
	private void unlockLater() {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				lock = false;
			}
		});
	}

	/**
	 * Передать фокус компоненту после обработки текущих событий
	 */
	private void showFocus(final JTextComponent textComp) {
		// The focus request is deferred so that the current action, and any change in visibility
		// it causes, finishes first.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				textComp.requestFocus();
			}
		});
	}

	/**
	 * Fields whose state is DISABLED get the disabled border; ENABLED and MANDATORY fields both
	 * get the enabled one.
	 */
	private Border getBorder(ValueType valueType) {
		return model.isEnabled(valueType) ? VCTextField.ENABLED_BORDER : VCTextField.DISABLED_BORDER;
	}

	/**
	 * Цвета фона полей
	 * @param ValueType выбор поля
	 * @return цвет поля.
	 */
	private Color getBackground(ValueType ValueType) {
		// Only MANDATORY fields are tinted; ENABLED and DISABLED fields both get the usual color.
		return model.getState(ValueType) == JobValueState.MANDATORY ? VCTextField.MANDATORY_COLOR : VCTextField.USUAL_COLOR;
	}


	/**
	 * Handles the view radio buttons: it switches the model's view, which also refreshes the
	 * components through setViewType, then moves focus to that view's editor. The list and GSL
	 * cases also rebuild and revalidate the grid, because the contents of their rows depend on the
	 * active view.
	 */
	class SeriesViewActionListener
			implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			JToggleButton b = (JToggleButton) e.getSource();

			// Events from a button that is not selected are ignored.
			if ( !b.isSelected() ) return;

			if ( b == rbOrderedValues ) {
				model.setViewType(ViewType.Ordered);
				showFocus(eFrom);
			};

			if ( b == rbSingleValue ) {
				model.setViewType(ViewType.Single);
				showFocus(eSingleValue);
			};

			if ( b == rbRandomValue ) {
				model.setViewType(ViewType.Random);
				showFocus(textAreaRandomValues);
				layoutView();
				SeriesDialog.this.validate();
			};

			if ( b == rbFreeGSL ) {
				model.setViewType(ViewType.FreeGSL);
				showFocus(textAreaFreeGSL);
				layoutView();
				SeriesDialog.this.validate();
			}


		}

	}


	/**
	 * Copies the text of one field into the model on every insert or removal; for stepped fields
	 * the model then rebuilds the GSL string and refreshes the GSL area.
	 */
	class OrderedDocumentListener implements DocumentListener {

		ValueType valueType;
		JTextComponent textComp;

		OrderedDocumentListener(ValueType valueType, JTextComponent textComp) {
			this.valueType = valueType;
			this.textComp = textComp;
		}

		public void updateJobParam() {
			// While updateSeriesView is writing text itself, the lock stops those writes from
			// being stored again in the model.
			if ( lock ) return;
			model.setValue(valueType, textComp.getText());
		}

		@Override
		public void insertUpdate(final DocumentEvent e) {
			updateJobParam();
		}
		@Override
		public void removeUpdate(final DocumentEvent e) {
			updateJobParam();
		}

		/**
		 * Plain-text documents report only attribute changes here, so the text is unaffected.
		 */
		@Override
		public void changedUpdate(final DocumentEvent e) {
			// ничего не делаем
		}
	}


	class SeriesFocusListener implements FocusListener {

		@Override
		public void focusGained(final FocusEvent e) {
			if ( !lock ) removeMismatch();
		}

		@Override
		public void focusLost(final FocusEvent e) {
			// ничего не делаем
		}
	}


	/**
	 * Validates the active view and applies it. For a stepped series, From, To, Step and Group are
	 * checked in that order, the first error stops the check, and a valid result is the model's
	 * generated GSL string. A list has its spaces removed, and an error inside it is selected.
	 * Free GSL text is taken as it is. On success the value is written to the parameter, an undo
	 * step is committed and the dialog is hidden.
	 */
	private class OKActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			String errorMessage = null;
			Component errorComp = null;

			// Stays empty unless a view branch produces a valid value.
			String newValue = "";

			switch (model.getViewType()) {
				case Ordered:
					// проверка и получение значения серии с шагом
					errorMessage = model.getErrorMessage(ValueType.From);
					if (errorMessage != null) {
						errorComp = eFrom;
						break;
					}
					errorMessage = model.getErrorMessage(ValueType.To);
					if (errorMessage != null) {
						errorComp = eTo;
						break;
					}
					errorMessage = model.getErrorMessage(ValueType.Step);
					if (errorMessage != null) {
						errorComp = eStep;
						break;
					}
					errorMessage = model.getErrorMessage(ValueType.Group);
					if (errorMessage != null) {
						errorComp = eGroup;
						break;
					}
					newValue = model.getValue(ValueType.GSL);
					break;

				case Single:
					// Which editor is on screen depends on layoutView's choice between the
					// single-value and list rows.
					String strValue = eSingleValue.isShowing() ? eSingleValue.getText() : textAreaRandomValues.getText();

					SeriesRandomValues.Interval errorInt = SeriesRandomValues.getErrorPosition(getSeries(), strValue, true);
					if (errorInt == null) {
						newValue = strValue;
						break;
					}
					errorMessage = errorInt.message;
					errorComp = eSingleValue.isShowing() ? eSingleValue : scPaneRandomValues;
					break;

				case Random:

					errorInt = SeriesRandomValues.getErrorPosition(getSeries(), textAreaRandomValues.getText(), true);
					if (errorInt == null) {
						newValue = SeriesRandomValues.removeSpaces(textAreaRandomValues.getText());
						break;
					}

					errorMessage = errorInt.message;
					errorComp = scPaneRandomValues;
					try {
						// Scrolls to the start of the faulty interval and selects it;
						// setSelectionEnd is exclusive, so end + 1 includes the last faulty
						// character.
						Rectangle errorRect = textAreaRandomValues.modelToView(errorInt.start);
						textAreaRandomValues.scrollRectToVisible(errorRect);
						textAreaRandomValues.requestFocus();
						textAreaRandomValues.setSelectionStart(errorInt.start);
						textAreaRandomValues.setSelectionEnd(errorInt.end + 1);
					} catch (BadLocationException badLate) {
						// ничего не делаем
					}

					break;
				case FreeGSL:
					// единственная непроверяемая серия
					newValue = textAreaFreeGSL.getText();
					break;
			}

			if (errorMessage != null) {
				viewMismatch(errorComp, errorMessage);
			} else {
				if (jobSeries != null) {
					jobSeries.setValue(newValue);
					Job job = jobSeries.getJob();
					if (job != null) {
						// Registers the change with the undo manager, keyed to the job, the
						// parameterization view factory class and the parameter.
						JobUndoManager.getInstance().commit(job, ParameterizationJobViewFactory.class, jobSeries);
					}
				}
				// Hiding the modal dialog returns control to the code that called
				// setVisible(true).
				setVisible(false);
			}
		}

	}

	/**
	 * Lets the user pick one file and loads a list of values from it into the list area; wrong
	 * content and read errors are reported in message boxes.
	 */
	class ImportActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {

			if (fileChooser == null) {
				// The chooser is built once and reused, so later imports open with the same
				// chooser instance.
				fileChooser = PVRFileChooser.createPVRFileChooser();
			}
			fileChooser.setApproveButtonText(Translator.translateJobEditor("OPEN"));
			fileChooser.setDialogTitle(Translator.translateJobEditor("SELECT_IMPORTED_FILE"));
			fileChooser.setMultiSelectionEnabled(false);
			int returnVal = fileChooser.showOpenDialog(SeriesDialog.this);
			if (returnVal != JFileChooser.APPROVE_OPTION) {
				return;
			}
			File file = fileChooser.getSelectedFile();
			// Choosing a directory ends the import without a message.
			if (file.isDirectory()) {
				return;
			}

			try {

				FileInputStream fis = new FileInputStream(file);
				// A null result means the file did not yield a valid list, which leads to the
				// FILE_WRONG_SERIES message below.
				String values = SeriesRandomValues.readRandomValues(fis);
				fis.close();

				if (values != null) {

					// The lock is held only around setText; the model's randomValues is not
					// updated, and OK reads the list from the area itself.
					lock = true;
					textAreaRandomValues.setText(values);
					lock = false;

				} else {
					JOptionPane.showMessageDialog(SeriesDialog.this, Translator.translateJobEditor("FILE_WRONG_SERIES"), null, JOptionPane.INFORMATION_MESSAGE);
				}


			} catch (IOException exc) {
				// The translated pattern is filled in with the exception message through
				// String.format.
				JOptionPane.showMessageDialog(SeriesDialog.this, String.format(Translator.translateJobEditor("CANNOT_READ_FILE"), exc.getMessage()), null, JOptionPane.INFORMATION_MESSAGE);
			}
		}

	}

	/**
	 * Disposes of the dialog without writing anything to the parameter.
	 */
	class CancelActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	/**
	 * Переключение типа отображения серии при нажатии мышью
	 */
	class TextComponentMouseListener extends MouseAdapter {
		/**
		 * View that the clicked field belongs to; clicks are ignored when it is already active or
		 * when the series does not support it.
		 */
		ViewType viewType;

		TextComponentMouseListener(ViewType viewType) {
			this.viewType = viewType;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			if (model.getViewType() == viewType) {
				// выбор для активного поля - ничего не делаем
				return;
			}
			if (!model.isEnabled(viewType)) {
				// вид представления недоступен
				return;
			}
			model.setViewType(viewType);
			// The grid is rebuilt only when the list row is shown and the target is the single,
			// list or GSL view.
			if (rbRandomValue.isShowing() && viewType != ViewType.Ordered) {
				layoutView();
			}
			// Focus goes to the field that was clicked, so typing can begin at once.
			e.getComponent().requestFocus();
		}
	}


	/**
	 * Обновить компоненты диалога по модели
	 */
	private void updateSeriesView(ViewType updatedType) {

		lock = true;
		rbOrderedValues.setSelected(model.getViewType() == ViewType.Ordered);
		// The stepped-series radio is hidden when the series supports none of the simple,
		// increment or group forms.
		rbOrderedValues.setVisible(model.isEnabled(ViewType.Ordered));

		lFrom.setVisible(model.isEnabled(ValueType.From));
		eFrom.setVisible(model.isEnabled(ValueType.From));
		lTo.setVisible(model.isEnabled(ValueType.To));
		eTo.setVisible(model.isEnabled(ValueType.To));
		lStep.setVisible(model.isEnabled(ValueType.Step));
		eStep.setVisible(model.isEnabled(ValueType.Step));
		lGroup.setVisible(model.isEnabled(ValueType.Group));
		eGroup.setVisible(model.isEnabled(ValueType.Group));
		eFrom.setBorder(getBorder(ValueType.From));
		eTo.setBorder(getBorder(ValueType.To));
		eStep.setBorder(getBorder(ValueType.Step));
		eGroup.setBorder(getBorder(ValueType.Group));
		eFrom.setBackground(getBackground(ValueType.From));
		eTo.setBackground(getBackground(ValueType.To));
		eStep.setBackground(getBackground(ValueType.Step));
		eGroup.setBackground(getBackground(ValueType.Group));

		rbSingleValue.setSelected(model.getViewType() == ViewType.Single);
		rbSingleValue.setVisible(model.isEnabled(ViewType.Single));
		// Visible only while the Single state is not DISABLED, that is, in the single view of a
		// unique series.
		eSingleValue.setVisible(model.isEnabled(ValueType.Single));
		eSingleValue.setBorder(getBorder(ValueType.Single));

		boolean randomSelected = model.getViewType() == ViewType.Random;
		rbRandomValue.setSelected(randomSelected);
		rbRandomValue.setVisible(model.isEnabled(ViewType.Random));
		// The list area, its scroll pane and the import button are visible only in the list view.
		textAreaRandomValues.setVisible(randomSelected);
		scPaneRandomValues.setVisible(randomSelected);
		bImport.setVisible(randomSelected);
		
		
		boolean gslSelected = model.getViewType() == ViewType.FreeGSL;
		rbFreeGSL.setSelected(gslSelected);
		textAreaFreeGSL.setVisible(gslSelected);
		scPaneFreeGSL.setVisible(gslSelected);

		// setViewType and setValue both pass ViewType.FreeGSL, so after an edit only the GSL area
		// is rewritten, and the field being typed in keeps its text and caret.
		if (updatedType == null || updatedType == ViewType.Ordered) {
			eFrom.setText(model.getValue(ValueType.From));
			eTo.setText(model.getValue(ValueType.To));
			eStep.setText(model.getValue(ValueType.Step));
			eGroup.setText(model.getValue(ValueType.Group));
		}
		if (updatedType == null || updatedType == ViewType.Single) {
			eSingleValue.setText(model.getValue(ValueType.Single));
		}
		if (updatedType == null || updatedType == ViewType.Random) {
			textAreaRandomValues.setText(model.getValue(ValueType.Random));
		}
		if (updatedType == null || updatedType == ViewType.FreeGSL) {
			textAreaFreeGSL.setText(model.getValue(ValueType.GSL));
		}
		lock = false;
	}

	/**
	 * Удалить сигнал о несоответствии
	 */
	private void removeMismatch() {
		// Drops the message panel and the icon, then revalidates and repaints so the layout closes
		// the gap.
		getContentPane().remove(pMismatch);
		mismatchSignPoint = null;
		validate();
		repaint();
	}

	/**
	 * сигнал о неверно введённом значении
	 */
	private void viewMismatch(Component c, String descr) {
		// The lock is released later by unlockLater, after the focus events this method causes
		// have run.
		lock = true;
		// The panel is inserted only once; the buttons are removed and re-added so that the
		// message sits between pView and the buttons.
		if (pMismatch.getParent() == null) {
			// добавляем панельку сообщения
			getContentPane().remove(pButtons);
			getContentPane().add(pMismatch);
			getContentPane().add(pButtons);
		}
		// The body background uses the same wheat color as the panel, so the HTML label blends in.
		lMismatch.setText("<html><BODY bgcolor=" + VCModule.WHEAT_HEX + "><CENTER><FONT SIZE=4><I>" + descr + "</I></FONT></CENTER></BODY>");
		validate();

		// указываем на несоответствующую позицию на панели серии 
		Icon icon = JobEditorResourceManager.PARAM_EXCEPTION_ICON;
		// Places the icon just left of the faulty component and centers it vertically. Example:
		// x=100, y=50, height 20 and a 16x16 icon give (100-16+6, 50+2+1) = (90, 53). The point is
		// in pView coordinates, which pView.paint draws in.
		mismatchSignPoint = new Point(c.getX() - icon.getIconWidth() + 6, c.getY() + (c.getHeight() - icon.getIconHeight()) / 2 + 1);
		repaint();
		unlockLater();
	}

	/**
	 * Класс представляет модель серии (на каждом из 4 видов свои параметры)
	 */
	class SeriesDialogModel {

		/*
		 * Вид серии: с шагом
		 */
		/** начальное значение серии */
		private String from = "";
		/** конечное значение серии */
		private String to = "";
		/** шаг серии */
		private String step = "";
		/** группировка */
		private String group = "";

		/**
		 * Text of the list view; the single view reads and writes the same string.
		 */
		private String randomValues = "";

		/** произвольная серия значений (gsl) */
		private String gslValue = "";

		/**
		 * Active view, set by the constructor's parse and changed by setViewType.
		 */
		private ViewType viewType;

		/**
		 * An empty value picks a view from the series capabilities. Otherwise it tries three
		 * patterns, grouped, increment and simple, each built with the series delimiter, then a
		 * valid list, then a single number, and falls back to free GSL. The patterns go from most
		 * to fewest fields because the last MessageFormat argument takes the rest of the text:
		 * parsing "1<d>10,I2,G3" with the increment pattern would put "2,G3" into step.
		 */
		SeriesDialogModel(String seriesValue ) {
			// парсинг значения

			// если серия пустая
			if ( seriesValue == null || seriesValue.length() == 0 ) {

				// вид серии с шагом не поддерживается -> список, единственное значение или произвольная серия
				if ( !getSeries().isSeriesSimple() && !getSeries().isSeriesInc() && !getSeries().isSeriesGrp() ) {
					if ( getSeries().isRandom() ) {
						viewType = ViewType.Random;
					} else {
						if ( getSeries().isUnique() ) {
							viewType = ViewType.Single;
						} else {
							viewType = ViewType.FreeGSL;
						}
					}
					return;
				}

				//значение серии с шагом
				viewType = ViewType.Ordered;
				return;
			}

			Object[] values = null;
			// The grouped pattern is tried only for grouped series, so a ",G" part is never parsed
			// for other series.
			if ( getSeries().isSeriesGrp() ) {
				try {
					MessageFormat format = new MessageFormat("{0}" + getSeries().getSeriesDelimiter() + "{1},I{2},G{3}");
					values = format.parse(seriesValue);
				} catch ( ParseException exc ) {
					// ничего не делаем
				}
			}

			if ( values == null ) {
				if ( getSeries().isSeriesInc() || getSeries().isSeriesGrp() ) {
					try {
						MessageFormat format = new MessageFormat("{0}" + getSeries().getSeriesDelimiter() + "{1},I{2}");
						values = format.parse(seriesValue);
					} catch ( ParseException exc ) {
						// ничего не делаем
					}
				}
			}

			if ( values == null ) {
				if ( getSeries().isSeriesSimple() || getSeries().isSeriesInc() || getSeries().isSeriesGrp() ) {
					try {
						MessageFormat format = new MessageFormat("{0}" + getSeries().getSeriesDelimiter() + "{1}");
						values = format.parse(seriesValue);
					} catch ( ParseException exc ) {
						// ничего не делаем
					}
				}
			}


			// удалось разобрать вид серии с шагом
			if ( values != null && values.length > 1 ) {
				this.from = values[0].toString();
				this.to = values[1].toString();
				if ( values.length > 2 ) {
					this.step = values[2].toString();
				}
				if ( values.length > 3 ) {
					this.group = values[3].toString();
				}

				viewType = ViewType.Ordered;
				// Rebuilds gslValue from the parsed fields, so OK on an untouched stepped view
				// writes back an equivalent string.
				performOrderedChanged();
				return;
			}
				// проверяем вид списка значений
			if ( getSeries().isRandom() ) {
				// The list check is offered only to series that allow lists; any error position
				// rejects the list reading.
				SeriesRandomValues.Interval error = SeriesRandomValues.getErrorPosition(getSeries(),
						seriesValue, false);
				if ( error == null ) {
					// это точно список
					this.randomValues = seriesValue;
					viewType = ViewType.Random;
					return;
				}
			}
			// не подходит ни тот ни другой
			// проверяем на единственное значение
			if ( getSeries().isUnique() && !Double.isNaN(getDoubleValue(seriesValue)) ) {
				this.randomValues = seriesValue;
				viewType = ViewType.Single;
				return;
			}

			// Тип, не поддерживаемый диалогом
			// Прямое редактирование значения
			gslValue = seriesValue;
			viewType = ViewType.FreeGSL;
		}

		ViewType getViewType() {
			return viewType;
		}

		void setViewType(ViewType newViewType) {
			// Setting the same view again changes nothing; otherwise the components are refreshed,
			// but only the GSL area text is rewritten.
			if ( viewType == newViewType ) return;
			viewType = newViewType;
			updateSeriesView(ViewType.FreeGSL);
		}


		/**
		 * Stores the text in the field that matches valueType; Single and Random share
		 * randomValues.
		 */
		void setValue(ValueType valueType, String value) {
			switch ( valueType ) {

				case From:
					from = value;
					break;
				case To:
					to = value;
					break;
				case Step:
					step = value;
					break;
				case Group:
					group = value;
					break;
				case Single:
				case Random:
					randomValues = value;
					break;
				case GSL:
					gslValue = value;
					break;
			}

			// Stepped fields and Single regenerate the GSL string and refresh the components; list
			// and GSL text are only stored.
			if ( valueType != ValueType.Random && valueType != ValueType.GSL ) {
				performOrderedChanged();
				updateSeriesView(ViewType.FreeGSL);
			}
		}

		String getValue(ValueType valueType) {
			switch ( valueType ) {
				case From:
					return from;
				case To:
					return to;
				case Step:
					return step;
				case Group:
					return group;
				case Single:
				case Random:
					return randomValues;
				case GSL:
					return gslValue;
			}
			return null;
		}

		/**
		 * Tells whether the series supports a view; free GSL is always available.
		 */
		boolean isEnabled(ViewType viewType) {
			switch ( viewType ) {
				case FreeGSL:
					return true;
				case Ordered:
					return getSeries().isSeriesSimple() || getSeries().isSeriesInc() || getSeries().isSeriesGrp();
				case Single:
					return getSeries().isUnique();
				case Random:
					return getSeries().isRandom();
				default:
					return true;
			}
		}

		boolean isEnabled(ValueType valueType) {
			return getState(valueType) != JobValueState.DISABLED;
		}

		boolean isMandatory(ValueType valueType) {
			return getState(valueType) == JobValueState.MANDATORY;
		}

		/**
		 * Returns DISABLED, ENABLED or MANDATORY, which drive visibility, borders and backgrounds
		 * and feed the MUST_BE_SET checks. Each case first returns DISABLED when its view is not
		 * active or the series does not support that field.
		 */
		JobValueState getState(ValueType valueType) {
			switch ( valueType ) {
				case From:
				case To:
					if ( viewType != ViewType.Ordered ) {
						return JobValueState.DISABLED;
					}
					if ( !getSeries().isSeriesSimple() && !getSeries().isSeriesInc() && !getSeries().isSeriesGrp()) {
						return JobValueState.DISABLED;
					}
					// A substitution such as "#x#" in any stepped field makes From and To ENABLED,
					// since their content is not checked then.
					if ( isAsproValue(to) || isAsproValue(from) || isAsproValue(step) || isAsproValue(group)) {
						return JobValueState.ENABLED;
					}
					// && binds tighter than ||, so step counts only for increment series and group
					// only for grouped ones. Example: from "1" and to "" in a simple series gives
					// MANDATORY.
					if ( to.isEmpty() || from.isEmpty() || step.isEmpty() && getSeries().isSeriesInc() || group.isEmpty() && getSeries().isSeriesGrp()) {
						return JobValueState.MANDATORY;
					}

					double toValue = to.isEmpty() ? Double.NaN : getDoubleValue(to.trim());
					double fromValue = from.isEmpty() ? Double.NaN : getDoubleValue(from.trim());

					double stepValue = step.isEmpty() ? Double.NaN : getDoubleValue(step.trim());
					int groupValue = group.isEmpty() ? UNDEFINED_VALUE : getIntValue(group.trim());

					// ENABLED only when nothing that counts parses. Example: from "a", to "b",
					// step and group empty in a simple series gives ENABLED; from "1", to "10"
					// gives MANDATORY.
					if ( Double.isNaN(fromValue) && Double.isNaN(toValue) && (Double.isNaN(stepValue) || !getSeries().isSeriesInc()) && (groupValue == UNDEFINED_VALUE || !getSeries().isSeriesGrp())) {
						return JobValueState.ENABLED;
					}

					return JobValueState.MANDATORY;


				case Step:
					if ( viewType != ViewType.Ordered ) {
						return JobValueState.DISABLED;
					}
					if ( !getSeries().isSeriesInc() && !getSeries().isSeriesGrp() ) {
						return JobValueState.DISABLED;
					}

					// In a grouped series, a non-empty group makes the step MANDATORY.
					if ( !group.isEmpty() && getSeries().isSeriesGrp() ) {
						return JobValueState.MANDATORY;
					};
					if ( isAsproValue(group) && getSeries().isSeriesGrp() ) {
						return JobValueState.MANDATORY;
					};
					if ( group.isEmpty() ) {
						return JobValueState.ENABLED;
					};

					// Reached only when group is non-empty and the series is not grouped, so the
					// next check returns ENABLED.
					groupValue = Integer.parseInt(group.trim());
					if ( groupValue == UNDEFINED_VALUE || !getSeries().isSeriesGrp() ) {
						return JobValueState.ENABLED;
					}

					return JobValueState.MANDATORY;

				// Group is available only in the stepped view of a grouped series.
				case Group:
					if ( viewType != ViewType.Ordered ) {
						return JobValueState.DISABLED;
					}
					if ( !getSeries().isSeriesGrp() ) {
						return JobValueState.DISABLED;
					}

					return JobValueState.ENABLED;
				case Single:
					if ( viewType != ViewType.Single ) {
						return JobValueState.DISABLED;
					}
					if ( !getSeries().isUnique() ) {
						return JobValueState.DISABLED;
					}

					return JobValueState.ENABLED;
				case Random:
					if ( viewType != ViewType.Random ) {
						return JobValueState.DISABLED;
					}
					if ( !getSeries().isRandom() ) {
						return JobValueState.DISABLED;
					}

					return JobValueState.ENABLED;
				case GSL:
					if ( viewType != ViewType.FreeGSL ) {
						return JobValueState.DISABLED;
					}
					return JobValueState.ENABLED;
			}

			// The switch has no default branch, so Java needs this return after it.
			return JobValueState.ENABLED;
		}

		/**
		 * Returns a translated message for the first problem found in a stepped field, or null.
		 * Empty text and substitutions are never reported here.
		 */
		String getErrorMessage(ValueType valueType) {
			switch ( valueType ) {
				case From:
					if ( from.equals("") ) return null;
					if ( isAsproValue(from) ) return null;

					double value = getDoubleValue(from.trim());
					// MUST_BE_SET needs getState to say MANDATORY. Example: from "abc" and to "5"
					// gives MANDATORY (not every value is NaN), and "abc" parses to NaN, so the
					// message is returned.
					if ( isMandatory(ValueType.From) && Double.isNaN(value) ) {
						return Translator.translateJobEditor("MUST_BE_SET");
					}
					if ( !Double.isNaN(value) && viewType == ViewType.Ordered ) {
						// Example: a series with min 0 and max 100 and from "150" gives
						// OUT_OF_RANGE_2.
						if ( value > getSeries().getMaxValue() || value < getSeries().getMinValue() ) {
							return Translator.translateJobEditor("OUT_OF_RANGE_2");
						}
					}

					return null;

				case To:
					if ( to.equals("") ) return null;
					if ( isAsproValue(to) ) return null;

					value = getDoubleValue(to.trim());
					if ( isMandatory(ValueType.To) && Double.isNaN(value) ) {
						return Translator.translateJobEditor("MUST_BE_SET");
					}
					if ( !Double.isNaN(value) && viewType == ViewType.Ordered ) {

						// Direction is checked only when from is a plain value. Example: INCREASE
						// with from "10" and to "1" gives FROM_GREATER_TO.
						if ( from.equals("") ) return null;
						if ( isAsproValue(from) ) return null;

						double valueFrom = Double.parseDouble(from.trim());
						if ( getSeries().getDirection() == DtParSeries.Direction.INCREASE && valueFrom > value ) {
							return Translator.translateJobEditor("FROM_GREATER_TO");
						}
						if ( getSeries().getDirection() == DtParSeries.Direction.DECREASE && valueFrom < value ) {
							return Translator.translateJobEditor("FROM_LESS_TO");
						}
					}

					return null;

				case Step:
					if ( step.equals("") ) return null;
					if ( isAsproValue(step) ) return null;

					value = getDoubleValue(step.trim());
					if ( isMandatory(ValueType.Step) && Double.isNaN(value) ) {
						return Translator.translateJobEditor("MUST_BE_SET");
					}

					// Zero, including "-0", is rejected; NaN is not equal to 0, so unparsable text
					// passes this check.
					if ( value == 0 ) {
						return Translator.translateJobEditor("MUST_NOT_ZERO");
					}

					return null;

				case Group:
					if ( group.equals("") ) return null;
					if ( isAsproValue(group) ) return null;

					value = getDoubleValue(group.trim());
					if ( isMandatory(ValueType.Group) && value == UNDEFINED_VALUE ) {
						return Translator.translateJobEditor("MUST_BE_SET");
					}

					if ( step.equals("") ) return null;
					if ( isAsproValue(step) ) return null;

					double valueStep = getDoubleValue(step.trim());
					if ( value != UNDEFINED_VALUE && Double.isNaN(valueStep) ) {
						// шаг при заданной группировке не обязателен
					}

			}
			// Group ends here, as do Single, Random and GSL; those views are checked in
			// OKActionListener instead.
			return null;
		}

		/**
		 * "12" gives 12, while "1.5" or "x" gives UNDEFINED_VALUE.
		 */
		private int getIntValue(String strValue) {
			try {
				return Integer.parseInt(strValue);
			} catch ( NumberFormatException exc ) {
				return UNDEFINED_VALUE;
			}
		}

		/**
		 * Double.parseDouble ignores surrounding whitespace and accepts forms such as "1e3"; any
		 * other text gives NaN.
		 */
		private double getDoubleValue(String strValue) {
			try {
				return Double.parseDouble(strValue);
			} catch ( NumberFormatException exc ) {
				return Double.NaN;
			}
		}

		private String getStrValue(int intValue) {
			if ( intValue == UNDEFINED_VALUE ) {
				return "";
			}
			return String.valueOf(intValue);
		}

		/**
		 * NaN becomes an empty string; other values use the shared format, so 3.0 becomes "3".
		 */
		private String getStrValue(double value) {
			if ( Double.isNaN(value) ) {
				return "";
			}

			return FORMAT_WITHOUT_POINT.format(value);
		}

		/**
		 * Rebuilds gslValue from the stepped fields: from, the delimiter and to, then ",I" with
		 * the step if a step or group exists, then ",G" with the group. Example: from "1", to
		 * "10", empty step and group "3" gives "1<d>10,I,G3"; all fields empty gives "".
		 */
		private void performOrderedChanged() {
			this.gslValue = "";
			if ( !from.isEmpty() || !to.isEmpty() || !step.isEmpty() || !group.isEmpty() ) {
				gslValue += from + getSeries().getSeriesDelimiter() + to;
				if ( !step.isEmpty() || !group.isEmpty() ) {
					gslValue += ",I" + step;
				}
				if ( !group.isEmpty() ) {
					gslValue += ",G" + group;
				}
			}
		}


	}


}
