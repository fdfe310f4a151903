package com.priveria.radiocanada;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the app as a phone runs it, with the web API stand-in. A new user launches it,
 * accepts the consent, and the main screen is printed and saved as target/main-screen.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The API server gets its data before the phone is created.
        Phone.api(Phone.DATA);
        Phone phone = new Phone();
        MainActivity main = phone.start();
        ListView list = main.findViewById(R.id.emisorasListView);
        // Tapping the first station starts playback; the pause button appears once it plays,
        // waited for up to 10 seconds.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        phone.waitFor(() -> main.findViewById(R.id.ac_botonpause).getVisibility() == View.VISIBLE, 10000);

        System.out.println("Screen: " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + Phone.text(list.getChildAt(i), R.id.TextViewEmisorasList)
                    + " | " + Phone.text(list.getChildAt(i), R.id.TextViewEmisorasListDescription));
        }
        System.out.println("Playing: " + Phone.text(main.getWindow().getDecorView(), R.id.station_name));

        View screen = main.getWindow().getDecorView();
        // The NATIVE graphics mode on the class is what makes this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist; the stream is closed even if writing fails.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/main-screen.png");
        phone.shutdown();
        // Undoes the api call at the start of the test.
        Phone.api(null);
    }
}
