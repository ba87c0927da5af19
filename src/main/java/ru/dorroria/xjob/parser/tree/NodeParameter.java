/*
 * Subtree for one parameter of a GSL code line, linking the dictionary DtParameter with the
 * JobParameter found in the enclosing group. createValues turns a value string into leaf nodes
 * shaped by the parameter's dictionary kind and advances a shared stream cursor as it goes.
 * createJobObject finds the job parameter, tries to enable it through its state providers, takes
 * it over from any node already holding it and binds it to this node. getValue and updateValue
 * read and write the value leaves.
 */
package ru.dorroria.xjob.parser.tree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import ru.dorroria.dict.DtDrawObject;
import ru.dorroria.dict.DtGSLCode;
import ru.dorroria.dict.DtParAuxBuffer;
import ru.dorroria.dict.DtParCallLoop;
import ru.dorroria.dict.DtParCheckBox;
import ru.dorroria.dict.DtParMenu;
import ru.dorroria.dict.DtParMenuItem;
import ru.dorroria.dict.DtParSeries;
import ru.dorroria.dict.DtParText;
import ru.dorroria.dict.DtParameter;
import ru.dorroria.xjob.job.JobGroup;
import ru.dorroria.xjob.job.JobObject;
import ru.dorroria.xjob.job.JobParCallLoop;
import ru.dorroria.xjob.job.JobParMenu;
import ru.dorroria.xjob.job.JobParameter;
import ru.dorroria.xjob.job.JobValueState;
import ru.dorroria.xjob.job.relation.JobRelation;
import ru.dorroria.xjob.job.relation.JobStateRelation;
import ru.dorroria.xjob.job.relation.RelationMember;
import ru.dorroria.xjob.parser.GSLStreamState;
import ru.dorroria.xjob.parser.GSLWarning;
import ru.telbeza.utils.Translator;

@XmlRootElement(name = "nodeparam")
public class NodeParameter extends NodeGSLCode
{
	/**
	 * job object
	 */
	@XmlTransient
	private JobParameter parameter = null;
	/**
	 * dictionary object
	 */
	@XmlTransient
	private DtParameter dtparameter;

	public NodeParameter(final NodeRoot parent, final DtParameter dtParameter, final DtGSLCode code, final String delimiter)
	{
		super(parent, code, delimiter);

		this.dtparameter = dtParameter;
	}

	/**
	 * Builds an unattached node from an existing job parameter, taking its GSL code and the owning
	 * module's delimiter from it.
	 */
	NodeParameter(final JobParameter parameter)
	{
		super(parameter.getDtGSLCode(), parameter.getOwner().getDtModule().getDelimiter());
		this.parameter = parameter;
		this.dtparameter = parameter.getDtParameter();
	}

	public NodeParameter()
	{/**/}

	NodeParameter(final DtGSLCode dtGSLCode, final String delimiter)
	{
		super(dtGSLCode, delimiter);
	}




	public DtParameter getDtParameter()
	{
		return this.dtparameter;
	}

	@Override
	public JobParameter getJobObject()
	{
		if(this.parameter == null) return this.createJobObject();
		return this.parameter;
	}

	@Override
	public void setJobObject(final JobObject obj)
	{
		this.parameter = (JobParameter)obj;
	}

