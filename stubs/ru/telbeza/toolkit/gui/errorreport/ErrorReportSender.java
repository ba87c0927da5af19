/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.gui.errorreport.ErrorReportSender (not available):
 * the platform sends a crash report to support; here the report dialog is shown and nothing is sent.
 */
package ru.telbeza.toolkit.gui.errorreport;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Отчет об ошибке для службы поддержки.
 * <p>
 * Заглушка ничего не отправляет: {@link #showDialog(Component)} показывает сообщение, описание ошибки и путь
 * приложенного файла отчета, чтобы пользователь передал его сам. Без экрана отчет печатается в поток ошибок.
 */
public class ErrorReportSender {

  private final String application_;
  private final String version_;
  private final String title_;
  private final String message_;
  private final String problem_;
  private final Throwable error_;
  private File reportFile_;

  /**
   * @param application имя приложения
   * @param version версия приложения
   * @param title заголовок окна
   * @param message сообщение пользователю
   * @param problem описание случившегося
   * @param error ошибка (может быть null)
   */
  public ErrorReportSender(String application, String version, String title, String message, String problem,
      Throwable error) {
    application_ = application;
    version_ = version;
    title_ = title;
    message_ = message;
    problem_ = problem;
    error_ = error;
  }

  /** Прикладывает файл отчета (архив или журнал). */
  public void joinReportFile(File file) {
    reportFile_ = file;
  }

  /** Показывает отчет в модальном окне над {@code parent} (может быть null). Ничего не отправляет. */
  public void showDialog(Component parent) {
    String details = details();
    if (GraphicsEnvironment.isHeadless()) {
      System.err.println(title_ + "\n" + message_ + "\n" + details);
      return;
    }
    JTextArea text = new JTextArea(details);
    text.setEditable(false);
    text.setCaretPosition(0);
    JScrollPane scroll = new JScrollPane(text);
    scroll.setPreferredSize(new Dimension(600, 250));

    JPanel panel = new JPanel(new BorderLayout(0, 8));
    panel.add(new JLabel("<html>" + escape(message_).replace("\n", "<br>") + "</html>"), BorderLayout.NORTH);
    panel.add(scroll, BorderLayout.CENTER);
    JOptionPane.showMessageDialog(parent, panel, title_, JOptionPane.ERROR_MESSAGE);
  }

  /** Приложение, описание, файл отчета и стек ошибки. */
  private String details() {
    StringBuilder text = new StringBuilder();
    text.append(application_).append(' ').append(version_).append('\n');
    if (problem_ != null && !problem_.isEmpty()) {
      text.append(problem_).append('\n');
    }
    if (reportFile_ != null) {
      text.append("Report file (not sent): ").append(reportFile_.getAbsolutePath()).append('\n');
    }
    if (error_ != null) {
      StringWriter trace = new StringWriter();
      error_.printStackTrace(new PrintWriter(trace));
      text.append('\n').append(trace);
    }
    return text.toString();
  }

  private static String escape(String text) {
    return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
