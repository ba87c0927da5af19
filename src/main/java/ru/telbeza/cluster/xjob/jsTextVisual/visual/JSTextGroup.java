/*
 * Renders a job group, or a single parameter, as a run of text elements in the job document. The
 * possible elements are a leading newline and padding, a repeat marker, a '*' for repeatable
 * groups, a title or GSL coding, the children of each enabled occurrence, and a '...' or closing
 * coding. buildOccurenceElements walks an occurrence's values and uses the static predicates to
 * pick a visualizer for each; a menu parameter, checkbox or dependency relation can make one tango
 * element consume several values. The constructor registers this visualizer on its value and
 * builds the elements; later job events call refresh to destroy and rebuild them, or refreshState
 * to restyle them. While the group is being edited, its keymap toggles folding, cuts repeats and
 * appends comments, and copy and paste move whole groups whose structure matches.
 */
package ru.telbeza.cluster.xjob.jsTextVisual.visual;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtEnumTypeOfRelation;
import ru.dorroria.dict.DtGroup;
import ru.dorroria.dict.DtModule;
import ru.dorroria.dict.DtObject;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParComment;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParValue;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.dict.DtRelation;
import ru.dorroria.xjob.job.JobException;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobModule;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobOccurence;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValue;
import ru.dorroria.xjob.job.JobValueEvent;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.JobValueVisualizer;
import ru.dorroria.xjob.job.JobViolation;
import ru.dorroria.xjob.job.datatransfer.TransferableJobGroup;
import ru.dorroria.xjob.job.undo.JobUndoManager;
import ru.telbeza.cluster.xjob.jsTextVisual.JSTextJobViewFactory;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSMultipleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.actions.JSSingleAction;
import ru.telbeza.cluster.xjob.jsTextVisual.datatransfer.JSTransferHandler;
import ru.telbeza.cluster.xjob.jsTextVisual.main.JSTextJobDocument;
import ru.telbeza.cluster.xjob.jsTextVisual.margin.JSFoldingPoint;
import ru.telbeza.cluster.xjob.jsTextVisual.settings.JSTextColour;
import ru.telbeza.utils.Translator;

/**
 * One instance per rendered group or parameter; its elements are its own children in build order,
 * and it receives its JobValue's events from construction until kill.
 */
public class JSTextGroup extends JSTextVisualizer implements JSJobReflecter,JobValueVisualizer,JSFoldingPoint {
	
	/**
	 * Value shown here; addVisualizer in the constructor and removeVisualizer in kill bound the
	 * time during which update is called for it.
	 */
	private final JobValue					jobValue;
	/**
	 * Title element: a GroupDeclaration with the display name, or the left-hand GSL coding. It
	 * stays null when the title is hidden or when a parameter is shown in GSL coding mode, and
	 * several methods then fall back to the group's own offsets.
	 */
	protected JSTextVisualizer				title;
	/**
	 * Repeatable-group '*' element, created only when the title is shown and max occurrences
	 * exceed one.
	 */
	private JSTextVisualizer				star=null;
	private final JSTextVisualizer			open=null;
	/**
	 * Right-hand GSL coding element, set only in GSL coding mode when the spec has such a coding.
	 */
	private JSTextVisualizer				close=null;
	/**
	 * The '...' element shown in place of the children of a folded group.
	 */
	private JSTextVisualizer				dots=null;
	/**
	 * Set by buildElements when layoutHorizontally allows it, then passed down so that parameters
	 * share one line, separated by commas.
	 */
	private boolean							horizontalLayout=false;
	/**
	 * Fixed in the constructor, so every rebuild by refresh keeps the same leading-newline
	 * decision.
	 */
	private final boolean					newline;
	private final boolean					hideTitle;
	private final boolean					repeatMarker;
	/**
	 * True when the GSL coding supplied the indent; buildElements then shortens the padding to
	 * make room for the repeat marker and the star.
	 */
	private boolean							GSLIndentMode=false;
	private final Keymap					keymap;
	/**
	 * Indent given to the constructor, or replaced by the GSL coding indent; each build starts
	 * counting from it.
	 */
	private int								initialIndent;
	
	/**
	 * Display name for a spec, based on the document's name mode and name case settings.
	 */
	static public String getTitle(JSTextJobDocument doc, DtObject spec) {
		String full=spec.getName();
		int idx=full.lastIndexOf("/ ");
		String gsl=idx>0? full.substring(idx+2) : null;
		String desc=idx>0? full.substring(0,idx) : null;
		String name=null;
		
		// The name is split at its last '/ ' only when that separator is past position 0. For
		// example, 'Output file/ OF' gives desc 'Output file' and gsl 'OF'. TextOnly yields
		// 'Output file', TextThenGSL yields the whole name, GSLOnly and GSLCoding yield 'OF', and
		// GSLThenText yields 'OF    Output file', with the code left-justified in five columns.
		// Without a separator, every mode yields the full name.
		switch(doc.getNames()) {
			case TextOnly		: name=desc==null? full : desc;
								  break;
			case TextThenGSL	: name=full;
								  break;
			case GSLOnly		:
			case GSLCoding		: name=gsl==null? full : gsl;
								  break;
			case GSLThenText	: name=gsl==null? full : String.format("%-5s %s",gsl,desc);
								  break;
		}
		// Case conversion comes last; any other case setting keeps the name as built.
		switch(doc.getNameCase()) {
			case Upper	: return name.toUpperCase();
			case Lower	: return name.toLowerCase();
		}
		return name;
	}
	
