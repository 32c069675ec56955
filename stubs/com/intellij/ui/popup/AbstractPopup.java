// Stand-in for the host's popup (Java, as the plug-in both overrides its getters and reads them as properties): it keeps its
// content, listeners and state; showing it records where it was asked to show; a cancelled popup is disposed.
package com.intellij.ui.popup;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupListener;
import com.intellij.openapi.ui.popup.LightweightWindowEvent;
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder;
import com.intellij.ui.CaptionPanel;
import com.intellij.ui.TitlePanel;
import com.intellij.ui.awt.RelativePoint;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class AbstractPopup implements JBPopup {
  private final JComponent content;
  private final JPanel component = new JPanel(new BorderLayout());
  private final List<JBPopupListener> listeners = new ArrayList<>();
  private final CaptionPanel caption = new TitlePanel(null, null);
  private Runnable finalRunnable;
  private boolean disposed;
  private boolean canceled;
  private boolean ok;
  private boolean visible;
  private Dimension size;
  /** Where the popup was last asked to show. */
  public Object shownAt;

  public AbstractPopup() {
    this(new JPanel());
  }

  public AbstractPopup(JComponent content) {
    this.content = content;
    component.add(content, BorderLayout.CENTER);
  }

  public void cancel(InputEvent inputEvent) {
    if (canceled) return;
    canceled = true;
    visible = false;
    for (JBPopupListener listener : new ArrayList<>(listeners)) listener.onClosed(new LightweightWindowEvent(this, ok));
    if (finalRunnable != null) finalRunnable.run();
    dispose();
  }

  @Override public void cancel() { cancel(null); }
  @Override public void dispose() { disposed = true; }
  @Override public boolean isDisposed() { return disposed; }
  @Override public void addListener(JBPopupListener listener) { listeners.add(listener); }
  public void removeListener(JBPopupListener listener) { listeners.remove(listener); }
  /**
   * Here the ad text, focus request, minimum size and speed-search settings are dropped, while the
   * platform's popup keeps and applies them.
   */
  public void setAdText(String s, int alignment) {}
  public void setCaption(String title) { ((TitlePanel)caption).setText(title); }
  public CaptionPanel getTitle() { return caption; }
  public boolean isModalContext() { return false; }
  public void setFinalRunnable(Runnable finalRunnable) { this.finalRunnable = finalRunnable; }
  public void setRequestFocus(boolean requestFocus) {}
  public void setMinimumSize(Dimension size) {}
  public void setSpeedSearchEmptyText(String text) {}
  public void setSpeedSearchAlwaysShown() {}
  public boolean canShow() { return !disposed; }
  public JComponent getContent() { return content; }
  @Override public boolean isVisible() { return visible; }
  public boolean isPersistent() { return false; }
  public boolean isFocused() { return false; }
  /**
   * Always null in this stub, while the platform's popup returns the project it was made for.
   */
  public Project getProject() { return null; }
  public JComponent getComponent() { return component; }
  public void setOk(boolean ok) { this.ok = ok; }
  public void beforeShow() {}
  public void moveToFitScreen() {}
  public boolean isNativePopup() { return false; }
  public Dimension getSize() { return size; }
  public void setSize(Dimension size) { this.size = size; }
  /**
   * Both flags are ignored and only the content's preferred size is kept, while the platform
   * resizes the popup window along the chosen axes.
   */
  public void pack(boolean width, boolean height) { size = content.getPreferredSize(); }

  /**
   * Showing only fires beforeShown and records the target in shownAt, and no window appears,
   * unlike the platform.
   */
  private void shown(Object at) {
    for (JBPopupListener listener : new ArrayList<>(listeners)) listener.beforeShown(new LightweightWindowEvent(this));
    shownAt = at;
    visible = true;
  }

  public void show(RelativePoint point) { shown(point); }
  @Override public void showInBestPositionFor(DataContext dataContext) { shown(dataContext); }
  public Point getBestPositionFor(DataContext dataContext) { return new Point(); }
  @Override public void showInCenterOf(Component component) { shown(component); }
  @Override public void showUnderneathOf(Component component) { showUnderneathOf(component, true); }
  public void showUnderneathOf(Component component, boolean useAlignment) { shown(component); }
  public void showCenteredInCurrentWindow(Project project) { shown(project); }
  public void showInScreenCoordinates(Component owner, Point point) { shown(point); }
  public void showInFocusCenter() { shown("focus"); }
  public void showInBestPositionFor(Editor editor) { shown(editor); }
  public void showImpl(PopupShowOptionsBuilder showOptions) { shown(showOptions); }

  /** The window that is active now, when there is one. */
  public static Component getCurrentWindow(Project project) { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }
}
