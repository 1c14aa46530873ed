/*
 * Exercises the map location picker opened by openMapPicker. A consent dialog comes first, then a
 * sheet with an AMap view, an address field and a confirm button. Tapping the map fills the field
 * with coordinates. Every connection is sent through a proxy on a closed port, so the reverse
 * address lookup fails and the sheet shows the failure message. Confirming sends the trimmed
 * address and coordinates to the page, followed by a close callback; declining consent sends only
 * the close callback.
 */
package cn.bririvio.housingrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: picking a house location; the real AMap jars reach only a closed port on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MapPickerTest {
    /**
     * Holds the JVM-wide proxy selector from construction so restore can put it back. Leaving the
     * closed proxy in place would break networking in later tests.
     */
    private final ProxySelector saved = ProxySelector.getDefault();

    @Before public void closeTheNetwork() throws IOException {
        int port;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so connections through the proxy are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Proxy closed = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return Collections.singletonList(closed); }
            // Failed connections are ignored here, so the map code simply sees a refused
            // connection.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
    }

    @After public void restore() {
        ProxySelector.setDefault(saved);
    }

    /**
     * A down and an up at the same point, 10 ms apart, which the map view takes as a tap.
     */
    private static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test public void aTappedPointIsConfirmedWithTheTypedAddressAndItsCoordinates() {
        App app = new App();
        app.call("openMapPicker", "address");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用地图选择房屋位置", shadowOf(consent).getTitle().toString());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // Accepting consent also requests a permission with request code 103.
        assertEquals(103, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        View root = sheet.getWindow().getDecorView();
        TextureMapView map = Views.find(root, TextureMapView.class, null);
        // Laying the view out at 400 by 400 gives it a size, so the tap at 200,200 lands in its
        // middle.
        map.layout(0, 0, 400, 400);
        tap(map, 200, 200);
        EditText address = Views.find(root, EditText.class, null);
        assertEquals("纬度 31.380000，经度 120.980000", address.getText().toString());
        // The lookup cannot reach the network, so the sheet shows the lookup error. The wait
        // allows up to 10 seconds for the failed attempt.
        assertTrue(App.waitFor(() -> Views.find(root, TextView.class, "地址查询失败（1806），可手动填写或重新点选") != null, 10000));
        // Surrounding spaces are trimmed before the address is sent.
        address.setText("  东路1号 ");
        Views.find(root, Button.class, "确认位置").performClick();
        // The address goes out trimmed, and the coordinates go out as numbers rather than strings.
        assertEquals("window.onNativeMapResult&&window.onNativeMapResult(\"address\",\"东路1号\",31.38,120.98)", app.js());
        App.idle();
        assertFalse(sheet.isShowing());
        assertEquals("window.onNativeMapClosed&&window.onNativeMapClosed(\"address\")", app.js());

        // Consent is remembered, so a second open shows the sheet directly as a new dialog that is
        // not an AlertDialog.
        app.call("openMapPicker", "address");
        assertTrue(ShadowDialog.getLatestDialog() != sheet && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test public void cancellingConsentClosesWithoutAResultAndAsksAgainNextTime() {
        App app = new App();
        app.call("openMapPicker", "address");
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        // Declining consent still tells the page the picker closed. Nothing is remembered, so the
        // next open asks again.
        consent.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertEquals("window.onNativeMapClosed&&window.onNativeMapClosed(\"address\")", app.js());
        app.call("openMapPicker", "address");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != consent && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
