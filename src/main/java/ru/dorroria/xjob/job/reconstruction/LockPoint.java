/*
 * Immutable grid coordinate used as a hash key. Equality compares both x and y, and hashCode
 * 31*x+y is consistent with it.
 */
package ru.dorroria.xjob.job.reconstruction;

/**
 * Точка сетки потока: ключ таблицы блокировок FlowLayoutManager.
 */
class LockPoint {
	final int x;
	final int y;

	public LockPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LockPoint))
			return false;
		LockPoint p = (LockPoint) obj;
		return p.x == x && p.y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