	/**
	 * Each branch leaves state at the stop of the last leaf it created, so successive calls lay
	 * values out end to end.
	 */
	List<NodeLeaf> createValues(final String value, final GSLStreamState state)
	{
		final List<NodeLeaf> nodes = new ArrayList<>();
		String param_value = value;

		// For menus the incoming value names an item, and the leaf shows that item's GSL code
		// value instead; the generic path at the end then builds it.
		if(this.getDtParameter() instanceof DtParMenu)
			param_value = ((JobParMenu)this.getJobObject()).getItem(value).getDtGSLCode().getValue();
		else if(
				this.getDtParameter() instanceof DtParCallLoop
				|| this.getDtParameter() instanceof DtParAuxBuffer
				)
		{
			// simple parameter
			this.checkValuePosition(state, param_value + this.code.delimiter(), true);
			final NodeValue node = new NodeValue(this, param_value, new GSLStreamState(state),
			        new GSLStreamState(state.getLine(), state.getPosition() + param_value.length()));
			nodes.add(node);
			state.setPosition(node.getStopPosition());
			return nodes;
		}
		else if(this.getDtParameter() instanceof DtParSeries)
		{
			// split reads the delimiter as a regular expression. With delimiter "," the value
			// "1,5,9" yields three value leaves with two delimiter leaves between them, and only
			// the first checkValuePosition call gets true.
			final String[] series_value = value.split(this.code.delimiter());
			for (int i = 0; i < series_value.length; i++)
			{
				this.checkValuePosition(state, series_value[i] + this.code.delimiter(), i == 0);
				final NodeSeriesRandomValue nodeSeriesRandomValue = new NodeSeriesRandomValue(this, series_value[i], new GSLStreamState(state),
				        new GSLStreamState(state.getLine(), state.getPosition() + series_value[i].length()));
				state.setPosition(nodeSeriesRandomValue.getStopPosition());
				nodes.add(nodeSeriesRandomValue);
				if(i < series_value.length - 1){
					final NodeLeaf delimiter = new NodeSeriesIntervalDelimiter(this, this.code.delimiter(), new GSLStreamState(state),
					        new GSLStreamState(state.getLine(), state.getPosition() + this.code.delimiter().length()));
					state.setPosition(delimiter.getStopPosition());
					nodes.add(delimiter);
				}
			}
			return nodes;
		}
		else if(this.getDtParameter() instanceof DtParCheckBox)
			param_value = "";
		else if(this.getDtParameter() instanceof DtParText && this.code.hasRight())
		{
			// hyphenation
			int off = 0;
			// Text is split so no piece runs past position 79: each piece takes 80 minus position
			// minus 1 characters plus a "+", and the next piece continues on the following line at
			// position 30. From position 70 with 25 characters, the first leaf holds 9 characters
			// and "+" from 70 to 80, then 16 characters follow on the next line from 30 to 46.
			int rem = param_value.length();
			int end;
			int len;
			while (state.getPosition() + rem > 79)
			{
				len = 80 - state.getPosition() - 1;
				// When the cursor already sits at position 79 or beyond, splitting stops and the
				// rest goes into one leaf.
				if(len <= 0) break;
				end = off + len;
				final NodeValue nodeValue1 = new NodeValue(this,
				        (param_value.substring(off, end) + "+"),
				        new GSLStreamState(state),
				        new GSLStreamState(state.getLine(), state.getPosition() + len + 1));
				nodes.add(nodeValue1);
				off += len;
				rem -= len;
				state.setLine(state.getLine() + 1);
				state.setPosition(30);
			}
			final NodeValue nodeValue = new NodeValue(this, param_value.substring(off), new GSLStreamState(state), new GSLStreamState(state.getLine(),
			        state.getPosition() + rem));
			nodes.add(nodeValue);
			state.setPosition(nodeValue.getStopPosition());
			return nodes;
		}
		// Generic path, also reached by menus, by checkboxes with an empty value and by text
		// without a right part: one value leaf, checked with the value plus the delimiter.
		this.checkValuePosition(state, param_value + this.code.delimiter(), true);
		final NodeValue node = new NodeValue(this, param_value, new GSLStreamState(state), new GSLStreamState(state.getLine(), state.getPosition()
		        + param_value.length()));
		nodes.add(node);
		state.setPosition(node.getStopPosition());
		return nodes;
	}

