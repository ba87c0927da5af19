/*
 * Stand-in for the company's seismic data-store layer (telbeza core IO, not available outside the company):
 * the stores are a catalogue kept in plain folders, see ru.telbeza.core.foundation.io.DataBaseManager.
 */
package ru.telbeza.core.business.model.surveygrid;

import java.io.IOException;
import java.net.URI;

import ru.telbeza.core.business.io.ParameterSetReader;
import ru.telbeza.core.business.model.ParameterSetData;
import ru.telbeza.core.foundation.common.io.ReaderI;
import ru.telbeza.core.foundation.io.IOBuilder;

/**
 * Сетка съемки (grid): набор параметров, читаемый из хранилища по URI.
 */
public class SurveyGridData extends ParameterSetData {

  public SurveyGridData(URI uri) {
    super(uri);
  }

  /** Читает параметры сетки; IOException, если набор не читается как набор параметров. */
  public void loadData() throws IOException {
    ReaderI reader = IOBuilder.instance().getReader(getURI());
    if (!(reader instanceof ParameterSetReader))
      throw new IOException("Not a parameter set: " + getURI());
    setParameterSet(((ParameterSetReader) reader).read());
  }
}
