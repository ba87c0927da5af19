package ru.dorroria.xjob.flowVisual;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;

import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobModule;

/**
 * Перемещаемый объект на графе потока заданий, соответствующий модулю.
 */
class DragViewModule extends DragView {

	static int POINT_RADIUS = 2;

	private static final int NO_CONNECT = 0;
	static final int STICKING = 1;
	static final int HANGING = 2;
	int connectType = NO_CONNECT;
	private JobBufferable connectBuffer;

	/** обозначает буфер, который лежит слева от точки на линии подключения */
	JobBufferable leftBuffer = null;

	/** обозначает буфер, который лежит справа от точки на линии подключения */
	JobBufferable rightBuffer = null;

	/** Перемещаемый модуль. */
	private final JobModule jobModule;
	/**
	 * Буфер входа свободен (не задействован).
	 */
	private final boolean inputFree;
	/**
	 * Буфер выхода свободен.
	 */
	private final boolean outputFree;
	private final DtModule additionModule;

	/**
	 * Конструктор перетаскиваемого модуля, дополняемого в библиотеке модулей.
	 * 
	 * @param module
	 *            Дополняемый модуль.
	 * @param cursor
	 *            Данные о курсоре модуля.
	 */
	DragViewModule(DtModule module, ModuleCursorData cursor) {
		this.additionModule = module;
		this.jobModule = null;
		this.inputFree = true;
		this.outputFree = true;
		this.connectBuffer = null;
		this.cursorData = cursor;
	}

	/**
	 * Конструктор перетаскиваемого модуля, создаваемого на основе модуля, уже имеющегося в потоке заданий.
	 * 
	 * @param draggedModule
	 *            Модуль потока заданий.
	 * @param inputFree
	 *            Буфер входа свободен.
	 * @param outputFree
	 *            Буфер выхода свободен.
	 * @param cursor
	 *            Данные о курсоре модуля.
	 */
	DragViewModule(JobModule draggedModule, boolean inputFree, boolean outputFree, ModuleCursorData cursor) {
		this.additionModule = null;
		this.jobModule = draggedModule;
		this.inputFree = inputFree;
		this.outputFree = outputFree;
		this.connectBuffer = null;
		this.cursorData = cursor;
	}

	DtModule getDtModule() {
		return additionModule;
	}

	JobModule getJobModule() {
		return jobModule;
	}

	JobBufferable getConnectBuffer() {
		return connectBuffer;
	}

	boolean isDoubleConnect() {
		return (connectType == DragViewModule.STICKING) ? !this.connectBuffer.getOppositeBuffers().isEmpty() : false;
	}

	@Override
	Point getDragCenter() {
		return new Point(getCursorX(), getCursorY());
	}

	@Override
	Rectangle getDraggedRect() {
		return new Rectangle(getCursorX() - 32, getCursorY() - ModuleCursorData.MODULE_CURSOR_HEIGHT / 2, 64,
				ModuleCursorData.MODULE_CURSOR_HEIGHT);
	}

	@Override
	void paint(Graphics2D g2, FlowLayoutView layoutView) {
		g2.drawImage(cursorData.image.getImage(), getCursorX() - cursorData.hotSpot.x,
				getCursorY() - cursorData.hotSpot.y, cursorData.image.getImageObserver());
	}

	/**
	 * Изменить положение курсора и выделить при необходимости соответствующие элементы для подключения к потоку.
	 * 
	 * @param layoutView
	 *            Вид компоновки.
	 * @param cursorX
	 *            Координата курсора X.
	 * @param cursorY
	 *            Координата курсора Y.
	 */
	void setCursorLocation(FlowLayoutView layoutView, int cursorX, int cursorY) {
		if (getCursorX() == cursorX && getCursorY() == cursorY) {
			return;
		}
		super.setCursorLocation(layoutView, cursorX, cursorY);

		int inputPointX = cursorX + cursorData.inputDX;
		int inputPointY = cursorY + cursorData.inputDY;
		int outputPointX = cursorX + cursorData.outputDX;
		int outputPointY = cursorY + cursorData.outputDY;

		connectBuffer = null;

		// поиск буфера для подключения
		if (inputFree) {
			connectType = findConnectBuffer(layoutView, inputPointX, inputPointY, DtParAuxBuffer.BufferType.INPUT);
		}
		if (outputFree) {
			if (connectBuffer == null) {
				connectType = findConnectBuffer(layoutView, outputPointX, outputPointY, DtParAuxBuffer.BufferType.OUTPUT);
			}
		}
	}

