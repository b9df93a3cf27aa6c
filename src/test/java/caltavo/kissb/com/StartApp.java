package caltavo.kissb.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import caltavo.kissb.com.activity.AppTestBase;
import caltavo.kissb.com.activity.MainActivity;
import caltavo.kissb.com.ble.BleScannerManager;
import caltavo.kissb.com.db.SharePreferenHelper;
import earbuds.Earbuds;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, on a phone (AppTestBase) with Bluetooth and GPS on, location
 * granted and bonded earbuds in range; prints the visible texts and writes a screenshot to
 * target/. Options: -Dproduct (code, 6), -Dmac (left earbud, 11:22:33:AA:BB:0C; the right one is
 * the next address), -Dreturning (true: the first run is over, the app scans).
 * Its name keeps it out of the plain test run: mvn -B -o test -Dtest=StartApp ... (README).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void run() throws Exception {
        int product = Integer.parseInt(System.getProperty("product", "6"));
        String mac = System.getProperty("mac", LEFT).toUpperCase();
        boolean returning = Boolean.parseBoolean(System.getProperty("returning", "false"));
        String right = mac.substring(0, 15) + String.format("%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xFF);
        Method name = BleScannerManager.class.getDeclaredMethod("getNameByProduct", int.class);
        name.setAccessible(true);
        String named = (String) name.invoke(BleScannerManager.getInstance(), product);
        System.out.println("Earbuds " + named + " (product " + product + ") at " + mac + " and " + right + ", " + (returning ? "returning" : "new") + " user");
        Earbuds earbuds = new Earbuds(named, product, mac, right);
        earbuds.setBonded(true);
        if (returning) SharePreferenHelper.saveFirstTime(app, false);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        earbuds.setInRange(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View decor = controller.get().getWindow().getDecorView();
        System.out.println("Screen: " + controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_main));
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start-" + (returning ? "returning" : "new") + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
