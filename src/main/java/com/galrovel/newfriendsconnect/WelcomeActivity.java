/*
 * Runs a three-page welcome walkthrough in a ViewPager that the user moves through only with the
 * Next and Back buttons. SectionsPagerAdapter supplies one PlaceholderFragment per page, and each
 * fragment inflates its own layout from a 1-based section number. Both button handlers move the
 * pager by one page and read the new index back through getItem into currentFragment. They then
 * restyle the buttons and the system bars with that page's colours. Next on the last page closes
 * the activity, and the system back key is ignored, so the buttons are the only way out.
 */
package com.galrovel.newfriendsconnect;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

@SuppressWarnings("deprecation")
public class WelcomeActivity extends AppCompatActivity {

    /**
     * Read by getItem, which falls back to 1 while this is still null.
     */
    ViewPager mViewPager;
    Button nextButton, backButton;

    /**
     * Holds the pager index read back after each button press, 0 to 2. Its starting value of 1 is
     * not the real page; it only has to differ from 2 so that the first Next press moves forward
     * instead of finishing.
     */
    int currentFragment = 1;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        //Create the adapter that will return a fragment for each of the three primary sections of the activity.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        //Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        //disable swiping
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch event, so the pager can never be swiped.
                // currentFragment therefore only changes through the buttons, which keeps it in
                // step with the visible page.
                return true;
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        nextButton = findViewById(R.id.button_welcome_next);
        backButton = findViewById(R.id.button_welcome_back);

        // Background tint lists and bar colours need API 21 (Lollipop), so older devices keep the
        // default look. The first page's colours are set here because no button has been pressed
        // yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            backButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.color_button_fragment_one));
            nextButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.color_button_fragment_one));

            try {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.color_background_fragment_one));
                getWindow().setStatusBarColor(getResources().getColor(R.color.color_button_fragment_one));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace from page 0: the first press sees 1, moves to page 1 and shows Back. The
                // second press moves to page 2 and relabels Next. The third press sees 2 and
                // closes the activity.
                if (currentFragment == 2) {
                    finish();
                } else {
                    // Requests the current index plus one with a smooth scroll, then reads back
                    // the index the pager now reports instead of computing it.
                    mViewPager.setCurrentItem(getItem(1), true);
                    currentFragment = getItem(0);
                    if (currentFragment == 0) {
                    } else if (currentFragment == 1) {
                        backButton.setVisibility(View.VISIBLE);
                        backButton.setEnabled(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            backButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_two));
                            nextButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_two));

                            try {
                                getWindow().setNavigationBarColor(getResources().getColor(R.color.color_background_fragment_two));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.color_button_fragment_two));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Grows Back from zero to full size about its centre as it appears on page
                        // two.
                        scaleView(backButton, 0f, 1f, 0f, 1f);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            backButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_three));
                            nextButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_three));

                            try {
                                getWindow().setNavigationBarColor(getResources().getColor(R.color.color_background_fragment_three));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.color_button_fragment_three));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Only the last page relabels Next; the Back handler restores the label
                        // when leaving it.
                        nextButton.setText(R.string.done);
                    }
                }
            }
        });

        // Back starts hidden and disabled because the walkthrough opens on page 0.
        backButton.setEnabled(false);
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Moves one page back: from page 2 this lands on 1, and from page 1 it lands on 0.
                mViewPager.setCurrentItem(getItem(-1), true);
                currentFragment = getItem(0);
                if (currentFragment == 2) {
                } else {
                    // Leaving any page with Back lands on 0 or 1, so the label goes back to next.
                    nextButton.setText(R.string.next);
                    if (currentFragment == 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            backButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_one));
                            nextButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_one));

                            try {
                                getWindow().setNavigationBarColor(getResources().getColor(R.color.color_background_fragment_one));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.color_button_fragment_one));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                        // Shrinks Back to nothing about its centre, then hides and disables it so
                        // it cannot be pressed on the first page.
                        scaleView(backButton, 1f, 0f, 1f, 0f);
                        backButton.setVisibility(View.INVISIBLE);
                        backButton.setEnabled(false);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            backButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_two));
                            nextButton.setBackgroundTintList(ContextCompat.getColorStateList(WelcomeActivity.this, R.color.color_button_fragment_two));

                            try {
                                getWindow().setNavigationBarColor(getResources().getColor(R.color.color_background_fragment_two));
                                getWindow().setStatusBarColor(getResources().getColor(R.color.color_button_fragment_two));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The system back key does nothing on any page, so the walkthrough can only be left with Next
     * on the last page.
     */
    @Override
    public void onBackPressed() {
        //back navigation is disabled on the welcome screens
    }

    /**
     * Builds a new PlaceholderFragment for positions 0 to 2, passing position plus one as the
     * section number. FragmentPagerAdapter only calls getItem for a page the FragmentManager does
     * not already hold.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Fixed page count; the button handlers assume indices 0, 1 and 2.
            return 3;
        }
    }

    /**
     * Inflates one of three welcome layouts, chosen by the section number stored in its arguments.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * The framework recreates fragments through a no-argument constructor, which is why the
         * section number travels in the arguments bundle and not as a constructor parameter.
         */
        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            // Sections 1 and 2 pick the first and second layout; any other number, or missing
            // arguments, falls through to the third.
            if (getArguments() != null && getArguments().getInt(ARG_SECTION_NUMBER) == 1) {
                return inflater.inflate(R.layout.fragment_welcome_first, container, false);
            } else if (getArguments() != null && getArguments().getInt(ARG_SECTION_NUMBER) == 2) {
                return inflater.inflate(R.layout.fragment_welcome_second, container, false);
            } else {
                return inflater.inflate(R.layout.fragment_welcome_third, container, false);
            }
        }
    }

    /**
     * Scales v between the given factors over 100 ms, with the pivot at the view's centre (0.5
     * relative to itself). setFillAfter keeps the end scale after the animation finishes, so a
     * shrink to 0 leaves the view collapsed.
     */
    public void scaleView(View v, float startScaleX, float endScaleX, float startScaleY, float endScaleY) {
        Animation anim = new ScaleAnimation(startScaleX, endScaleX, startScaleY, endScaleY, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setFillAfter(true);
        anim.setDuration(100);
        v.startAnimation(anim);
    }

    /**
     * Returns the pager's current index plus the offset i, and returns 1 while mViewPager is
     * unset. For example, on page 1 getItem(1) is 2 and getItem(-1) is 0. This is separate from
     * the adapter's getItem, which builds fragments.
     */
    private int getItem(int i) {
        if (mViewPager != null) {
            return mViewPager.getCurrentItem() + i;
        } else {
            return 1;
        }
    }

}
