package k;

import android.graphics.Typeface;

/** A receiver of a loaded typeface. */
public interface y0 {
    void b(Typeface typeface);
}
