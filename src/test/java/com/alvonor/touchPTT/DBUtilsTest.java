package com.alvonor.touchPTT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.roiding.rterm.bean.FunctionButton;
import com.roiding.rterm.bean.Host;
import com.roiding.rterm.util.DBUtils;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBUtilsTest {
    private DBUtils db;

    @Before
    public void setUp() {
        db = new DBUtils(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        db.close();
    }

    private static Host host(String address, String user) {
        Host h = new Host();
        h.setName("touchPTT");
        h.setProtocal("Telnet");
        h.setHost(address);
        h.setPort(23);
        h.setEncoding("Big5");
        h.setUser(user);
        h.setPass("密abc");
        h.setAutologin(true);
        return h;
    }

    // the site history as the activity keeps it: insert on first resume, update after
    @Test
    public void hostsRoundTripAndUpdateByIdentityOrId() {
        Host a = host("127.0.0.1", "guest");
        assertFalse(db.hostDelegate.ishave(a));
        db.hostDelegate.insert(a);
        db.hostDelegate.insert(host("bbs.example", "guest"));
        assertTrue(db.hostDelegate.ishave(host("127.0.0.1", "guest")));
        assertFalse(db.hostDelegate.ishave(host("127.0.0.1", "other")));

        Host again = host("127.0.0.1", "guest");
        again.setEncoding("UTF-8");
        db.hostDelegate.update(again);
        List<Host> hosts = db.hostDelegate.getOrderById(0);
        assertEquals(2, hosts.size());
        assertEquals("bbs.example", hosts.get(0).getHost());
        Host stored = hosts.get(1);
        assertEquals("UTF-8", stored.getEncoding());
        assertEquals("密abc", stored.getPass());
        assertEquals(1, stored.getAutologin());

        stored.setPass("密xyz");
        db.hostDelegate.update(stored, stored.getId());
        assertEquals("密xyz", db.hostDelegate.get().get(0).getPass());

        db.hostDelegate.delete(stored);
        assertEquals(1, db.hostDelegate.get().size());
        db.hostDelegate.delete();
        assertEquals(0, db.hostDelegate.get().size());
    }

    // screen-key buttons are keyed by their key code (sort number); the gallery list is apart
    @Test
    public void functionButtonsKeepOneButtonPerKeyCode() {
        FunctionButton gallery = new FunctionButton();
        gallery.setName("g");
        gallery.setKeys("^L");
        gallery.setSortNumber(0);
        db.functionsButtonsDelegate.insert(gallery);

        FunctionButton b = new FunctionButton();
        b.setName("up");
        b.setKeys(">00~");
        b.setSortNumber(19);
        db.functionsButtons2Delegate.insert(b);
        FunctionButton c = new FunctionButton();
        c.setName("down");
        c.setKeys(">01~");
        c.setSortNumber(20);
        db.functionsButtons2Delegate.insert(c);

        FunctionButton replace = new FunctionButton();
        replace.setName("up2");
        replace.setKeys("k");
        replace.setSortNumber(19);
        db.functionsButtons2Delegate.insertbysn(replace);
        List<FunctionButton> list = db.functionsButtons2Delegate.get();
        assertEquals(2, list.size());
        assertEquals("up2", list.get(0).getName());

        // editing "down" onto key 19 drops the button that had it
        FunctionButton edited = list.get(1);
        edited.setSortNumber(19L);
        edited.setKeys("j");
        db.functionsButtons2Delegate.updatebysn(edited);
        list = db.functionsButtons2Delegate.get();
        assertEquals(1, list.size());
        assertEquals("j", list.get(0).getKeys());
        assertEquals(c.getId(), list.get(0).getId());

        db.functionsButtons2Delegate.delete(list.get(0));
        assertEquals(0, db.functionsButtons2Delegate.get().size());
        assertEquals("^L", db.functionsButtonsDelegate.get().get(0).getKeys());
        db.functionsButtonsDelegate.delete();
        assertEquals(0, db.functionsButtonsDelegate.get().size());
    }
}
