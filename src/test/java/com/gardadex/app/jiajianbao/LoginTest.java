/*
 * Robolectric tests of login, registration, the first-run guide and the city found by the location
 * service. Dialogs are found by the tag they are shown under, which the shown code gives as the
 * name of the screen that opened them. A non-empty "uid" in the "config" preferences is read as
 * the logged-in mark. Registration reads the code the test server recorded for a phone.
 * SuzhouGeocoder replaces Geocoder lookups in tests that install it with @Config, so any point
 * resolves to 苏州市.
 */
package com.gardadex.app.jiajianbao;

import android.Manifest;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.fragment.GuideFragment;
import com.gardadex.app.jiajianbao.fragment.LoginFragment;
import com.gardadex.app.jiajianbao.fragment.PersonalCenterFragment;
import com.gardadex.app.jiajianbao.fragment.RegistFragment;
import com.gardadex.app.jiajianbao.location.LocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, register, guide and location. */
public class LoginTest extends AppTestBase {

    /** Geocoder stand-in: every point lies in 苏州市. */
    @Implements(Geocoder.class)
    public static class SuzhouGeocoder {
        /**
         * The coordinates and the maximum are ignored. The lookup always returns one address whose
         * locality is 苏州市.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.CHINA);
            address.setLocality("苏州市");
            return Collections.singletonList(address);
        }
    }

    private DialogFragment dialog(String tag) {
        // Running pending transactions first makes a dialog shown by a commit findable at once.
        // The method returns null when no fragment has the tag.
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void type(DialogFragment f, int id, String s) {
        ((TextView) f.getView().findViewById(id)).setText(s);
    }

    private static void tap(DialogFragment f, int id) {
        f.getView().findViewById(id).performClick();
        // Idling after the click runs the work the click posted before the caller asserts.
        idle();
    }

    private static String uid() {
        // The method returns "" when no uid is stored, and the tests take that to mean logged out.
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).getString("uid", "");
    }

    /** Opens the login dialog from the personal center's logged-out header. */
    private LoginFragment openLogin() {
        launch();
        click(R.id.home_page_switch_personal_center_ll);
        click(R.id.personal_center_login_regist_tv);
        // The login dialog is tagged with the name of the fragment that opened it.
        return (LoginFragment) dialog("PersonalCenterFragment");
    }

    @Test
    public void loginFromPersonalCenterShowsTheUser() {
        LoginFragment login = openLogin();
        // The fragment shown before login is kept, so the test can check that login replaces it
        // rather than updating it in place.
        PersonalCenterFragment before = (PersonalCenterFragment) current();
        type(login, R.id.login_phone_et, PHONE);
        type(login, R.id.login_pwd_et, PASSWORD);
        tap(login, R.id.login_start_login_tv);
        // The name in the header is the one the server holds for PHONE.
        waitUntil("the user in the header", () -> current() != before && "演示用户".equals(text(R.id.personal_center_name_tv)));
        assertNotSame(before, current());
        assertFalse(uid().isEmpty());
        assertNull(dialog("PersonalCenterFragment"));
    }

    @Test
    public void loginRefusals() {
        LoginFragment login = openLogin();
        type(login, R.id.login_phone_et, PHONE);
        // A missing password is refused at once, with no server call, so the toast is read without
        // waiting.
        tap(login, R.id.login_start_login_tv);
        assertEquals("请输入密码！", toast());
        type(login, R.id.login_pwd_et, "000000");
        tap(login, R.id.login_start_login_tv);
        // A wrong password is refused by the server asynchronously. The dialog stays open and no
        // uid is stored.
        waitUntil("the server's refusal", () -> "手机号或密码错误！".equals(toast()));
        assertTrue(login.isAdded());
        assertTrue(uid().isEmpty());
    }

