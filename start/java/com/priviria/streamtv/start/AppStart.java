/*
 * Drives the app from a single system property. split breaks the property into words,
 * intentOptions reads the leading am-style options into the first intent, and run sends that
 * intent through a Remote. run then walks the remaining words as steps: key presses, typing,
 * waits, restarts, further intents, provider queries and screenshots. keyCode maps step names to
 * Android key codes, show saves a screenshot and prints the screen's text, and query prints
 * provider rows. A restart replaces the Remote, so every later step acts on the new one.
 */
package com.priviria.streamtv.start;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in its host, Robolectric, from the command line (see README.md, "Start"):
 * {@code mvn -q -Pstart test -Dstart="<intent options> <steps>"}.
 *
 * <p>Intent options, as {@code am start} takes them: {@code -n <component>} (".ui.HomeActivity"
 * or a full class name), {@code -a <action>}, {@code --es <key> <text>}, {@code --ez <key>
 * true|false}, {@code --ei <key> <number>}. Without -n or -a the launcher intent is sent.
 *
 * <p>Steps, in order: a remote key ({@code up down left right center back menu info chup chdown
 * 0..9}, or any KeyEvent name such as {@code MEDIA_PLAY_PAUSE}); {@code long:<key>} holds it;
 * {@code text:<text>} types into the focused field (quote text with spaces); {@code ime} presses
 * the keyboard's action key; {@code wait:<ms>} lets the app run; {@code shot:<name>} prints the
 * screen's text and writes target/start/<name>.png; {@code restart} closes the app and launches
 * it again as a new process, its files kept; {@code am <intent options>} sends another intent; {@code query:<content uri>} prints the rows another app reads there. The screen is also
 * shown when the intent has been delivered ("start") and at the end ("final").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // An unset property gives an empty list, so only the launch, the "start" screen and the
        // "final" screen happen.
        List<String> args = split(System.getProperty("start", ""));
        Intent intent = new Intent();
        int i = intentOptions(args, 0, intent);
        // Extras given without -n or -a are copied onto the launcher intent, so "--es key text"
        // alone still reaches the launched activity.
        if (intent.getComponent() == null && intent.getAction() == null) {
            intent = Remote.launcherIntent().putExtras(intent);
        }

        Remote remote = new Remote();
        remote.start(intent);
        show(remote, "start");
        // Counts shot steps: with none, the app runs 3000 ms before the final screen; otherwise it
        // runs 500 ms.
        int shots = 0;
        for (; i < args.size(); i++) {
            String step = args.get(i);
            if (step.startsWith("wait:")) {
                remote.run(Long.parseLong(step.substring(5)));
            } else if (step.startsWith("text:")) {
                remote.type(step.substring(5));
            } else if (step.equals("ime")) {
                remote.imeAction();
            } else if (step.equals("restart")) {
                remote.close();
                Device.freshProcess();
                ShadowToast.reset();
                remote = new Remote();
                remote.start(Remote.launcherIntent());
            } else if (step.startsWith("shot:")) {
                show(remote, step.substring(5));
                shots++;
            } else if (step.equals("am")) {
                Intent next = new Intent();
                // intentOptions returns the index of the first word that is not an option, and the
                // minus one lets the loop's i++ land on it. Example: with "am" at 5 and "-a X up"
                // after it, the options end at 8, i becomes 7, and the next pass handles "up".
                i = intentOptions(args, i + 1, next) - 1;
                remote.start(next);
            } else if (step.startsWith("query:")) {
                query(Uri.parse(step.substring(6)));
            } else if (step.startsWith("long:")) {
                remote.longPress(keyCode(step.substring(5)));
            } else {
                // Any other word is taken as a key; keyCode throws on an unknown name, which ends
                // the run.
                remote.press(keyCode(step));
            }
        }
        remote.run(shots == 0 ? 3000 : 500);
        show(remote, "final");
        remote.close();
    }

    /** Reads intent options from args[i] on into intent; returns the index of the first step. */
    private static int intentOptions(List<String> args, int i, Intent intent) {
        for (; i < args.size(); i++) {
            String arg = args.get(i);
            if (arg.equals("-n")) {
                // Each option consumes its value words through ++i, so an option missing its value
                // makes args.get throw.
                String name = args.get(++i);
                String pkg = RuntimeEnvironment.getApplication().getPackageName();
                // A leading dot is read relative to the app's package, so ".ui.HomeActivity"
                // becomes the package name followed by ".ui.HomeActivity".
                intent.setComponent(new ComponentName(pkg, name.startsWith(".") ? pkg + name : name));
            } else if (arg.equals("-a")) {
                intent.setAction(args.get(++i));
            } else if (arg.equals("--es")) {
                intent.putExtra(args.get(++i), args.get(++i));
            } else if (arg.equals("--ez")) {
                intent.putExtra(args.get(++i), Boolean.parseBoolean(args.get(++i)));
            } else if (arg.equals("--ei")) {
                intent.putExtra(args.get(++i), Integer.parseInt(args.get(++i)));
            } else {
                // The first non-option word ends the options, and i is left pointing at it.
                break;
            }
        }
        return i;
    }

    /** Prints the rows of a content URI as another app (the TV launcher) reads them. */
    private static void query(Uri uri) {
        System.out.println("==== query " + uri);
        // With no projection, selection or sort order, the provider returns all of its columns and
        // rows.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int c = 0; c < cursor.getColumnCount(); c++) {
                    // Null columns are left out, so each printed line lists only the set fields,
                    // as name=value pairs separated by commas.
                    if (!cursor.isNull(c)) {
                        row.append(row.length() > 0 ? ", " : "").append(cursor.getColumnName(c))
                                .append('=').append(cursor.getString(c));
                    }
                }
                System.out.println(row);
            }
        } catch (RuntimeException e) {
            // Any runtime exception from the query or the row loop, including one from a null
            // cursor, is printed and the run goes on.
            System.out.println(e);
        }
    }

    private static void show(Remote remote, String name) throws Exception {
        // With no top activity, for example after back leaves the app, there is nothing to
        // capture.
        if (remote.top() == null) {
            System.out.println("==== " + name + ": no activity (the app was left)");
            return;
        }
        // The path is relative to the working directory.
        File png = new File("target/start/" + name + ".png");
        remote.screenshot(png);
        System.out.println("==== " + name + " (" + png.getAbsolutePath() + ")");
        System.out.print(remote.screenText());
    }

    static int keyCode(String name) {
        // The short remote names are matched first, without regard to case.
        switch (name.toLowerCase()) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "center": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "info": return KeyEvent.KEYCODE_INFO;
            case "chup": return KeyEvent.KEYCODE_CHANNEL_UP;
            case "chdown": return KeyEvent.KEYCODE_CHANNEL_DOWN;
            default:
                // Other names are looked up as KEYCODE_ names: "5" gives KEYCODE_5 and
                // "media_play_pause" gives KEYCODE_MEDIA_PLAY_PAUSE.
                int code = KeyEvent.keyCodeFromString(name.matches("\\d") ? "KEYCODE_" + name
                        : "KEYCODE_" + name.toUpperCase());
                if (code == KeyEvent.KEYCODE_UNKNOWN) {
                    throw new IllegalArgumentException("Unknown key: " + name);
                }
                return code;
        }
    }

    /** Splits on spaces, keeping 'quoted' or "quoted" text together. */
    static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        // Holds the open quote character, or 0 outside quotes.
        char quote = 0;
        boolean inWord = false;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                // Inside quotes every character is kept, spaces and the other quote character
                // included, until the same quote character closes it.
                if (c == quote) quote = 0; else word.append(c);
            } else if (c == '\'' || c == '"') {
                quote = c;
                // An opening quote starts a word even if it stays empty, and it can begin
                // mid-word: text:'a b' yields the single word "text:a b".
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) out.add(word.toString());
                word.setLength(0);
                inWord = false;
            } else {
                word.append(c);
                inWord = true;
            }
        }
        if (inWord) out.add(word.toString());
        return out;
    }
}
