/*
 * Tests the registration screen. It covers sending a code and its 60-second lock on the button,
 * registering a new phone number that stores the fix on the new user, a number already registered,
 * QQ sign-in from this screen and the form checks in their order. The code is read back from the
 * stub server for the phone it was sent to. qq.openid works as in the login tests, but an unbound
 * openid here only shows a toast.
 */
package com.selrilin.moto.ui;

import static com.selrilin.moto.ui.LoginActivityTest.next;
import static com.selrilin.moto.ui.LoginActivityTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;
import com.selrilin.moto.utils.PrefHelper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest extends ScreenTest {
    /**
     * The order of the fields matters: open fills them from its arguments in this order.
     */
    private final int[] fields = {R.id.register_nickname, R.id.register_phone, R.id.register_password, R.id.register_code};

    /**
     * Fills only as many fields as there are values, so open() with no arguments leaves the form
     * empty.
     */
    private RegisterActivity open(String... values) {
        RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        for (int i = 0; i < values.length; i++) {
            type(a, fields[i], values[i]);
        }
        return a;
    }

    /**
     * The "60秒" label appears only after the server accepts the send, so the code exists once the
     * wait ends.
     */
    private TextView code(RegisterActivity a, String phone) {
        TextView get = a.findViewById(R.id.register_code_get);
        get.performClick();
        waitUntil(() -> "60秒".equals(get.getText().toString()));
        type(a, R.id.register_code, server.codeFor(phone));
        return get;
    }

    private void toast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * The qq.openid property is shared by the whole JVM and must not reach later tests.
     */
    @After
    public void clearQq() {
        System.clearProperty("qq.openid");
    }

    /**
     * A five-digit phone is refused before any send. After a real send the button stays disabled
     * while the count runs, and idling 70 seconds, more than the 60-second count, enables it
     * again.
     */
    @Test
    public void sendCode() {
        RegisterActivity a = open("", "12345");
        a.findViewById(R.id.register_code_get).performClick();
        toast(a.getString(R.string.register_phone_error));
        type(a, R.id.register_phone, "13900000009");
        TextView get = code(a, "13900000009");
        assertFalse(get.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(70));
        assertTrue(get.isClickable());
    }

    /**
     * The fix of 23.1 and 113.3 is stored as lat and lng on the new user, the last one in users,
     * and that user's id becomes user_id. The second registration reuses a phone number from the
     * seed data and is refused with a toast.
     */
    @Test
    public void register() {
        fix(23.1, 113.3);
        RegisterActivity a = open("新骑手", "13900000009", "abc123");
        code(a, "13900000009");
        a.findViewById(R.id.register_commit).performClick();
        waitUntil(a::isFinishing);
        JsonArray users = server.state.getAsJsonArray("users");
        JsonObject u = users.get(users.size() - 1).getAsJsonObject();
        assertEquals(u.get("id").getAsString(), PrefHelper.getString(a, "user_id"));
        assertEquals("23.1", u.get("lat").getAsString());
        assertEquals("113.3", u.get("lng").getAsString());
        assertEquals(InfoCompleteActivity.class.getName(), next(a));
        RegisterActivity b = open("小美", "13800000002", "abc123");
        code(b, "13800000002");
        b.findViewById(R.id.register_commit).performClick();
        toast("手机号已注册，请直接登录");
    }

    /**
     * Unlike the login screen, an unbound openid only shows a toast here, and a bound one goes to
     * MainActivity. Tapping the login link on this screen finishes it.
     */
    @Test
    public void qqOnRegister() {
        RegisterActivity a = open();
        a.findViewById(R.id.login_qq).performClick();
        toast("QQ登录失败，请重试");
        System.setProperty("qq.openid", "QQ-NEW-9");
        a.findViewById(R.id.login_qq).performClick();
        toast("用户不存在，请注册");
        System.setProperty("qq.openid", "QQ-BOUND-1");
        RegisterActivity b = open();
        b.findViewById(R.id.login_qq).performClick();
        waitUntil(b::isFinishing);
        assertEquals("1", PrefHelper.getString(b, "user_id"));
        assertEquals(MainActivity.class.getName(), next(b));
        a.findViewById(R.id.login_register).performClick();
        assertTrue(a.isFinishing());
    }

    /**
     * Each case builds a fresh screen and fills all four fields. The first entry is the expected
     * toast. The password length, 6 to 15, is checked only after the code, so the last case needs
     * code "1" to reach it with the 2-character password.
     */
    @Test
    public void formChecks() {
        String p = "13900000009";
        String[][] cases = {{"请输入昵称", "", p, "abc123", "1"}, {"昵称为2~10个字!", "a", p, "abc123", "1"},
                {"请输入正确的手机号", "骑手", "123", "abc123", "1"}, {"请输入密码", "骑手", p, "", "1"},
                {"请输入验证码", "骑手", p, "abc123", ""}, {"请输入6~15位正确的密码", "骑手", p, "ab", "1"}};
        for (String[] c : cases) {
            open(c[1], c[2], c[3], c[4]).findViewById(R.id.register_commit).performClick();
            assertEquals(c[0], ShadowToast.getTextOfLatestToast());
        }
    }
}
