// Stand-in for a colour-picker library's listener (known here only by its obfuscated name): told
// the colour picked in a_2.
package com.c.a;

import android.view.View;

/**
 * a_2 calls a with the tapped swatch view and its ARGB colour.
 */
public interface b_2 {

    void a(View view, int color);
}
