package site.synoria.gestures;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

/** The Quick Settings tile: shows whether gestures are on and toggles them like ToggleActivity. */
public class GestureTileService extends TileService {

    @Override public void onStartListening() { show(GestureService.running); }

    @Override public void onClick() {
        Setup.migrate(this);
        if (GestureService.running) {
            GestureService.stop(this);
            show(false);
        } else if (Setup.ready(this)) {
            GestureService.start(this);
            // The service turns running on a moment later; the tile shows where it is going.
            show(true);
        } else {
            Intent i = new Intent(this, OnboardingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 34 a tile may open an activity only through a PendingIntent.
            if (Build.VERSION.SDK_INT >= 34)
                startActivityAndCollapse(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE));
            else startActivityAndCollapse(i);
        }
    }

    private void show(boolean on) {
        Tile t = getQsTile();
        if (t == null) return;
        t.setState(on ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        t.updateTile();
    }
}
