/*
 * Finds views by walking the decor view tree depth-first and keeping only those shown, so type
 * fills EditTexts and show lists views in layout order. await polls every 10 ms for up to 20
 * seconds, idling the main looper each round and once more after the condition holds; press idles
 * it after the click.
 */
package com.syrebex.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Acts on a screen under Robolectric as a user would, and tells what it shows. */
public final class Screens {
  private Screens() {}

  /** Runs the main looper until the condition holds, while background threads do their work. */
  public static void await(BooleanSupplier condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(10)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  public static <T extends View> List<T> views(Activity activity, Class<T> type) {
    List<T> found = new ArrayList<>();
    collect(activity.getWindow().getDecorView(), type, found);
    return found;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
    if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, found);
  }

  public static void type(Activity activity, String... values) {
    List<EditText> fields = views(activity, EditText.class);
    for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
  }

  public static void press(Activity activity, String label) {
    for (Button button : views(activity, Button.class)) {
      if (button.getText().toString().equals(label)) { button.performClick(); shadowOf(Looper.getMainLooper()).idle(); return; }
    }
    throw new AssertionError("no button " + label + " on " + show(activity));
  }

  /** The screen's texts in order: fields as [hint: text], buttons as (label), images as [image]. */
  public static String show(Activity activity) {
    StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
    for (View view : views(activity, View.class)) {
      if (view instanceof EditText field) out.append("\n  [").append(field.getHint() == null ? "" : field.getHint() + ": ").append(field.getText()).append(']');
      else if (view instanceof CheckBox box) out.append("\n  [").append(box.isChecked() ? 'x' : ' ').append(']');
      else if (view instanceof Button button) out.append("\n  (").append(button.getText()).append(')');
      else if (view instanceof TextView text && text.length() > 0) out.append("\n  ").append(text.getText());
      else if (view instanceof ImageView) out.append("\n  [image]");
      else if (view instanceof WebView web) out.append("\n  web page ").append(shadowOf(web).getLastLoadedUrl()).append(headings(activity, shadowOf(web).getLastLoadedUrl()));
    }
    return out.toString();
  }

  /** The section headings of a bundled page. */
  private static String headings(Activity activity, String url) {
    if (url == null || !url.startsWith("file:///android_asset/")) return "";
    StringBuilder out = new StringBuilder();
    try (InputStream input = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
      Matcher heading = Pattern.compile("<h2>(.*?)</h2>").matcher(new String(input.readAllBytes(), StandardCharsets.UTF_8));
      while (heading.find()) out.append("\n    ").append(heading.group(1));
    } catch (IOException unreadable) { return ""; }
    return out.toString();
  }
}
