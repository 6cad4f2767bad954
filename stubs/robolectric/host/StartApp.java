// The start command of the Android host stand-in: Robolectric plays the phone. It turns Bluetooth
// on, grants location, launches the manifest's launcher activity, then saves a picture of the
// screen to target/screen.png and prints the screen's visible text.
// Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// Options: -Ddevices=transmitter,infoboard places simulated XR devices before the app scans;
// -Dbackend=on starts the backend stand-in on a free port and stores its address as the app's
// server preference;
// -Dsteps="type username_input admin; click Log in; wait 3000; back; menu Logout" acts on the
// screen in turn: type into a view by its id name, pick an item of a spinner by its id name, click
// a shown text (or an image button's description; in the dialog while one shows; not when disabled), let phone time pass (ms), press back, choose a menu item; the screen is printed
// after each step.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import androidx.test.core.app.ApplicationProvider;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import backend.BackendServer;
import device.SimulatedXrDevice;
import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager.getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        if ("on".equals(System.getProperty("backend"))) {
            BackendServer backend = BackendServer.start(0, Paths.get("stubs/backend"));
            app.getSharedPreferences(app.getString(app.getResources().getIdentifier("prefs_name", "string", app.getPackageName())), 0)
                    .edit().putString(app.getString(app.getResources().getIdentifier("server_pref", "string", app.getPackageName())), backend.url())
                    .commit();
            System.out.println("Backend stand-in at " + backend.url());
        }
        int serial = 1;
        Map<String, Integer> perKind = new HashMap<>();
        for (String kind : System.getProperty("devices", "").split(",")) {
            String address = String.format("00:11:22:33:44:%02d", serial++);
            String number = String.format("%04d", perKind.merge(kind.trim(), 1, Integer::sum));
            if (kind.trim().equals("transmitter")) {
                SimulatedXrDevice.transmitter(address, number).place();
            } else if (kind.trim().equals("infoboard")) {
                SimulatedXrDevice.infoBoard(address, number).place();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        Host.pass(500);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split(" ", 3);
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + step.trim());
            switch (words[0]) {
                case "type":
                    int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
                    ((TextView) activity.findViewById(id)).setText(words.length > 2 ? words[2] : "");
                    break;
                case "pick":
                    Spinner spinner = activity.findViewById(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
                    for (int i = 0; i < spinner.getCount(); i++) {
                        View row = spinner.getAdapter().getView(i, null, spinner);
                        if (row instanceof TextView && words[2].contentEquals(((TextView) row).getText())) {
                            spinner.setSelection(i);
                        }
                    }
                    break;
                case "click":
                    String text = step.trim().substring(6);
                    Dialog dialog = Host.shownDialog();
                    View root = dialog != null ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                    View named = Host.named(root, text);
                    if (named == null) {
                        System.out.println("! nothing shown reads \"" + text + "\"");
                    } else if (!Host.tap(named)) {
                        System.out.println("! \"" + text + "\" is disabled");
                    }
                    break;
                case "wait":
                    Host.pass(Long.parseLong(words[1]));
                    break;
                case "back":
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "menu":
                    Menu menu = new RoboMenu(activity);
                    activity.onCreateOptionsMenu(menu);
                    for (int i = 0; i < menu.size(); i++) {
                        if (menu.getItem(i).getTitle().toString().equals(step.trim().substring(5))) {
                            activity.onOptionsItemSelected(menu.getItem(i));
                        }
                    }
                    break;
                default:
                    System.out.println("! unknown step " + words[0]);
            }
            Host.pass(500);
            print(activity);
        }
        File png = new File("target/screen.png");
        Screen.savePng(activity, png);
        System.out.println("Screen saved to " + png.getPath());
        print(activity);
    }

    private static void print(Activity activity) {
        for (String line : Screen.visibleText(activity)) {
            System.out.println(line);
        }
        System.out.println();
    }
}
