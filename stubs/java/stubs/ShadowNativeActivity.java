package stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

// Stand-in for the game's native side under Robolectric: NativeActivity.onCreate would look up and
// load the game's library through dalvik's class loader, which the JVM does not have. Here it does
// only the framework's part of the screen (Activity.onCreate) and loads no native code.
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject NativeActivity real;

    @Implementation
    protected void onCreate(Bundle b) { reflector(Tela.class, real).onCreate(b); }

    @ForType(Activity.class)
    interface Tela {
        @Direct void onCreate(Bundle b);
    }
}
