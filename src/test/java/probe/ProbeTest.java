package probe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
  @Test public void res() {
    assertEquals("WVOS2TX", RuntimeEnvironment.getApplication().getString(com.melvinex.wvos2tx.R.string.app_name));
    assertEquals("com.melvinex.wvos2tx", RuntimeEnvironment.getApplication().getPackageName());
  }
}
