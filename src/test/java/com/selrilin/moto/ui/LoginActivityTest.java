/*
 * Tests the login screen against the stub server. It covers a phone number that fails the screen's
 * own check, a wrong password rejected by the server and a correct sign-in. It also covers a
 * stored sign-in that skips the form and the "exit" extra that clears it. The qq.openid system
 * property decides how a QQ sign-in turns out in these tests: unset it fails, "QQ-NEW-9" goes to
 * the info-complete screen, and "QQ-BOUND-1" signs in as user 1.
 */
package com.selrilin.moto.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.selrilin.moto.R;
import com.selrilin.moto.ScreenTest;
import com.selrilin.moto.utils.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ScreenTest {

    /**
     * Sets the text directly, with no key events and no focus change.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls see successive
     * starts.
     */
    static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    private LoginActivity open(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void login(LoginActivity a, String phone, String password) {
        type(a, R.id.login_username, phone);
        type(a, R.id.login_password, password);
        a.findViewById(R.id.login_commit).performClick();
    }

    /**
     * System properties are shared by the whole JVM, so a value set by one test would otherwise
     * reach the next test.
     */
    @After
    public void clearQq() {
        System.clearProperty("qq.openid");
    }

    @Test
    public void phoneLogin() {
        LoginActivity a = open(new Intent());
        // A ten-digit number is rejected by the screen itself. The toast is already showing, so no
        // wait is needed.
        login(a, "1380000000", "pass111");
        assertEquals(a.getString(R.string.login_phone_or_pwd_error), ShadowToast.getTextOfLatestToast());
        // The number is well formed but the password is wrong. The server rejects it, and that
        // answer arrives asynchronously.
        login(a, "13800000001", "pass000");
        waitUntil(() -> "登录失败，手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        login(a, "13800000001", "pass111");
        waitUntil(a::isFinishing);
        assertEquals("1", PrefHelper.getString(a, "user_id"));
        assertEquals(HomeActivity.class.getName(), next(a));
    }

    /**
     * A stored user_id sends the screen straight on to HomeActivity and finishes it. With "exit"
     * set to true, the stored id is cleared to an empty string and the form is shown.
     */
    @Test
    public void storedSignIn() {
        signIn("1");
        LoginActivity s = open(new Intent());
        assertEquals(HomeActivity.class.getName(), next(s));
        assertTrue(s.isFinishing());
        LoginActivity a = open(new Intent().putExtra("exit", true));
        assertNotNull(a.findViewById(R.id.login_commit));
        assertEquals("", PrefHelper.getString(a, "user_id"));
    }

    @Test
    public void qqLogin() {
        LoginActivity a = open(new Intent());
        a.findViewById(R.id.login_qq).performClick();
        waitUntil(() -> "QQ登录失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        System.setProperty("qq.openid", "QQ-NEW-9");
        a.findViewById(R.id.login_qq).performClick();
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent info = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoCompleteActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("QQ-NEW-9", info.getStringExtra("openId"));
        assertEquals("QQ用户", info.getStringExtra("nickname"));
        System.setProperty("qq.openid", "QQ-BOUND-1");
        LoginActivity b = open(new Intent());
        b.findViewById(R.id.login_qq).performClick();
        waitUntil(b::isFinishing);
        assertEquals("1", PrefHelper.getString(b, "user_id"));
        assertEquals(HomeActivity.class.getName(), next(b));
    }

    /**
     * Both links start their activity at once, with no server round trip.
     */
    @Test
    public void links() {
        LoginActivity a = open(new Intent());
        a.findViewById(R.id.login_register).performClick();
        assertEquals(RegisterActivity.class.getName(), next(a));
        a.findViewById(R.id.login_forget).performClick();
        assertEquals(ForgetPwdActivity.class.getName(), next(a));
    }
}
