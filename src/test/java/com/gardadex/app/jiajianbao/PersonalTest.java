/*
 * Drives the personal center and the screens it opens: personal data, wallet, messages, settings
 * and feedback, logged in or out. openCenter logs in before launch when asked, opens the center
 * tab and waits for the profile. Tests check the screen, toasts and dialogs, and where it matters
 * the server or the app's stored preferences.
 */
package com.gardadex.app.jiajianbao;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.fragment.BalanceFragment;
import com.gardadex.app.jiajianbao.fragment.FeedBackFragment;
import com.gardadex.app.jiajianbao.fragment.LoginFragment;
import com.gardadex.app.jiajianbao.fragment.MessageFragment;
import com.gardadex.app.jiajianbao.fragment.MyOrderListFragment;
import com.gardadex.app.jiajianbao.fragment.PersonalCenterFragment;
import com.gardadex.app.jiajianbao.fragment.PersonalDataFragment;
import com.gardadex.app.jiajianbao.fragment.SettingFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Personal center, personal data, wallet, messages, settings and feedback. */
public class PersonalTest extends AppTestBase {

    /** Opens the personal center tab; when logged in, waits for the profile. */
    private void openCenter(boolean loggedIn) throws Exception {
        // Login happens before launch so the app starts with a session.
        if (loggedIn) {
            login();
        }
        launch();
        click(R.id.home_page_switch_personal_center_ll);
        if (loggedIn) {
            // The profile loads after the tab opens, so its name is waited for.
            waitUntil("the profile", () -> "演示用户".equals(text(R.id.personal_center_name_tv)));
        }
    }

    /**
     * Gives the application context for reading and writing the app's config preferences.
     */
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void loggedOutCenterAsksToLoginExceptForComingSoon() throws Exception {
        openCenter(false);
        assertEquals(View.VISIBLE, view(R.id.personal_center_login_regist_ll).getVisibility());
        assertEquals(View.GONE, view(R.id.personal_center_head_center_ll).getVisibility());
        click(R.id.personal_center_wallet_ll);
        assertEquals("请先登录！", toast());
        // The login dialog is found under the tag of the screen that asked for it.
        DialogFragment login = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PersonalCenterFragment");
        assertTrue(login instanceof LoginFragment);
        assertTrue(current() instanceof PersonalCenterFragment);
        // Dismissing the dialog lets the next click reach the center.
        login.dismiss();
        idle();
        // After-sales only shows a coming-soon alert, even when logged out.
        click(R.id.personal_center_after_sales_ll);
        AlertDialog soon = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("敬请期待！", shadowOf(soon).getMessage().toString());
        assertTrue(current() instanceof PersonalCenterFragment);
    }

    @Test
    public void centerShowsProfileAndOpensOrders() throws Exception {
        openCenter(true);
        // The middle four digits are masked: 13800138000 shows as 138****8000.
        assertEquals("138****8000", text(R.id.personal_center_phone_tv));
        // The server's record of the demo user gets a phone shorter than a mobile number.
        field(user(0), "phone").set(user(0), "12345");
        // Leaving the tab and coming back reloads the profile; the five-digit phone is then shown
        // as is, unmasked.
        click(R.id.home_page_switch_shop_store_ll);
        click(R.id.home_page_switch_personal_center_ll);
        waitUntil("the short phone", () -> "12345".equals(text(R.id.personal_center_phone_tv)));
        assertEquals(View.GONE, view(R.id.personal_center_login_regist_ll).getVisibility());
        click(R.id.personal_center_check_all_order_ll);
        assertTrue(current() instanceof MyOrderListFragment);
    }

    @Test
    public void personalDataSavesNewName() throws Exception {
        openCenter(true);
        click(R.id.personal_center_head_info_rl);
        assertTrue(current() instanceof PersonalDataFragment);
        waitUntil("the profile", () -> "演示用户".equals(text(R.id.personal_data_name_tv)));
        ((TextView) view(R.id.personal_data_name_et)).setText("小明");
        click(R.id.personal_data_save_tv);
        // The save reply is asynchronous, and the center must show the new name after going back.
        waitUntil("saved", () -> "修改成功！".equals(toast()));
        click(R.id.personal_data_back_ll);
        waitUntil("the new name in the center", () -> current() instanceof PersonalCenterFragment
                && "小明".equals(text(R.id.personal_center_name_tv)));
    }

    @Test
    public void walletShowsBalanceAndRejectedSessionLogsOut() throws Exception {
        openCenter(true);
        click(R.id.personal_center_wallet_ll);
        assertTrue(current() instanceof BalanceFragment);
        waitUntil("the balance", () -> "1000.00".equals(text(R.id.balance_money_tv)));
        click(R.id.balance_back_ll);
        waitUntil("back in the center", () -> current() instanceof PersonalCenterFragment);
        // Replacing the stored sid with "stale" makes the next server call refuse the session.
        app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("sid", "stale").commit();
        click(R.id.personal_center_wallet_ll);
        waitUntil("the refusal", () -> current() instanceof PersonalCenterFragment && "请先登录！".equals(toast()));
        // The "?" default tells a missing uid from the empty one the logout leaves.
        assertEquals("", app().getSharedPreferences("config", Context.MODE_PRIVATE).getString("uid", "?"));
        assertEquals(View.VISIBLE, view(R.id.personal_center_login_regist_ll).getVisibility());
    }

    @Test
    public void messageIconShowsTheUsersMessages() throws Exception {
        openCenter(true);
        click(R.id.personal_center_message_iv);
        assertTrue(current() instanceof MessageFragment);
        ListView list = view(R.id.message_list_lv);
        // The user has three messages; when there are some, the no-data text stays hidden.
        waitUntil("the messages", () -> list.getChildCount() == 3);
        assertEquals("积分提醒", ((TextView) list.getChildAt(0).findViewById(R.id.adapter_message_title_tv)).getText().toString());
        assertEquals(View.GONE, view(R.id.message_no_data_tv).getVisibility());
    }

    @Test
    public void feedbackFromSettingsIsStored() throws Exception {
        openCenter(true);
        click(R.id.personal_center_config_iv);
        assertTrue(current() instanceof SettingFragment);
        click(R.id.setting_feedback_tv);
        click(R.id.feed_back_send_tv);
        // Empty content is refused without leaving the feedback screen.
        assertEquals("请输入反馈内容！", toast());
        assertTrue(current() instanceof FeedBackFragment);
        ((TextView) view(R.id.feed_back_content_et)).setText("希望多上新品");
        click(R.id.feed_back_send_tv);
        // A successful send returns to settings and thanks the user.
        waitUntil("back in settings", () -> current() instanceof SettingFragment);
        assertEquals("感谢您的反馈！", toast());
        // The server now holds the app's feedback and this one.
        assertEquals(2, post("addFeedback", "{" + session() + ",\"content\":\"check\"}").getInt("count"));
    }
}