    /** Fills the register form: phone, the code the server issued for it, password 654321 and again. */
    private void fill(RegistFragment regist, String phone, String again) {
        type(regist, R.id.regist_phone_et, phone);
        tap(regist, R.id.regist_get_auth_code_tv);
        // The code exists only after the server handles the request. Passing a different "again"
        // value lets a test exercise the mismatch check.
        waitUntil("the auth code", () -> server.lastCode(phone) != null);
        type(regist, R.id.regist_auth_code_et, server.lastCode(phone));
        type(regist, R.id.regist_pwd_et, "654321");
        type(regist, R.id.regist_pwd_again_et, again);
        ((CheckBox) regist.getView().findViewById(R.id.regist_agree_chk)).setChecked(true);
    }

    @Test
    public void registerWithTheIssuedCodeLogsIn() {
        LoginFragment login = openLogin();
        tap(login, R.id.login_regist_tv);
        // Opening registration closes the login dialog. The register dialog is tagged
        // "LoginFragment".
        assertNull(dialog("PersonalCenterFragment"));
        RegistFragment regist = (RegistFragment) dialog("LoginFragment");
        // 654320 differs from 654321, so submitting shows the mismatch toast.
        fill(regist, "13700137001", "654320");
        tap(regist, R.id.regist_start_regist_tv);
        assertEquals("两次密码输入不一致！", toast());
        type(regist, R.id.regist_pwd_again_et, "654321");
        tap(regist, R.id.regist_start_regist_tv);
        waitUntil("registered and logged in", () -> !uid().isEmpty() && !regist.isAdded());
        // A successful registration does not reopen the login dialog.
        assertNull(dialog("RegistFragment"));
    }

    @Test
    public void registerClosedBeforeItsRepliesArrive() {
        launch();
        click(R.id.home_page_switch_personal_center_ll);
        // The wallet entry opens the login dialog while the user is logged out.
        click(R.id.personal_center_wallet_ll);
        tap(dialog("PersonalCenterFragment"), R.id.login_regist_tv);
        RegistFragment regist = (RegistFragment) dialog("LoginFragment");
        fill(regist, "13700137002", "654321");
        // The click does not idle, so the register request is still pending when the dialog is
        // closed. The replies then reach a closed dialog and must still log the user in.
        regist.getView().findViewById(R.id.regist_start_regist_tv).performClick();
        tap(regist, R.id.regist_back_ll);
        waitUntil("registered and logged in", () -> !uid().isEmpty());
        // A final idle runs any callbacks still queued, so one that fails on the closed dialog
        // makes this test fail.
        idle();
    }

    @Test
    public void appClosedUnderTheRegisterDialog() {
        ActivityController<LoginActivity> app = Robolectric.buildActivity(LoginActivity.class).setup();
        activity = app.get();
        idle();
        click(R.id.home_page_switch_personal_center_ll);
        click(R.id.personal_center_login_regist_tv);
        tap(dialog("PersonalCenterFragment"), R.id.login_regist_tv);
        assertTrue(dialog("LoginFragment") instanceof RegistFragment);
        // The activity is destroyed while the register dialog is open. The test passes only if
        // this and the queued work run without throwing.
        app.pause().stop().destroy();
        idle();
    }

    @Test
    public void guideClosesFromItsLastPage() {
        launch();
        GuideFragment guide = (GuideFragment) dialog("LoginAcivity");
        ViewPager pager = (ViewPager) guide.getView().findViewById(R.id.guide_vp);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the 3 guide pages.
        pager.setCurrentItem(2);
        idle();
        View start = null;
        // The pager keeps neighbouring pages as children too, so the start button is chosen by its
        // visibility rather than by index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = pager.getChildAt(i).findViewById(R.id.adapter_guide_start_btn);
            if (b.getVisibility() == View.VISIBLE) {
                start = b;
            }
        }
        start.performClick();
        idle();
        assertNull(dialog("LoginAcivity"));
    }

    @Test
    @Config(shadows = SuzhouGeocoder.class)
    public void locatedCityReachesTheHomeTitle() {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        // These coordinates only give the service a location. The shadow geocoder ignores them.
        location.setLatitude(31.3);
        location.setLongitude(120.6);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        // Without the permission the service sends nothing.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse("locationAction".equals(sent.getAction()));
        }

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        launch();
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The service is run again with start id 2 after the grant, and its result must reach the
        // home title.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 2);
        idle();
        assertEquals("苏州市", text(R.id.home_page_location_tv));
    }
}
