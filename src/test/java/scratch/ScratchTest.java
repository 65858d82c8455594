package scratch;
import android.Manifest;
import android.os.Looper;
import com.parse.*;
import com.synotor.trivial.classes.App;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.*;
import static org.robolectric.Shadows.shadowOf;
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = ScratchTest.Granted.class)
public class ScratchTest {
  public static class Granted extends App { @Override public void onCreate() { shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE); super.onCreate(); } }
  @Test public void t() throws Exception {
    PrintStream out = new PrintStream(new FileOutputStream("/tmp/scratch.txt"), true);
    org.robolectric.shadows.ShadowLog.stream = out;
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    out.println("app=" + RuntimeEnvironment.getApplication().getClass() + " ctx=" + App.getContext());
    try { ParseObject o = new ParseObject("Scratch"); o.put("a", 1); o.save(); out.println("sync saved " + o.getObjectId()); } catch (Throwable e) { e.printStackTrace(out); }
    final ParseObject o2 = new ParseObject("Scratch"); o2.put("a", 2);
    try { o2.saveEventually(new SaveCallback() { public void done(ParseException e) { out.println("eventually done " + e); }}); } catch (Throwable e) { e.printStackTrace(out); }
    for (int i = 0; i < 200; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); if (o2.getObjectId() != null) break; }
    out.println("o2 id=" + o2.getObjectId());
  }
}
