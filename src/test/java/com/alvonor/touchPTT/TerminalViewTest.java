/*
 * Checks TerminalView's side of its exchange with touchPTTService. Starting a connection starts
 * the service with the host, the view draws what the service broadcasts, either as raw text or as
 * a whole serialized buffer, and key presses go back to the service as broadcast bytes. setUp
 * measures and lays out the view at 800 by 480 before anything is sent. tearDown restores the
 * static terminal size, which a resize changes and which outlives the view.
 */
package com.alvonor.touchPTT;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.ChineseUtils;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalViewTest {
    private Application app;
    private TerminalView view;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A null attribute set, because the view is built in code.
        view = new TerminalView(app, null);
        Host host = new Host();
        host.setProtocal("Telnet");
        host.setHost("127.0.0.1");
        host.setPort(23);
        host.setEncoding("Big5");
        // This queues the service start that the first test reads back.
        view.startConnection(host);
        // Laying out at 800 by 480 gives the view its bitmap and cell size; the later check
        // expects CHAR_HEIGHT to equal 480 divided by the row count.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 480);
    }

    @After
    public void tearDown() {
        // TERM_WIDTH and TERM_HEIGHT are static, so the 30-row test would otherwise leave its size
        // for the next test.
        TerminalView.TERM_WIDTH = 80;
        TerminalView.TERM_HEIGHT = 24;
    }

    // what the service sends the view, as it sends it
    private void fromService(Intent intent) {
        // Sent with the category and permission that the service's broadcasts carry; idling then
        // delivers the intent to the view's receiver.
        intent.addCategory(touchPTTService.touchPTT_CATEGORY);
        app.sendBroadcast(intent, touchPTTService.PERMISSION_TV);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<byte[]> sentToHost() {
        List<byte[]> sent = new ArrayList<>();
        // Collects, in order, the byte payloads of every broadcast the view has sent toward the
        // service.
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (touchPTTService.ACTION_RECV_SV_WB.equals(i.getAction()))
                sent.add(i.getByteArrayExtra(touchPTTService.SENDTO_SV_KEY));
        return sent;
    }

    @Test
    public void startsTheServiceAndDrawsTheBig5ScreenItBroadcasts() throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(touchPTTService.class.getName(), started.getComponent().getClassName());
        assertEquals("127.0.0.1", ((Host) started.getSerializableExtra("host")).getHost());
        assertNotNull(view.bitmap);

        // "看板" with the first character in two colours (an SGR between lead and trail byte),
        // then a cursor-position query, which only the service's emulator may answer
        String big5 = new String("看板".getBytes("Big5"), "ISO8859-1");
        String screen = "\u001b[2J\u001b[H\u001b[1;33;44m" + big5.charAt(0) + "\u001b[31m" + big5.substring(1)
                + "\u001b[m Board\r\n\u001b[6n";
        Intent ps = new Intent(touchPTTService.ACTION_RECV_TV_PS);
        ps.putExtra(touchPTTService.SENDTO_TV_KEY, screen);
        fromService(ps);

        char[][] cells = view.getVDUBuffer().charArray;
        // Cells hold Big5 bytes, and decoding row 0 must give back both characters despite the
        // colour change between their bytes.
        assertTrue(ChineseUtils.decode(cells[0], "Big5", null).startsWith("看板 Board"));
        int[][] attrs = view.getVDUBuffer().charAttributes;
        // The two halves of the first character keep different attributes.
        assertNotEquals(attrs[0][0], attrs[0][1]);
        // No reply was sent, so the view did not answer the cursor-position query itself.
        assertEquals(0, sentToHost().size());

        // a key goes to the service as the bytes of the emulator
        view.processSpecialChar(KeyEvent.KEYCODE_DPAD_UP, 0, false);
        // Up arrow becomes ESC [ A.
        assertArrayEquals("\u001b[A".getBytes(), sentToHost().get(0));
    }

    @Test
    public void takesTheServiceScreenAndItsNewSizeAfterNaws() {
        char[][] chars = new char[30][80];
        int[][] attrs = new int[30][80];
        for (char[] row : chars)
            java.util.Arrays.fill(row, ' ');
        // A mark on the last of 30 rows shows that the view took the whole larger buffer and not
        // just 24 rows of it.
        chars[29][0] = 'Z';
        Intent rb2 = new Intent(touchPTTService.ACTION_RECV_TV_RB2);
        rb2.putExtra("charArray", touchPTTService.serializeChars(chars));
        rb2.putExtra("charAttributes", touchPTTService.serializeAttributes(attrs));
        rb2.putExtra("getCursorColumn", 5);
        rb2.putExtra("getCursorRow", 29);
        // tvth and tvtw carry the terminal height and width after the size change.
        rb2.putExtra("tvth", 30);
        rb2.putExtra("tvtw", 80);
        fromService(rb2);

        assertTrue(view.connected);
        assertEquals(30, TerminalView.TERM_HEIGHT);
        assertEquals(30, view.getVDUBuffer().getRows());
        assertEquals('Z', view.getVDUBuffer().getChar(0, 29));
        assertEquals(29, view.getVDUBuffer().getCursorRow());
        assertEquals(5, view.getVDUBuffer().getCursorColumn());
        // Cell height follows the new row count: 480 / 30 = 16 pixels.
        assertEquals(480 / 30f, view.CHAR_HEIGHT, 0.01);
    }
}
