/*
 * Stand-in for androidx.viewbinding.ViewBinding, whose package is not served here: the one
 * member that the project's hand-written bindings implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
