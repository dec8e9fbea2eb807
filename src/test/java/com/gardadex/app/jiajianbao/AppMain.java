/*
 * Starts LoginActivity under Robolectric, pointing the app at the server named by the shop.baseUrl
 * system property if one is set. It waits, within AppTestBase's time limit, for the home grid to
 * get goods, then prints the visible text of the main fragment container as an indented tree.
 */
package com.gardadex.app.jiajianbao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.gardadex.app.jiajianbao.Constant.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: opens LoginActivity under Robolectric (the host) against the shop
 * server at -Dshop.baseUrl and prints what the home screen shows. Kept out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppMain {

    @Test
    public void start() {
        // Without the property, the value already in Constants.baseUrl is kept.
        Constants.baseUrl = System.getProperty("shop.baseUrl", Constants.baseUrl);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.home_page_product_gv);
        AppTestBase.waitUntil("the home screen's goods from " + Constants.baseUrl, () -> grid.getCount() > 0);
        AppTestBase.idle();
        System.out.println("== home screen (" + Constants.baseUrl + ") ==");
        print(activity.findViewById(R.id.main_fm), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Indentation grows only below a GridView, so each grid cell's texts are indented
                // two spaces more than the grid's own level.
                print(((ViewGroup) v).getChildAt(i), indent + (v instanceof GridView ? "  " : ""));
            }
        }
    }
}
