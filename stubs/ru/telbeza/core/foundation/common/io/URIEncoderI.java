/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.foundation.common.io;

import java.net.URI;

import ru.telbeza.core.foundation.io.URIConfig;

/**
 * Разбор URI набора данных одного протокола (выдается IOBuilder.getURIEncoder).
 */
public interface URIEncoderI {

  /** Части URI; IllegalArgumentException, если URI не этого протокола или неполон. */
  URIConfig decode(URI uri);
}
