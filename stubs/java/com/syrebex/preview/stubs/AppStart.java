/*
 * Drives the launch and, when both properties are set, the sign-up, printing each screen; open
 * recurses while an activity finishes after starting another.
 */
package com.syrebex.preview.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): starts the backend stand-in, launches the app under Robolectric, its
 * host, from the manifest's launcher intent and prints the screen that opened. With
 * -Dstart.email and -Dstart.password it then signs up on that screen with the code from the
 * stand-in's outbox and prints the screen that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test public void start() throws Exception {
    StandIns.install();
    Context app = RuntimeEnvironment.getApplication();
    Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    System.out.println(Screens.show(screen));
    String email = System.getProperty("start.email"), password = System.getProperty("start.password");
    if (email == null || password == null) return;
    Screens.type(screen, email, password);
    for (CheckBox box : Screens.views(screen, CheckBox.class)) box.setChecked(true);
    Screens.press(screen, "Зарегистрироваться");
    Activity registering = screen;
    Screens.await(() -> Screens.show(registering).contains("Подтверждение e-mail"));
    System.out.println(Screens.show(screen));
    Screens.type(screen, StandIns.outbox(email));
    Screens.press(screen, "Подтвердить и войти");
    Screens.await(registering::isFinishing);
    System.out.println(Screens.show(open(shadowOf(screen).getNextStartedActivity())));
  }

  /** Builds the activity that the intent names and follows it on while it hands over to another. */
  private static Activity open(Intent intent) throws Exception {
    Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    Intent next = shadowOf(activity).getNextStartedActivity();
    return activity.isFinishing() && next != null ? open(next) : activity;
  }
}
