/*
 * Rule that splits its members into full ones, which hold a value and are not disabled, and empty
 * ones, then sets states from that split. Full members get fullState. Empty members get beginState
 * while no member is full and emptyState once one is. memberChanged re-sorts the changed member,
 * records the move for undo and reapplies states. fillEmptyMembers fills empty members once any
 * member is full.
 */
package ru.dorroria.xjob.job.relation;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.undo.JobCommandStack;
import ru.dorroria.xjob.job.undo.JobUndoCommand;
import ru.dorroria.xjob.job.undo.JobUndoManager;

class Group extends JobStateRelation {
	private final JobValueState beginState;
	private final JobValueState emptyState;
	private final JobValueState fullState;

	private final Set<RelationMember> emptyMembers;
	private final Set<RelationMember> fullMembers = new HashSet<RelationMember>(1);
	/**
	 * Maps dictionary objects to registered members, so a member passed in is replaced by the one
	 * held in the sets.
	 */
	private final Map<DtDrawObject, RelationMember> dict2members;

	Group(List<RelationMember> members, JobValueState beginState, JobValueState emptyState, JobValueState fullState) {
		this.beginState = beginState;
		this.emptyState = emptyState;
		this.fullState = fullState;

		emptyMembers = new HashSet<RelationMember>(members.size());
		dict2members = new HashMap<DtDrawObject, RelationMember>(members.size());
		for(RelationMember mem : members) {
			dict2members.put(mem.getDtObject(), mem);
			// The initial placement is not recorded as an undo command.
			sort(mem, false);
		}
		setStates();
	}

	private RelationMember getRealMember(DtDrawObject ddo) {
		return dict2members.get(ddo);
	}

	//Переносит член в множество полных или пустых; true, если он сменил множество
	private boolean sort(RelationMember member, boolean storeCommand) {
		// add returns false when the member is already in that set, so a member whose side is
		// unchanged yields false and records no command.
		if(member.isContainValue() && member.getState() != JobValueState.DISABLED) {
			if(fullMembers.add(member)) {
				emptyMembers.remove(member);
				if(storeCommand) {
					storeCommand(member, false);
				}
				return true;
			}
		} else {
			if(emptyMembers.add(member)) {
				fullMembers.remove(member);
				if(storeCommand) {
					storeCommand(member, true);
				}
				return true;
			}
		}
		return false;
	}

	private void setStates() {
		boolean anotherPass;
		do {
			anotherPass = false;
			// cs becomes emptyState as soon as fullMembers has any element.
			JobValueState cs = beginState;
			for(RelationMember relm : fullMembers) {
				cs = emptyState;
			}
			try {
				for(RelationMember emptyMember : emptyMembers) {	//Устанавливаем пустым членам соответствующее состояние
					emptyMember.setState(cs);
				}
				for(RelationMember fullMember : fullMembers) {		//Устанавливаем полным членам соответствующее состояние
					fullMember.setState(fullState);
				}
			} catch(ConcurrentModificationException ce) {
				// A setState call may lead to a set changing while it is iterated; the whole pass
				// is then redone, with cs recomputed.
				anotherPass = true;
			}
		}
		while(anotherPass);
	}

	private void storeCommand(RelationMember member, boolean fromFullToEmpty) {
		JobUndoManager.getInstance().addCommand(new MoveMemberCommand(member, fromFullToEmpty));
	}

	@Override
	public void memberChanged(RelationMember value) {
		// The lookup is by dictionary object, so any object sharing one with a registered member
		// updates that registered member.
		value = getRealMember(value.getDtObject());
		if(sort(value, true)) {
			setStates();
		}
	}

	@Override
	public JobValueState getMemberState(RelationMember member) {
		member = getRealMember(member.getDtObject());
		if(fullMembers.contains(member)) {
			return fullState;
		} else {
			// Same rule as setStates: beginState when no member is full, otherwise emptyState.
			JobValueState cs = beginState;
			for(RelationMember relm : fullMembers) {
				cs = emptyState;
			}
			return cs;
		}
	}

	/**
	 * Проверяет наличие хотя бы одного полного члена. Если такой член существует,
	 * то метод заполняет пустые коды в пустых членах
	 */
	@Override
	public void fillEmptyMembers() {
		if(fullMembers.size() == 0) {
			return;
		}
		if(emptyMembers != null) {
			for(RelationMember obj : emptyMembers) {
				// In empty groups, each empty-code checkbox parameter of every occurrence is set
				// to "1".
				if(obj instanceof JobGroup && obj.isContainEmptyCode()) {
					for(JobOccurence occ : ((JobGroup)obj).getOccurences()) {
						for(JobValue val : occ.getChildren()) {
							if((val.getDtObject() instanceof DtParCheckBox) && val.isContainEmptyCode()) {
								((JobParameter)val).setValue("1");
							}
						}
					}
				} else if(obj instanceof JobParMenu) {
					JobParMenu par_menu = (JobParMenu)obj;
					for(JobValue value : par_menu.getChildren()) {
						// Each matching child sets the value in turn, so the last child with an
						// empty code whose ID differs from the menu's empty ID wins.
						if(value.isContainEmptyCode() && !value.getDtObject().getId().equals(par_menu.getEmptyID())) {
							par_menu.setValue(value.getDtObject().getId());
						}
					}
				}
			}
		}
	}

//Команда, перемещающая член из множества пустых в множество полных (или обратно)
	class MoveMemberCommand extends JobUndoCommand {
		private final RelationMember member;
		private final boolean fromFullToEmpty;

		//fromFullToEmpty == true - перемещение из множества полных в множество пустых, false - обратное перемещение
		MoveMemberCommand(RelationMember member, boolean fromFullToEmpty) {
			this.member = member;
			this.fromFullToEmpty = fromFullToEmpty;
		}

		//Отмена команды - перемещение члена обратно в исходную коллекцию
		@Override
		public void undo(JobCommandStack subcommands) {
			// undo and redo only move the member between sets; member states are not recomputed
			// here.
			if(fromFullToEmpty) {
				move(emptyMembers, fullMembers);
			} else {
				move(fullMembers, emptyMembers);
			}
		}

		@Override
		public void redo(JobCommandStack subcommands) {
			if(fromFullToEmpty) {
				move(fullMembers, emptyMembers);
			} else {
				move(emptyMembers, fullMembers);
			}
		}

		@Override
		public void die() {}

		private void move(Set<RelationMember> from, Set<RelationMember> to) {
			from.remove(member);
			to.add(member);
		}

		@Override
		public String toString() {
			return "MoveMemberCommand: member = " + member + ", fromFullToEmpty = " + fromFullToEmpty;
		}
	}
}
