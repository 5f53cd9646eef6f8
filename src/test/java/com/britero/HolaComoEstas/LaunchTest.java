/*
 * Starts the app the way the device's launcher would and checks the first screen. The launch
 * intent comes from the package manager, its class is built as a Radio262721 screen, and Host then
 * runs every service that start requested before the list, the player and the controls are
 * checked.
 */
package com.britero.HolaComoEstas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherListsTheStationsAndPlaysTheFirst() throws Exception {
        Host host = new Host();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws ClassCastException if the launcher activity is not a Radio262721, so
        // this line also checks which activity the manifest makes the launcher.
        Radio262721 screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Radio262721.class), launch).setup().get();
        // The station list and playback come from started services and their broadcasts, so every
        // assertion below depends on this run.
        host.run();

        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio Uno", ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(0)).title);
        assertTrue(host.player.isPlaying());
        assertEquals(0, host.player.getPlaylist().getCurrentIndex());
        assertEquals("Radio Uno", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
