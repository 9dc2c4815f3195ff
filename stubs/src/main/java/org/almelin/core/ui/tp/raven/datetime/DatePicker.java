// Small stand-in for a vendored third-party date picker: only what the viewer's callers need.
package org.almelin.core.ui.tp.raven.datetime;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.WeekFields;
import java.util.Locale;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.almelin.core.ui.tp.raven.datetime.component.date.ButtonDate;
import org.almelin.core.ui.tp.raven.datetime.component.date.DefaultDateCellRenderer;

/**
 * Shows one month as a 6x7 grid of {@link ButtonDate}s under a header and a weekday row. Holds at
 * most one selected date; each change fires the {@code "selectedDate"} property.
 */
public class DatePicker extends JPanel {

  public static final String SELECTED_DATE = "selectedDate";
  private static final int DAYS = 42;

  private final JLabel title = new JLabel("", SwingConstants.CENTER);
  private final JPanel days = new JPanel(new GridLayout(6, 7, 2, 2));
  private final Locale locale = Locale.getDefault();
  private final DayOfWeek firstDay = WeekFields.of(locale).getFirstDayOfWeek();
  private Color color;
  private DefaultDateCellRenderer renderer = new DefaultDateCellRenderer();
  private YearMonth month = YearMonth.now();
  private LocalDate selected;

  public DatePicker() {
    super(new BorderLayout(0, 4));
    Color accent = UIManager.getColor("Component.accentColor");
    color = accent != null ? accent : new Color(0x2675BF);

    JButton previous = new JButton("<");
    JButton next = new JButton(">");
    previous.addActionListener(e -> showMonth(month.minusMonths(1)));
    next.addActionListener(e -> showMonth(month.plusMonths(1)));
    JPanel header = new JPanel(new BorderLayout());
    header.add(previous, BorderLayout.WEST);
    header.add(title, BorderLayout.CENTER);
    header.add(next, BorderLayout.EAST);

    JPanel weekdays = new JPanel(new GridLayout(1, 7, 2, 2));
    for (int i = 0; i < 7; i++) {
      String name = firstDay.plus(i).getDisplayName(TextStyle.SHORT, locale);
      weekdays.add(new JLabel(name, SwingConstants.CENTER));
    }
    JPanel body = new JPanel(new BorderLayout(0, 2));
    body.add(weekdays, BorderLayout.NORTH);
    body.add(days, BorderLayout.CENTER);

    add(header, BorderLayout.NORTH);
    add(body, BorderLayout.CENTER);
    rebuild();
  }

  public Color getColor() {
    return color;
  }

  /** The accent colour of the selected day. */
  public void setColor(Color color) {
    this.color = color;
    repaint();
  }

  public DefaultDateCellRenderer getDefaultDateCellRenderer() {
    return renderer;
  }

  public void setDefaultDateCellRenderer(DefaultDateCellRenderer renderer) {
    this.renderer = Objects.requireNonNull(renderer);
    repaint();
  }

  public YearMonth getMonth() {
    return month;
  }

  public void showMonth(YearMonth month) {
    this.month = Objects.requireNonNull(month);
    rebuild();
  }

  public LocalDate getSelectedDate() {
    return selected;
  }

  /** Selects the date, or clears the selection with null, and turns to its month. */
  public void setSelectedDate(LocalDate date) {
    LocalDate old = selected;
    selected = date;
    if (date != null && !YearMonth.from(date).equals(month)) {
      showMonth(YearMonth.from(date));
    } else {
      for (var c : days.getComponents()) {
        if (c instanceof ButtonDate b) {
          b.setSelected(b.getDate().equals(date));
        }
      }
    }
    firePropertyChange(SELECTED_DATE, old, date);
  }

  /** New buttons on each turn, so listeners on the grid see every day added. */
  private void rebuild() {
    title.setText(month.atDay(1).format(DateTimeFormatter.ofPattern("MMMM yyyy", locale)));
    days.removeAll();
    LocalDate day = month.atDay(1).with(TemporalAdjusters.previousOrSame(firstDay));
    for (int i = 0; i < DAYS; i++, day = day.plusDays(1)) {
      boolean otherMonth = !YearMonth.from(day).equals(month);
      ButtonDate b = new ButtonDate(this, day, otherMonth);
      b.setSelected(day.equals(selected));
      LocalDate picked = day;
      b.addActionListener(e -> setSelectedDate(picked));
      days.add(b);
    }
    days.revalidate();
    days.repaint();
  }
}
