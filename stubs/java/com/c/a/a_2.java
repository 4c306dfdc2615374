// Stand-in for a colour-picker library's dialog (known here only by its obfuscated name): a few
// colour swatches; a tap on one tells the listener its colour and closes the dialog.
package com.c.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lays the eight fixed colours out as two rows of four 48dp squares, each described as #RRGGBB; a
 * tap passes the full ARGB int to the listener set through a, if any, and dismisses either way.
 */
public class a_2 extends Dialog {
    private static final int[] COLORS = {
            Color.BLACK, Color.WHITE, Color.RED, 0xFFFF9800,
            Color.YELLOW, Color.GREEN, Color.BLUE, 0xFF9C27B0
    };
    private static final int PER_ROW = 4;

    private b_2 listener;

    public a_2(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(margin, margin, margin, margin);

        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                rows.addView(row);
            }
            final int color = COLORS[i];

            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(color);
            swatch.setStroke(Math.max(1, (int) density), Color.GRAY);

            View view = new View(context);
            view.setBackground(swatch);
            view.setContentDescription(String.format("#%06X", color & 0xFFFFFF));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.a(view, color);
                    }
                    dismiss();
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(view, params);
        }
        setContentView(rows);
    }

    public void a(b_2 listener) {
        this.listener = listener;
    }
}
