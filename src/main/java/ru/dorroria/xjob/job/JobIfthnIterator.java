package ru.dorroria.xjob.job;

public class JobIfthnIterator {
	private int index = -1;

	private final JobIfthnModule ifthn;

	/**
	 * Construct the iterator.
	 *
	 */
	public JobIfthnIterator(final JobIfthnModule ifthn) {
		this.ifthn = ifthn;

	}

	/**
	 * Returns next module or null if there are no more modules.
	 * Order: if-modules, else module, else-modules, endif module.
	 * @return The next module.
	 */
	public JobModule next() {
		index++;
		if (index<ifthn.getIfModules().size())
			return ifthn.getIfModules().get(index);
		else
			if (index==ifthn.getIfModules().size()) {
				if (ifthn.getElseModule()!=null)
					return ifthn.getElseModule();
				else index++;
			}
		final int elseIndex = index - ifthn.getIfModules().size()-1;
		if (elseIndex<ifthn.getElseModules().size())
			return ifthn.getElseModules().get(elseIndex);
		else
			if (elseIndex==ifthn.getElseModules().size())
				return ifthn.getEndifModule();
		return null;
	}
}
