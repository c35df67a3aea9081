/*
 * Adds a bookmark item to the text-selection action mode while the page has enabled it. Both
 * `startActionMode` overrides wrap the caller's callback, so the wrapper passes each call on and
 * then re-adds the item after create and prepare. `bookmarkSelection` changes the flag on the
 * view's thread and invalidates the current mode so that its menu is prepared again. Choosing the
 * item calls the page's add function.
 */
package com.syrebex.preview;

import android.content.Context;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public final class BookmarkWebView extends WebView {
  private static final int BOOKMARK = 0x004B5042;
  private boolean available;
  private ActionMode current;

  public BookmarkWebView(Context context) { super(context); }

  /**
   * Posted to the view's thread; `current` is non-null only while a selection mode is showing.
   */
  public void bookmarkSelection(boolean value) { post(() -> { available = value;
    if (current != null) current.invalidate(); }); }

  private ActionMode.Callback wrap(ActionMode.Callback original) {
    return new ActionMode.Callback2() {
      @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        current = mode; boolean shown = original.onCreateActionMode(mode, menu); update(menu); return shown;
      }
      private void update(Menu menu) {
        // Removing first keeps repeated prepares from adding the item twice and drops it once
        // disabled.
        menu.removeItem(BOOKMARK);
        if (available) menu.add(Menu.NONE, BOOKMARK, 0, "Добавить в закладки").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }
      @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean changed = original.onPrepareActionMode(mode, menu); update(menu); return changed;
      }
      @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The optional call does nothing if the page has not defined the bookmarks object.
        if (item.getItemId() == BOOKMARK) { evaluateJavascript("window.KonspektBookmarks?.add()", null); return true; }
        return original.onActionItemClicked(mode, item);
      }
      @Override public void onDestroyActionMode(ActionMode mode) { current = null; original.onDestroyActionMode(mode); }
      // Delegates the content rectangle when the wrapped callback supports it; otherwise falls
      // back to Callback2's default.
      @Override public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
        if (original instanceof ActionMode.Callback2) ((ActionMode.Callback2) original).onGetContentRect(mode, view, outRect);
        else super.onGetContentRect(mode, view, outRect);
      }
    };
  }
  @Override public ActionMode startActionMode(ActionMode.Callback callback, int type) { return super.startActionMode(wrap(callback), type); }
  @Override public ActionMode startActionMode(ActionMode.Callback callback) { return super.startActionMode(wrap(callback)); }
}
