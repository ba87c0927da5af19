/*
 * Stand-in for the company platform's ru.telbeza.core.foundation.common.Status (not available):
 * the progress / failure state of a task, observed by the splash window, also used as a result value.
 */
package ru.telbeza.core.foundation.common;

import java.util.Observable;

/**
 * Состояние задачи: ход выполнения (процент и короткое сообщение), признак работы и отказ.
 * <p>
 * Каждое изменение оповещает наблюдателей ({@link java.util.Observer}).
 */
@SuppressWarnings("deprecation")
public class Status extends Observable {

  /** Ошибка без уточнения. */
  public static final int UNSPECIFIED_ERROR = 1;
  /** Ошибка ввода-вывода (в т.ч. связи). */
  public static final int IO_ERROR = 2;

  private static final int NO_ERROR = 0;

  private String shortMsg_;
  private int progressPercentage_;
  private boolean working_;
  private boolean failed_;
  private int errorType_ = NO_ERROR;
  private Throwable sourceException_;

  public Status() {
    this("");
  }

  public Status(String shortMsg) {
    shortMsg_ = shortMsg;
  }

  /** Состояние отказа с сообщением и типом ошибки. */
  public static Status fromErrorType(String shortMsg, int errorType) {
    Status status = new Status(shortMsg);
    status.failed_ = true;
    status.errorType_ = errorType;
    return status;
  }

  /** Состояние успешно завершенной задачи. */
  public static Status fromSuccess() {
    Status status = new Status();
    status.progressPercentage_ = 100;
    return status;
  }

  /** Продвижение задачи: сообщение и процент выполнения (0-100). */
  public void setProgress(String shortMsg, int percentage) {
    synchronized (this) {
      shortMsg_ = shortMsg;
      progressPercentage_ = Math.max(0, Math.min(100, percentage));
    }
    changed();
  }

  /** Отказ задачи: сообщение и тип ошибки ({@link #IO_ERROR}, {@link #UNSPECIFIED_ERROR}). */
  public void setFailure(String shortMsg, int errorType) {
    synchronized (this) {
      shortMsg_ = shortMsg;
      failed_ = true;
      errorType_ = errorType;
      working_ = false;
    }
    changed();
  }

  /** Итог задачи: успех снимает отказ, неуспех - отказ без уточнения. */
  public void setSuccess(boolean success) {
    synchronized (this) {
      failed_ = !success;
      errorType_ = success ? NO_ERROR : UNSPECIFIED_ERROR;
      if (success) {
        sourceException_ = null;
      }
      working_ = false;
    }
    changed();
  }

  public void setWorking(boolean working) {
    synchronized (this) {
      working_ = working;
    }
    changed();
  }

  /** Исключение, вызвавшее отказ. */
  public void setSourceException(Throwable exception) {
    synchronized (this) {
      sourceException_ = exception;
    }
    changed();
  }

  public synchronized boolean hasFailed() {
    return failed_;
  }

  public synchronized String getShortMsg() {
    return shortMsg_;
  }

  public synchronized int getProgressPercentage() {
    return progressPercentage_;
  }

  /** Оповещение наблюдателей, вне блокировки состояния. */
  private void changed() {
    setChanged();
    notifyObservers();
  }
}