	/**
	 * find parameter in the module by dictionary link
	 */
	@Override
	public JobParameter createJobObject()
	{
		// Without a group job object there is nothing to search, so no job parameter is returned.
		final JobGroup group = (JobGroup)this.parent.getJobObject();
		if(group == null) return null;
		this.parameter = group.getOccurenceParameter(this.dtparameter);
		// The found parameter is stored even when it is already bound to a node; in that case null
		// is returned.
		if(this.parameter != null && this.parameter.getNode() == null)
		{
			// set state for parameter
			while (this.parameter.getState() == JobValueState.DISABLED)
			{
				final RelationMember stateProvider = this.parameter.getStateProvider();
				if(stateProvider != null)
					if(stateProvider instanceof JobParameter && stateProvider.isContainEmptyCode())
					{
						final DtDrawObject dtDrawObject = stateProvider.getDtObject();
						final JobParameter state_parameter = (JobParameter)stateProvider;
						if(dtDrawObject instanceof DtParCheckBox)
						{
							state_parameter.setValue("1");
							this.addAssignedParameter(state_parameter);
						}
						else if(dtDrawObject instanceof DtParMenuItem)
						{
							((JobParameter)state_parameter.getParent()).setValue(((DtParMenuItem)dtDrawObject).getId());
							this.addAssignedParameter((JobParameter)state_parameter.getParent());
						}
					}
					else if(stateProvider instanceof JobParameter)
					{
						DtDrawObject dtDrawObject = stateProvider.getDtObject();
						final JobParameter state_parameter = (JobParameter)stateProvider;
						// For a menu provider, global state relations are searched for items of
						// that menu with an empty code, and the menu is set to each such item's id
						// in turn, so the last match wins.
						if(dtDrawObject instanceof DtParMenu)
						{
							final List<JobRelation> global = new ArrayList<>();
							final List<JobRelation> local = new ArrayList<>();
							this.parameter.getRelations(group, global, local);
							for (final JobRelation rel : global) if(rel instanceof JobStateRelation){
								final JobStateRelation st_rel = (JobStateRelation)rel;
								for (final RelationMember rel_obj : st_rel.getMembers()) if(rel_obj.getDtObject() instanceof DtParMenuItem && rel_obj.isContainEmptyCode() && rel_obj.getParent() == stateProvider){
									// alternate state parameter
									dtDrawObject = rel_obj.getDtObject();
									state_parameter.setValue(((DtParMenuItem)dtDrawObject).getId());
									this.addAssignedParameter(state_parameter);
								}
							}
						}
					}
				if(this.parameter.getStateProvider() == stateProvider)
					break;
			}
			// If the job parameter is by now bound to another node, that node is detached: when it
			// sits inside a NodeParameterOption and has a non-blank value, its text is kept there
			// as a NodeUnknownParameter with a warning, and the job parameter is reset to its
			// default.
			if(this.parameter.getNode() != null)
			{
				Node prev_node = this.parameter.getNode();
				final NodeParameter node_param = (NodeParameter)prev_node;
				NodeParameterOption option = null;
				while (prev_node.parent != null)
				{
					if(prev_node.parent instanceof NodeParameterOption)
					{
						option = (NodeParameterOption)prev_node.parent;
						break;
					}
					prev_node = prev_node.parent;
				}
				if(option != null && !node_param.getValue().trim().equals(""))
				{
					Node nodeUnknown = new NodeUnknownParameter(option, node_param.getText().trim(), new GSLStreamState(node_param.getStartLine(),
					        node_param.getStartPosition()), new GSLStreamState(node_param.getStopLine(), node_param.getStopPosition()));
					nodeUnknown.add(new GSLWarning(Translator.translateJobEditor("UNKNOWN_PARAMETER")+": "+node_param.getValue()));
				}
				node_param.parent.remove(node_param);

				this.parameter.setDefaultValue();
			}
			// A parameter that is still disabled is not bound, and null is returned.
			if(this.parameter.getState() == JobValueState.DISABLED) return null;
			this.parameter.setNode(this);
			return this.parameter;
		}
		return null;
	}

	public String getValue()
	{
		final StringBuilder value = new StringBuilder();
		// Only NodeValue children count, each trimmed; delimiter and series leaves are skipped.
		for (final Node node : this.nodes) if(node instanceof NodeValue)
			value.append(((NodeValue)node).getValue().trim());
		return value.toString();
	}

	@Override
	void assignInstruction(final JobObject parent, final boolean sendEvent)
	{
		// Only the flag is set; parent and sendEvent are not used here.
		this.setInstructionAssigned(true);
	}

	@Override
	public Node getCopy()
	{
		final NodeParameter copy_node = new NodeParameter();

		// Code, dictionary object and job parameter are shared with the original, not copied; only
		// the children are copied.
		copy_node.parent = this.parent;
		copy_node.code = this.code;
		copy_node.dtparameter = this.dtparameter;
		copy_node.root = this.root;
		copy_node.parameter = this.parameter;
		Node copy_leaf;

		for (final Node node : this.nodes) {
			copy_leaf = node.getCopy();
			copy_node.nodes.add(copy_leaf);
			copy_leaf.parent = copy_node;
			copy_leaf.root = copy_node.root;
		}
		return copy_node;
	}

	boolean updateValue()
	{
		boolean set = Boolean.FALSE;
		// Only call-loop parameters are refreshed: the job value is written into the NodeValue
		// returned by find and that write's result is returned; any other kind, or a missing value
		// leaf, gives false.
		if(this.parameter instanceof JobParCallLoop)
		{
			final NodeValue value = (NodeValue)this.find(NodeValue.class);
			if(value == null) return Boolean.FALSE;
			set = value.setValue(((JobParCallLoop)this.parameter).getValue());
		}
		return set;
	}
}
