/*
 * Repairs the grid layout of a job's flow after objects are added or imported, giving a row and
 * column to every visible module and buffer whose position is missing (Integer.MIN_VALUE) or
 * collides with another. A public entry point records the job, a work list of suspect objects and
 * a reference point, then runs a repair loop. First, adjacency propagation fixes rows: inputs sit
 * one row above their module, outputs share its row, and linked buffers line up. Next, line
 * alignment picks a free column for each chain of one-to-one linked objects, using a table of
 * locked grid cells. Last, auxiliary buffers are checked against placed modules. Any step may add
 * objects to the work list, and the loop repeats until a pass leaves that list unchanged.
 */
package ru.dorroria.xjob.job.reconstruction;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParAuxBuffer.BufferType;
import ru.dorroria.xjob.job.Job;
import ru.dorroria.xjob.job.JobAuxBuffer;
import ru.dorroria.xjob.job.JobBufferIterator;
import ru.dorroria.xjob.job.JobBufferable;
import ru.dorroria.xjob.job.JobLoop;
import ru.dorroria.xjob.job.JobMainBuffer;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobPseudoBuffer;
import ru.dorroria.xjob.job.JobUtilities;
import ru.dorroria.xjob.job.TempModuleData;
import ru.telbeza.utils.Translator;

/**
 * Uses one shared instance whose fields hold the state of the current repair; each public call
 * overwrites them before the repair loop runs.
 */
public class FlowLayoutManager
{
	/**
	 * Bit flags combined in the lock table: a module bit marks a cell a module may not take, and
	 * the two line bits mark cells crossed by a vertical link, above or below a module row.
	 */
	private static final int NO_LOCK = 0;
	private static final int TO_MODULE_LOCK = 1;
	private static final int TO_UPPER_VERTICAL_LINE_LOCK = 2;
	private static final int TO_LOWER_VERTICAL_LINE_LOCK = 4;
	
	/**
	 * Created on the first call to getInstance and reused afterwards, so the lock table and work
	 * list persist between runs.
	 */
	private static FlowLayoutManager instance = null;
	private Job job;
	/**
	 * Reference point for displacement: colliding chains move away from its column, and modules
	 * pushed by auxiliary buffers move away from its row.
	 */
	private Point layoutCenter;
	/**
	 * Tie-break used only when a colliding chain sits exactly on the reference column: true moves
	 * it left, false moves it right.
	 */
	private boolean leftDisplace = false;
	/**
	 * Flow bounds taken at the start of a run; objects with no placed neighbour go into the column
	 * just right of them, and the width grows by one for each such object.
	 */
	private Rectangle flowBounds;
	private JobModule centerModule; //модуль, относительно которого будут размещаться другие модули
	
	//внутренние коллекции для реализации алгоритма преобразования лейаута
	private List<JobObject> shadyObjects;
	/**
	 * Maps a grid cell to the flags and module locked there; it is emptied between passes of the
	 * repair loop.
	 */
	private Map<LockPoint, LockData> lockTable = null;
	
	/**
	 * Creates the shared instance lazily on the first call.
	 */
	public static FlowLayoutManager getInstance()
	{
		if (instance == null)
			instance = new FlowLayoutManager();
		
		return instance;
	}
	
	/**
	 * Runs the repair with rightward displacement for chains lying on the reference column.
	 */
	public void validateFlow(Job mainJob, List<? extends JobObject> shadyObjects, JobModule centerModule)
	{
		validateFlow(mainJob, shadyObjects, centerModule, false);
	}
		
	/**
	 * Выполняет валидацию (проверку на корректность и восстановление) позиций блоков потока.
	 * Вызывается процедура восстановления лейаута потока для элементов из shadyObjects
	 * Предполагается, что в shadyObjects присутствуют элементы в порядке следования по потоку
	 * 
	 * @param job  - Джоб
	 * @param shadyObjects - Список добавленных/вставленных в Джоб фигур
	 * @param centerModule - центральный модуль, относительно позиции которого
	 * 						 корректируется расположение остальных блоков
	 * @param leftDisplace - Смещать влево при коррекции позиции элементы, находящиеся на центральной линии
	 */
	public void validateFlow(Job job, List<? extends JobObject> shadyObjects, JobModule centerModule, boolean leftDisplace)
	{
		// An empty or null list returns before any state is touched, so the job keeps its layout
		// and no layout change is reported.
		if (shadyObjects == null || shadyObjects.size() == 0)
			return;

		// Copies the caller's list, because the repair loop clears and refills its work list.
		this.shadyObjects = new ArrayList<JobObject>(shadyObjects);
		this.job = job;
		this.leftDisplace = leftDisplace;
		this.centerModule = centerModule;
		
		// Bounds are read before any coordinate changes, so parked objects go beyond the layout as
		// it stood on entry.
		flowBounds = JobUtilities.getFlowBounds(job, true);
		
		if (lockTable == null)
			lockTable = new HashMap<LockPoint, LockData>();
		else
			lockTable.clear();

		// Picks the reference point from the center module, otherwise from the first listed
		// object; as the first object is cast to JobBufferable when it is not a module, the list
		// must start with a module or a buffer.
		if (centerModule != null)
			layoutCenter = new Point(centerModule.getX().intValue(), centerModule.getY().intValue());
		else if (shadyObjects.get(0) instanceof JobModule)
		{
			JobModule module = (JobModule) shadyObjects.get(0);
			layoutCenter = new Point(module.getX().intValue(), module.getY().intValue());
		}
		else
		{
			JobBufferable buffer = (JobBufferable) shadyObjects.get(0);
			layoutCenter = new Point(buffer.getX(), buffer.getY());
		}
		
		validateFlow();
	}
	