	/**
	 * Structural equality of two group specs: same name, same min and max occurrences, and
	 * children of the same class at each position. Nested groups are compared recursively and
	 * other children by name only. Order matters, so children [a, b] do not match [b, a].
	 */
	static public boolean groupsMatch(DtGroup grp1, DtGroup grp2) {
		if(grp1.getName().equals(grp2.getName()) &&
		   grp1.getMinOccurs()==grp2.getMinOccurs() &&
		   grp1.getMaxOccurs()==grp2.getMaxOccurs()) {
			List<DtDrawObject> children1=grp1.getChildren();
			List<DtDrawObject> children2=grp2.getChildren();
			if(children1.size()!=children2.size()) return false;
			Iterator<DtDrawObject> c1=children1.iterator();
			Iterator<DtDrawObject> c2=children2.iterator();
			while(c1.hasNext()) {
				DtDrawObject child1=c1.next();
				DtDrawObject child2=c2.next();
				if(child1.getClass()!=child2.getClass()) return false;
				if(child1 instanceof DtGroup) {
					if(!groupsMatch((DtGroup)child1,(DtGroup)child2)) {
						return false;
					}
				}
				else {
					if(!child1.getName().equals(child2.getName())) return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Compares two occurrences value by value in order. Values must be of the same class; nested
	 * groups are compared through groupsMatch on their specs, and any other value is treated as a
	 * parameter and compared by spec name. Current values are never compared.
	 */
	static public boolean occurencesMatch(JobOccurence occ1, JobOccurence occ2) {
		List<JobValue>	children1=occ1.getChildren();
		List<JobValue>	children2=occ2.getChildren();
		if(children1.size()!=children2.size()) return false;
		Iterator<JobValue> c1=children1.iterator();
		Iterator<JobValue> c2=children2.iterator();
		while(c1.hasNext()) {
			JobValue child1=c1.next();
			JobValue child2=c2.next();
			if(child1.getClass()!=child2.getClass()) return false;
			if(child1 instanceof JobGroup) {
				if(!groupsMatch(((JobGroup)child1).getDtGroup(),((JobGroup)child2).getDtGroup())) {
					return false;
				}
			}
			else {
				if(!((JobParameter)child1).getDtParameter().getName().equals(((JobParameter)child2).getDtParameter().getName())) return false;
			}
		}
		return true;
	}
	
	/**
	 * Only the first option group that has the same name as grp decides the result. An empty list,
	 * or a list with no group of that name, gives false.
	 */
	static public boolean groupMatchesOptions(JobGroup grp, List<JobValue> options) {
		DtGroup grp1=grp.getDtGroup();
		for(JobValue opt: options) {
			if(opt instanceof JobGroup) {
				DtGroup grp2=((JobGroup)opt).getDtGroup();
				if(grp1.getName().equals(grp2.getName())) {
					return groupsMatch(grp1,grp2);
				}
			}
		}
		return false;
	}
	
	/**
	 * Walks both occurrences in lockstep, so to must have at least as many children, of the same
	 * kinds and in the same order. pasteGroup checks this with groupsMatch before copying. Nested
	 * groups are copied with all their occurrences; each parameter takes the source value or
	 * reverts to its default.
	 */
	static public void copyOccurenceValues(JobOccurence from, JobOccurence to) {
		Iterator<JobValue> fi=from.getChildren().iterator();
		Iterator<JobValue> ti=to.getChildren().iterator();
		while(fi.hasNext()) {
			JobValue fval=fi.next();
			JobValue tval=ti.next();
			if(fval instanceof JobGroup) {
				copyGroupOccurences((JobGroup)fval,(JobGroup)tval);
				continue;
			}
			if(fval.isDefaulted()) {
				((JobParameter)tval).setDefaultValue();
			}
			else {
				((JobParameter)tval).setValue(((JobParameter)fval).getValue());
			}
		}
	}
	
	/**
	 * Requires fgrp to have at least one occurrence, because the first one is read with get(0). A
	 * JobException is printed and ends the copy partway through.
	 */
	static public void copyGroupOccurences(JobGroup fgrp, JobGroup tgrp) {
		/*
		 * Remove all but the first occurence from tgrp, then copy the values of all
		 * occurences of fgrp into tgrp, adding occurences as needed
		 */
		try {
			while(tgrp.removeOccurence(1)!=null);
			copyOccurenceValues(fgrp.getOccurences().get(0),tgrp.getOccurences().get(0));
			// tgrp's kept first occurrence has already received fgrp's first; each further source
			// occurrence gets a newly appended target with the same enable flag before its values
			// are copied.
			for(JobOccurence focc: fgrp.getOccurences().subList(1,fgrp.getOccurences().size())) {
				JobOccurence tocc=tgrp.addOccurence(false);
				tocc.setEnable(focc.isEnable());
				copyOccurenceValues(focc,tocc);
			}
		}
		catch(JobException je) {
			System.err.println(je.getMessage());
			je.printStackTrace();
		}
	}
	
	/**
	 * Searches only enabled occurrences, from last to first, and descends into nested groups. A
	 * parameter, or a group whose occurrences are all disabled, gives false. buildElements uses
	 * this to brighten a title whose subtree requires input.
	 */
	static public boolean containsMandatoryChild(JobValue value) {
		if(value instanceof JobGroup) {
			JobGroup	group=(JobGroup)value;
			for(int i=group.getOccurences().size()-1; i>=0; --i) {
				JobOccurence	occur=group.getOccurences().get(i);
				if(occur.isEnable()) {
					for(int j=0; j<occur.getChildren().size(); ++j) {
						JobValue	val=occur.getChildren().get(j);
						if(val.getState()==JobValueState.MANDATORY || containsMandatoryChild(val)) return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True for a spec with an empty name whose non-empty default value is made only of ')'
	 * characters, such as '))'. buildOccurenceElements renders nothing for such parameters.
	 */
	static public boolean isDummyJSParameter(JobParameter param) {
		DtParameter	spec=param.getDtParameter();
		String		defaultValue=spec.getDefaultValue();

		return spec.getName().length()==0 && defaultValue!=null && defaultValue.length()>0 && defaultValue.replaceAll("\\)+","").length()==0;
	}
	
	/**
	 * The TreeMap orders keys by their index in the parent menu's item list, so all items must
	 * share one DtParMenu parent. Items with no name, an empty name or the translated HINT_NONE
	 * text are left out. Each kept item maps to the first value after valIndex whose spec name
	 * equals the item name ignoring case, or to null. Each search restarts at valIndex+1, so two
	 * items can map to the same value.
	 */
	static public Map<DtParMenuItem,JobValue> getTangoOptionChoices(List<DtParMenuItem> items, List<? extends JobValue> values, int valIndex) {
		/*
		 * Return an option to value mapping in the order of definition of the options
		 */
		Map<DtParMenuItem,JobValue> choices=new TreeMap<>((i1,i2) -> {
			List<DtParMenuItem>	items1=((DtParMenu)i1.getParent()).getItems();
			return Integer.compare(items1.indexOf(i1),items1.indexOf(i2));
		});
		for(DtParMenuItem item: items) {
			String name=item.getName();
			if(name!=null && name.length()!=0 && !name.equals(Translator.translateJobEditor("HINT_NONE"))) {
				JobValue matchingValue=null;
				for(int i=valIndex+1; i<values.size(); ++i) {
					JobValue val=values.get(i);
					if(val.getDtObject().getName().equalsIgnoreCase(name)) {
						matchingValue=val;
						break;
					}
				}
				choices.put(item,matchingValue);
			}
		}
		return choices;
	}
	
	/**
	 * A menu parameter forms a tango option when at least one item matches a following value and
	 * the matched values sit right after it, in item order. Example: param at 2 with items A, B,
	 * C; values at 3 named A and at 4 named C; B matches nothing. The expected positions 3 then 4
	 * are met, so the result is true. If C were at 5 instead, the result would be false.
	 */
	static public boolean isTangoOption(JobParameter param, List<? extends JobValue> values, int valIndex) {
		if(param.getDtParameter() instanceof DtParMenu) {
			DtParMenu spec=(DtParMenu)param.getDtParameter();
			List<DtParMenuItem> items=spec.getItems();
			int numOptions=items.size();
			if(numOptions>0) {
				Map<DtParMenuItem,JobValue> choices=getTangoOptionChoices(items,values,valIndex);
				int expectedIndex=valIndex+1;
				int matches=0;
				
				for(JobValue choice: choices.values()) {
					if(choice!=null) {
						int actualIndex=values.indexOf(choice);
						if(actualIndex!=expectedIndex++) {
							return false;
						}
						++matches;
					}
				}
				return matches>0;
			}
		}
		return false;
	}
	
	/**
	 * Builds one JSTextTangoOption at index and returns the number of non-null choices. The caller
	 * adds that count to valIndex, so the consumed values are not rendered again.
	 */
	static public int buildTangoOption(JobParameter param, List<? extends JobValue> values, int valIndex, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		List<DtParMenuItem> items=((DtParMenu)param.getDtParameter()).getItems();
		Map<DtParMenuItem,JobValue> choices=getTangoOptionChoices(items,values,valIndex);
		
		new JSTextTangoOption(parent,(JobParMenu)param,choices,index,indent,nl,false,rm);
		int consumed=0;
		for(JobValue option: choices.values()) {
			if(option!=null) ++consumed;
		}
		return consumed;
	}
	
	/**
	 * A menu parameter qualifies when at least one named item (not empty and not HINT_NONE)
	 * appears in a two-member inversion or link relation. Both members must carry the item's name:
	 * one is the item and the other a group directly under a module. parentGroup is not consulted.
	 */
	static public boolean isParameterPartOfTopLevelOption(JobModule module, JobGroup parentGroup, JobParameter param) {
		if(param.getDtParameter() instanceof DtParMenu) {
			DtParMenu spec=(DtParMenu)param.getDtParameter();
			List<DtParMenuItem> items=spec.getItems();
			int matches=0;
			
			for(DtParMenuItem item: items) {
				String name=item.getName();
				if(name!=null && name.length()!=0 && !name.equals(Translator.translateJobEditor("HINT_NONE"))) {
					boolean foundRelation=false;
					for(DtRelation rel: module.getDtOption().getRelations()) {
						if(rel.getDepend()==DtEnumTypeOfRelation.INVERSION___DEPENDENCY || rel.getDepend()==DtEnumTypeOfRelation.LINK___DEPENDENCY) {
							List<DtDrawObject> members=rel.getMembers();
							if(members.size()!=2 || !members.contains(item)) continue;
							DtDrawObject	dto1=members.get(0);
							DtDrawObject	dto2=members.get(1);
							// Skip if the relation members don't both have the item's name
							if(!dto1.getName().equals(name) || !dto2.getName().equals(name)) continue;
							if(dto1 instanceof DtParMenuItem && dto2 instanceof DtGroup && dto2.getParent() instanceof DtModule) {
								foundRelation=true;
								break;
							}
							else if(dto2 instanceof DtParMenuItem && dto1 instanceof DtGroup && dto1.getParent() instanceof DtModule) {
								foundRelation=true;
								break;
							}
						}
					}
					if(foundRelation) ++matches;
				}
			}
			return matches>0;
		}
		return false;
	}
	
	/**
	 * Only top-level groups qualify. The first two-member inversion or link relation containing
	 * the group whose other member is a menu item decides the result. That result is passAndDo
	 * over the module's groups with a predicate matching a parameter of that item's menu that
	 * isParameterPartOfTopLevelOption accepts.
	 */
	static public boolean isGroupPartOfTopLevelOption(JobModule module, JobGroup parentGroup, JobGroup group) {
		if(parentGroup==null) {
			for(DtRelation rel: module.getDtOption().getRelations()) {
				if(rel.getDepend()==DtEnumTypeOfRelation.INVERSION___DEPENDENCY || rel.getDepend()==DtEnumTypeOfRelation.LINK___DEPENDENCY) {
					List<DtDrawObject> members=rel.getMembers();
					if(members.size()!=2 || !members.contains(group.getDtGroup())) continue;
					// Takes the member that is not the group: if the group is at index 0 the other
					// member is 1, and otherwise it is 0.
					DtDrawObject dto=members.get(members.indexOf(group.getDtGroup())==0? 1:0);
					if(dto instanceof DtParMenuItem) {
						DtParMenu menu=(DtParMenu)dto.getParent(); 
						return JobValue.passAndDo(module.getGroups(),jv -> jv.getDtObject()==menu &&
								isParameterPartOfTopLevelOption(module,parentGroup,(JobParameter)jv),false);
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * For the first two-member inversion or link relation holding the group, finds the module
	 * parameter of the paired item's menu and builds one JSTextTangoOption. Returns how many
	 * values it took, or 0 when nothing was built.
	 */
	static public int buildTopLevelOption(JobModule module, JobGroup group, List<? extends JobValue> values, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		for(DtRelation rel: module.getDtOption().getRelations()) {
			if(rel.getDepend()==DtEnumTypeOfRelation.INVERSION___DEPENDENCY || rel.getDepend()==DtEnumTypeOfRelation.LINK___DEPENDENCY) {
				List<DtDrawObject> members=rel.getMembers();
				if(members.size()!=2 || !members.contains(group.getDtGroup())) continue;
				DtParMenuItem item=(DtParMenuItem)members.get(members.indexOf(group.getDtGroup())==0? 1:0);
				DtParMenu menu=(DtParMenu)item.getParent();
				if(JobValue.passAndDo(module.getGroups(),jv -> {
					if(jv.getDtObject()==menu) {
						Map<DtParMenuItem,JobValue> options=new HashMap<>();
						// Starting at the group's own position, each named item takes the current
						// value only if that group's name equals the item name ignoring case, and
						// only then advances. Example: values [A, C] with items A, B, C gives A to
						// A, B to null and C to C.
						int idx=values.indexOf(group);

						for(DtParMenuItem item1: menu.getItems()) {
							if(item1.getName()!=null && item1.getName().length()>0) {
								JobGroup choice=null;
								if(idx<values.size()) {
									JobGroup g=(JobGroup)values.get(idx);
									if(g.getDtGroup().getName().equalsIgnoreCase(item1.getName())) {
										++idx;
										choice=g;
									}
								}
								options.put(item1,choice);
							}
						}
						new JSTextTangoOption(parent,(JobParMenu)jv,options,index,indent,nl,false,rm);
						return true;
					}
					return false;
				},false)) {
					int consumed=0;
					
					// Reads the choices back from the element just inserted, which relies on the
					// new JSTextTangoOption sitting at index among parent's children.
					for(JobValue option: ((JSTextTangoOption)parent.children.get(index)).jvalueMap.values()) {
						if(option!=null) ++consumed;
					}
					return consumed;
				}
			}
		}
		return 0;
	}
	
	/**
	 * A checkbox qualifies only when the very next value is a group named like it, ignoring case.
	 * valIndex is a local copy, so the increment does not affect the caller.
	 */
	static public boolean isTangoNonRequiredProcedure(JobParameter param, List<? extends JobValue> values, int valIndex) {
		if(param.getDtParameter() instanceof DtParCheckBox) {
			++valIndex;
			if(valIndex<values.size()) {
				JobValue val=values.get(valIndex);
				return val instanceof JobGroup && ((JobGroup)val).getDtGroup().getName().equalsIgnoreCase(param.getDtParameter().getName());
			}
		}
		return false;
	}
	
	/**
	 * Returns 1 so that the caller also skips the paired group at valIndex+1.
	 */
	static public int buildTangoNonRequiredProcedure(JobParameter param, List<? extends JobValue> values, int valIndex, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		new JSTextTangoOptionalProcedure(parent,param,(JobGroup)values.get(valIndex+1),index,indent,nl,rm);
		return 1;
	}
	
	/**
	 * True when a two-member inversion or link relation pairs val's spec with a same-named
	 * partner, one being a checkbox and the other a group directly under a module. It is used for
	 * both the checkbox parameter and the group.
	 */
	static public boolean isPartOfTopLevelNonRequiredProcedure(JobModule module, JobGroup parentGroup, JobValue val) {
		for(DtRelation rel: module.getDtOption().getRelations()) {
			if(rel.getDepend()==DtEnumTypeOfRelation.INVERSION___DEPENDENCY || rel.getDepend()==DtEnumTypeOfRelation.LINK___DEPENDENCY) {
				List<DtDrawObject> members=rel.getMembers();
				if(members.size()!=2 || !members.contains(val.getDtObject())) continue;
				String name=val.getDtObject().getName();
				// Skip if the relation members don't both have the value's name
				DtDrawObject	dto1=members.get(0);
				DtDrawObject	dto2=members.get(1);
				if(!dto1.getName().equals(name) || !dto2.getName().equals(name)) continue;
				if(dto1 instanceof DtParCheckBox && dto2 instanceof DtGroup && dto2.getParent() instanceof DtModule) {
					return true;
				}
				else if(dto2 instanceof DtParCheckBox && dto1 instanceof DtGroup && dto1.getParent() instanceof DtModule) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses only the first two-member relation containing the group, thanks to the break. The
	 * checkbox is the other member, and its job value is looked up among the module's groups to
	 * build the element.
	 */
	static public void buildTopLevelNonRequiredProcedure(JobModule module, JobGroup group, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		for(DtRelation rel: module.getDtOption().getRelations()) {
			if(rel.getDepend()==DtEnumTypeOfRelation.INVERSION___DEPENDENCY || rel.getDepend()==DtEnumTypeOfRelation.LINK___DEPENDENCY) {
				List<DtDrawObject> members=rel.getMembers();
				if(members.size()!=2 || !members.contains(group.getDtGroup())) continue;
				DtParCheckBox cb=(DtParCheckBox)members.get(members.indexOf(group.getDtGroup())==0? 1:0);

				JobValue.passAndDo(module.getGroups(),jv -> {
					if(jv.getDtObject()==cb) {
						new JSTextTangoOptionalProcedure(parent,(JobParameter)jv,group,index,indent,nl,rm);
						return true;
					}
					return false;
				},false);
				break;
			}
		}
	}
	
	/**
	 * A repeatable group whose only child is a parameter named like the group, ignoring case; for
	 * example, group 'file' with max 5 holding one parameter 'FILE'.
	 */
	static public boolean isRepeatableTangoArgument(JobGroup group) {
		DtGroup spec=group.getDtGroup();
		if(spec.getMaxOccurs()>1 && spec.getChildren().size()==1) {
			DtDrawObject dto=spec.getChildren().get(0);
			return dto instanceof DtParameter && dto.getName().equalsIgnoreCase(spec.getName());
		}
		return false;
	}
	
	static public void buildRepeatableTangoArgument(JobGroup group, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		new JSTextRepeatableTangoArgument(parent,group,index,indent,nl,rm);
	}
	
	/**
	 * Looks only at the first occurrence. Its first value must be a parameter named exactly like
	 * the group, forming a tango option at index 0, and the remaining values must match the number
	 * of menu items with a non-empty name. Example: three such items require four values in the
	 * occurrence.
	 */
	static public boolean isRepeatableTangoOption(JobGroup group) {
		DtGroup spec=group.getDtGroup();
		if(spec.getMaxOccurs()>1) {
			List<? extends JobValue> values=group.getOccurences().get(0).getChildren();
			if(values.size()>0) {
				JobValue val=values.get(0);
				if(val instanceof JobParameter && val.getDtObject().getName().equals(spec.getName())) {
					if(isTangoOption((JobParameter)val,values,0)) {
						DtParMenu menuSpec=(DtParMenu)val.getDtObject();
						int numOptions=0;
						for(DtParMenuItem option: menuSpec.getItems()) {
							if(option.getName()!=null && !option.getName().isEmpty()) ++numOptions;
						}
						return numOptions==values.size()-1;
					}
				}
			}
		}
		return false;
	}
	
	static public void buildRepeatableTangoOption(JobGroup group, JSTextVisualizer parent, int index, int indent, boolean nl, boolean rm) {
		new JSTextRepeatableTangoOption(parent,group,index,indent,nl,rm);
	}
	
	static public boolean isGroupTitleHidden(JSTextJobDocument doc, JobModule module, JobGroup parentGroup, JobGroup group) {
		/*
		 * A group's title is shown when a left-hand GSL coding is present in GSL coding mode.
		 * Otherwise a top-level group's title is hidden when the group is named after the
		 * module option, and any other group's title is hidden when its procedure type is
		 * NEVER or its name is empty.
		 */
		if(doc.getNames()==JSTextJobDocument.Names.GSLCoding) {
			String coding=JSTextParameter.getLeftHandGSLCoding(group.getDtObject());
			if(coding!=null && !coding.isEmpty()) return false;
		}
		if(parentGroup==null) {
			return group.getDtGroup().getName().equalsIgnoreCase(module.getDtOption().getName());
		}
		if(group.getDtGroup().getProcedureType()==DtGroup.ProcedureType.NEVER) return true;
		return group.getDtGroup().getName().isEmpty();
	}

	/**
	 * Only children of a repeatable parent, all of them value or series parameters, can share one
	 * line. Their widths are summed as title length plus 10 each, starting from the indent.
	 * Example: indent 4 with titles of 8, 10 and 12 characters gives 4+18+20+22 = 64, below 100,
	 * so the layout is horizontal.
	 */
	static public boolean layoutHorizontally(JobGroup parentGroup, List<? extends JobValue> values, int indent, JSTextJobDocument doc) {
		int len=indent;
		
		if(parentGroup!=null && parentGroup.getDtGroup().getMaxOccurs()>1) {
			for(JobValue val: values) {
				if(val instanceof JobParameter) {
					DtParameter spec=((JobParameter)val).getDtParameter();
					if(!(spec instanceof DtParValue) && !(spec instanceof DtParSeries)) return false;
					len+=getTitle(doc,spec).length()+VALUE_WIDTH_ALLOWANCE;
				}
				else {
					return false;
				}
			}
			return len<LONG_LINE_THRESHOLD;
		}
		return false;
	}
	
	/**
	 * Creates the elements for one occurrence's values inside parent, starting at child index
	 * index. The flags first and prevTango carry layout state from one value to the next.
	 */
	static public int buildOccurenceElements(JSTextVisualizer parent, JobModule module, JobGroup parentGroup, List<? extends JobValue> values, int index, int indent, boolean first, boolean parentTitleHidden, boolean parentGSLCoded, boolean rm, boolean horizontal) {
		boolean	nl=false;
		boolean prevTango=false;
		
		for(int valIndex=0; valIndex<values.size(); ++valIndex) {
			JobValue	val=values.get(valIndex);
			boolean		comma=false;
			
			if(val instanceof JobParameter) {
				JobParameter	param=(JobParameter)val;
				
				// Comments and dummy parameters produce no element and leave nl, first and
				// prevTango unchanged.
				if(param.getDtParameter() instanceof DtParComment || isDummyJSParameter(param)) continue;
				
				// nl persists across iterations until a branch clears it; it is set once the title
				// is hidden or parent already holds text.
				if(parentTitleHidden || parent.getLength()>0) {
					nl=true;
				}
				// Checks run in order. Parameters belonging to a top-level procedure or option
				// fall into two empty branches below and render nothing here, because the paired
				// top-level group builds them.
				if(isTangoOption(param,values,valIndex)) {
					valIndex+=buildTangoOption(param,values,valIndex,parent,index++,indent,nl,rm);
					first=false;
					prevTango=true;
				}
				else if(isTangoNonRequiredProcedure(param,values,valIndex)) {
					valIndex+=buildTangoNonRequiredProcedure(param,values,valIndex,parent,index++,indent,nl,rm);
					first=false;
					prevTango=true;
				}
				else if(isPartOfTopLevelNonRequiredProcedure(module,parentGroup,param)) {
				}
				else if(isParameterPartOfTopLevelOption(module,parentGroup,param)) {
				}
				else {
					// In GSL coding mode a parameter stays on the current line unless one of these
					// holds: its coding begins with \N, it is the first item under a hidden title,
					// it carries the repeat marker, it is first under an uncoded parent, or it
					// follows a tango element.
					if(parent.getDocument().getNames()==JSTextJobDocument.Names.GSLCoding) {
						String coding=param.getDtGSLCode().getValue();
						if(!coding.startsWith("\\N") && (!first || !parentTitleHidden) && !rm && (!first || parentGSLCoded) && !prevTango) {
							nl=false;
						}
					}
					else if(horizontal && !rm) {
						// Horizontal layout keeps parameters on one line, separated by commas,
						// except the item that carries the repeat marker.
						nl=false;
						comma=true;
					}

					new JSTextParameter(parent,param,index++,indent,nl,rm,comma);
					first=false;
					prevTango=false;
				}
			}
			else {
				JobGroup	group=(JobGroup)val;
				
				// Every group starts on a new line, whatever came before.
				nl=true;
				if(isRepeatableTangoArgument(group)) {
					buildRepeatableTangoArgument(group,parent,index++,indent,nl,rm);
				}
				else if(isRepeatableTangoOption(group)) {
					buildRepeatableTangoOption(group,parent,index++,indent,nl,rm);
				}
				else if(isPartOfTopLevelNonRequiredProcedure(module,parentGroup,group)) {
					buildTopLevelNonRequiredProcedure(module,group,parent,index++,indent,nl,rm);
				}
				else if(isGroupPartOfTopLevelOption(module,parentGroup,group)) {
					// consumed includes the group itself, so only consumed-1 is added; the loop's
					// own increment steps past the group.
					int consumed=buildTopLevelOption(module,group,values,parent,index++,indent,nl,rm); 
					if(consumed>0) valIndex+=consumed-1;
				}
				else {
					// A plain nested group becomes a new JSTextGroup, whose constructor builds its
					// own children recursively.
					new JSTextGroup(parent,group,index++,indent,nl,isGroupTitleHidden(parent.document,module,parentGroup,group),rm);
				}
				first=false;
				prevTango=false;
			}
			// Both steps below run once per loop pass that reaches them, including passes for
			// parameters that rendered nothing.
			if(rm) {
				// One must only use the repeat marker on the first rendered item when its parent group
				// has multiple occurences
				rm=false;
				// The indentation of the children items should be increased when encountering the first
				// repeat marker
				++indent;
			}
		}
		// Returns the next free child index so that further occurrences can be appended after
		// these elements.
		return index;
	}
	
	public JSTextGroup(JSTextVisualizer parent, JobValue value, int index, int indent, boolean nl, boolean hide, boolean rm) {
		super(parent,index);
		children=new ArrayList<>();
		
		jobValue=value;
		initialIndent=indent;
		// With a hidden title, only a repeat marker keeps the newline; for example, nl=true,
		// hide=true and rm=false gives no leading newline.
		newline=nl && (!hide || (hide && rm));
		repeatMarker=rm;
		hideTitle=hide;
		
		// From here until kill, update receives this value's events.
		jobValue.addVisualizer(this);

		String name= jobValue.getDtObject().getName();
		if(name.equals("Tango parameters")){
			tango=true;
		}

		// Only groups with a visible, non-empty title become tab stops.
		if(!hideTitle && name.length()>0 && value instanceof JobGroup) {
			document.markAsTabbable(this);
		}
		
		if(document.getNames()==JSTextJobDocument.Names.GSLCoding) {
			// Only the indentation is taken from the GSL coding here
			int	ind=JSTextParameter.getGSLCodingIndent(jobValue.getDtObject(),initialIndent);
			// A negative result means the coding gives no indent, and the given one is kept.
			if(ind>=0) {
				initialIndent=ind;
				GSLIndentMode=true;
			}
		}
		// A disabled value is built only when disabled groups are shown; otherwise the visualizer
		// stays empty until a state change triggers refresh.
		if(jobValue.getState()!= JobValueState.DISABLED || document.isShowingDisabledGroups()) {
			buildElements();
			checkViolation();
			paint(true);
		}
		// The keymap falls back to the document default for unbound keys. Actions are looked up by
		// their TextAction names, so each name must equal its KeyBinding string in bindings.
		keymap=JTextComponent.addKeymap("GroupMap",document.getDefaultKeymap());
		JTextComponent.loadKeymap(keymap,bindings,
								  new Action[] {new JSSingleAction(new ToggleGroupAction(),document),
								  				new JSSingleAction(new NumPadToggleGroupAction(),document),
								  				new JSMultipleAction(JSTransferHandler.getCutAction(),document),
								  				new JSSingleAction(new AppendCommentAction(),document)
								  });
	}
	
	/**
	 * Appends elements in display order. idx is the next child index; indent grows by one after a
	 * repeat marker and by paramIndent after a title.
	 */
	public void buildElements() {
		int						idx=0;
		int						indent=initialIndent;
		DtDrawObject			dtDrawObject=jobValue.getDtObject();
		boolean					repeatable=dtDrawObject instanceof DtGroup && ((DtGroup)dtDrawObject).getMaxOccurs()>1;
		boolean					required=jobValue.getState()== JobValueState.MANDATORY || containsMandatoryChild(jobValue);
		boolean					disabled=jobValue.getState()== JobValueState.DISABLED;
		boolean					GSLCodingMode=document.getNames()==JSTextJobDocument.Names.GSLCoding;
		String					name=getTitle(document,jobValue.getDtObject());
		
		// In GSL indent mode with indent 6, a repeat marker and a repeatable group, padLen becomes
		// 4, giving four spaces after the newline element.
		if(newline) {
			int		padLen=indent;
			
			if(GSLIndentMode) {
				if(repeatMarker) {
					// The repeat marker is an additional item, so the padding is one shorter
					--padLen;
				}
				if(repeatable) {
					// The repeat star is an additional item, so the padding is one shorter
					--padLen;
				}
			}
			
			String	format="%"+padLen+"s";
			String	padding=String.format(format," ");
			new JSTextCommentableNewLine(this,jobValue.getOwner(),jobValue);
			new JSTextSyntax(this,1,padding);
			// Two elements were added: the commentable newline and the padding.
			idx+=2;
		}

		// The marker's tab stop is inserted at this group's tab position, then the insertion point
		// moves two further on; a position of 0 or below is left unchanged.
		if(repeatMarker) {
			int tabPos=document.findTabbable(this);
			
			document.setTabbableInsertPos(tabPos);
			new JSTextRepeatMarker(this,(JobOccurence)jobValue.getParent());
			if(tabPos>0) {
				document.setTabbableInsertPos(tabPos+2);
			}
			++idx;
			// Since we just inserted one occurence item, we have to move all the
			// following items further to the right
			++indent;
		}
		
		// Hidden title: the children of each enabled occurrence are laid out directly in this
		// group, with no title, star or dots. first is cleared after each occurrence, whether it
		// is enabled or not.
		if(hideTitle && jobValue instanceof JobGroup) {
			JobGroup	group=(JobGroup)jobValue;
			
			// In GSL coding mode the layout is always vertical
			if(!GSLCodingMode && layoutHorizontally(group,group.getOccurences().get(0).getChildren(),indent,document)) {
				horizontalLayout=true;
			}
			
			boolean	first=true;
			
			for(JobOccurence occ: group.getOccurences()) {
				if(occ.isEnable()) {
					// parentTitleHidden is true here, so every rendered child sets nl.
					idx=buildOccurenceElements(this,group.getOwner(),group,occ.getChildren(),idx,indent,first,hideTitle,false,repeatable,horizontalLayout);
				}
				first=false;
			}
			if(GSLCodingMode) {
				String	rh=JSTextParameter.getRightHandGSLCoding(jobValue.getDtObject());
				if(rh!=null) {
					close=new JSTextGSLCoding(this,rh,false,-1);
				}
			}
		}
		else {
			// A parameter or an unfolded group shows its content. A folded group shows only the
			// star, title, dots and closing coding.
			if(jobValue instanceof JobParameter || ((JobGroup)jobValue).isUnfolded()) {
				if(repeatable) {
					star=new GroupDeclaration(this,"*");
					++idx;
				}
				
				boolean	GSLCoded=false;

				/*
				 * In GSL coding mode a parameter gets no title
				 */
				if(!(jobValue instanceof JobParameter) || !GSLCodingMode) {
					if(GSLCodingMode) {
						String	lh=JSTextParameter.getLeftHandGSLCoding(jobValue.getDtObject());

						if(lh==null || lh.length()<=0) {
							title=new GroupDeclaration(this,name);
						}
						else {
							title=new JSTextGSLCoding(this,lh,true,0);
							GSLCoded=true;
						}
					}
					else {
						title=new GroupDeclaration(this,name);
					}
					++idx;
					// Children shown under a title are indented further by the document's
					// parameter indent.
					indent+= document.getParamIndent();
				}
				if(jobValue instanceof JobParameter) {
					// A parameter is drawn only when its parent is an occurrence; nl is off in GSL
					// coding mode, and the repeatable flag becomes its repeat marker.
					if(jobValue.getParent() instanceof JobOccurence) {
						new JSTextParameter(this,(JobParameter)jobValue,idx++,indent,!GSLCodingMode,repeatable,false);
					}
				}
				else {
					JobGroup	group=(JobGroup)jobValue;
					
					// In GSL coding mode this flag has no effect, because the GSL branch of
					// buildOccurenceElements is checked first.
					if(layoutHorizontally(group,group.getOccurences().get(0).getChildren(),indent,document)) {
						horizontalLayout=true;
					}
					boolean	first=true;
					
					for(JobOccurence occ: group.getOccurences()) {
						if(occ.isEnable()) {
							idx=buildOccurenceElements(this,group.getOwner(),group,occ.getChildren(),idx,indent,first,hideTitle,GSLCoded,repeatable,horizontalLayout);
						}
						first=false;
					}
				}
				if(GSLCodingMode) {
					String	rh=JSTextParameter.getRightHandGSLCoding(jobValue.getDtObject());
					if(rh!=null) {
						close=new JSTextGSLCoding(this,rh,false,-1);
					}
				}
			}
			else {
				// The folded form needs no idx or indent updates, because no children follow.
				if(repeatable) {
					star=new GroupDeclaration(this,"*");
				}
				if(GSLCodingMode) {
					String	lh=JSTextParameter.getLeftHandGSLCoding(jobValue.getDtObject());
					
					if(lh==null || lh.length()<=0) {
						title=new GroupDeclaration(this,name);
					}
					else {
						title=new JSTextGSLCoding(this,lh,true,0);
					}
				}
				else {
					title=new GroupDeclaration(this,name);
				}
				dots=new GroupDeclaration(this,"...");
				if(GSLCodingMode) {
					String	rh=JSTextParameter.getRightHandGSLCoding(jobValue.getDtObject());
					if(rh!=null) {
						close=new JSTextGSLCoding(this,rh,false,-1);
					}
				}
			}
		}
		// Title and star are brightened when the subtree requires input but holds none; otherwise
		// a disabled value dims the whole group.
		if(required && !jobValue.isContainValue()) {
			if(title!=null) title.setBright(true);
			if(star!=null) star.setBright(true);
		}
		else if(disabled) {
			setDim(true);
		}
	}
	
	/**
	 * The job listener is locked during the rebuild and unlocked at the end. A missing tab stop
	 * for this group means new tab stops go before the next tabbable one; otherwise they go right
	 * after this group's own tab stop.
	 */
	public void refresh() {
		getJobDocument().lockJobListener(this);
		int	tabPos=document.findTabbable(this);
		
		// If this group isn't tabbable, find the next tabbable to set the insertion point there
		if(tabPos<0) {
			tabPos=findTabbablePos();
		}
		// Otherwise, set the insertion point to just after our group tabbable
		else {
			++tabPos;
		}
		// Destroying the element at index 0 each time avoids index shifts while the list shrinks.
		while(getElementCount()>0) {
			getElement(0).destroy();
		}
		if(jobValue.getState()!= JobValueState.DISABLED || document.isShowingDisabledGroups()) {
			document.setTabbableInsertPos(tabPos);
			buildElements();
			// -1 clears the insertion point set above.
			document.setTabbableInsertPos(-1);
			
			checkViolation();
			paint(true);
		}
		getJobDocument().unlockJobListener(this);
	}
	
	/**
	 * Restyles the existing elements without rebuilding them. MANDATORY brightens the title and
	 * star while the value is empty. DISABLED dims everything and removes brightness. Any other
	 * state brightens only the title while empty.
	 */
	public void refreshState() {
		switch(jobValue.getState()) {
		case MANDATORY:
			if(title!=null) {
				title.setBright(!jobValue.isContainValue());
				title.setDim(false);
			}
			if(star!=null)  {
				star.setBright(!jobValue.isContainValue());
				star.setDim(false);
			}
			if(open!=null)  open.setDim(false);
			if(close!=null) close.setDim(false);
			if(dots!=null)  dots.setDim(false);
			break;
		case DISABLED:
			if(title!=null) {
				title.setBright(false);
				title.setDim(true);
			}
			if(star!=null)  {
				star.setBright(false);
				star.setDim(true);
			}
			if(open!=null)  open.setDim(true);
			if(close!=null) close.setDim(true);
			if(dots!=null)  dots.setDim(true);
			break;
		default:
			if(title!=null) {
				title.setBright(!jobValue.isContainValue());
				title.setDim(false);
			}
			if(star!=null)  {
				star.setBright(false);
				star.setDim(false);
			}
			if(open!=null)  open.setDim(false);
			if(close!=null) close.setDim(false);
			if(dots!=null)  dots.setDim(false);
			break;
		}
		checkViolation();
		if(title!=null) title.paint(true);
		if(star!=null)  star.paint(true);
		if(open!=null)  open.paint(true);
		if(close!=null) close.paint(true);
		if(dots!=null)  dots.paint(true);
	}
	
	/**
	 * Stops update from being called once this visualizer is destroyed.
	 */
	@Override
	protected void kill() {
		super.kill();
		jobValue.removeVisualizer(this);
	}
	
	/**
	 * Returns true at once if this visualizer is already active, and false when the current one
	 * refuses to stop. Otherwise it underlines the title, installs the group keymap and puts the
	 * caret after the title, or at the group's end when there is no title.
	 */
	@Override
	public boolean startEditing(JSTextVisualizer newVis) {
		JSTextVisualizer	current=document.getActiveVisualizer(); 
		if(current==this) {
			return true;
		}
		if(current!=null && !current.stopEditing()) {
			return false;
		}
		if(title!=null) {
			title.setUnderlined(true);
			title.paint(true);
		}
		document.useKeymap(keymap);
		document.setActiveVisualizer(this);
		document.setCaretPosition(title==null? getEndOffset() : title.getEndOffset(),true);
		return true;
	}

	/**
	 * Always succeeds: removes the underline and restores the default keymap.
	 */
	@Override
	public boolean stopEditing() {
		if(title!=null) {
			title.setUnderlined(false);
			title.paint(true);
		}
		document.useDefaultKeymap();
		return true;
	}
	
	@Override
	public JSTextVisualizer assignFocus() {
		return this;
	}
	
	/**
	 * Errors are shown on the title, so nothing is shown when the title is hidden or absent. Old
	 * errors and highlights are cleared on each call, and a disabled value ends with none.
	 */
	public void checkViolation() {
		if(hideTitle || title==null) return;
		title.clearErrors();
		removeErrorHighlight();
		if(jobValue.getState()==JobValueState.DISABLED) return;
		/*
		 * An unfolded group is checked itself; otherwise every value within the group
		 * is checked.
		 */
		if((jobValue instanceof JobGroup) && ((JobGroup)jobValue).isUnfolded()) {
			if(!jobValue.isCorrect()) {
				try {
					jobValue.checkViolation();
				}
				catch(JobViolation v) {
					title.addError(v.getMessage());
					addErrorHighlight(title.getStartOffset(),title.getEndOffset());
				}
			}
		}
		else {
			// A folded group or a parameter is wrapped in a one-element list for passAndDo, and
			// the callback never returns true. A JobViolation from the callback arrives as the
			// cause of a RuntimeException; its message is prefixed with the name of the first
			// value it lists.
			List<JobValue> glist=new ArrayList<>(1);
			
			glist.add(jobValue);
			try {
				JobValue.passAndDo(glist,jv -> {
					if(!jv.isCorrect()) {
						jv.checkViolation();
					}
					return false;
				},false);
			}
			catch (RuntimeException e) {
				if (e.getCause() instanceof JobViolation) {
					JobViolation v = (JobViolation)e.getCause();
					title.addError(v.getValues().get(0).getDtObject().getName()+" : "+v.getMessage());
					addErrorHighlight(title.getStartOffset(),title.getEndOffset());
				}
			}
		}
	}
	
	@Override
	public void mouseToggle(boolean ctrl, int clickCount) {
		toggleGroup();
	}
	
	@Override
	public boolean isVisible() {
		return !hideTitle;
	}
	
	/**
	 * Cutting a group collapses its repeats to one fresh occurrence and returns the same
	 * Transferable; other flavors give null.
	 */
	@Override
	public Transferable doCut(Transferable t) {
		if(t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor)) {
			deleteRepeats();
			return t;
		}
		return null;
	}
	
	@Override
	public Transferable doCopy(boolean forCut) {
		return jobValue instanceof JobGroup? new TransferableJobGroup((JobGroup)jobValue) : null;
	}

	@Override
	public void doPaste(Transferable t) {
		try {
			if(t.isDataFlavorSupported(TransferableJobGroup.JobGroupFlavor)) {
				JobGroup	pasted=(JobGroup)t.getTransferData(TransferableJobGroup.JobGroupFlavor);
				pasteGroup(pasted);
			}
		}
		catch(UnsupportedFlavorException | IOException fe) {
			System.err.println(fe.getMessage());
			fe.printStackTrace();
		}
	}

	/**
	 * Requires groupsMatch between the pasted spec and this group's spec. On a match, the values
	 * are copied in, the change is noted and committed for undo, and the caret moves to the title.
	 * A mismatch shows a translated warning naming the pasted group. A parameter ignores pastes.
	 */
	public void pasteGroup(JobGroup pasted) {
		if(jobValue instanceof JobGroup) {
			if(groupsMatch(pasted.getDtGroup(),((JobGroup)jobValue).getDtGroup())) {
				copyGroupOccurences(pasted,(JobGroup)jobValue);
				if(title!=null) {
					title.setUnderlined(true);
					title.paint(true);
				}
				document.noteUndoableObjectMove(jobValue,jobValue);
				document.getTextComponent().setCaretPosition(title==null? getStartOffset() : title.getStartOffset());
				JobUndoManager.getInstance().commit(jobValue.getJob(),JSTextJobViewFactory.class);
			}
			else {
				JOptionPane.showMessageDialog(document.getTextComponent().getAncestorWindow(),
											  String.format(Translator.translateJobEditor("CANNOT_PASTE"),
			    		     				  				getTitle(document,pasted.getDtGroup())),
											  Translator.translateJobEditor("WARNING"),
											  JOptionPane.WARNING_MESSAGE);
			}
		}
	}
	
	/**
	 * Named ToggleGroup to match the Space and Ctrl+O entries in bindings.
	 */
	public class ToggleGroupAction extends TextAction {
		
		public ToggleGroupAction() {
			super("ToggleGroup");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			toggleGroup();
		}
	}
	
	/**
	 * Folding applies only to a group that has a title and is not disabled. No elements are
	 * rebuilt here; update rebuilds them on a Group_Unfolded_Changed event for this value.
	 */
	public void toggleGroup() {
		if(title==null || jobValue instanceof JobParameter || jobValue.getState()==JobValueState.DISABLED) return;
		((JobGroup)jobValue).setUnfolded(!((JobGroup)jobValue).isUnfolded());
		title.setUnderlined(true);
		title.paint(true);
		document.noteUndoableObjectMove(jobValue,jobValue);
		document.getTextComponent().setCaretPosition(title.getStartOffset());
		JobUndoManager.getInstance().commit(jobValue.getJob(),JSTextJobViewFactory.class);
	}
	
	/**
	 * Bound to Home; toggles only when the document reports a numeric keypad key, and otherwise
	 * does nothing.
	 */
	public class NumPadToggleGroupAction extends TextAction {
		
		public NumPadToggleGroupAction() {
			super("NumPadToggleGroup");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(document.isNumPadKey()) {
				toggleGroup();
			}
		}
	}
	
	/**
	 * Inserts a fresh enabled occurrence at position 0, then removes every occurrence from index 1
	 * onward. The group ends with that single new occurrence, and the old values are dropped.
	 * Parameters and disabled values are left alone, and a JobException is printed.
	 */
	public void deleteRepeats() {
		if(jobValue instanceof JobParameter || jobValue.getState()==JobValueState.DISABLED) return;
		try {
			JobOccurence	newOcc=((JobGroup)jobValue).addOccurence(0,true,true);
			newOcc.setEnable(true);
			while(((JobGroup)jobValue).removeOccurence(1)!=null);
			if(title!=null) {
				title.setUnderlined(true);
				title.paint(true);
			}
			document.noteUndoableObjectMove(jobValue,jobValue);
			document.getTextComponent().setCaretPosition(title==null? getStartOffset() : title.getStartOffset());
			JobUndoManager.getInstance().commit(jobValue.getJob(),JSTextJobViewFactory.class);
		}
		catch(JobException je) {
			System.err.println(je.getMessage());
			je.printStackTrace();
		}
	}
	
	/**
	 * Adds an empty comment attached to this value and its owner, unless the value is disabled.
	 */
	public class AppendCommentAction extends TextAction {
		
		public AppendCommentAction() {
			super("AppendComment");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if(jobValue.getState()==JobValueState.DISABLED) return;
			
			document.getJobElement().addComment("",-1,jobValue,jobValue.getOwner());
		}
	}
	
	@Override
	public JobObject getJobObject() {
		return jobValue;
	}
	
	@Override
	public JobObject getPreviousJobObject() {
		return jobValue.getParent();
	}
	
	@Override
	public JobObject getNextJobObject() {
		return jobValue.getParent();
	}
	
	@Override
	public void moveToStart() {
		document.setCaretPosition(title==null? getStartOffset() : title.getStartOffset(),false);
	}
	
	/**
	 * Appends an end marker after the last element, reading '</name>' or '</group>' when there is
	 * no title, and places the caret at its start.
	 */
	@Override
	public void moveToEnd() {
		String				name=title==null? "group" : getTitle(document,jobValue.getDtObject());
		JSTextEndMarker	end=new JSTextEndMarker(this,getElementCount(),getJobObject(),getNextJobObject(),String.format("</%s>",name));

		document.setCaretPosition(end.getStartOffset(),false);
	}
	
	@Override
	public boolean isUnfoldable() {
		return jobValue instanceof JobGroup && jobValue.getState()!=JobValueState.DISABLED;
	}
	
	/**
	 * A parameter always counts as unfolded.
	 */
	@Override
	public boolean isUnfolded() {
		return !(jobValue instanceof JobGroup) || ((JobGroup)jobValue).isUnfolded();
	}
	
	@Override
	public void toggleFolded() {
		toggleGroup();
	}
	
	/**
	 * Content changes only restyle the elements. Structural events rebuild them only when they
	 * come from this value itself.
	 */
	@Override
	public void update(JobValueEvent event) {
		switch(event.getType()) {
		case Content_changed	:
			checkViolation();
			if(title!=null)	title.paint(true);
			refreshState();
			break;
		case Group_Unfolded_Changed	:
		case Occur_Added			:
		case Occur_Enable_changed	:
		case Occur_Recovered		:
		case Occur_Removed			: if(event.getSource()==jobValue) refresh();
									  break;
		// When disabled groups are shown, every element already exists, so restyling is enough.
		case State_changed			: if(document.isShowingDisabledGroups()) {
										refreshState();
									  }
									  else if(event.getSource()==jobValue){
										 switch(jobValue.getState()) {
										 case DISABLED:
											 // A value that has just become disabled from
											 // MANDATORY or ENABLED is rebuilt, which leaves it
											 // empty, and falls through to the break before
											 // refreshState runs.
											 switch((JobValueState)event.getData()) {
											 case MANDATORY:
											 case ENABLED:
												 refresh();
											 case DISABLED: break;
											 }
											 refreshState();
											 break;
										 case MANDATORY:
										 case ENABLED:
											// A value that has just become enabled from DISABLED
											// is rebuilt to create its elements; requireNonNull
											// makes a missing state fail here.
											switch(Objects.requireNonNull((JobValueState)event.getData())) {
											case DISABLED:
												refresh();
											case MANDATORY:
											case ENABLED:
												break;
											}
											 refreshState();
											 break;
										 }
									  }
									  break;
		case Value_Focused			: if(title!=null && event.getSource()==jobValue) {
										document.highlight(title);
									  }
									  break;
		}
	}
	
	/**
	 * Declaration text in the document's group name colour, used for the title, the '*' and the
	 * '...'.
	 */
	private static class GroupDeclaration extends JSTextDeclaration {
		
		GroupDeclaration(JSTextVisualizer parent, String content) {
			super(parent,content);
			setOwnStyle(document.getColour(JSTextColour.GroupNameColour),null,null);
		}
	}
	
	/**
	 * Space and Ctrl+O toggle folding, Home toggles only from the numeric keypad, Ctrl+Delete and
	 * Ctrl+K cut, and Ctrl+# appends a comment.
	 */
	private static final JTextComponent.KeyBinding[] bindings={new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE,0),"ToggleGroup"),
																new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_O,InputEvent.CTRL_DOWN_MASK),"ToggleGroup"),
																new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_HOME,0),"NumPadToggleGroup"),
																new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,InputEvent.CTRL_DOWN_MASK),(String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
																new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_K,InputEvent.CTRL_DOWN_MASK),(String)JSTransferHandler.getCutAction().getValue(Action.NAME)),
																new JTextComponent.KeyBinding(KeyStroke.getKeyStroke(KeyEvent.VK_NUMBER_SIGN,InputEvent.CTRL_DOWN_MASK),"AppendComment")
	};
	/**
	 * Width added per parameter on top of its title length when layoutHorizontally measures a
	 * line.
	 */
	private static final int VALUE_WIDTH_ALLOWANCE=10;
	/**
	 * Lines measured at 100 columns or more fall back to vertical layout.
	 */
	private static final int LONG_LINE_THRESHOLD=100;
}
