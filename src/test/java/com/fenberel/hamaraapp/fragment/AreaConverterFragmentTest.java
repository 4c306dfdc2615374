/*
 * Tests the area converter screen inside a Robolectric-built MainActivity. Each test opens the
 * screen through the navigation drawer and looks up the two unit spinners, the input field and the
 * result view. It then changes text or selections and reads the result line, which has the form
 * "<value> <from unit> = <converted> <to unit>". Text changes are asserted at once, with no looper
 * idling, so the result must update within setText. Spinner changes only take effect after the
 * main looper is idled.
 */
package com.fenberel.hamaraapp.fragment;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenberel.hamaraapp.ApiStandIn;
import com.fenberel.hamaraapp.R;
import com.fenberel.hamaraapp.home.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaConverterFragmentTest {

    /**
     * Holds the window's decor view, so findViewById reaches the fragment's views as well as the
     * drawer.
     */
    View root;
    Spinner from, to;
    EditText input;
    TextView result;

    @BeforeClass
    public static void startApi() throws Exception {
        ApiStandIn.start();
    }

    @Before
    public void openAreaConverter() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = a.getWindow().getDecorView();
        // Calls the activity's drawer listener directly with the land menu item, as a tap would.
        // The looper is then idled so the fragment is in place before its title and views are
        // checked.
        a.onNavigationItemSelected(((NavigationView) root.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_land));
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the area converter replaced home before the lookups below; otherwise they would
        // not find the converter's views.
        assertEquals(a.getString(R.string.area_converter), a.getSupportActionBar().getTitle());
        from = root.findViewById(R.id.spn_input);
        to = root.findViewById(R.id.spn_output);
        input = root.findViewById(R.id.input);
        result = root.findViewById(R.id.result);
    }

    /**
     * Spinner delivers its selection callback through a posted message. Without the idle, the
     * result would still show the previous unit pair.
     */
    private void select(int fromIndex, int toIndex) {
        from.setSelection(fromIndex);
        to.setSelection(toIndex);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void convertsBetweenAllFortyEightUnitsAndSwaps() {
        // Index 0 is Ankanam, index 1 is Acre (the opening pair), 24 is Hectare and 47, the last,
        // is Square Yard.
        assertEquals(48, from.getCount());
        assertEquals("Square Yard", from.getItemAtPosition(47).toString());
        input.setText("1");
        // The opening selections are from index 0 and to index 1. The input is shown after parsing
        // as a double, so "1" appears as "1.0".
        assertEquals("1.0 Ankanam = 0.00165289 Acre", result.getText().toString()); // the opening pair

        // Only the from spinner really moves; to stays at index 1, Acre.
        select(24, 1); // 1 hectare = 2.47105 acres
        assertEquals("1.0 Hectare = 2.47105 Acre", result.getText().toString());

        // Swap exchanges the two selections, and the idle lets the selection callbacks recompute.
        // 0.40468627 matches 1 / 2.47105 to eight decimals (2.47105 × 0.40468627 ≈ 1.00000001).
        root.findViewById(R.id.swap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Acre", from.getSelectedItem().toString());
        assertEquals("1.0 Acre = 0.40468627 Hectare", result.getText().toString());
    }

    @Test
    public void emptyOrBadNumberShowsAnErrorAndKeepsTheLastResult() {
        select(24, 1);
        input.setText("2");
        // 2 × 2.47105 = 4.94210; the trailing zero is not shown.
        assertEquals("2.0 Hectare = 4.9421 Acre", result.getText().toString());
        // Empty text cannot be parsed: the error is set on the field and the result line is left
        // alone.
        input.setText("");
        assertEquals("Invalid number.", input.getError().toString());
        // A lone decimal point fails the same way. The next assertion shows that neither bad input
        // cleared the last good result.
        input.setText(".");
        assertEquals("Invalid number.", input.getError().toString());
        assertEquals("2.0 Hectare = 4.9421 Acre", result.getText().toString());
    }
}