	/**
	 * Выполняет валидацию (проверку на корректность и восстановление) позиций блоков потока
	 * После импорта из файла.
	 * Вызывается процедура восстановления лейаута потока для блоков с неопределенными координатами
	 * 
	 * @param job  - Джоб
	 */
	public void validateFlowFromParser(Job job)
	{
		// With no caller list, the work list is built only from visible modules that have an
		// unknown coordinate themselves or on one of their buffers.
		shadyObjects = new ArrayList<JobObject>();
		this.job = job;
		this.leftDisplace = false;
		this.centerModule = null;
		
		// Определим список модулей с неопределенными координатами или буферы которых имеют таковые
		for (JobLoop loop : job.getLoops())
		{
			for (JobModule module : loop.getModules())
			{
				if (!JobUtilities.isVisible(module))
					continue;
				
				if (isIndefiniteLocation(module))
				{
					if (!shadyObjects.contains(module))
					{
						shadyObjects.add(module);
						continue;
					}
				}
					
				
				// A module with a known position is still queued when one of its buffers has an
				// unknown coordinate; the break stops after the first such buffer.
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) 
				{
					if (isIndefiniteLocation(buffer))
					{
						if (!shadyObjects.contains(module))
						{
							shadyObjects.add(module);
							break;
						}
					}
				}
			}
		}
		
		// Without suspect objects nothing is rearranged and no layout change is reported.
		if (shadyObjects.size() == 0)
			return;
		flowBounds = JobUtilities.getFlowBounds(job, true);
		
		if (lockTable == null)
			lockTable = new HashMap<LockPoint, LockData>();
		else
			lockTable.clear();

		if (shadyObjects.get(0) instanceof JobModule)
		{
			JobModule module = (JobModule) shadyObjects.get(0);
			layoutCenter = new Point(module.getX().intValue(), module.getY().intValue());
		}
		else
		{
			JobBufferable buffer = (JobBufferable) shadyObjects.get(0);
			layoutCenter = new Point(buffer.getX(), buffer.getY());
		}
		
