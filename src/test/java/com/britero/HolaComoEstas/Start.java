/*
 * Builds the launcher activity, runs the host, and lets the main looper advance three seconds so
 * work posted after setup can run. It then reads the toolbar title, every station in the playlist
 * adapter, and the now-playing and time labels from the resulting screen. The decor view is drawn
 * into a bitmap only after all of this, so the image matches the printed state.
 */
package com.britero.HolaComoEstas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity: prints what the
 * screen shows and writes it to target/screen.png. Run by the README's start command, not by the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        // The launcher component's class name picks the activity; asSubclass throws
        // ClassCastException if that class is not a Radio262721.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Radio262721 screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Radio262721.class), launch).setup().get();
        host.run();
        // This runs main-looper tasks that fall due within the next three seconds of Robolectric's
        // clock.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        System.out.println("Toolbar:     " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // One line per adapter item, numbered from 1 rather than from the zero-based position.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = (AudioItem) adapter.getItem(i);
            System.out.println("Station " + (i + 1) + ":   " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
        System.out.println("Time:        " + ((TextView) screen.findViewById(R.id.time_current)).getText());

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the w360dp-h640dp-xhdpi qualifiers give
        // density 2, so the screen is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target must already exist or this
        // throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:      target/screen.png");
    }
}
