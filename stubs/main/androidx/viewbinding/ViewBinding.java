/*
 * Stand-in for androidx.viewbinding, which no registry here serves: the interface that the
 * classes in com.misarex.tabli.databinding implement.
 */
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  /** The root view of the bound layout. */
  @NonNull
  View getRoot();
}