		validateFlow();
	}
	
	/**
	 * Runs the repair loop over the state prepared by a public entry point, then reports the
	 * layout change to the job once at the end.
	 */
	private void validateFlow()
	{
		// Clears the temporary flags (locks and recursion marks) on the job's objects before any
		// pass relies on them.
		JobUtilities.resetTempData(job, false);
		
		// Определим список модулей с неопределенными координатами или буферы которых имеют таковые
		for (JobLoop loop : job.getLoops())
		{
			for (JobModule module : loop.getModules())
			{
				if (!JobUtilities.isVisible(module))
					continue;
				
				// Also queues visible modules that still lack coordinates but were not given by
				// the caller.
				if (isIndefiniteLocation(module))
				{
					if (!shadyObjects.contains(module))
					{
						shadyObjects.add(module);
						continue;
					}
				}
					
				// если не помещен, но имеет неопределенные координаты
				// помещаем в список shadyObjects
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) 
				{
					if (isIndefiniteLocation(buffer))
					{
						if (!shadyObjects.contains(module))
						{
							shadyObjects.add(module);
							break;
						}
					}
				}
			}
		}


		// Цикл фильтрации набора shadyObjects до достижения инвариатности.
		while (!shadyObjects.isEmpty())
		{
			// Each pass starts from an empty grid: all object locks and cell flags are cleared,
			// and the whole lock table is rebuilt from that pass's placements.
			unlockAll();
			clearLockTable();
			
			// The work list is snapshotted and emptied so that objects queued during this pass can
			// be compared with those processed; an unchanged list ends the loop, and a changed one
			// runs another pass.
			List<JobObject> shadyObjectsCopy = new ArrayList<JobObject>(shadyObjects);
			shadyObjects.clear();

			// производим восстановление координаты для каждого блока потока
			for (JobObject jobObj : shadyObjectsCopy) 
				validateLocation(jobObj);
			
			// производим восстановление линии для каждого блока потока
			for (JobObject jobObj : shadyObjectsCopy) 
				validateLineOf(jobObj);

			// произведем коррекцию координат для всех модулей
			boolean locationChanged = true;
			// Repeats full sweeps over visible modules until one sweep moves nothing, since moving
			// one chain can make another chain's column wrong.
			while (locationChanged)
			{
				locationChanged = false;
			
				for (JobLoop loop : job.getLoops()) 
				{
					for (JobModule module : loop.getModules()) 
					{
						if (!JobUtilities.isVisible(module))
							continue;
						
						if (correctLocation(module))
							locationChanged = true;
					}
				}
			}

			// Locks every visible module cell after correction, so the auxiliary buffer checks see
			// every module as an occupant.
			for (JobLoop loop : job.getLoops()) 
			{
				for (JobModule module : loop.getModules()) 
				{
					if (JobUtilities.isVisible(module))
						lockModule(module);
				}
			}

			// производим восстановление координат для вспомогательны буфферов
			locationChanged = true;
			// Repeats until no auxiliary or pseudo buffer displaces a module; loop number 0 is
			// skipped.
			while (locationChanged)
			{
				locationChanged = false;
				for (JobLoop loop : job.getLoops())  
				{
					if (loop.getNumber() == 0) 
						continue;
					for (JobModule module : loop.getModules()) 
					{
						if (!JobUtilities.isVisible(module))
							continue;

						for (JobBufferable auxBuffer : module.getAuxiliaryBuffers()) 
						{
							if (validateAuxBuffer(auxBuffer))
								locationChanged = true;
						}
						
						JobPseudoBuffer jobPseudoBuffer = JobUtilities.getPseudoBuffer(module);
						if (jobPseudoBuffer != null)
						{
							if (validateAuxBuffer(jobPseudoBuffer))
								locationChanged = true;
						}
					}
				}
			}
			// если список shadyObjects изменился, повторяем цикл еще раз
			if (shadyObjects.equals(shadyObjectsCopy))
				break;
		}
		// Notified once after all passes, instead of after each coordinate change.
		job.performLayoutChanged();
	}
	
	/**
	 * коррекция позиции модуля
	 * 
	 * @param module модуль
	 * @return true, если позиция была изменена
	 */
	private boolean correctLocation(JobModule module)
	{
		// Short-circuit order means the line is realigned only for an unlocked module standing on
		// a cell flagged for modules; each unlocked buffer of the module is checked the same way.
		boolean result = !module.getData().lock && isWrongLocation(module) && validateLineOf(module);
		
		JobBufferIterator bi = new JobBufferIterator(module);
		for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) 
		{
			if (!buffer.getData().lock && isWrongLocation(buffer))
				if (validateLineOf(buffer))
					result = true;
		}

		return result;
	}
	
	private void clearLockTable()
	{
		// Entries are reset in place rather than removed; a reset entry acts like a missing one,
		// which getLock reports as kind 0 with no module.
		for (LockData lock : lockTable.values())
		{
			lock.kind = NO_LOCK;
			lock.module = null;
		}
	}
	
	/**
	 * Flags are OR-ed into an existing cell, so locks from several objects add up; a null module
	 * never erases the module already recorded there.
	 */
	private void setLock(int x, int y, int kind, JobModule module)
	{
		LockPoint p = new LockPoint(x, y);
		LockData lock = lockTable.get(p);
		
		if (lock == null)
		{
			lock = new LockData(kind, module);
			lockTable.put(p, lock);
		}
		else
		{
			lock.kind |= kind;
			if (module != null)
				lock.module = module;
		}
	}
	
	/**
	 * Returns a fresh empty record for an unknown cell without storing it, so changes to that
	 * record do not reach the table.
	 */
	private LockData getLock(int x, int y)
	{
		LockData lock = lockTable.get(new LockPoint(x, y));
		if (lock == null)
			return new LockData(0, null);
		return lock;
	}
	
	/**
	 * Claims the module's cell with all three flags, so no module or vertical link may later use
	 * it, and marks the module as fixed for line alignment.
	 */
	private void lockModule(JobModule module)
	{
		TempModuleData mdlData = module.getData();
		setLock(module.getX(), module.getY(), TO_MODULE_LOCK | TO_UPPER_VERTICAL_LINE_LOCK | TO_LOWER_VERTICAL_LINE_LOCK, module);
		mdlData.lock = true; 
	}

	/**
	 * Only drops the module reference from its cell; the flags stay, so the cell still blocks
	 * other modules.
	 */
	private void unlockModule(JobModule module)
	{
		LockData lock = getLock(module.getX(), module.getY());
		if (lock.module == module)
			lock.module = null;
	}
	
	/**
	 * Integer.MIN_VALUE on either axis marks a coordinate as not yet assigned.
	 */
	private boolean isIndefiniteLocation(JobModule module)
	{
		return module.getX().intValue() == Integer.MIN_VALUE || module.getY().intValue() == Integer.MIN_VALUE;
	}
	
	private boolean isIndefiniteLocation(JobBufferable buffer)
	{
		return buffer.getX() == Integer.MIN_VALUE || buffer.getY() == Integer.MIN_VALUE;
	}
	
	/**
	 * A module is misplaced when its cell carries the module flag; this includes the flag set by
	 * the module's own lock, which is why correctLocation first skips locked modules.
	 */
	private boolean isWrongLocation(JobModule module)
	{
		LockData lock = getLock(module.getX(), module.getY());
		return (lock.kind & TO_MODULE_LOCK) != 0;
	}

	/**
	 * Marks the buffer as fixed and locks the cells its vertical link crosses in the buffer's
	 * column: for an input, from one row below each opposite buffer down to the row above the
	 * module (opposite at row 2, module at row 5 gives rows 3 and 4); for an output, from the
	 * buffer's row down to the row below the module.
	 */
	private void lockBuffer(JobBufferable buffer)
	{
		buffer.getData().lock = true;
		JobModule module = buffer.getOwner();
		
		if (buffer.getType() == BufferType.INPUT)
		{
			for (JobBufferable opstBuffer : buffer.getOppositeBuffers())
				for (int y = opstBuffer.getY() + 1; y < module.getY().intValue(); y++)
					setLock(buffer.getX(), y, TO_MODULE_LOCK | TO_UPPER_VERTICAL_LINE_LOCK | TO_LOWER_VERTICAL_LINE_LOCK, null);
		}
		else
		{
			for (int y = buffer.getY(); y > module.getY().intValue(); y--)
				setLock(buffer.getX(), y, TO_MODULE_LOCK | TO_UPPER_VERTICAL_LINE_LOCK | TO_LOWER_VERTICAL_LINE_LOCK, null);
		}
		
		// An auxiliary buffer also locks the cell on the module row in its own column, with the
		// upper-line flag for inputs and the lower-line flag for outputs.
		if (!(buffer instanceof JobMainBuffer))
			if (buffer.getType() == BufferType.INPUT)
				setLock(buffer.getX(), module.getY(), TO_UPPER_VERTICAL_LINE_LOCK | TO_MODULE_LOCK , null);
			else
				setLock(buffer.getX(), module.getY(), TO_LOWER_VERTICAL_LINE_LOCK | TO_MODULE_LOCK, null);
	}

	/**
	 * Checks the same cells lockBuffer would claim: a vertical-line flag anywhere on the link path
	 * makes the column wrong, and on the module row an auxiliary input conflicts only with an
	 * upper line and an auxiliary output only with a lower line.
	 */
	private boolean isWrongLocation(JobBufferable buffer)
	{
		JobModule module = buffer.getOwner();

		if (buffer.getType() == BufferType.INPUT)
		{
			for (JobBufferable opstBuffer : buffer.getOppositeBuffers())
				for (int y = opstBuffer.getY() + 1; y < module.getY().intValue(); y++)
					if((getLock(buffer.getX(), y).kind & (TO_UPPER_VERTICAL_LINE_LOCK | TO_LOWER_VERTICAL_LINE_LOCK)) != 0)
						return true;
		}
		else
		{
			for (int y = buffer.getY(); y > module.getY().intValue(); y--)
				if((getLock(buffer.getX(), y).kind & (TO_UPPER_VERTICAL_LINE_LOCK | TO_LOWER_VERTICAL_LINE_LOCK)) != 0)
					return true;
		}
		
		if (!(buffer instanceof JobMainBuffer))
		{
			LockData lock = getLock(buffer.getX(), module.getY());
			if (buffer.getType() == BufferType.INPUT)
				return (lock.kind & TO_UPPER_VERTICAL_LINE_LOCK) != 0;
			else
				return (lock.kind & TO_LOWER_VERTICAL_LINE_LOCK) != 0;
		}
		return false;
	}

	
	/**
	 * Clears the fixed mark on every module and buffer in every loop, visible or not.
	 */
	private void unlockAll()
	{
		for (JobLoop loop : job.getLoops())
			for (JobModule module : loop.getModules())
			{
				module.getData().lock = false;
				JobBufferIterator bi = new JobBufferIterator(module);
				for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next()) 
					buffer.getData().lock = false;
			}
	}

	/**
	 * Steps one link back along a straight chain: an input continues to its opposite output only
	 * when both sides have exactly one link, a main output continues to its module, and any other
	 * case ends the chain with null.
	 */
	private Object getPrevObject(JobBufferable buffer)
	{
		if (buffer.getType() == BufferType.INPUT)
		{
			if (buffer.getOppositeBuffers().size() != 1)
				return null;
			
			JobBufferable opstBuffer = buffer.getOppositeBuffers().get(0);
			if (opstBuffer.getOppositeBuffers().size() != 1)
				return null;
		
			return opstBuffer;
		}
		else
		{
			if (buffer instanceof JobMainBuffer)
				return buffer.getOwner();
		}
		
		return null;
	}
	
	/**
	 * Mirror of getPrevObject toward the downstream end, so a chain is module, output, linked
	 * input, next module and so on.
	 */
	private Object getNextObject(JobBufferable buffer)
	{
		if (buffer.getType() == BufferType.OUTPUT)
		{
			if (buffer.getOppositeBuffers().size() != 1)
				return null;
			
			JobBufferable opstBuffer = buffer.getOppositeBuffers().get(0);
			if (opstBuffer.getOppositeBuffers().size() != 1)
				return null;
		
			return opstBuffer;
		}
		else
		{
			if (buffer instanceof JobMainBuffer)
				return buffer.getOwner();
		}
		
		return null;
	}

	/**
	 * @param jobObject модуль или буффер, линия которого выравнивается
	 * @return true, если позиция была скорректирована
	 */
	private boolean validateLineOf(Object jobObject)
	{
		// A locked module or buffer already owns its column in this pass and is left as is.
		int x;
		
		if (jobObject instanceof JobModule)
		{
			if (((JobModule) jobObject).getData().lock)
				return false;
		
			x = ((JobModule) jobObject).getX();
		}
		else
		{
			if (((JobBufferable) jobObject).getData().lock)
				return false;
			
			x = ((JobBufferable) jobObject).getX();
		}
		
		int oldX = x;
		
		boolean locationIsWrong = true;
		// Tries one candidate column for the whole chain: objects are moved forward from the start
		// object, then backward from it, and each walk stops at the first object that lands on a
		// conflicting cell.
		while(locationIsWrong)
		{
			locationIsWrong = false;
			
			Object object = jobObject;
			while (!locationIsWrong && object != null)
				if (object instanceof JobModule)
				{
					JobModule currentModule = (JobModule) object;
					currentModule.setX(x);
					locationIsWrong = isWrongLocation(currentModule);
					object = currentModule.getOutput();
				}
				else
				{
					JobBufferable currentBuffer = (JobBufferable) object;
					currentBuffer.setX(x);
					locationIsWrong = isWrongLocation(currentBuffer);
					object = getNextObject(currentBuffer);
				}
			
			object = jobObject;
			while (!locationIsWrong && object != null)
			{
				if (object instanceof JobModule)
				{
					JobModule currentModule = (JobModule) object;
					currentModule.setX(x);
					locationIsWrong = isWrongLocation(currentModule);
					object = currentModule.getInput();
				}
				else
				{
					JobBufferable currentBuffer = (JobBufferable) object;
					currentBuffer.setX(x);
					locationIsWrong = isWrongLocation(currentBuffer);
					object = getPrevObject(currentBuffer);
				}
			}

			// On conflict the column moves one step away from the reference column; with the
			// center at 10 and leftDisplace false, a chain colliding at 10 tries 11, 12 and so on,
			// while one at 9 tries 8, 7.
			if (locationIsWrong)
			{
				if (x > layoutCenter.x)
					x++;
				else if (x < layoutCenter.x || leftDisplace)
					x--;
				else
					x++;
			}
		}

		// After a free column is found, every object of the chain is locked in both directions, so
		// later chains must avoid it.
		Object currentObj = jobObject;
		
		while (currentObj != null)
			if (currentObj instanceof JobModule)
			{
				JobModule currentModule = (JobModule) currentObj; 
				lockModule(currentModule);
				currentObj = currentModule.getOutput();
			}
			else
			{
				JobBufferable currentBuffer = (JobBufferable) currentObj; 
				lockBuffer(currentBuffer);
				currentObj = getNextObject(currentBuffer);
			}		
		
		currentObj = jobObject;

		while (currentObj != null)
			if (currentObj instanceof JobModule)
			{
				JobModule currentModule = (JobModule) currentObj; 
				lockModule(currentModule);
				currentObj = currentModule.getInput();
			}
			else
			{
				JobBufferable currentBuffer = (JobBufferable) currentObj; 
				lockBuffer(currentBuffer);
				currentObj = getPrevObject(currentBuffer);
			}		
		// Reports a move only when the final column differs from the starting one, which drives
		// the repeated sweeps in the repair loop.
		return x != oldX;
	}

	/**
	 * Depth-first search from an unplaced module through its buffers for the first object with
	 * known coordinates; the recursion mark prevents revisiting an object on the current path, and
	 * it is cleared before returning.
	 */
	private JobObject getNearestLocatedObject(JobModule module)
	{
		if (!isIndefiniteLocation(module))
			return module;
		
		module.getData().inRecursion = true;
		JobBufferIterator bi = new JobBufferIterator(module);
		for (JobBufferable buffer = bi.next(); buffer != null; buffer = bi.next())
		{
			if (!buffer.getData().inRecursion)
			{
				JobObject result = getNearestLocatedObject(buffer);
				if (result != null)
				{
					module.getData().inRecursion = false;
					return result;
				}
			}
		}
		
		module.getData().inRecursion = false;
		return null;
	}
	
	/**
	 * Searches the owner module first and then each linked buffer, returning the first placed
	 * object or null when the connected group has no placed object.
	 */
	private JobObject getNearestLocatedObject(JobBufferable buffer)
	{
		if (!isIndefiniteLocation(buffer))
			return buffer;
		
		buffer.getData().inRecursion = true;
		JobObject result = null;
		JobModule ownerModule = buffer.getOwner();
		if (!ownerModule.getData().inRecursion)
			result = getNearestLocatedObject(buffer.getOwner());
		
		if (result == null)
		{
			for (JobBufferable opstBuffer : buffer.getOppositeBuffers())
			{
				if (!opstBuffer.getData().inRecursion)
				{
					result = getNearestLocatedObject(opstBuffer);
					if (result != null)
						break;
				}
			}
		}

		buffer.getData().inRecursion = false;
		return result;
	}

	/**
	 * A placed module or buffer spreads its rows to neighbours; an unplaced one is positioned from
	 * its nearest placed neighbour, or parked outside the flow when its group has none.
	 */
	private void validateLocation(JobObject jobObj)
	{
		if (jobObj instanceof JobModule)
		{
			JobModule module = ((JobModule) jobObj);

			// Starting from the module's current row applies the row rules to its buffers, and the
			// input and output calls then carry them across links.
			if (!isIndefiniteLocation(module))
			{
				validateAdjacency(module, module.getY());	
				validateAdjacency(module.getInput());
				validateAdjacency(module.getOutput());
			}
			else
			{
				JobObject locatedObject = getNearestLocatedObject(module);
				if (locatedObject != null)
					validateAdjacency(locatedObject);
				else
				{
					// Поместим в позицию за границами потока, если для нее нет соседних объектов
					module.setX(flowBounds.x + flowBounds.width);
					module.setY(flowBounds.y);
					// Widening the bounds makes the next parked object take the next column; with
					// bounds x=0 and width 8, this object takes column 8 and the next takes 9.
					flowBounds.width++;
					
					validateAdjacency(module, module.getY());	
					validateAdjacency(module.getInput());
					validateAdjacency(module.getOutput());
				}
			}
		}
		else
		{
			JobBufferable buffer = (JobBufferable) jobObj;
			
			if (!isIndefiniteLocation(buffer))
			{
				validateAdjacency(buffer);
			}
			else
			{
				JobObject locatedObject = getNearestLocatedObject(buffer);
				if (locatedObject != null)
					validateAdjacency(locatedObject);
				else
				{
					// Если не удалось определить местоположение буффера,
					// Поместим в позицию за границами потока
					buffer.setX(flowBounds.x + flowBounds.width);
					buffer.setY(flowBounds.y);
					flowBounds.width++;
					
					validateAdjacency(buffer);
				}
			}
		}
	}
	
	/**
	 * Pushes off the owner's row any module sitting between the owner and its auxiliary buffer,
	 * and queues the buffer when a visible module sits in its own column along its link; the
	 * return value is true only when a module was moved.
	 */
	private boolean validateAuxBuffer(JobBufferable auxBuffer)
	{
		boolean result = false;
		JobModule ownerModule = auxBuffer.getOwner(); 
		// A buffer without a column is queued for a later pass and not checked now.
		if (auxBuffer.getX() == Integer.MIN_VALUE)
		{
			shadyObjects.add(auxBuffer);
			return false;
		}
		
		int y1;
		int y2;
		int x;
		int y = ownerModule.getY(); 
		int maxX = Math.max(ownerModule.getX().intValue(), auxBuffer.getX());
		
		// Scans the cells strictly between the owner's column and the buffer's column; owner at 3
		// and buffer at 6 gives columns 4 and 5.
		for (x = Math.min(ownerModule.getX().intValue() + 1, auxBuffer.getX() + 1); x < maxX;  x++)
		{
			LockData lock = getLock(x, ownerModule.getY());
			if (lock != null)
			{
				if (lock.module != null)
				{
					JobModule module = lock.module;
					
					// The center module is never pushed; the buffer's owner moves instead.
					if (module == centerModule)
						module = auxBuffer.getOwner();
					
					unlockModule(module);
					// The occupant moves one row away from the reference row, up when the owner is
					// above it and down otherwise, and is unlocked first so its old cell no longer
					// names it.
					validateAdjacency(module, y < layoutCenter.y ? y - 1 : y + 1);
					if (JobUtilities.isVisible(module))
						shadyObjects.add(module);
					
					result = true;
				}
			}
		}
		
		if (auxBuffer.getType() == BufferType.OUTPUT)
		{
			y1 = ownerModule.getY();
			y2 = auxBuffer.getY();
		}
		else
		{
			// For an input the span starts one row below its highest opposite buffer, or at the
			// owner's row if that is higher, and ends at the owner's row.
			y1 = ownerModule.getY();
			for (JobBufferable opstBuffer : auxBuffer.getOppositeBuffers())
				if (opstBuffer.getY() + 1 < y1)
					y1 = opstBuffer.getY() + 1;
			y2 = ownerModule.getY();
		}
		// A visible module anywhere in that span queues the buffer again, once for each such cell.
		for (y = y1; y <= y2; y ++)
		{
			LockData lock = getLock(auxBuffer.getX(), y);
			if (lock != null)
				if (lock.module != null && JobUtilities.isVisible(lock.module))
					shadyObjects.add(auxBuffer);
		}

		return result;
	}
	
	
	private void validateAdjacency(JobObject jobObject)
	{
		if (jobObject instanceof JobModule)
			validateAdjacency((JobModule) jobObject, ((JobModule) jobObject).getY());
		else
			validateAdjacency((JobBufferable) jobObject);
	}
	
	/**
	 * Applies the row rules across a buffer's links: the owner sits one row below an input and on
	 * the row of an output; unplaced linked buffers get a row and column; placed ones are moved to
	 * match. The recursion mark on this buffer stops the propagation from coming back to it.
	 */
	private void validateAdjacency(JobBufferable buffer)
	{
		buffer.getData().inRecursion = true;
		int newModuleY;

		JobModule module = buffer.getOwner();
		if (!module.getData().inRecursion)
		{
			newModuleY = module.getY();
			if (isIndefiniteLocation(module))
			{
				// An unplaced owner takes the main buffer's column, or the column left of an
				// auxiliary buffer, matching the one-column offset given to auxiliary buffers in
				// the module rules.
				if (buffer instanceof JobMainBuffer)
					module.setX(buffer.getX());
				else
					module.setX(buffer.getX() - 1);
				
				if (buffer.getType() == BufferType.INPUT)
					newModuleY = buffer.getY() + 1;
				else
					newModuleY = buffer.getY();
				
				validateAdjacency(module, newModuleY);
				// Блоки вспомогательных буфферов помещаем в список 
				// shadyObjects для более точного определения положения по отношению к другим буфферам. 
				if (!(buffer instanceof JobMainBuffer))
					shadyObjects.add(module);
			}
			else
			{
					// модуль располагается ниже входного буффера и не ниже выходного
					if (buffer.getType() == BufferType.INPUT)
					{
						// A placed owner moves only when an input is at or below it, or an output
						// is above it; otherwise it stays.
						if (buffer.getY() >= module.getY().intValue())
							newModuleY = buffer.getY() + 1;
					}
					else
						if (buffer.getY() < module.getY().intValue())
							newModuleY = buffer.getY();

				// Блоки вспомогательных буфферов помещаем в список 
				// shadyObjects для более точного определения положения по отношению к другим буфферам.
				if (newModuleY != module.getY().intValue())
				{
					validateAdjacency(module, newModuleY);

					if (!(buffer instanceof JobMainBuffer))
					{
						shadyObjects.add(module);
					}
				}
			}
		}
		
		// Only linked buffers not already on the current propagation path are handled.
		for (JobBufferable opstBuffer : buffer.getOppositeBuffers())
		{
			if (!opstBuffer.getData().inRecursion)
			{
				if (isIndefiniteLocation(opstBuffer))
				{
					// An unplaced linked buffer is put right of the earlier entries in the link
					// list: from column 4, with a placed entry at 7 and then an unplaced one, the
					// target lands at 9 (7+1, then +1).
					int bufferX = buffer.getX();

					for (JobBufferable op2 : buffer.getOppositeBuffers())
					{
						if (opstBuffer == op2)
							break;
						
						if (isIndefiniteLocation(op2))
							// new x position
							bufferX++;
						else
							// new x position
							bufferX = op2.getX() + 1;
					}
					
					opstBuffer.setX(bufferX);
					opstBuffer.setY(buffer.getY());

					shadyObjects.add(opstBuffer);
					validateAdjacency(opstBuffer);
				}
				else
					if (opstBuffer.getY() != buffer.getY())
					{
						// The far end of a link is moved only in the direction the flow allows:
						// the output feeding a single link always joins this input's row, one
						// feeding several links moves up only, and an input fed by this output
						// moves down only.
						int oldY = opstBuffer.getY();
						
						if (buffer.getType() == BufferType.INPUT)
						{
							if (opstBuffer.getOppositeBuffers().size() < 2) // у буффера с одной связью выравниваем по строке
								opstBuffer.setY(buffer.getY());
							else
								if (buffer.getY() < opstBuffer.getY())
									opstBuffer.setY(buffer.getY());
						}
						else
						{
							if (buffer.getY() > opstBuffer.getY())
								opstBuffer.setY(buffer.getY());
						}
						
						if (oldY != opstBuffer.getY()) // если координата была изменена
						{
							// последующая корректировка позиции
							opstBuffer.setY(buffer.getY());
							// Moved auxiliary buffers are queued; a moved main output with several
							// links that went up queues all its linked buffers, as their rows may
							// no longer fit.
							if (!(opstBuffer instanceof JobMainBuffer))
								shadyObjects.add(opstBuffer);
							else
								if (opstBuffer.getType() == BufferType.OUTPUT && opstBuffer.getOppositeBuffers().size() > 1 && oldY > opstBuffer.getY())
									shadyObjects.addAll(opstBuffer.getOppositeBuffers());

							validateAdjacency(opstBuffer);
						}
					}
			}
		}
		
		buffer.getData().inRecursion = false;
	}

	/**
	 * Moves the module to the requested row if it differs, then puts its buffers back in place
	 * relative to it: the input one row above, the output on the same row, and the auxiliary and
	 * pseudo buffers beside it.
	 */
	private void validateAdjacency(JobModule module, int moduleY)
	{
		int newBufferY;
		int oldY;
		TempModuleData mdlData = module.getData();
		
		if (moduleY != module.getY().intValue())
		{
			// Если блок выходит за границы потока, то произойдет ошибка обработки.
			if (flowBounds.height > 0 && moduleY != Integer.MIN_VALUE && Math.abs(flowBounds.y - moduleY) > 30 * flowBounds.height)
			{
				// A row more than 30 flow heights from the top row (height 4 and top row 0 make
				// row 121 too far) is treated as a runaway layout: a message is shown and the run
				// stops with IllegalStateException.
				JOptionPane.showMessageDialog(null, Translator.translateJobEditor("ERROR_PROCESSING_JOB_LAYOUT"));
				throw new IllegalStateException(Translator.translateJobEditor("ERROR_PROCESSING_JOB_LAYOUT"));
			}
			// A locked module is unlocked at its old cell and locked again at the new one, so its
			// cell reference follows it; the old cell keeps its flags.
			if (!mdlData.lock)
				module.setY(moduleY);
			else
			{
				if (mdlData.lock)
					unlockModule(module);
				module.setY(moduleY);
				if (mdlData.lock)
					lockModule(module);
			}
		}
			
		// Marks the module so buffer propagation started from here does not call back into it.
		module.getData().inRecursion = true;
		
		JobMainBuffer inputBuffer = module.getInput();

		if (!inputBuffer.getData().inRecursion)
		{
			if (isIndefiniteLocation(inputBuffer))
			{
				inputBuffer.setX(module.getX());
				inputBuffer.setY(module.getY() - 1);
				
				validateAdjacency(inputBuffer);
			}
			else
			{
				// A placed input is pulled back one row above the module when it has no links or
				// is not above the module; a linked input already higher keeps its row.
				if (inputBuffer.getOppositeBuffers().isEmpty() || inputBuffer.getY() >= module.getY().intValue())
				{
					newBufferY = module.getY().intValue() - 1;
					if (inputBuffer.getY() != newBufferY)
					{
						inputBuffer.setY(newBufferY);
						
						validateAdjacency(inputBuffer);
					}
				}
			}
		}

		JobMainBuffer outputBuffer = module.getOutput();
		if (!outputBuffer.getData().inRecursion)
		{
			if (isIndefiniteLocation(outputBuffer))
			{
				outputBuffer.setX(module.getX());
				outputBuffer.setY(module.getY());
				
				validateAdjacency(outputBuffer);
			}
			else
			{
					// A placed output is reset to the module row when it has no links or lies
					// above the module; a linked output below keeps its row.
					if (outputBuffer.getOppositeBuffers().isEmpty() || outputBuffer.getY() < module.getY().intValue())
					{
						newBufferY = module.getY().intValue();
						if (outputBuffer.getY() != newBufferY)
						{
							outputBuffer.setY(newBufferY);
							validateAdjacency(outputBuffer);
						}
					}
			}
		}
		
		
		for (JobAuxBuffer auxBuffer : module.getAuxiliaryBuffers())
		{
			if (!auxBuffer.getData().inRecursion)
			{
				oldY = auxBuffer.getY();
				// An unplaced auxiliary buffer takes the row its type requires and the column
				// right of the module's other placed buffers of the same type with a lower number,
				// or module column + 1 when there are none.
				if (isIndefiniteLocation(auxBuffer))
				{
					if (auxBuffer.getType() == BufferType.INPUT)
						auxBuffer.setY(module.getY().intValue() - 1);
					else
						auxBuffer.setY(module.getY());
					
					DtParAuxBuffer dtBuffer = (DtParAuxBuffer) auxBuffer.getDtParameter();

					int maxX = module.getX();
					
					for (JobAuxBuffer buffer : module.getAuxiliaryBuffers())
					{
						if (!isIndefiniteLocation(buffer) && buffer.getType() == auxBuffer.getType() && 
								((DtParAuxBuffer) buffer.getDtParameter()).getNumber() < dtBuffer.getNumber() &&
								buffer.getX() > maxX)
							maxX = buffer.getX();
					}

					auxBuffer.setX(maxX + 1);
				}
				else
				{
					if (auxBuffer.getType() == BufferType.INPUT)
					{
						if (auxBuffer.getOppositeBuffers().isEmpty() || auxBuffer.getY() >= module.getY().intValue())
							auxBuffer.setY(module.getY().intValue() - 1);
					}
					else
					{
						if (auxBuffer.getOppositeBuffers().isEmpty() || auxBuffer.getY() < module.getY().intValue())
							auxBuffer.setY(module.getY());
					}
				}
				
				// A changed row queues the buffer and carries the change across its links; an
				// unplaced buffer counts as changed whenever its row was unset.
				if (oldY != auxBuffer.getY())
				{
					shadyObjects.add(auxBuffer);
					validateAdjacency(auxBuffer);
				}
			}
		}

		// Вызываем для псевдобуффера, если тот есть
		JobPseudoBuffer jobPseudoBuffer = JobUtilities.getPseudoBuffer(module);
		if (jobPseudoBuffer != null && !jobPseudoBuffer.getData().inRecursion)
		{
			 oldY = jobPseudoBuffer.getY();
			if (isIndefiniteLocation(jobPseudoBuffer))
			{
				if (jobPseudoBuffer.getType() == BufferType.INPUT)
				{
					jobPseudoBuffer.setY(module.getY().intValue() - 1);
				}
				else
				{
					jobPseudoBuffer.setY(module.getY());
				}
				// An unplaced pseudo-buffer always takes the column right of the module.
				jobPseudoBuffer.setX(module.getX() + 1);
			}
			else
			{
				if (jobPseudoBuffer.getType() == BufferType.INPUT)
				{
					if (jobPseudoBuffer.getOppositeBuffers().size() == 0 || jobPseudoBuffer.getY() >= module.getY().intValue())
						jobPseudoBuffer.setY(module.getY().intValue() - 1);
				}
				else
				{
					if (jobPseudoBuffer.getOppositeBuffers().size() == 0 || jobPseudoBuffer.getY() < module.getY().intValue())
						jobPseudoBuffer.setY(module.getY());
				}
			}
			if (oldY != jobPseudoBuffer.getY())
			{
				shadyObjects.add(jobPseudoBuffer);
				validateAdjacency(jobPseudoBuffer);
			}
		}
		
		module.getData().inRecursion = false;
	}
}