	/**
	 * Обрабатывает только линии, проходящие через 2 и более буфера. Не обрабатывает линии, соединяющие 2 буфера.<br>
	 * 
	 * @param layoutView
	 *            Вид компоновки.
	 * @param buffer
	 *            Буфер, входящий в текущую линию связи.
	 * @param cursorX
	 *            Координата курсора X.
	 * @param cursorY
	 *            Координата курсора Y.
	 * @return True - линия является линией связи, место на которой можно дополнить модулем.
	 */
	private boolean checkConnectLine(FlowLayoutView layoutView, JobBufferable buffer, int cursorX, int cursorY) {
		int by;
		// если линия состоит только их 2 букферов, выходим из
		// функции
		if (buffer.getOppositeBuffers().size() <= 1) {
			return false;
		} else {
			by = layoutView.getY(buffer.getY() + 1);
			if (Math.abs(by - cursorY) > 4) { /* проверка того, находится ли текущая позиция
			 курсора на выбранной линии подключения */
				return false;
			}
		}

		int leftBufferX = Integer.MIN_VALUE;
		int rightBufferX = Integer.MAX_VALUE;

		for (JobBufferable opstBuffer : buffer.getOppositeBuffers()) {
			if (opstBuffer.getOppositeBuffers().size() > 1) {
				continue;
			}
			int i = layoutView.getBufferX(opstBuffer);
			if (i < cursorX && i > leftBufferX) {
				leftBuffer = opstBuffer;
				leftBufferX = i;
			} else {
				if (i > cursorX && i < rightBufferX) {
					rightBuffer = opstBuffer;
					rightBufferX = i;
				}
			}
		}
		// проверка на буфер слева или справа от исходного
		int bx = layoutView.getBufferX(buffer);
		if (bx < cursorX && bx > leftBufferX) {
			leftBuffer = buffer;
			leftBufferX = bx;
		} else {
			if (bx > cursorX && bx < rightBufferX) {
				rightBuffer = buffer;
				rightBufferX = bx;
			}
		}
		if (leftBufferX == Integer.MIN_VALUE || rightBufferX == Integer.MAX_VALUE) {
			leftBuffer = null;
			rightBuffer = null;
			return false;
		}
		connectBuffer = buffer;
		return true;
	}

	/**
	 * Ищет буфер, подходящий как место подключения модуля.
	 * 
	 * @param layoutView
	 *            Вид компоновки.
	 * @param cursorX
	 *            Координата курсора X.
	 * @param cursorY
	 *            Координата курсора Y.
	 * @param bufferType
	 *            Тип буфера, соответствующий привязываемому.
	 * @return Тип подключения (NO_CONNECT, STICKING, HANGING).
	 */
	private int findConnectBuffer(FlowLayoutView layoutView, int cursorX, int cursorY,
			DtParAuxBuffer.BufferType bufferType) {
		final Job job = layoutView.getJob();
		int connect;

		for (JobLoop loop : job.getLoops()) {
			if (loop.getNumber() == 0) {
				// пропускаем нулевой уровень
				continue;
			}
			for (JobModule module : loop.getModules()) {
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) {
					if (buffer.getType() != bufferType) {
						if (checkConnectLine(layoutView, buffer, cursorX, cursorY)) {
							return DragViewModule.HANGING;
						}
						connect = checkConnectBuffer(layoutView, buffer, cursorX, cursorY);
						if (((inputFree && outputFree) || buffer.getOppositeBuffers().isEmpty())
								&& (connect == DragViewModule.STICKING) || (connect == DragViewModule.HANGING)) {
							this.connectBuffer = buffer;
							this.leftBuffer = null;
							this.rightBuffer = null;
							return connect;
						}
					}
				}
			}
		}
		return DragViewModule.NO_CONNECT;
	}

	/**
	 * Попадает ли координата точки в окрестность заданного буфера.
	 * 
	 * @param layoutView
	 *            Вид компоновки.
	 * @param buffer
	 *            Буфер для проверки.
	 * @param cursorX
	 *            Координата курсора X.
	 * @param cursorY
	 *            Координата курсора Y.
	 * @return Возможность прикрепления к буферу.
	 */
	private int checkConnectBuffer(FlowLayoutView layoutView, JobBufferable buffer, int cursorX, int cursorY) {
		Point p = layoutView.getBufferPoint(buffer);
		if (Math.abs(p.x - cursorX) + Math.abs(p.y - cursorY) <= 8) {
			return DragViewModule.STICKING;
		}
		if (!buffer.getOppositeBuffers().isEmpty()) {
			if (Math.abs(p.x - cursorX) > (layoutView.getCellWidth() / 2) + 3
					&& Math.abs(p.x - cursorX) < layoutView.getCellWidth() - 11
					&& Math.abs(p.y - cursorY) < layoutView.getCellHeight() / 5) {
				return DragViewModule.HANGING;
			}
		}
		return DragViewModule.NO_CONNECT;
	}
}
