/*
 * Robolectric test of Picture_operations_RelativeLayout, which is built from a screen width,
 * height, density and orientation flag and maps sizes laid out for a 480x800 reference onto that
 * screen. Each test scales a child of one shared RelativeLayout through Restore_view or
 * Restore_layout and reads back the width, height, left and top margins and rules of its
 * RelativeLayout.LayoutParams. assertLayout checks the four sizes, and the rules are checked one
 * by one.
 */
package com.meldaria.apollocam;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Picture_operations_RelativeLayoutTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Adding a view to this parent gives it RelativeLayout.LayoutParams, which assertLayout and
     * the rule checks cast to.
     */
    private final RelativeLayout parent = new RelativeLayout(context);

    /**
     * Compares the scaled size and margins; rules and text are checked separately by each test.
     */
    private static void assertLayout(int width, int height, int left, int top, android.view.View view) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        assertEquals(width, params.width);
        assertEquals(height, params.height);
        assertEquals(left, params.leftMargin);
        assertEquals(top, params.topMargin);
    }

    @Test
    public void portraitScalesViewSizeMarginsTextAndRules() {
        // 1080x1920 at density 3 against 480x800: 0.75 across, 0.8 down.
        Picture_operations_RelativeLayout scaling = new Picture_operations_RelativeLayout(1080, 1920, 3f, 0);
        Button button = new Button(context);
        parent.addView(button);

        // Traced with 0.75 across and 0.8 down: width 200 to 150, height 100 to 80, left 40 to 30,
        // top 50 to 40. The assertions expect rule codes 11 and 13 to become BELOW and RIGHT_OF,
        // both anchored on view id 7.
        scaling.Restore_view(18, 200, 100, 40, 50, 11, 13, 7, "Scan", button);

        assertLayout(150, 80, 30, 40, button);
        int[] rules = ((RelativeLayout.LayoutParams) button.getLayoutParams()).getRules();
        assertEquals(7, rules[RelativeLayout.BELOW]);
        assertEquals(7, rules[RelativeLayout.RIGHT_OF]);
        assertEquals("Scan", button.getText().toString());
        // The first argument, 18, is applied as an sp text size with no proportion, so it is
        // compared with 18 sp converted through the display metrics, within 0.01.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, context.getResources().getDisplayMetrics()),
                button.getTextSize(), 0.01);
        // (0.75 + 0.8) / 2 * 20 = 15.5, truncated.
        assertEquals(15, scaling.Restore_textsize(20));
    }

    @Test
    public void landscapeSwapsTheReferenceAndOtherRulesPassThrough() {
        // Landscape swaps both the reference (800x480) and the given sizes: 1080/2400 and 1920/1440.
        Picture_operations_RelativeLayout scaling = new Picture_operations_RelativeLayout(1920, 1080, 3f, 1);
        assertEquals(0.45, scaling.Judge_Proportion_x(), 1e-9);
        assertEquals(4.0 / 3, scaling.Judge_Proportion_y(), 1e-9);

        TextView text = new TextView(context);
        text.setText("kept");
        parent.addView(text);
        // Traced with 0.45 across and 4/3 down: width 200 to 90, height 300 to 400, left 20 to 9,
        // top 30 to 40. The assertions expect code 0 to become ALIGN_TOP, and CENTER_HORIZONTAL,
        // already a RelativeLayout rule, to be kept, both anchored on 5.
        scaling.Restore_view(200, 300, 20, 30, 0, RelativeLayout.CENTER_HORIZONTAL, 5, "ignored", text);
        assertLayout(90, 400, 9, 40, text);
        int[] rules = ((RelativeLayout.LayoutParams) text.getLayoutParams()).getRules();
        assertEquals(5, rules[RelativeLayout.ALIGN_TOP]);
        assertEquals(5, rules[RelativeLayout.CENTER_HORIZONTAL]);
        // A plain TextView keeps its own text; the "ignored" string passed in is not applied to
        // it.
        assertEquals("kept", text.getText().toString());

        LinearLayout layout = new LinearLayout(context);
        parent.addView(layout);
        // Traced the same way: width 100 to 45, height 60 to 80, left 0 stays 0, top 3 to 4. The
        // assertions expect codes 1 and 12 to become ALIGN_BOTTOM and LEFT_OF, anchored on 4.
        scaling.Restore_layout(100, 60, 0, 3, 1, 12, 4, layout);
        assertLayout(45, 80, 0, 4, layout);
        rules = ((RelativeLayout.LayoutParams) layout.getLayoutParams()).getRules();
        assertEquals(4, rules[RelativeLayout.ALIGN_BOTTOM]);
        assertEquals(4, rules[RelativeLayout.LEFT_OF]);
    }
}
