// Stand-in for androidx.viewbinding (served only as an AAR): the interface the generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
