/*
 * Launches MainActivity under Robolectric and prints what the main screen shows. It prints the
 * window title, then the text, checked state and enabled state of the start and pause toggles. It
 * then prints the header table and the record table row by row through print, which walks each
 * row's children in order.
 */
package com.sg.telvetra;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part only. Robolectric launches MainActivity as Android does (create,
 * start, resume, visible), and this prints what the main screen shows.
 * Run it with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== " + activity.getTitle() + " ==");
        for (int id : new int[]{R.id.start, R.id.pause}) {
            ToggleButton toggle = activity.findViewById(id);
            System.out.println("[" + toggle.getText() + "] checked=" + toggle.isChecked() + " enabled=" + toggle.isEnabled());
        }
        print((TableLayout) activity.findViewById(R.id.grid1));
        print((TableLayout) activity.findViewById(R.id.grid));
    }

    private static void print(TableLayout table) {
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            StringBuilder line = new StringBuilder();
            for (int c = 0; c < row.getChildCount(); c++) {
                View cell = row.getChildAt(c);
                // Spinner cells print their selected item rather than text, and every other cell
                // is cast to TextView, so a cell of any other view type would throw
                // ClassCastException.
                Object text = cell instanceof Spinner ? ((Spinner) cell).getSelectedItem() : ((TextView) cell).getText();
                // The separator goes before every cell but the first, so a row of three cells
                // prints as "a | b | c".
                line.append(c == 0 ? "" : " | ").append(text);
            }
            System.out.println(line);
        }
    }
}
