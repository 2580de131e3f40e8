/*
 * Drives WelcomeActivity's pager with its Next and Back buttons. It checks the page index, that
 * Back is hidden only on the first page, and that Next reads Done on the last. It then checks that
 * the system back key on the first page leaves the activity running, while Next on the last page
 * finishes it.
 */
package com.galrovel.newfriendsconnect;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Test
    public void nextAndBackWalkTheThreePagesAndDoneCloses() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Button next = welcome.findViewById(R.id.button_welcome_next);
        Button back = welcome.findViewById(R.id.button_welcome_back);
        assertEquals(View.INVISIBLE, back.getVisibility());

        next.performClick();
        // The test reads mViewPager directly, so that field has to stay visible to this package.
        assertEquals(1, welcome.mViewPager.getCurrentItem());
        assertEquals(View.VISIBLE, back.getVisibility());
        next.performClick();
        assertEquals(2, welcome.mViewPager.getCurrentItem());
        assertEquals(welcome.getString(R.string.done), next.getText().toString());

        back.performClick();
        assertEquals(1, welcome.mViewPager.getCurrentItem());
        assertEquals(welcome.getString(R.string.next), next.getText().toString());
        back.performClick();
        assertEquals(0, welcome.mViewPager.getCurrentItem());
        assertEquals(View.INVISIBLE, back.getVisibility());

        welcome.onBackPressed();
        assertFalse(welcome.isFinishing());

        // From page 0, two clicks reach page 2, and the third click, made while the button reads
        // Done, finishes the activity.
        next.performClick();
        next.performClick();
        next.performClick();
        assertTrue(welcome.isFinishing());
    }
}
