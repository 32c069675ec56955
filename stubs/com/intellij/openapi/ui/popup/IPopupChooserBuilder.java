// Stand-in for the host's popup chooser builder interface.
package com.intellij.openapi.ui.popup;

public interface IPopupChooserBuilder<T> {
}
