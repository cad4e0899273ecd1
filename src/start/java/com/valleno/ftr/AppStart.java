/*
 * Starts the status server on port 8000, sets up the host and the launcher activity, and drains
 * pending work. It then prints the list rows and control state and renders the decor view into a
 * PNG under native graphics. The server is stopped in finally even when a step throws.
 */
package com.valleno.ftr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import com.valleno.ftr.standin.ShoutcastStatusServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the launcher screen Audio457804 under Robolectric with the
 * host's part done by AppHost and the stream's status stand-in on 127.0.0.1:8000 (the stream
 * track's address), prints the list's rows and the controls' state, and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer status = ShoutcastStatusServer.start(8000, "12", "1", "40", "500", "9", "128", "Morning show");
        try {
            // Created before the activity is set up, so the shadows it configures already apply to
            // whatever the screen does during setup().
            AppHost host = new AppHost();
            Audio457804 screen = Robolectric.buildActivity(Audio457804.class).setup().get();
            // Delivers service starts and looper work queued during setup, so the rows and
            // controls reflect them.
            host.run();

            RecyclerView list = screen.findViewById(R.id.recycler);
            System.out.println("== " + screen.getTitle() + ": " + list.getChildCount() + " rows");
            for (int i = 0; i < list.getChildCount(); i++) {
                // Treats each row view as a TextView; a different row layout would throw
                // ClassCastException here.
                System.out.println("  " + (i + 1) + ". " + ((TextView) list.getChildAt(i)).getText());
            }
            SeekBar seekBar = screen.findViewById(R.id.seekbar);
            System.out.println("== controls: track \"" + text(screen, R.id.track_title) + "\", "
                    + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                    + ", seek bar " + (seekBar.isEnabled() ? "enabled" : "disabled")
                    + ", " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + " button shown");

            View root = screen.getWindow().getDecorView();
            // Relies on setup() having laid out the decor view; a zero width or height makes
            // createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, or FileOutputStream throws.
            File png = new File("target/screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screenshot: " + png.getAbsolutePath());
        } finally {
            status.stop(0);
        }
    }

    private static CharSequence text(Audio457804 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText();
    }
}
