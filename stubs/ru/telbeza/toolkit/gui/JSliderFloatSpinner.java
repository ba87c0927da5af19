/*
 * Stand-in for the company toolkit's ru.telbeza.toolkit.gui.JSliderFloatSpinner (not available):
 * a slider and a spinner editing the same float value, each bound may be left open.
 */
package ru.telbeza.toolkit.gui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Ползунок и счетчик для вещественного значения.
 * <p>
 * Шаг счетчика и сетка ползунка - масштаб ({@code scale}). Границы задаются {@link #setMinimum(float)} и
 * {@link #setMaximum(float)}; открытая граница ({@link #setFreeMin(boolean)}, {@link #setFreeMax(boolean)}) не
 * ограничивает счетчик, а ползунок тогда показывает заданный диапазон, расширенный до текущего значения.
 * Слушатели ({@link #addChangeListener(ChangeListener)}) оповещаются о каждом изменении значения, при
 * перетаскивании ползунка - когда его отпускают.
 */
@SuppressWarnings("serial")
public class JSliderFloatSpinner extends JPanel {

  /** Наибольшее число делений ползунка. */
  private static final int MAX_TICKS = 10000;
  /** Ширина диапазона ползунка у открытой незаданной границы, в шагах. */
  private static final int DEFAULT_SPAN_STEPS = 100;

  private final float step_;
  private float minimum_;
  private float maximum_;
  private boolean minimumSet_;
  private boolean maximumSet_;
  private boolean freeMin_;
  private boolean freeMax_;
  private float value_;

  private final JSlider slider_ = new JSlider();
  private final SpinnerNumberModel spinnerModel_;
  private final JSpinner spinner_;
  private float sliderLow_;
  private float sliderHigh_;
  private boolean adjusting_;
  /** Значение, о котором слушатели оповещены последним. */
  private float lastFired_;

  /** @param scale шаг значения (не положительный - шаг 1) */
  public JSliderFloatSpinner(float scale) {
    super(new BorderLayout(4, 0));
    step_ = scale > 0 && !Float.isInfinite(scale) ? scale : 1f;
    spinnerModel_ = new SpinnerNumberModel(Double.valueOf(0), null, null, Double.valueOf(step_));
    spinner_ = new JSpinner(spinnerModel_);
    spinner_.setEditor(new JSpinner.NumberEditor(spinner_, "0.######"));
    setOpaque(false);
    slider_.setOpaque(false);

    slider_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (adjusting_) {
          return;
        }
        value_ = fromTick(slider_.getValue());
        showInSpinner();
        if (!slider_.getValueIsAdjusting() && value_ != lastFired_) {
          fireStateChanged();
        }
      }
    });
    spinner_.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        if (adjusting_) {
          return;
        }
        float value = ((Number) spinnerModel_.getValue()).floatValue();
        if (value == value_) {
          return;
        }
        value_ = value;
        updateSlider();
        fireStateChanged();
      }
    });

    add(slider_, BorderLayout.CENTER);
    add(spinner_, BorderLayout.EAST);
    updateBounds();
  }

  public void setMinimum(float minimum) {
    minimum_ = minimum;
    minimumSet_ = true;
    updateBounds();
  }

  public void setMaximum(float maximum) {
    maximum_ = maximum;
    maximumSet_ = true;
    updateBounds();
  }

  /** Открытая нижняя граница: значение может быть меньше минимума. */
  public void setFreeMin(boolean freeMin) {
    freeMin_ = freeMin;
    updateBounds();
  }

  /** Открытая верхняя граница: значение может быть больше максимума. */
  public void setFreeMax(boolean freeMax) {
    freeMax_ = freeMax;
    updateBounds();
  }

  public void setValue(float value) {
    if (value == value_) {
      return;
    }
    value_ = value;
    showInSpinner();
    updateSlider();
    fireStateChanged();
  }

  public float getValue() {
    return value_;
  }

  public void addChangeListener(ChangeListener listener) {
    listenerList.add(ChangeListener.class, listener);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    slider_.setEnabled(enabled);
    spinner_.setEnabled(enabled);
  }

  private void updateBounds() {
    adjusting_ = true;
    try {
      spinnerModel_.setMinimum(minimumSet_ && !freeMin_ ? Double.valueOf(minimum_) : null);
      spinnerModel_.setMaximum(maximumSet_ && !freeMax_ ? Double.valueOf(maximum_) : null);
    } finally {
      adjusting_ = false;
    }
    updateSlider();
  }

  /** Диапазон ползунка: заданные границы (или ширина по умолчанию), расширенные до значения. */
  private void updateSlider() {
    float span = DEFAULT_SPAN_STEPS * step_;
    float low = minimumSet_ ? minimum_ : maximumSet_ ? maximum_ - span : 0f;
    float high = maximumSet_ ? maximum_ : low + span;
    low = Math.min(low, value_);
    high = Math.max(high, value_);
    if (high <= low) {
      high = low + step_;
    }
    sliderLow_ = low;
    sliderHigh_ = high;
    int ticks = Math.max(1, Math.min(MAX_TICKS, Math.round((high - low) / step_)));
    adjusting_ = true;
    try {
      slider_.setMinimum(0);
      slider_.setMaximum(ticks);
      slider_.setValue(Math.round((value_ - low) / (high - low) * ticks));
    } finally {
      adjusting_ = false;
    }
  }

  private void showInSpinner() {
    adjusting_ = true;
    try {
      spinnerModel_.setValue(Double.valueOf(value_));
    } finally {
      adjusting_ = false;
    }
  }

  /** Значение деления ползунка, приведенное к сетке шага. */
  private float fromTick(int tick) {
    if (tick <= slider_.getMinimum()) {
      return sliderLow_;
    }
    if (tick >= slider_.getMaximum()) {
      return sliderHigh_;
    }
    float raw = sliderLow_ + (sliderHigh_ - sliderLow_) * tick / slider_.getMaximum();
    return sliderLow_ + Math.round((raw - sliderLow_) / step_) * step_;
  }

  private void fireStateChanged() {
    lastFired_ = value_;
    ChangeEvent event = new ChangeEvent(this);
    for (ChangeListener listener : listenerList.getListeners(ChangeListener.class)) {
      listener.stateChanged(event);
    }
  }
}
