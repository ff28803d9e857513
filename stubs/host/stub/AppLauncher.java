// Stand-in for the Android host: starts the app under Robolectric as Android starts it (the manifest's
// Application, then the launcher activity, made visible), lets the splash pass and the first refresh
// land, prints what the main screen shows and saves target/main-screen.png.
// Run by stubs/start.sh, which starts the web service stand-in and passes its port as -Drates.port.
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixberel.mazanneh.MazanneActivity;
import com.ixberel.mazanneh.R;
import com.ixberel.mazanneh.rates.CoinRecord;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

  @Test
  public void launch() throws Exception {
    // Every plain http request goes to the local web service as a proxy, so the app never reaches
    // the hosts it names, as it would on a device.
    System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
    System.setProperty("http.proxyPort", System.getProperty("rates.port"));
    MazanneActivity activity = Robolectric.buildActivity(MazanneActivity.class).setup().get();
    // Unlike Android, where the main looper runs on its own, app time moves only as this loop
    // advances it: one second per pass, for at most 60 passes.
    for (int second = 0; second < 60; second++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      Thread.sleep(250);
      ListView list = activity.findViewById(R.id.listview);
      // landed: the "last" rows listed and the "all" rows stored
      if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0
          && !CoinRecord.query(null, "day").isEmpty() && !MazanneActivity.updateInProgress) break;
    }
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("header: " + text(activity.findViewById(R.id.hd_title)));
    System.out.println("columns: " + text(activity.findViewById(R.id.titleName)) + " | " + text(activity.findViewById(R.id.titleTodaySell))
        + " | " + text(activity.findViewById(R.id.titleYesterdayBuy)) + " | " + text(activity.findViewById(R.id.titleChange)));
    ListView list = activity.findViewById(R.id.listview);
    ListAdapter adapter = list.getAdapter();
    for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
      ViewGroup row = (ViewGroup) adapter.getView(i, null, list);
      StringBuilder line = new StringBuilder("row " + (i + 1) + ":");
      for (int c = 0; c < row.getChildCount(); c++) {
        View v = row.getChildAt(c);
        if (v instanceof TextView) line.append(" ").append(text(v)).append(" |");
        else line.append(" arrow ").append(arrow(v));
      }
      System.out.println(line);
    }

    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved target/main-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
  }

  private static String text(View v) {
    return ((TextView) v).getText().toString();
  }

  private static String arrow(View v) {
    Drawable d = ((ImageView) v).getDrawable();
    int id = d == null ? 0 : shadowOf(d).getCreatedFromResId();
    return id == R.drawable.itm_triangle_up ? "up" : id == R.drawable.itm_triangle_down ? "down" : "none";
  }
}
