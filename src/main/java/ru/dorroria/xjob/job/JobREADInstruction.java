/*
 * Represents a *READ instruction in a job. It points at a file, either local or on a remote host
 * written as "host:path", and collects the library definitions found in that file. setPath splits
 * the path, rereads the file and then registers an undoable ChangePathCommand. readContent parses
 * into a fresh set, compares it with the old set to keep existing library objects where it can,
 * and moves the state to Linked or Broken. Each state change recomputes correctness, and the
 * parent is told when correctness flips. The libraries are read-only to callers through a wrapper
 * that is rebuilt whenever the set is replaced.
 */
package ru.dorroria.xjob.job;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.dorroria.xjob.visualizers.text.ModuleNaming;
import ru.telbeza.core.foundation.application.console.ExtCommand;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "READInstruction", propOrder = {"libraries"})
public class JobREADInstruction
extends JobObjectVisualizable
implements JobExternalInstruction {

	@XmlElements({
		@XmlElement(name = "readLib", type = ReadLib.class)
	})
	private Set<JobLibrary> libraries = new HashSet<JobLibrary>(1);
        
        @XmlTransient
	private Set<JobLibrary> librariesWrapper = Collections.unmodifiableSet(libraries);
	
	@XmlAttribute(required = true)
	private String path = "";
        
	@XmlTransient
	private String host="";
        
	@XmlTransient
	private String filepath="";
        
	@XmlTransient
	private State state = State.Broken;
        
	@XmlTransient
	private boolean selected = false;
	
	@XmlAttribute(name = "comment")
	private boolean commentedOut = false;
	
	public JobREADInstruction() {
		setCorrect(false);
	}
	
	public JobREADInstruction(Job parent, String path) {
		this.setCorrect(false);
		this.setParent(parent);
		this.setPath(path);
	}

	@Override
	public JobObject getCopy() {
		// Copies the path, its host and file split, and the state directly, without rereading the
		// file.
		JobREADInstruction copyInstr = (JobREADInstruction) super.getCopy();
		if (copyInstr == null) return null;
		copyInstr.path = path;
		copyInstr.host = host;
		copyInstr.filepath = filepath;
		copyInstr.state = state;
		return copyInstr;
	}

	public Set<JobLibrary> getLibraries() {
		return librariesWrapper;
	}

	public String getPath() {
		return path;
	}
	
	public String getFilePath() {
		return filepath;
	}

	public String getHost() {
		return host;
	}
	
	@Override
	public boolean isSelected() {
		return selected;
	}
	
	@Override
	public void setSelected(boolean value) {
		selected = value;
	}
	
	@Override
	public boolean isCommentedOut() {
		return commentedOut;
	}
	
	@Override
	public void setCommentedOut(boolean value) {
		this.commentedOut = value;
	}
	
	@Override
	public JobFlowViolation check() {
		if (this.state == State.Broken)
			return new JobFlowViolation(this,
					JobFlowViolation.Type.BROKEN_READ,null);
		return null;
	}

	@Override
	void updateCorrect(JobObject changeCorrectObject) {
		boolean oldCorrect = isCorrect();
		setCorrect(check() == null);
		if (changeCorrectObject != null) {
			if (oldCorrect != isCorrect()) {
				if (getParent() instanceof JobAbstractObject) {
					((JobAbstractObject) getParent()).updateCorrect(this);
				}
			}
		}
	}
	
	public void setPath(String value) {
		// The comparison uses the untrimmed value, so " a" after "a" is treated as a change even
		// though it trims to the same path.
		if (path != null && path.equals(value)) return;
		JobEvent je = new JobEvent(this, JobEvent.Type.External_Instruction_Value_Changed, path);
		// Built before path changes so that it captures the old path for undo.
		ChangePathCommand undoCommand = new ChangePathCommand(path, value);
		path = value.trim();
		int hDelimiter= this.path.indexOf(":");
		// Only a colon after the first character counts as a host separator: "srv:/data/x" gives
		// host "srv" and file "/data/x", while ":x" has the colon at index 0 and stays local with
		// file ":x".
		if(hDelimiter>0) {
			host = path.substring(0, hDelimiter);
			filepath = path.substring(hDelimiter +1);
		} else {
			host = "";
			filepath = path;
		}
		sendEvent(je);
		// The file is reread before the undo command is registered, so the new state is already
		// set when the command is recorded.
		readContent();
		JobUndoManager.getInstance().addCommand(undoCommand);
	}

	@Override
	public State getState() {
		return state;
	}

	private void setState(State state) {
		// Linked is always re-announced even when it is unchanged, so that a successful reread,
		// which always ends in Linked, still notifies listeners and reruns updateCorrect.
		if (state == State.Linked ||this.state != state) {
            State old = this.state;
            this.state = state;
            sendEvent(new JobEvent(this, JobEvent.Type.External_Instruction_State_Changed, old));
            updateCorrect(this);
        }
	}

	@Override
	public void doAfterLoad(Object parent) {
		super.doAfterLoad(parent);
		// After unmarshalling, the file is reread so that libraries and state match the file on
		// disk.
		connect();
	}

	@Override
	public boolean connect() {
		readContent();
		return state == State.Linked;
	}

	private void readContent()  {
		File f = new File(filepath);
		// The existence check only applies to local files; a remote path always goes on to
		// parsing.
		if (host.equals("") && (!f.exists() || !f.canRead())) {
			// ошибка
			setState(State.Broken);
			return;
		}
        Set<JobLibrary> toRemove = libraries;
		// The old set is kept as toRemove so the parse can be rolled back and the two sets
		// compared.
		libraries = new HashSet<JobLibrary>(toRemove.size());
		try {
			lightParse(f, libraries);
		} catch (JobException e) {
			// Не удалось сделать libraries корректными
			// Откатываем меняшки
			libraries = toRemove;
			setState(State.Broken);
			return;
		}
		// библиотеки, общие для старого и нового списков
		Set<JobLibrary> common = new HashSet<JobLibrary>(libraries);
		// Compares old and new by the libraries' own equality; toRemove and toAdd then hold only
		// the entries that disappeared or appeared.
		common.retainAll(toRemove);
		// получаем списки пропавших и новых библиотек
        Set<JobLibrary> toAdd = new HashSet<JobLibrary>(libraries);
        toRemove.removeAll(common);
        toAdd.removeAll(common);
		// Обрабатываем случай, если изменилась только одна библиотека
		if (toRemove.size() == toAdd.size() && toAdd.size() ==1) {
			// Можно просто изменить номер
			if (toRemove.iterator().next().getType().equals(toAdd.iterator().next().getType())) {
				// Тип не изменился
				JobLibrary old = toRemove.iterator().next();
				old.setNumber(toAdd.iterator().next().getNumber());
				// удаляем новую, добавляем старую
				libraries.removeAll(toAdd);
				toAdd.clear();
				libraries.add(old);
			}
		} else {
			// Считаем, что это все еще один файл, но в нем многое изменилось
			// Генерируем для каждой удаленной библиотеки событие удаления
			Job j = (Job) getParent();
			for (JobLibrary lib : toRemove) {
				j.sendEvent(new JobEvent(j, JobEvent.Type.Instruction_Removed, lib));
			}
		}
		// если все хорошо, то перечитали. Пусть состояние сменится.
		librariesWrapper = Collections.unmodifiableSet(libraries);
		setState(State.Linked);
	}

	//перечитывает файл и разбирает все определения библиотек
	private void lightParse(File file, Set<JobLibrary> libs) throws JobException {
		if(!host.equals("")) {
			try{
				ExtCommand.ProcessResult result;
				// The remote file is fetched by running the external rcat command with
				// "host:absolutePath" and reading its standard output lines.
				result = ExtCommand.execute(new String[]{"rcat",host + ":" + file.getAbsolutePath()});
				List<String> lines = result.output.getStandardOutput();
				if (lines != null){
					for (String text : lines){
						if (text.startsWith(ModuleNaming.libraryDefinition())){
							try{//попытка парсинга, если определение неправильное, тогда на сл. итерацию
								String libOption = text.substring(8,10);
								byte libNumber = Byte.parseByte(text.substring(11,13).trim());
								ReadLib library = new ReadLib(JobREADInstruction.this, libOption,libNumber);
								libraries.add(library);
							} catch (Exception e) {
								continue;
							}
						}
							   
					} // вышли из for
				}
			} catch (IOException e){
				return;
			}
		}
		else{
		try {
			FileReader source = new FileReader(file);
			LineNumberReader reader = new LineNumberReader(source);
			String text = reader.readLine();
			while (text != null) {
				if (text.startsWith(ModuleNaming.libraryDefinition())) {
					try{//попытка парсинга, если определение неправильное, тогда на сл. итерацию
						String libOption = text.substring(8,10);
						byte libNumber = Byte.parseByte(text.substring(11,13).trim());
						ReadLib library = new ReadLib(JobREADInstruction.this, libOption, libNumber);
						libraries.add(library);
					} catch (Exception e) {
						// ну не распарсили
					}
				}
				text = reader.readLine();		
			}
			reader.close();
		} catch (IOException e) {
			return;
		}
		}
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	private static class ReadLib extends JobAbstractLibrary {
		
		private static final long serialVersionUID = -8177401068952502490L;
		ReadLib() {
		}
		ReadLib(JobObject parent, String type,byte number) throws JobException {
			super(type, number);
			setParent(parent);
		}
		@Override
		public String getOrigin() {
			return "linked by *READ";
		}
	}
	
	// Undo and redo both go back through setPath, so each one rereads the file and its state is
	// recomputed.
	class ChangePathCommand
	extends JobUndoCommand {
		
		private final String oldPath;
		private final String newPath;
		
		ChangePathCommand(String oldPath, String newPath) {
			this.oldPath = oldPath;
			this.newPath = newPath;
		}

		@Override
		public void undo(JobCommandStack subcommands) {
			setPath(oldPath);
		}

		@Override
		public void redo(JobCommandStack subcommands) {
			setPath(newPath);
		}

		@Override
		public void die() {
			
		}
		
		@Override
		public String toString() {
			return "Change path command FOR JobREAD: old = " + oldPath + ", new = " + newPath;
		}
		
	}

}
