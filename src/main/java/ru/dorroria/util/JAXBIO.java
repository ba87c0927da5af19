package ru.dorroria.util;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Чтение и запись XML через JAXB: контексты по пути пакетов (создаются один раз)
 */
public final class JAXBIO {

  private static final Map<String, JAXBContext> CONTEXTS = new HashMap<>();

  private JAXBIO() {
  }

  private static synchronized JAXBContext getContext(String contextPath) throws JAXBException {
    JAXBContext context = CONTEXTS.get(contextPath);
    if (context == null) {
      context = JAXBContext.newInstance(contextPath, JAXBIO.class.getClassLoader());
      CONTEXTS.put(contextPath, context);
    }
    return context;
  }

  /**
   * Marshaller в UTF-8
   *
   * @param contextPath пакеты (через ':') с ObjectFactory
   * @param listener слушатель или null
   */
  public static Marshaller getMarshaller(String contextPath, Marshaller.Listener listener) throws JAXBException {
    Marshaller marshaller = getContext(contextPath).createMarshaller();
    marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
    if (listener != null) {
      marshaller.setListener(listener);
    }
    return marshaller;
  }

  /**
   * Unmarshaller
   *
   * @param contextPath пакеты (через ':') с ObjectFactory
   * @param listener слушатель или null
   */
  public static Unmarshaller getUnmarshaller(String contextPath, Unmarshaller.Listener listener)
      throws JAXBException {
    Unmarshaller unmarshaller = getContext(contextPath).createUnmarshaller();
    if (listener != null) {
      unmarshaller.setListener(listener);
    }
    return unmarshaller;
  }
}
