package ru.dorroria.xjob.parser;

/**
 * Слушатель хода разбора GSL-текста (вызывается парсером).
 */
public interface GSLSyntaxEngineListener {

	/**
	 * Разбор начат.
	 */
	void engineStarted();

	/**
	 * Ход разбора.
	 * @param percent доля разобранных строк в процентах (0..100)
	 */
	void engineProgress(int percent);

	/**
	 * Разбор закончен.
	 */
	void engineStopped();
}
